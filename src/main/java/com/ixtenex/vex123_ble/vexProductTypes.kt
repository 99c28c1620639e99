/*
 * Names product types by their identifier byte. invoke scans all entries and returns Unknown for
 * any byte not listed, for example 0x50.
 */
package com.ixtenex.vex123_ble

enum class vexProductTypes(val rawValue: UByte) {

    Unknown(0x00u),
    VEX_GO(0x31u),
    VEX_123_Puck(0x41u),
    VEX_Coder(0x42u),

    Pilot_Smart(0x4Au),
    Pilot(0x4Bu),
    Pilot_V2_Retail(0x4Cu),
    Pilot_V2_Retail_Smart(0x4Du),
    Pilot_V2_Edu(0x4Eu),
    V5_Brain(0x55u);

    companion object {

        operator fun invoke(rawValue: UByte) = values().firstOrNull { it.rawValue == rawValue } ?: Unknown
    }

}
