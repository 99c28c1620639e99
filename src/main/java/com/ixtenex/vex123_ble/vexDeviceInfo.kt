/*
 * Holds one device's name, status word, product type, firmware versions, ID bytes and mode, and
 * the methods decode the status bits on demand.
 */
package com.ixtenex.vex123_ble

class vexDeviceInfo {
    var Name = ""
    var DeviceStatus : UShort = 0u
    var ProductTypeString = ""
    var ProductType = vexProductTypes.Unknown
    var BootVersion = VEXFirmwareVersion(0u, 0u, 0u, 0u)
    var AppVersion = VEXFirmwareVersion(0u, 0u, 0u, 0u)
    /**
     * Stays all zero until filled in.
     */
    var DeviceID = UByteArray(4)
    var DeviceMode = vexDeviceMode.Unknown

    fun DeviceIDValue() : UInt {
        return PuckUtils.byteToUInt32(DeviceID.toByteArray())
    }

    // The lowest two status bits hold the number of connections
    fun DeviceConnectionCount() : Int = (DeviceStatus and 3u).toInt()

    /**
     * Bit 2 flags an update, so status 6 gives true here and two connections.
     */
    fun DeviceUpdateInProg() : Boolean = (DeviceStatus and 4u) != 0.toUShort()
}
