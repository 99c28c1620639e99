/*
 * Maps a raw byte to a coder LED color. invoke falls back to Off for any byte above 0x03; for
 * example, 0x07u gives Off.
 */
package com.ixtenex.vex123_ble

enum class vexCoderLEDColor(val rawValue: UByte)
{
    Off(0x00u),
    Green(0x01u),
    Red(0x02u),
    Yellow(0x03u); /// Yellow Color

    companion object
    {
        operator fun invoke(rawValue: UByte): vexCoderLEDColor
        {
            val values = vexCoderLEDColor.values()
            return values.firstOrNull{it.rawValue == rawValue} ?: Off
        }
    }
}
