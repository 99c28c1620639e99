package com.ixtenex.vex123_ble

class vexPortCommandDriveStatus : vexPortCommandStatus()
{
        var Flags           : UByte = 0u          //The current device states for this drive port
        /**
         * Position is an Int, while velocity and heading stay within Short.
         */
        var Position        : Int = 0   //the degrees of rotation
        var Velocity        : Short = 0          //the current rotational velocity, degrees / second
        var Heading         : Short = 0
}
