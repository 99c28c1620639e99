/*
 * Holds the device type, flag byte and settings bytes for each of four ports, copied from the
 * constructor into mutable properties so any entry can be replaced later.
 */
package com.ixtenex.vex123_ble

/**
 * Defines each PORT's Device and its Settings.
 */
class vexProgramPortConfig(
    t1: vexPortDeviceID, flg1: UByte, setting1: UByteArray,
    t2: vexPortDeviceID, flg2: UByte, setting2: UByteArray,
    t3: vexPortDeviceID, flg3: UByte, setting3: UByteArray,
    t4: vexPortDeviceID, flg4: UByte, setting4: UByteArray) {
    var Port1DeviceType = t1
    var Port1DeviceFlags = flg1
    /**
     * Keeps the array reference that was passed in rather than a copy, so changes made through
     * either reference are seen by both.
     */
    var Port1DeviceSettings = setting1
    var Port2DeviceType = t2
    var Port2DeviceFlags = flg2
    var Port2DeviceSettings = setting2
    var Port3DeviceType = t3
    var Port3DeviceFlags = flg3
    var Port3DeviceSettings = setting3
    var Port4DeviceType = t4
    var Port4DeviceFlags = flg4
    var Port4DeviceSettings = setting4
}
