package com.ixtenex.vex123_ble

/// <summary>
/// Assigned by VEX.
/// </summary>
enum class vexPortDetailIDs(val type: Byte) {
    // Motor IDs
    VALUE_TYPE_MOTOR_DETAIL(0x01),
    // Pot IDs
    VALUE_TYPE_POT_DETAIL(0x02),
    // Switch IDs
    VALUE_TYPE_SWITCH_DETAIL(0x03),
    // Drive IDs
    VALUE_TYPE_DRIVE_DETAIL(0xA0.toByte());


    companion object {
        /**
         * Returns the same byte as type, but unsigned; 0xA0 is kept as 0xA0u here rather than the
         * negative Byte stored in type.
         */
        fun rawValue(value: vexPortDetailIDs): UByte {
            return when (value) {
                VALUE_TYPE_MOTOR_DETAIL -> 0x01u
                VALUE_TYPE_POT_DETAIL -> 0x02u
                VALUE_TYPE_SWITCH_DETAIL -> 0x03u
                VALUE_TYPE_DRIVE_DETAIL -> 0xA0u
                else -> 0x01u
            }
        }
    }
}
