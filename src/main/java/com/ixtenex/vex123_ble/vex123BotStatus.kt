/*
 * Extends vexBotStatus with position, velocity, turn rate, floor sensor, button and extra fields,
 * all starting at zero.
 */
package com.ixtenex.vex123_ble

class vex123BotStatus : vexBotStatus()
{
    var Position: Short = 0
    var Velocity: Short = 0
    var TurnRate: Short = 0
    var FloorSensorValue: UShort = 0u

    var ButtonState: UByte = 0u
    var ExtraData: UShort = 0u
}
