/*
 * Holds one motor port's status values in mutable fields that all start at zero, and extends the
 * empty port status base type.
 */
package com.ixtenex.vex123_ble

//////////////////////////////////////
////    VEX PROGRAM RX PACKETS    ////
//////////////////////////////////////

class vexProgramMotorPortStatus: vexProgramPortStatus() {
    var Position: Int = 0
    var AbsoluteAngle: UShort = 0u
    var Velocity: Short = 0
    var Current: Short = 0
    var Flags: UByte = 0u
    var ModeBits: UByte = 0u

}
