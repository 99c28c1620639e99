/*
 * Holds one-bit masks for a device flags byte. Several flags can be set at once, so test each with
 * a bitwise and.
 */
package com.ixtenex.vex123_ble

class vex123DeviceFlags
{

    companion object
    {
        val NOTHING           = 0B00000000.toByte()
        val LOW_BATTERY      = 0B00000001.toByte()
        val CRASH_DETECTED   = 0B00000010.toByte()
        val LINE_DETECTED    = 0B00000100.toByte()
        val SHAKE_DETECTED   = 0B00001000.toByte()
    }
}
