/*
 * The values are distinct bits, so each flag can be tested independently.
 */
package com.ixtenex.vex123_ble

class SensorRegConst {
    companion object {
        val REG_CMD_FLAG_SET_REG: Byte = 0x01
        val REG_CMD_FLAG_GET_REG: Byte = 0x02
    }
}
