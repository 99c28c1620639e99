/*
 * Acts as the GATT callback for a VEX device. Once services are discovered, it saves each
 * recognised characteristic in a field, queues reads and notification subscriptions, moves the
 * connection state to Connected, and then requests a larger MTU. Each GATT operation is wrapped as
 * a Runnable in commandQueue. A runnable either starts an asynchronous GATT call whose callback,
 * such as onDescriptorWrite, reports completion through completedCommand, or it calls
 * completedCommand itself when the call cannot start. mGatt and commandQueue must be set before
 * any notify change is queued, and ConnectedDevice before the bot status characteristic is seen,
 * because all three are dereferenced with !!.
 */
package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

public class VEXBLEDeviceManager : BluetoothGattCallback() {

    private companion object {
        private const val TAG: String = "VEXBLEDeviceManager"
    }

    /**
     * Subscription flags. onServicesDiscovered reads these to decide whether the matching
     * characteristic gets a notification subscription; with a flag false the characteristic is
     * still stored but not subscribed.
     */
    private var subscribePortDetails: Boolean = false

    private var subscribeGyro: Boolean = false

    private var subscribeSensor: Boolean = false

    private var subscribeProgramStatus: Boolean = false

    private var subscribeProgramSensorStatus: Boolean = false

    private var subscribeProgramPortCommandStatus: Boolean = false

    private var subscribeProgramBotStatus: Boolean = false

    /**
     * Must be non-null for registerNotify and removeNotify to queue anything, and the queued
     * runnables dereference it again with !! when they run.
     */
    private var mGatt: BluetoothGatt? = null

    /**
     * Dereferenced with !! when the bot status characteristic is discovered, so it must be
     * assigned before service discovery completes.
     */
    private var ConnectedDevice: vexDevice? = null

    /**
     * Starts as Off; onServicesDiscovered moves it to Connected through setState, and its current
     * value decides whether the OAD block and coder status branches call setState again.
     */
    private var ConnectionState: vexConnectionState = vexConnectionState.Off

    /**
     * Nullable but always used with !!, so it has to be created before any notify change is
     * requested; the concurrent queue lets commands be added from callback threads.
     */
    private var commandQueue: ConcurrentLinkedQueue<Runnable>? = null

    /**
     * Each characteristic field below stays null until onServicesDiscovered finds a characteristic
     * with the matching UUID, and stays null if the device does not expose it.
     */
    private var devInfoFirmwareChar: BluetoothGattCharacteristic? = null

    private var devInfoStatusChar: BluetoothGattCharacteristic? = null

    private var sensorStatusShortChar: BluetoothGattCharacteristic? = null

    private var sensorPortDetailChar: BluetoothGattCharacteristic? = null

    private var sensorGryoDetailsChar: BluetoothGattCharacteristic? = null

    private var sensorCommandChar: BluetoothGattCharacteristic? = null

    private var sensorRegWriteChar: BluetoothGattCharacteristic? = null

    private var programCommandChar: BluetoothGattCharacteristic? = null

    private var coderCommandChar: BluetoothGattCharacteristic? = null

    private var programStatusChar: BluetoothGattCharacteristic? = null

    private var programSensorStatusChar: BluetoothGattCharacteristic? = null

    private var programBotStatusChar: BluetoothGattCharacteristic? = null

    private var programPortCmdStatusChar: BluetoothGattCharacteristic? = null

    private var programBotConfigChar: BluetoothGattCharacteristic? = null

    private var resetChar: BluetoothGattCharacteristic? = null

    private var oadImgIDChar: BluetoothGattCharacteristic? = null

    private var oadImgCtrlChar: BluetoothGattCharacteristic? = null

    private var oadImgBlockChar: BluetoothGattCharacteristic? = null

    private var rfTestCmd: BluetoothGattCharacteristic? = null

    private var coderStatusChar: BluetoothGattCharacteristic? = null

    /**
     * Enqueues a command that turns off notifications for the characteristic and clears
     * its client characteristic configuration descriptor.
     */
    private fun removeNotify(characteristic: BluetoothGattCharacteristic?) {
        // Without a GATT connection nothing is queued and the call only logs.
        if (mGatt == null) {
            Log.e(TAG, "BluetoothGatt is null")
            return
        }
        if (characteristic != null) {
            commandQueue!!.add(
                object : Runnable {
                    override fun run() {
                        // Notifications are switched off locally first, then the device is told
                        // through the standard Client Characteristic Configuration Descriptor
                        // (0x2902) to stop sending them.
                        if (mGatt!!.setCharacteristicNotification(characteristic, false)) {
                            // Then write to descriptor
                            val cccDescriptor = characteristic.getDescriptor(
                                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
                            )
                            if (cccDescriptor != null) {
                                cccDescriptor.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                                // When the write starts, completion arrives later through
                                // onDescriptorWrite; only a write that fails to start is completed
                                // here.
                                if (!mGatt!!.writeDescriptor(cccDescriptor)) {
                                    completedCommand()
                                    Log.e(TAG, "Failed to set client characteristic notification for " + characteristic.uuid.toString())
                                }
                            } else {
                                // Without the descriptor no write is issued, so no
                                // onDescriptorWrite will arrive to finish this command, and it is
                                // completed directly.
                                completedCommand()
                            }
                        } else {
                            Log.e(TAG, "Failed to stop notification for " + characteristic.uuid.toString())
                            completedCommand()
                        }
                    }
                }
            )
        } else {
            Log.e(TAG, "Characteristic not found")
        }
    }

