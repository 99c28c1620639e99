/*
 * Maps the bot status type bytes 0x01 through 0x04 to named entries.
 */
package com.ixtenex.vex123_ble

/// <summary>
/// VEX PROGRAM bot status types
/// </summary>
enum class vexProgramBotStatusTypes(val rawValue: UByte){
    BOT_STATUS_TYPE_PUCK(0x01u),
    BOT_STATUS_TYPE_CODE(0x02u),
    BOT_STATUS_TYPE_ARM(0x03u),
    BOT_STATUS_TYPE_GO(0x04u);

    companion object {

        /**
         * Any byte outside 0x01 to 0x04 falls back to BOT_STATUS_TYPE_GO here.
         */
        operator fun invoke(rawValue: UByte) = values().firstOrNull { it.rawValue == rawValue } ?: BOT_STATUS_TYPE_GO

        /**
         * Uses the same four codes as invoke, but an unmatched byte such as 0x05 gives
         * BOT_STATUS_TYPE_PUCK instead.
         */
        fun fromValue(value: UByte): vexProgramBotStatusTypes {
            return when (value) {
                0x01.toUByte() -> BOT_STATUS_TYPE_PUCK
                0x02.toUByte() -> BOT_STATUS_TYPE_CODE
                0x03.toUByte() -> BOT_STATUS_TYPE_ARM
                0x04.toUByte() -> BOT_STATUS_TYPE_GO
                else -> BOT_STATUS_TYPE_PUCK
            }
        }

    }

}
