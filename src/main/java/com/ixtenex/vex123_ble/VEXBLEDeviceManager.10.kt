/*
 * Keeps the GATT callback for a VEX BLE device and runs its GATT operations one at a time. Each
 * request is wrapped in a Runnable and added to commandQueue, and nextCommand posts the queue head
 * to bleHandler. The matching GATT callback then calls completedCommand, which removes that head
 * and starts the next command, so the head stays in the queue until its callback arrives.
 * parseAdvData turns raw advertisement bytes into a vexDevice that sendFoundDevice can report to
 * the delegate.
 */
package com.ixtenex.vex123_ble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.util.Log

import androidx.core.app.ActivityCompat
import java.util.HashMap
import java.util.concurrent.ConcurrentLinkedQueue

class VEXBLEDeviceManager :BluetoothGattCallback(){
    private companion object{
        const val TAG = "VEXBLEDeviceManager"
    }
    /**
     * Parsed devices keyed by their BluetoothDevice; sendFoundDevice reports only devices that
     * have an entry here.
     */
    private val vexDevices: HashMap<BluetoothDevice, vexDevice> = HashMap()
    /**
     * Zero until onMtuChanged stores the MTU that was actually negotiated.
     */
    private var MTU_SIZE = 0

    private var activity:Activity?=null
    private var mGatt: BluetoothGatt? = null
    private var oadImgCtrlChar: BluetoothGattCharacteristic? = null
    private var oadImgIDChar: BluetoothGattCharacteristic? = null
    private var oadImgBlockChar: BluetoothGattCharacteristic? = null
    private var resetChar: BluetoothGattCharacteristic? = null


    private var sensorStatusShortChar: BluetoothGattCharacteristic? = null

    private var sensorGryoDetailsChar: BluetoothGattCharacteristic? = null

    private var sensorCommandChar: BluetoothGattCharacteristic? = null

    private var sensorRegWriteChar: BluetoothGattCharacteristic? = null

    private var sensorPortDetailChar: BluetoothGattCharacteristic? = null

    private var  programCommandChar : BluetoothGattCharacteristic?= null

    private var programStatusChar : BluetoothGattCharacteristic?= null

    private var programBotStatusChar : BluetoothGattCharacteristic?= null

    private var programBotConfigChar : BluetoothGattCharacteristic?= null

    private var programSensorStatusChar : BluetoothGattCharacteristic?= null

    private var programPortCmdStatusChar : BluetoothGattCharacteristic?= null

    private var rfTestCmd : BluetoothGattCharacteristic?= null

    private var coderStatusChar : BluetoothGattCharacteristic?= null

    private var coderCommandChar : BluetoothGattCharacteristic?= null

    /**
     * Receives discovery and RSSI results; sendFoundDevice uses !!, so a discovery report with no
     * delegate set throws.
     */
    private var delegate : VEXBLEDeviceManagerDelegate?=null

    /** Bluetooth handler thread */
    private lateinit var bleHandler: Handler


