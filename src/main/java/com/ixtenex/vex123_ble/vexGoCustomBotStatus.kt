/*
 * Adds a turn rate and four port slots, each starting as vexProgramEmptyPortStatus.
 */
package com.ixtenex.vex123_ble

class vexGoCustomBotStatus : vexBotStatus() {
    var TurnRate : Short = 0
    var Ports = Array<vexProgramPortStatus>(4, init = {vexProgramEmptyPortStatus()})
}
