package com.ixtenex.vex123_ble

/// <summary>
/// VEX PROGRAM Bumper Port Status
/// </summary>
class vexProgramBumperPortStatus : vexProgramPortStatus() {

    /**
     * Power is signed, while Flags and AnalogReading are unsigned.
     */
    var Power: Byte = 0
    var Flags: UByte = 0u
    var AnalogReading: UShort = 0u

}
