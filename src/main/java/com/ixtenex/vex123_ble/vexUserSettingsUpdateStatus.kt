/*
 * Decodes a settings update result byte, where the negative codes arrive unsigned as 255, 254 and
 * 253, and any unlisted byte maps to ERROR_UNKNOWN.
 */
package com.ixtenex.vex123_ble

enum class vexUserSettingsUpdateStatus(val rawValue: Byte) {
    SUCCESS         (0),
    VERSION_ERR     (-1),
    PARSE_ERROR     (-2),
    ERROR_UNKNOWN   (-3);

    companion object {
        operator fun invoke(rawValue: UByte) = values().firstOrNull{ it.rawValue == rawValue.toByte() } ?: ERROR_UNKNOWN
    }
}
