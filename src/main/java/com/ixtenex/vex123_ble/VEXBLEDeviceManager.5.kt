package com.ixtenex.vex123_ble

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import java.net.URL
import java.util.Timer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ThreadPoolExecutor

class VEXBLEDeviceManager(private var activity: Activity, var delegate: VEXBLEDeviceManagerDelegate?) : BluetoothGattCallback() {

    private companion object {
        private const val TAG = "VEXBLEDeviceManager"
    }

    private var mBluetoothLeScanner: BluetoothLeScanner? = null
    private val mScanCallback: ScanCallback
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private val vexDevices = HashMap<BluetoothDevice, vexDevice>()
    private var mGatt: BluetoothGatt? = null
    private var ConnectedDevice: vexDevice
    private var ConnectionState: vexConnectionState
    private val scopePool: ThreadPoolExecutor
    private var coderCommandChar: BluetoothGattCharacteristic? = null
    private var commandQueue: ConcurrentLinkedQueue<Runnable>?
    private var connected = false
    private var oadDlImage: FirmwareImage? = null
    private var payloadSize = 0
    private var downloadState: Int
    private var oadImgIDChar: BluetoothGattCharacteristic? = null
    private var oadImgCtrlChar: BluetoothGattCharacteristic? = null
    private var oadImgBlockChar: BluetoothGattCharacteristic? = null
    private var mRssiTimer: Timer? = null

    private var CurrentCoderUserSettings: CoderUserSettings? = null

