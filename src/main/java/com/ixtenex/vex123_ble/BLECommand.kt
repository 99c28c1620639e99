/*
 * Describes one queued BLE operation: a command type plus an optional characteristic and payload.
 * Only the private constructor builds a WRITE with data and a caller-chosen write type; the other
 * constructors leave data null and writeType at 0xff.
 */
package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothGattCharacteristic

internal class BLECommand {
    val characteristic: BluetoothGattCharacteristic?
    val data: ByteArray?
    val type: BLECommandTypes
    val writeType: Int

    internal constructor(commandType: BLECommandTypes, characteristic: BluetoothGattCharacteristic?) {
        this.characteristic = characteristic
        this.data = null
        this.writeType = 0xff
        this.type = commandType
    }

    private constructor(characteristic: BluetoothGattCharacteristic?, data: ByteArray?, writeType: Int) {
        this.characteristic = characteristic
        this.data = data
        this.writeType = writeType
        this.type = BLECommandTypes.WRITE
    }

    internal constructor(commandType: BLECommandTypes) {
        this.characteristic = null
        this.data = null
        this.writeType = 0xff
        this.type = commandType
    }
}
