/*
 * Lists the four ports with zero-based codes, so PORT_1 is 0x00. RawValue gives the same codes as
 * unsigned bytes.
 */
package com.ixtenex.vex123_ble

enum class vexPortNumber(val rawValue:Byte){
    PORT_1(0x00),
    PORT_2(0x01),
    PORT_3(0x02),
    PORT_4(0x03);

    companion object{
        fun RawValue(value: vexPortNumber): UByte{
            return when ( value ){
                PORT_1 -> 0x00u
                PORT_2 -> 0x01u
                PORT_3 -> 0x02u
                PORT_4 -> 0x03u
            }
        }
    }
}
