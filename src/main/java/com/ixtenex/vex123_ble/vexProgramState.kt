/*
 * Maps each program run state to a byte code and decodes received unsigned bytes back into a
 * state.
 */
package com.ixtenex.vex123_ble

enum class vexProgramState(val type: Byte) {
    End (0.toByte()),
    Stop (1.toByte()),
    Play (2.toByte()),
    Pause (3.toByte()),
    Step (4.toByte());

    companion object {
        /**
         * Matches the value against each code in turn, so 3 gives Pause while 9 falls through to
         * End and never throws.
         */
        fun fromValue(value: UByte): vexProgramState {
            return when (value) {
                0u.toUByte() -> vexProgramState.End
                1u.toUByte() -> vexProgramState.Stop
                2u.toUByte() -> vexProgramState.Play
                3u.toUByte() -> vexProgramState.Pause
                4u.toUByte() -> vexProgramState.Step
                //Any other value is treated as End
                else -> vexProgramState.End
            }
        }
    }
}
