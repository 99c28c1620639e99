/*
 * Names touch LED color indexes by byte code, with no entry for code 9.
 */
package com.ixtenex.vex123_ble

enum class vexTouchLEDColorIndex(val rawValue: Byte) {
    Off         (0),
    Red         (1),
    Green       (2),
    Blue        (3),
    Yellow      (4),
    Cyan        (5),
    Magenta     (6),
    Orange      (7),
    White       (8),
    Light_Red   (10),
    Light_Green (11),
    Light_Blue  (12),
    Red_Green_Blink (13),
    Custom      (-1);

    companion object {
        /**
         * Codes with no match, such as 9 or 200, decode to Custom, and a raw 255 also gives Custom
         * because its signed form is -1.
         */
        operator fun invoke(rawValue: UByte) = values().firstOrNull{ it.rawValue == rawValue.toByte() } ?: Custom
    }
}