    /**
     * Completes the queued write whatever the status is, so the next queued command can run.
     */
    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, status: Int) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        Log.d(TAG, "onCharacteristicWrite: ${characteristic.uuid.toString()}")
        completedCommand()
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, status: Int) {
        // Passes the value that was read to onCharacteristicChanged, so a read is handled the same
        // way as a notification; status is not checked.
        onCharacteristicChanged(gatt, characteristic)
        Log.d(TAG, "READ")
        completedCommand()
    }

    /**
     * Builds a vexDevice from the advertisement data: the name comes from bytes 5..11,
     * the rest from the manufacturer data that follows the 0xFF, 0x06/0x77 marker.
     * Returns null if the data is too short or no marker is found.
    */

    private fun parseAdvData(bytes: UByteArray, mDevice: BluetoothDevice):vexDevice?{
        if(bytes.size<12)
        {
            return null
        }
        // Placeholder values that are kept when the matching marker bytes set nothing else.
        var device:vexDevice= vexDevice("", vexProductTypes.Unknown, 0u,0u,0u,0u, ubyteArrayOf(0x00u,0x00u,0x00u,0x00u),
            vexDeviceMode.Unknown)
        // copyOfRange has an exclusive end, so the name is the seven bytes at indexes 5 to 11,
        // decoded with the platform default charset.
        var name = bytes.copyOfRange(5,12)
        var mak = name.toByteArray()
        device.name = String(mak)
        Log.d("VEXBLEDeviceManager","PARSED BLE NAME: ${device.name}")
        for (i in bytes.indices)
        {
            // The first marker that passes both checks wins, and i + 12 < size makes sure every
            // fixed field up to the last deviceID byte can be read.
            if(bytes[i].toInt() == 0xFF && i + 12 < bytes.size){
                if((((bytes[i+1].toInt() == 0x6 && bytes[i+2].toInt() == 0x77) || (bytes[i + 1].toInt() == 0x77 && bytes[i + 2].toInt() == 0x6))))
                {
                    Log.d("VEXBLEDeviceManager","ParseAdvData: ")
                    for(i in bytes.indices){
                        var hx = Integer.toHexString(bytes[i].toInt() and 0xFF) 
                    }

                    // Fields are read at fixed offsets after the marker: product type at +3 and
                    // the version bytes at +4 to +7.
                    device.productType = vexProductTypes(bytes[i + 3])
                    Log.e("VEXBLEDeviceManager","PRODUCT TYPE: ${bytes[i + 3].toUByte().toString()}")
                    device.versionMajor = bytes[i + 4]
                    device.versionMinor = bytes[i + 5]
                    device.versionBuild = bytes[i + 6]
                    device.versionBeta = bytes[i + 7]
                    // Byte +8 holds two values: the high nibble is the mode and the low nibble is
                    // the connection count. For 0x23 the mode comes from 0x20 and the count is 3;
                    // a low nibble of 10 or more, as in 0x2C, gives a count of 0.
                    device.deviceMode = vexDeviceMode(bytes[i + 8] and (0x0F.toUByte().inv()))
                    Log.d("VEXBLEDeviceManager","vexDeviceMode: ${device.deviceMode}")
                    device.activeConnections = if((bytes[i+8] and (0x0F.toUByte())).toUInt() < 0x0A.toUInt()) (bytes[i+8] and (0x0F.toUByte())) else 0u

                    if(device.productType == vexProductTypes.VEX_GO)
                    {
                        // && binds tighter than ||, so this branch is taken in two cases: Update
                        // mode with minor version 0, or version 1.0 with build at most 1 and beta
                        // below 41. For example, 1.0.1 beta 40 takes it, and beta 41 does not.
                        if (device.deviceMode == vexDeviceMode.Update && device.versionMinor == 0.toUByte() || (device.versionMajor == 1.toUByte() && device.versionMinor == 0.toUByte() && device.versionBuild <= 1.toUByte() && device.versionBeta < 41.toUByte()))
                        {
                            // VEX_GO layout in this case: byte +11 comes first and byte +9 third,
                            // with byte +10 skipped and replaced by 0.
                            device?.deviceID = ubyteArrayOf(bytes[i + 11], 0x00u, bytes[i + 9], bytes[i + 12])
                        }
                        else
                        {
                            device?.deviceID = ubyteArrayOf(bytes[i+9], 0x00u, bytes[i+11], bytes[i+12])
                        }

                    }
                    else {
                        // Other products copy bytes +9 to +12 in order.
                        device?.deviceID = ubyteArrayOf(bytes[i + 9], bytes[i + 10], bytes[i + 11], bytes[i + 12])
                    }

                    // The battery byte is optional and is ignored in Update mode, so
                    // batteryPercent keeps its default in those cases.
                    if(bytes.size > i + 13 && device?.deviceMode != vexDeviceMode.Update) {
                        device.batteryPercent = bytes[i + 13]
                    }
                    return device

                }
            }
        }
        return null
    }


    private fun sendFoundDevice(device: BluetoothDevice){
        if(vexDevices[device]!=null)
        {
            vexDevices[device]?.let { delegate!!.didDiscoverDevice(this, it) }
        }
    }


    /**
     * Returns false without a GATT connection, otherwise reports whether the command could be
     * queued.
     */
    private fun readRSSI():Boolean{
        if(mGatt == null){
            return false
        }
        val rssiSuccess = commandQueue!!.add(Runnable {
            if (!mGatt!!.readRemoteRssi()) {
                Log.e(TAG, "readRemoteRssi failed")
                // When readRemoteRssi refuses to start, no RSSI callback will come, so the command
                // is completed here to keep the queue moving.
                completedCommand()
            }
        })
        if(rssiSuccess) {
            nextCommand()
        }
        else{
            Log.e(TAG, "could not enqueue setNotify command")
        }
        return rssiSuccess
    }


    /**
     * Forwards the RSSI only on success, but completes the command either way.
     */
    override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
        super.onReadRemoteRssi(gatt, rssi, status)
        if(status == BluetoothGatt.GATT_SUCCESS){
            delegate?.didUpdateRssi(this,rssi.toByte())
            Log.d(TAG,"sent didUpdate_rssi")
        } else {
            Log.e(TAG, "RSSI read error status: $status")
        }
        completedCommand()
    }
    /**
     * Runnables waiting to run; the head is the command now running.
     */
    private var commandQueue: ConcurrentLinkedQueue<Runnable>? = ConcurrentLinkedQueue()
    /**
     * True from the moment a command is posted until completedCommand runs, so nextCommand starts
     * at most one command at a time.
     */
    private var commandQueueBusy: Boolean = false
    private var bleProcessing: Boolean = false

    /**
     * Empties the queue by polling until it returns null.
     */
    private fun queueCleanup() {
        bleProcessing = false
        if (commandQueue!!.size > 0) {
            do {
            } while(commandQueue!!.poll()!=null)
        }
    }

    /**
     * Forces completion of the current command, which removes the queue head and starts the next
     * one.
     */
    private fun  callbackCleanup(){
        completedCommand()
    }

    private fun completedCommand() {
        Log.d("VEXBLEDeviceManager", "BLE CMD Processing Complete")
        commandQueueBusy = false
        // Removes the command that just finished; nextCommand only peeked at it.
        commandQueue!!.poll()
        nextCommand()
    }

    private fun nextCommand() {
        // If there is still a command being executed then bail out

        if (commandQueueBusy) {
            return
        }
        // Execute the next command in the queue
        if (commandQueue!!.size > 0) {
            val bluetoothCommand: Runnable = commandQueue!!.peek()
            commandQueueBusy = true
            // Runs on the bleHandler thread, so bleHandler must be set before any command is
            // queued. An exception in a command is only logged, and the command stays the busy
            // head.
            bleHandler.post(object : Runnable {
                override fun run()
                {
                    try {
                        bluetoothCommand.run()
                    } catch (e: Exception) {
                        Log.e("NextCommandRunner", "${e.message}")
                    }
                }
            })

        }
    }

    fun requestMTU():Boolean{
        if (mGatt == null) {
            return false
        }
        val success = commandQueue!!.add(Runnable {
            // Asks for an MTU of 500; onMtuChanged completes the command with the MTU that was
            // granted.
            if (!mGatt!!.requestMtu(500)) {
                Log.e(TAG, "requestMtu failed")
            }
        })
        if(success) {
            nextCommand()
        }
        else{
            Log.e(TAG, "could not enqueue requestMTU command")
        }
        return success
    }

    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        super.onMtuChanged(gatt, mtu, status)
        Log.d(TAG,"onMtuChanged: STATUS: $status NEW MTU SIZE: $mtu !!!!!!!")
        MTU_SIZE = mtu
        completedCommand()
    }

    /**
     * Only starts the system enable dialog; the scan has to be started again afterwards.
     */
    fun requestBluetoothEnable() {
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // activity must be set, or the !! throws.
        activity!!.startActivityForResult(enableBtIntent, 1)

        Log.d(TAG,"Requested user enables Bluetooth. Try starting the scan again.")
    }

    /**
     * Returns null instead of false when there is no activity, so callers can tell "unknown" apart
     * from "denied".
     */
    fun hasLocationPermissions(): Boolean? {
        return if(activity != null) activity?.getApplicationContext()?.let {
            ActivityCompat.checkSelfPermission(
                it,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else null

    }

    fun hasBLESupport(): Boolean {
        val context = activity!!.applicationContext
        // Needs both the BLE system feature and API level 18 or higher.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || Build.VERSION.SDK_INT < 18) {
            return false
        }
        return true
    }

    /**
     * Blocks the calling thread; an interrupt ends the wait early and is only logged.
     */
    private fun sleepWait(milliSeconds:Int) {
        try {
            Thread.sleep(milliSeconds.toLong())
        } catch (e: InterruptedException) {
            Log.d(TAG, "Interrupted while in sleepWait !")
        }
    }

    /**
     * Clears every cached characteristic reference; mGatt and the command queue are left as they
     * are.
     */
    private fun resetCharacteristics() {
        oadImgCtrlChar = null
        oadImgIDChar = null
        oadImgBlockChar = null
        resetChar = null

        sensorStatusShortChar = null

        sensorGryoDetailsChar  = null

        sensorCommandChar  = null
        sensorRegWriteChar  = null
        sensorPortDetailChar  = null

        programCommandChar = null
        programStatusChar = null
        programBotStatusChar = null
        programBotConfigChar = null
        programSensorStatusChar = null
        programPortCmdStatusChar = null

        rfTestCmd = null

        coderStatusChar = null
        coderCommandChar = null
    }



}