    /**
     * Callback invoked when [BluetoothGatt.discoverServices] completes.
     *
     * Stores the known characteristics, reads or subscribes to those that need it and
     * finally requests a larger MTU.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        super.onServicesDiscovered(gatt, status)
        // On failure no characteristic fields are filled, but requestMTU is still called so the
        // connection sequence keeps going.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "Service discovery failed. status = $status")
            requestMTU()
            return
        }
        // Commands are queued in the order the device lists its services and characteristics.
        for (i in 0 until gatt.services.size) {
            val service = gatt.services[i]
            Log.d(TAG, "Service:" + service.uuid)
            for (j in service.characteristics.indices) {
                val characteristic = service.characteristics[j]
                val characteristicString = characteristic.uuid.toString()
                Log.d(TAG, "Characteristic:" + characteristic.uuid)
                // Matching compares string forms of the UUIDs; the else-if chain means each
                // characteristic takes at most the first matching branch.
                if (characteristicString == Device.VEXSensorStatusShortChar.toString()) {
                    sensorStatusShortChar = characteristic
                    if (subscribeSensor) {
                        registerNotify(characteristic)
                    }
                } else if (characteristicString == Device.DevInfoLogChar.toString()) {
                    // The log characteristic is always subscribed but not kept in a field.
                    registerNotify(characteristic)
                } else if (characteristicString == Device.DevInfoStatusChar.toString()) {
                    devInfoStatusChar = characteristic
                    readCharacteristic(characteristic)
                } else if (characteristicString == Device.DevInfoFirmwareChar.toString()) {
                    devInfoFirmwareChar = characteristic
                    readCharacteristic(characteristic)
                } else if (characteristicString == Device.DevInfoSoftwareChar.toString()) {
                    readCharacteristic(characteristic)
                } else if (characteristicString == Device.DevInfoModelNumberChar.toString()) {
                    readCharacteristic(characteristic)
                } else if (characteristicString == Device.DevInfoSystemIDChar.toString()) {
                    readCharacteristic(characteristic)
                } else if (characteristicString == Device.DevInfoSerialNumberChar.toString()) {
                    // Serial number and hardware revision are both read once and subscribed for
                    // later changes.
                    readCharacteristic(characteristic)
                    registerNotify(characteristic)
                } else if (characteristicString == Device.DevInfoHardwareRevChar.toString()) {
                    readCharacteristic(characteristic)
                    registerNotify(characteristic)
                } else if (characteristicString == Device.VEXSensorGyroDetailsChar.toString()) {
                    sensorGryoDetailsChar = characteristic
                    if (subscribeGyro) {
                        registerNotify(characteristic)
                    }
                } else if (characteristicString == Device.VEXSensorGryoCMDChar.toString()) {
                    sensorCommandChar = characteristic
                } else if (characteristicString == Device.VEXSensorRegWriteChar.toString()) {
                    sensorRegWriteChar = characteristic
                    registerNotify(characteristic)
                } else if (characteristicString == Device.VEXSensorPortDetailsChar.toString()) {
                    sensorPortDetailChar = characteristic
                    if (subscribePortDetails) {
                        registerNotify(characteristic)
                    }
                } else if (characteristicString == Device.VEXProgramCommandChar.toString()) {
                    programCommandChar = characteristic
                    registerNotify(characteristic)
                } else if (characteristicString == Device.VEXCoderCommandChar.toString()) {
                    coderCommandChar = characteristic
                    registerNotify(characteristic)
                } else if (characteristicString == Device.VEXProgramStatusChar.toString()) {
                    programStatusChar = characteristic
                    if (subscribeProgramStatus) {
                        registerNotify(characteristic)
                    }
                } else if (characteristicString == Device.VEXProgramBotStatusChar.toString()) {
                    programBotStatusChar = characteristic
                    if (subscribeProgramBotStatus) {
                        registerNotify(characteristic)
                    }
                    // In Update mode the state is not set here; it is left to the OAD block or
                    // coder status branches below.
                    if (ConnectedDevice!!.deviceMode != vexDeviceMode.Update) {
                        setState(vexConnectionState.Connected)
                    }
                } else if (characteristicString == Device.VEXProgramBotConfigChar.toString()) {
                    programBotConfigChar = characteristic
                } else if (characteristicString == Device.NewResetCharacteristic.toString()) {
                    resetChar = characteristic
                } else if (characteristicString == Device.OADImgIDChar.toString() || characteristicString == Device.OADImgIDCharV2.toString()) {
                    oadImgIDChar = characteristic
                    registerNotify(characteristic)
                } else if (characteristicString == Device.OADImgCtrlChar.toString() || characteristicString == Device.OADImgCtrlCharV2.toString()) {
                    oadImgCtrlChar = characteristic
                    registerNotify(characteristic)
                } else if (characteristicString == Device.OADImgBlockChar.toString() || characteristicString == Device.OADImgBlockCharV2.toString()) {
                    oadImgBlockChar = characteristic
                    // The guard stops a second setState call when an earlier branch already set
                    // Connected; for example, a device in normal mode that exposes both bot status
                    // and coder status becomes Connected at the bot status branch, and the coder
                    // status branch then skips setState.
                    if (ConnectionState != vexConnectionState.Connected) {
                        setState(vexConnectionState.Connected)
                    }
                } else if (characteristicString == Device.VEXRFTestCmdChar.toString()) {
                    rfTestCmd = characteristic
                } else if (characteristicString == Device.VEXCoderStatusChar.toString()) {
                    coderStatusChar = characteristic
                    if (ConnectionState != vexConnectionState.Connected) {
                        setState(vexConnectionState.Connected)
                    }
                    registerNotify(characteristic)
                } else if (characteristicString == Device.VEXProgramSensorStatusChar.toString()) {
                    programSensorStatusChar = characteristic
                    if (subscribeProgramSensorStatus) {
                        registerNotify(characteristic)
                    }
                } else if (characteristicString == Device.VEXProgramPortCmdStausChar.toString()) {
                    programPortCmdStatusChar = characteristic
                    if (subscribeProgramPortCommandStatus) {
                        registerNotify(characteristic)
                    }
                }
            }
        }
        // The MTU request comes only after every read and subscription from this pass has been
        // requested.
        requestMTU()
    }

    /**
     * Enqueues a command to set the BluetoothGattCharacteristic to a state of notify and enable the descriptor to get updates about that characteristic
     *
     * @return `true` if the command was successfully enqueued
     */
    private fun registerNotify(characteristic: BluetoothGattCharacteristic?): Boolean {
        // Standard UUID of the Client Characteristic Configuration Descriptor (0x2902), which
        // turns notifications on or off on the device side.
        val cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        if (mGatt == null) {
            Log.e(TAG, "BluetoothGatt is null")
            return false
        }
        // A missing characteristic returns false without queueing anything.
        if (characteristic == null) return false
        val result = commandQueue!!.add(
            object : Runnable {
                override fun run() {
                    if (!mGatt!!.setCharacteristicNotification(characteristic, true)) {
                        Log.e(TAG, "Failed to register notification for " + characteristic.uuid.toString())
                        completedCommand()
                    }
                    // Then write to descriptor
                    val cccDescriptor = characteristic.getDescriptor(cccdUuid)
                    // Writing ENABLE_NOTIFICATION_VALUE asks the device to send updates; a write
                    // that starts is completed later by onDescriptorWrite.
                    if (cccDescriptor != null) {
                        cccDescriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        if (!mGatt!!.writeDescriptor(cccDescriptor)) {
                            completedCommand()
                            Log.e(TAG, "Failed to set client characteristic notification for " + characteristic.uuid.toString())
                        }
                    } else {
                        // Without the descriptor no write is issued and no callback will follow,
                        // so the command is completed here.
                        Log.e(TAG, "Set notification failed for " + characteristic.uuid.toString())
                        completedCommand()
                    }
                }
            }
        )
        // After a successful enqueue nextCommand is called straight away, whereas removeNotify
        // only adds its command to the queue.
        if (result) {
            nextCommand()
        } else {
            Log.e(TAG, "could not enqueue write descriptor command")
        }
        return result
    }

    /**
     * Callback triggered when a descriptor write finishes; marks the queued command as done.
     */
    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor, status: Int) {
        super.onDescriptorWrite(gatt, descriptor, status)

        Log.d(TAG, "onDescriptorWrite $descriptor")
        // The command is completed whatever the status, so a failed descriptor write still
        // finishes its queued command; the status value itself is not logged or checked.
        completedCommand()
    }

    /**
     * Returns the constant of enum [T] whose name is [type].
     */
    private inline fun <reified T : Enum<T>> getEnumValue(type: String): T {
        // For example, getEnumValue<vexConnectionState>("Off") returns vexConnectionState.Off; a
        // name with no matching constant makes Enum.valueOf throw IllegalArgumentException.
        return java.lang.Enum.valueOf(T::class.java, type)
    }
}
