package com.ixtenex.vex123_ble

/// <summary>
/// Assigned by VEX.
/// </summary>
enum class vexProgramMode(val type: Byte) {
    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    None(0x00),
    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    Waiting(0x01),
    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    Ready(0x02),
    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    SingleCmd(0x03);

    companion object {
        /**
         * Mixes hex and decimal literals but maps 0 to 3 in order; any other byte, including 0x04,
         * gives None.
         */
        fun fromValue(value: UByte): vexProgramMode {
            return when (value) {
                0x00.toUByte() -> None
                0x01.toUByte() -> Waiting
                2.toUByte() -> Ready
                3.toUByte() -> SingleCmd
                else -> None
            }
        }
    }
}
