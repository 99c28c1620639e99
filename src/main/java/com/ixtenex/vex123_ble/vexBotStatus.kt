/*
 * Base robot status with zeroed defaults. ConfigPreset is open, so a subclass such as
 * vex123BotStatus can override it.
 */
package com.ixtenex.vex123_ble

open class vexBotStatus {
    var Proximity: UByte = 0u
    var BatteryVoltage: Double = 0.0
    var Heading: Short = 0
    var Hue: UShort = 0u
    var DeviceFlags: UByte = 0u

    open var ConfigPreset: vexRobotConfigPreset = vexRobotConfigPreset.NO_CONFIG
}
