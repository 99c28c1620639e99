package com.ixtenex.vex123_ble

class vexPortCommandBumperStatus : vexPortCommandStatus()
{
        /**
         * Flags and State are unsigned, while PWM is signed so it can carry direction.
         */
        var State           : UByte = 0u                  //The current state of the bumper
        var PWM             : Byte = 0                    //The set pwm value of the bumper motor
        var Flags           : UByte = 0u                  //The device states for this bumper
}
