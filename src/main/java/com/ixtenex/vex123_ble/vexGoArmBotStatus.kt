/*
 * Adds arm position, turn rate, magnet and switch fields to vexBotStatus, all starting at zero.
 */
package com.ixtenex.vex123_ble

class vexGoArmBotStatus : vexBotStatus() {
    var RotationPosition : Short = 0
    var TiltPosition : Short = 0
    var TurnRate : Short = 0
    var MagnetPWM : Byte = 0
    var SwitchState : UByte = 0u
    var SwitchPWM : Byte = 0
}
