/*
 * Maps each device identifier byte to a device kind and back. The three lookups differ in which
 * bytes they recognize, so the lookup a caller picks decides which devices get named.
 */
package com.ixtenex.vex123_ble

enum class vexPortDeviceID(val rawValue: UByte){

    /// <summary>
    /// Port unknown.
    /// </summary>
    Unknown(0x00u),

    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    Magnet(0x10u),

    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    Motor(0x20u),
    Pot(0x40u),

    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    Bumper(0x80u),
    DriveTrain(0xA0u),
    TouchRGB(0xB0u),
    Sound(0xC0u),
    Drive123(0xD0u),
    Motor123(0xE0u);

    companion object {

        /**
         * Searches every entry's rawValue, so any of the ten listed bytes resolves. An unlisted
         * byte such as 0x30 yields Unknown.
         */
        operator fun invoke(rawValue: UByte): vexPortDeviceID {

            return vexPortDeviceID.values().firstOrNull { it.rawValue == rawValue } ?: vexPortDeviceID.Unknown

        }

        /**
         * Covers only the first six codes. For example, 0xB0 gives Unknown here, although invoke
         * gives TouchRGB for it.
         */
        fun fromValue(value: UByte): vexPortDeviceID {
            return when (value) {
                0x00.toUByte() -> Unknown
                0x10.toUByte() -> Magnet
                0x20.toUByte() -> Motor
                0x40.toUByte() -> Pot
                0x80.toUByte() -> Bumper
                0xA0.toUByte() -> DriveTrain
                else -> Unknown
            }
        }

        /**
         * Returns the same byte as each entry's rawValue property.
         */
        fun RawValue(value: vexPortDeviceID): UByte{
            return when(value){
                Unknown -> 0x00u
                Magnet -> 0x10u
                Motor -> 0x20u
                Pot -> 0x40u
                Bumper -> 0x80u
                DriveTrain -> 0xA0u
                TouchRGB -> 0xB0u
                Sound -> 0xC0u
                Drive123 -> 0xD0u
                Motor123 -> 0xE0u
            }
        }

    }

}
