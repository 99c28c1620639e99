package com.ixtenex.vex123_ble

class vexMotorPortFlagConst
{
    companion object {
        /**
         * The literal has nine digits but is still zero.
         */
        val FLAG_NONE           : Byte = 0b000000000	 //No Flags
        val FLAG_TIMEOUT        : Byte = 0b00000001	//The motor timed out when it was driven (rotations command only)
        val FLAG_DEV_ERROR      : Byte = 0b00000010	//A sub device on the motor port responded with an error
        val FLAG_OVERCURRENT    : Byte = 0b00000100	//The current reading has been over 2.5 amps for too long
        val FLAG_OVERRANGE      : Byte = 0b00001000	//The rotation readings were not finished before they exceeded the limit
        val FLAG_STALL          : Byte = 0b00010000	//The motor appears to be stalled because the velocity is 0 with a non-zero pwm
        /**
         * Bit 7 is outside the signed Byte range, so this value is -128. Test it with a mask, not
         * with a greater-than comparison.
         */
        val FLAG_DONE           : Byte = 0b10000000.toByte()		//This flag is set when the motor has finished (possible) quickly moving in a certain direction
    }
}
