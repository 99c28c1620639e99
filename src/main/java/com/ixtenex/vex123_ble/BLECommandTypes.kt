/*
 * Lists the BLE command kinds, each tagged with a private integer preset.
 */
package com.ixtenex.vex123_ble

internal enum class BLECommandTypes(private val preset: Int) {
    WRITE(10),
    READ(11),
    NOTIFY(12),
    READ_RSSI(13);
}
