package com.ixtenex.vex123_ble

class vexPortCommand123BotStatus : vexPortCommandStatus()
{
        /**
         * ButtonState is the current state. The two event masks below record only the most recent
         * edges.
         */
        var ButtonState     : UByte = 0u
        var PressedEvents   : UByte = 0u                 //Most recent button pressed events mask
        var ReleasedEvents  : UByte = 0u               //Most recent button released events mask
        var Flags           : UByte = 0u                        //Flags to show the device state
        var Position        : Int = 0   //The degrees of rotation
        var Velocity        : Short = 0                  //The current rotational velocity, degrees / second
        var Heading         : Short = 0
        /**
         * The colour starts as Off until a status fills it in.
         */
        var ColorIndex      = vexTouchLEDColorIndex.Off
}
