/*
 * Each flag is a single bit, so flags can be OR-combined.
 */
package com.ixtenex.vex123_ble

class SensorFlagsConst {
    companion object {
        val SENSOR_FLAG_COLORMODE: Byte = 0x01
        val SENSOR_FLAG_PROXMODE: Byte = 0x02
        val SENSOR_FLAG_GESTMODE: Byte = 0x04
    }
}
