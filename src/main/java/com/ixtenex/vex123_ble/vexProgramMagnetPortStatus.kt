package com.ixtenex.vex123_ble

/// <summary>
/// VEX PROGRAM Magnet Port Status
/// </summary>
class vexProgramMagnetPortStatus : vexProgramPortStatus() {

    /**
     * OnTime is an unsigned 32-bit value, while Power and BoostPowerSetting are signed bytes.
     */
    var OnTime: UInt = 0u
    var Power: Byte = 0
    var BoostPowerSetting: Byte = 0
    var Flags: UByte = 0u

}
