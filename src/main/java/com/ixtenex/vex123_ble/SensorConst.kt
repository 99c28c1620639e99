/*
 * Byte command codes for sensor, gyro, floor and LED settings, grouped by high nibble.
 */
package com.ixtenex.vex123_ble

class SensorConst {
    companion object {
        val CMD_SET_SENSOR_MODE: Byte = 0x10
        val CMD_SET_SENSOR_REG: Byte = 0x11
        val CMD_SET_SENSOR_LED: Byte = 0x12

        val CMD_SET_GYRO_MODE: Byte = 0x20
        val CMD_SET_GYRO_REG: Byte = 0x21
        val CMD_CAL_GYRO: Byte = 0x22

        val CMD_SET_FLOOR_ONTIME: Byte = 0x30
        val CMD_SET_RGB: Byte = 0x40
        /**
         * 0xA0 wraps to -96 as a Byte, and its bit pattern is kept.
         */
        val CMD_SET_SENS_LED: Byte = 0xA0.toByte()
        val CMD_SET_SENS_PROX: Byte = 0xA1.toByte()
    }
}