    init {
        ConnectionState = vexConnectionState.Off
        downloadState = DLD_STATE_OFF
        commandQueue = ConcurrentLinkedQueue<Runnable>()
        resetCharacteristics()
    }
    /**
     * set Coder User Settings
     *
     * send a command to write data to the saved user settings
     *
     * @param commandOnBoot the command to launch to the device on boot
     * @param connectToPair whether to attempt to connect to a saved controller on boot
     * @param idleTimeout the idle timeout
     * @param persist Whether to commit the changes to the flash or not (persisting the device after a reboot).
     */
    fun SetCoderUserSettings(commandOnBoot: vexCoderCommandState, connectToPair: Boolean, idleTimeout: UInt, persist: Boolean)
    {
        if(coderCommandChar != null)
        {
            var buffer: UByteArray
            val idleData = PuckUtils.UInt32toBytes(idleTimeout)

            buffer = ubyteArrayOf(ProgramConst.CODER_CMD_SET_USER_SETTINGS, (if (persist) 1.toUByte() else 0.toUByte()),
                    getUserPrefsVersion(vexProductTypes.VEX_Coder, ConnectedDevice.Version()),
                    commandOnBoot.rawValue, (if (connectToPair) 1.toUByte() else 0.toUByte()),
                    idleData[0], idleData[1], idleData[2], idleData[3])


            if(CurrentCoderUserSettings == null)
                CurrentCoderUserSettings = CoderUserSettings()

            CurrentCoderUserSettings?.commandOnBoot = commandOnBoot
            CurrentCoderUserSettings?.connectToPair = connectToPair
            CurrentCoderUserSettings?.idleTimeout = idleTimeout

            writeCharacteristic(coderCommandChar!!, buffer, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
        }
    }
    private fun getUserPrefsVersion(productType:vexProductTypes, version: VEXFirmwareVersion): UByte
    {
        return when(productType)
        {

            vexProductTypes.VEX_123_Puck -> 1.toUByte()
            vexProductTypes.VEX_Coder -> {
                // Coder firmware older than 1.0.0 beta 45 expects preferences version 1
                if(version.major == 1.toUByte() && version.minor == 0.toUByte() && version.build == 0.toUByte() && version.beta < 45.toUByte())
                    return 1.toUByte()
                return 2.toUByte()
            }
            else -> 0.toUByte()
        }
    }
    private fun getProductName(): String
    {
        when(ConnectedDevice.productType)
        {
            vexProductTypes.VEX_123_Puck -> return "123"
            vexProductTypes.VEX_GO -> return "Go"
            vexProductTypes.VEX_Coder -> return "Coder"
            else -> return ""
        }

    }
    /**
     * Download Firmware Method
     *
     * Downloads a firmware image and starts sending it to the connected device
     *
     * @param fileURL URL of the firmware image
     *
     */
    private fun UpdateDeviceFirmware(fileURL: String)
    {
        try {
            val dlThread = Thread(Runnable
            {
                oadLastStatus = 0u
                Log.d(TAG, fileURL)
                try {
                    oadDlImage = FirmwareImage(URL(fileURL).readText())
                } catch (e: Exception) {
                    Log.e(TAG, "Download Error")
                    sendFWUpdateComplete(vexFWUpdateStatus.FileError)
                    return@Runnable
                }
                while(oadDlImage == null)
                {
                    sleepWait(20)
                    Log.d(TAG, "Waiting on download & parse to complete")
                }
                Log.d(TAG, "Done Downloading image")
                payloadSize = 0
                if(connected && oadImgCtrlChar != null && oadImgIDChar != null && oadImgBlockChar != null)
                {
                    Log.d(TAG, "Start Download")
                    downloadState = DLD_STATE_PAY_SIZE
                    doDownload()
                }
                else
                    sendFWUpdateComplete(vexFWUpdateStatus.CommunicationFailure)
            })

            dlThread.start()
        } catch (e: Exception) {
            Log.e(TAG, "Download Error")
            sendFWUpdateComplete(vexFWUpdateStatus.FileError)
        }
    }

    /**
     *
     * Write a message to a characteristic wrapper
     *
     * @param characteristic Write Characteristic
     * @param data Write data byte array
     * @return true if the write command was queued
     */
    @SuppressLint("MissingPermission")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    internal fun writeCharacteristic(
            characteristic: BluetoothGattCharacteristic?,
            data: UByteArray,
            writeType: Int): Boolean {
        if (mGatt == null){
            Log.e(TAG, "BluetoothGatt is null")
            return false
        }
        if (characteristic == null) {
            Log.e(TAG, "Characteristic not found")
            return false
        }
        var dataCopy = data.toByteArray()
        characteristic.value = dataCopy;
        characteristic.writeType = writeType;
        val result = commandQueue!!.add(Runnable {
            if (!mGatt!!.writeCharacteristic(characteristic)) {
                Log.e(TAG, "ERROR: writeCharacteristic failed for characteristic: " + characteristic.uuid)
                completedCommand()
            } else {
                Log.d(TAG, "Write Initiated for ${characteristic.uuid.toString()}")
            }
        })

        if(result)
            nextCommand()
        else
            Log.e(TAG, "could not enqueue write characteristic command")

        return result;
    }
    @SuppressLint("MissingPermission")
    private fun readCharacteristic(characteristic: BluetoothGattCharacteristic?): Boolean {

        if (mGatt == null) {
            Log.e(TAG, "BluetoothGatt is null")
            return false
        }
        if (characteristic == null) {
            Log.e(TAG, "Characteristic not found")
            return false
        }
        if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            Log.e(TAG, "ERROR: Characteristic cannot be read")
            return false
        }
        val result = commandQueue!!.add(Runnable {
            if (!mGatt!!.readCharacteristic(characteristic)) {
                Log.e(TAG, "ERROR: readCharacteristic failed for characteristic: " + characteristic.uuid)
                completedCommand()
            } else {
                Log.d(TAG, "reading characteristic " + characteristic.uuid)
            }
        })
        if (result) {
            nextCommand()
        } else {
            Log.e(TAG, "ERROR: Could not enqueue read characteristic command")
        }
        return result
    }
    private fun setState(newState: vexConnectionState)
    {
        if(ConnectionState != newState)
        {
            ConnectionState = newState
            delegate!!.didUpdateState(this, ConnectionState)
        }
    }
    private fun sendFWUpdateComplete(status: vexFWUpdateStatus)
    {
        scopePool.execute()
        {
            delegate?.didCompleteFWUpdateWith(this, status)
        }
    }
    private fun disconnect()
    {
        ConnectedDevice = vexDevice("", vexProductTypes.Unknown, 0u, 0u, 0u, 0u, ubyteArrayOf(0u, 0u, 0u, 0u), vexDeviceMode.Unknown)
        resetCharacteristics()

        if(mRssiTimer != null)
        {
            mRssiTimer!!.cancel()
            mRssiTimer = null
        }
        if(mGatt != null)
        {
            mGatt!!.disconnect()
            mGatt!!.close()
            mGatt = null
        }

        vexDevices.clear()
        setState(vexConnectionState.Off)
        queueCleanup()
        callbackCleanup()
    }
    @SuppressLint("MissingPermission")
    private fun stopScanning() {
        if (mBluetoothLeScanner == null)
            return
        try {
            mBluetoothLeScanner!!.stopScan(mScanCallback)
        } catch(e: Exception) {
            Log.e(TAG, "Tried to stop scan with exception$e")
        }
    }
    @SuppressLint("MissingPermission")
    private fun startScanning() {
        setState(vexConnectionState.Scanning)

        if (mBluetoothAdapter == null || mBluetoothLeScanner == null) {
            Log.e(TAG, "mBluetoothAdapter/mBluetoothLeScanner is Null")
            return
        }
        else if (mBluetoothAdapter!!.isDiscovering) {
            Log.w(TAG, "Tried to start scan while already running.")
            return
        }
        vexDevices.clear()

        mBluetoothLeScanner!!.startScan(mScanCallback)

    }
    @SuppressLint("MissingPermission")
    private fun gattConnect(device: BluetoothDevice)
    {
        if (mGatt != null){
            try {
                mGatt!!.disconnect()
                mGatt!!.close()
            } catch(e: Exception) {
                Log.e(TAG, "Failed to close old connection: Error:$e")
                Stop()
            }
            mGatt = null
        }
        queueCleanup();
        callbackCleanup();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            synchronized(this) {
                Log.e(TAG, "WARNING: OLDER DEVICE DETECTED, REFRESHING BLE CACHE")
                mGatt = device.connectGatt(activity, false, this);
                refreshDeviceCache(mGatt!!)
            }
        }
        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            synchronized (this) {
                Log.e(TAG, "WARNING: OLDER DEVICE DETECTED, REFRESHING BLE CACHE")
                mGatt = device.connectGatt(activity, false, this, BluetoothDevice.TRANSPORT_LE);
                refreshDeviceCache(mGatt!!);
            }
        }
        else
            mGatt = device.connectGatt(activity, false, this, BluetoothDevice.TRANSPORT_LE);

    }
}
