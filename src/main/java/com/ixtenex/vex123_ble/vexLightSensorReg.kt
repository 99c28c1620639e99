package com.ixtenex.vex123_ble

enum class vexLightSensorReg
    (val rawValue: UByte) {
    APDS9960_ATIME     (0x81u),	// ADC integration time
    APDS9960_WTIME     (0x82u),	// Wait time (non-gesture)
    APDS9960_CONFIG1   (0x8Du),	// Gesture wait time, ALS gain
    APDS9960_PPULSE    (0x8Eu),	// Proximity pulse count and length
    APDS9960_CONTROL   (0x8Fu),	// Gain settings and diode selection
    APDS9960_CONFIG2   (0x90u),	// Gain boost and mysteries
    APDS9960_POFFSET_UR(0x9Du),	// Proximity offsets for up and right photodiodes
    APDS9960_POFFSET_DL(0x9Eu),	// Proximity offsets for down and left photodiodes
    APDS9960_CONFIG3   (0x9Fu),	// Mystery bits and gain category selection
    APDS9960_GCONF1    (0xA2u),	// Gesture FIFO threshold and exit mask
    APDS9960_GCONF2    (0xA3u),	// Gesture gain and LED drive current
    APDS9960_GPULSE    (0xA6u),	// Gesture pulse count and length
    APDS9960_GCONF3    (0xAAu),	// Gesture offset direction mask
    APDS9960_GCONF4    (0xABu);	// Gesture and proximity enable and clear

    companion object {
        /**
         * An unknown register byte maps to APDS9960_ATIME, which is itself a real register. A
         * lookup miss therefore cannot be detected from the result.
         */
        operator fun invoke(rawValue: UByte) = values().firstOrNull { it.rawValue == rawValue } ?: vexLightSensorReg.APDS9960_ATIME
    }
}
