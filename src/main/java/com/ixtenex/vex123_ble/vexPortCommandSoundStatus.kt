package com.ixtenex.vex123_ble

class vexPortCommandSoundStatus : vexPortCommandStatus()
{
        /**
         * Both values are raw unsigned ids.
         */
        var SoundID     : UByte = 0u          //The current sound id set
        var SoundType   : UByte = 0u        //The current sound type
}
