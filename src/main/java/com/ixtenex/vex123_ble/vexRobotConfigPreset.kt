/*
 * Names the robot configuration presets by their raw byte codes.
 */
package com.ixtenex.vex123_ble

enum class vexRobotConfigPreset (val rawValue: Byte) {
    CUSTOM_CONFIG           ( 0x00.toByte() ),
    GO_CODE_BASE            ( 0x01.toByte() ),
    GO_ARM                  ( 0x02.toByte() ),
    BOT_123                 ( 0x11.toByte() ),
    AUTO_CONFIG             ( 0xFA.toByte() ),
    NO_CONFIG               ( 0xFF.toByte() );

    companion object {
        /**
         * Compares the signed form of the input, so an unsigned 0xFA matches AUTO_CONFIG, and any
         * code with no match returns NO_CONFIG.
         */
        operator fun invoke(rawValue: UByte) = vexRobotConfigPreset.values().firstOrNull { it.rawValue == rawValue.toByte() } ?: vexRobotConfigPreset.NO_CONFIG
    }
}
