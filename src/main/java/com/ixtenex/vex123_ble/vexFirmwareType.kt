/*
 * Names the firmware build kinds by type byte, 1 through 4.
 */
package com.ixtenex.vex123_ble

enum class vexFirmwareType(val type: Byte) {
    Release     (0x01),
    Beta        (0x02),
    Development (0x03),
    Bootloader  (0x04)
}
