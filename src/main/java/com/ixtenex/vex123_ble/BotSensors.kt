package com.ixtenex.vex123_ble

enum class BotSensors(val rawValue: Byte) {
    Gyro(105),
    Light(57),
    ;
    companion object {
        // Unknown raw values fall back to Gyro
        operator fun invoke(rawValue: UByte): BotSensors {
            return entries.firstOrNull { it.rawValue == rawValue.toByte() } ?: Gyro
        }
    }
}
