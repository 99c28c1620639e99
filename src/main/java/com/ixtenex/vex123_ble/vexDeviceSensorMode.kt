/*
 * Names the sensor modes by their raw byte values, 0 through 4.
 */
package com.ixtenex.vex123_ble

enum class vexDeviceSensorMode
    (val rawValue: UByte) {
        SENSOR_MODE_OFF                 (0u),
        SENSOR_MODE_COLOR_ONLY          (1u),
	    SENSOR_MODE_COLOR_PROX          (2u),
	    SENSOR_MODE_GESTURE             (3u),
        SENSOR_MODE_PROX_ONLY           (4u);

    companion object {
        /**
         * A byte with no match, such as 5, gives SENSOR_MODE_OFF instead of an error.
         */
        operator fun invoke(rawValue: UByte) = vexDeviceSensorMode.values().firstOrNull { it.rawValue == rawValue } ?: vexDeviceSensorMode.SENSOR_MODE_OFF
    }
}
