package com.ixtenex.vex123_ble

/// <summary>
/// Flags set at initialization of the port.
/// </summary>
enum class vexPortConfigFlags(val type: Byte)  {
    /// <summary>
    /// The port is disabled.
    /// </summary>
    FLAG_DISABLED(0x00),
    /// <summary>
    /// The port is enabled.
    /// </summary>
    FLAG_ENABLED(0x01),
    /// <summary>
    /// The port is reversed.
    /// </summary>
    FLAG_REVERSE(0x02),
    /// <summary>
    /// The drive direction of the port is left.
    /// </summary>
    FLAG_DRV_LEFT(0x04),
    /// <summary>
    /// The drive direction of the port is right.
    /// </summary>
    FLAG_DRV_RIGHT(0x08),
    FLAG_OPTIONAL(0x10);

    companion object{

        /**
         * Returns the same bits as the constructor's type, but as UByte. Values 0x01 to 0x10 are
         * single bits, so several flags can be or-ed into one byte; FLAG_DISABLED is zero and adds
         * nothing.
         */
        fun RawValue(value: vexPortConfigFlags): UByte{
            return when (value){
                FLAG_DISABLED -> 0x00u
                FLAG_ENABLED -> 0x01u
                FLAG_REVERSE -> 0x02u
                FLAG_DRV_LEFT -> 0x04u
                FLAG_DRV_RIGHT -> 0x08u
                FLAG_OPTIONAL -> 0x10u
            }
        }
    }
}
