package com.ixtenex.vex123_ble

class vexPortCommandMotorStatus : vexPortCommandStatus()
{
        var Flags       : UByte = 0u          //The current device state of the motor
        var Position    : Int = 0   // Degrees of rotation
        var Velocity    : Short = 0              //The current rotational velocity, degrees / second
        /**
         * ModeBits is kept as raw bits. Current is signed, like velocity.
         */
        var ModeBits    : UByte = 0u
        var Current     : Short = 0              //The current current reading of the motor
}
