/*
 * Names the device modes by their raw byte values.
 */
package com.ixtenex.vex123_ble

enum class vexDeviceMode
    (val rawValue: UByte){
    Unknown(0b00000000u),
    Pair(0b10100000u),
    Connect(0b00010000u),
    Update(0b00100000u),
    ProdTest(0b11110000u),
    Identify(0b10110000u);
    companion object {
        /**
         * Needs an exact byte match, so 0b10100001 gives Unknown, not Pair.
         */
        operator fun invoke(rawValue: UByte) = vexDeviceMode.values().firstOrNull { it.rawValue == rawValue } ?: vexDeviceMode.Unknown
    }
}
