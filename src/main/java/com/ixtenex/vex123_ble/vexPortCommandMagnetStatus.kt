package com.ixtenex.vex123_ble

class vexPortCommandMagnetStatus : vexPortCommandStatus()
{
        /**
         * PWM is signed. Flags is an unsigned bit mask.
         */
        var PWM    : Byte = 0      //The set pwm value for the magnet
        var Flags  : UByte = 0u            //The magnet's current device state
}
