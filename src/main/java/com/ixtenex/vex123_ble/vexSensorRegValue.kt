/*
 * Holds flags, device and register addresses, a length byte and a data array, all starting at zero
 * or empty.
 */
package com.ixtenex.vex123_ble

class vexSensorRegValue {
    var Flags: UByte = 0u
    var DeviceAddress: UByte = 0u
    var RegisterAddress: UByte = 0u
    var DataLen: UByte = 0u
    var Data = UByteArray(0)
}
