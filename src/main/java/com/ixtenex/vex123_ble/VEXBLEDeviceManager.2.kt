/*
 * Manages Bluetooth Low Energy discovery of and connection to VEX devices. Start runs a chain of
 * checks (hardware, adapter, Bluetooth enabled, scanner, permissions) and begins scanning only
 * once, tracked by the started flag. Devices that are found are kept in a map that the Get methods
 * read. The connected flag and the cached GATT characteristics gate every read, write and
 * subscription change. Stop is not run directly: it is pushed onto a command queue and run through
 * nextCommand.
 */
package com.ixtenex.vex123_ble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.ActivityCompat
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Acts as the GATT callback as well as the public control surface, so connection state, cached
 * characteristics and subscription flags all live on one instance and callers read them through
 * the Is and Get methods.
 */
@OptIn(ExperimentalUnsignedTypes::class)
class VEXBLEDeviceManager : BluetoothGattCallback() {
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mBluetoothLeScanner: BluetoothLeScanner? = null
    /**
     * Keyed by BluetoothDevice, so a device found again replaces its earlier entry instead of
     * adding a second one; ClearDeviceList empties it and GetDevices returns a snapshot array.
     */
    private val vexDevices = hashMapOf<BluetoothDevice, vexDevice>()
    private var vexDeviceName: String? = null
    private var scanAfterDisconnecting: Boolean = false
    private var deviceInfo: vexDeviceInfo? = null
    private var connected: Boolean = false
    private var activity: Activity? = null
    /**
     * Holds pending work as Runnables in first-in, first-out order; Stop adds to it and then calls
     * nextCommand.
     */
    private var commandQueue: ConcurrentLinkedQueue<Runnable>? = ConcurrentLinkedQueue()

    private var ConnectedDevice: vexDevice? = null

    /**
     * Set when Start begins scanning and cleared only by the queued Stop work; while it is true,
     * Start will not scan again.
     */
    private var started: Boolean = false

    /**
     * Each characteristic starts as null; the Enable methods and PowerOffDevice check for null
     * before using one.
     */
    private var devInfoFirmwareChar: BluetoothGattCharacteristic? = null
    private var devInfoStatusChar: BluetoothGattCharacteristic? = null
    private var oadImgCtrlChar: BluetoothGattCharacteristic? = null
    private var resetChar: BluetoothGattCharacteristic? = null
    private var sensorStatusShortChar: BluetoothGattCharacteristic? = null
    private var sensorGryoDetailsChar: BluetoothGattCharacteristic? = null
    private var sensorPortDetailChar: BluetoothGattCharacteristic? = null
    private var programStatusChar: BluetoothGattCharacteristic? = null
    private var programBotStatusChar: BluetoothGattCharacteristic? = null
    private var programSensorStatusChar: BluetoothGattCharacteristic? = null
    private var programPortCmdStatusChar: BluetoothGattCharacteristic? = null

    /**
     * Wanted-subscription flags, kept even while disconnected; the Enable methods compare against
     * them, so a repeated call with the same value does nothing.
     */
    private var subscribeSensor:Boolean = false
    private var subscribeGyro:Boolean = false
    private var subscribePortDetails:Boolean = false
    private var subscribeProgramStatus:Boolean = false
    private var subscribeProgramBotStatus:Boolean = false
    private var subscribeProgramSensorStatus:Boolean = false
    private var subscribeProgramPortCommandStatus: Boolean = false

    /**
     * Any failed check returns false without scanning, so a caller must call Start again after the
     * user enables Bluetooth or grants permissions; true means this call began scanning.
     */
    fun Start(deviceName: String): Boolean
    {
        vexDeviceName = deviceName
        val context = activity!!.applicationContext

        // API level 18 is where Android added BLE support, so older systems are turned away along
        // with hardware lacking the feature.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || Build.VERSION.SDK_INT < 18) {
            Log.e("VEXBLEDeviceManager", "This hardware does not support Bluetooth Low Energy.")
            return false
        }

        if(mBluetoothAdapter == null) {
            // Initializes Bluetooth adapter.
            val bluetoothManager = activity!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            mBluetoothAdapter = bluetoothManager.adapter
            // Is Bluetooth supported on this device?
            if (mBluetoothAdapter == null) {
                Log.e("VEXBLEDeviceManager", "ble not supported")
                return false
            }

            Log.d("VEXBLEDeviceManager", "The BLE adapter has been created")
        }

        if(!isBLEEnabled())
        {
            // Ensures Bluetooth is enabled on the device. If it is not, request that it be enabled.
            Log.d("VEXBLEDeviceManager", "BLE not enabled")
            requestBluetoothEnable()
            return false
        }

        if(mBluetoothLeScanner == null) {
            mBluetoothLeScanner = mBluetoothAdapter!!.bluetoothLeScanner
            if (mBluetoothLeScanner == null) {
                Log.e("VEXBLEDeviceManager", "Unable to initialize mBluetoothLeScanner.")
                // Clearing the adapter makes the next Start fetch a fresh adapter as well as a
                // fresh scanner.
                mBluetoothAdapter = null
                return false
            }
        }

        // The permission request is asynchronous, so Start returns false now instead of waiting
        // for the user's answer.
        if(!hasLocationPermissions()!!) {
            Log.d("VEXBLEDeviceManager", "NO LOCATION PERMISSIONS, requesting permissions")
            ActivityCompat.requestPermissions(activity!!, arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_PRIVILEGED"), 69)
            return false
        }

        // For example, a second Start while already scanning returns false even though every check
        // above passed.
        if (!started) {
            startScanning()
            started = true
            return true
        } else
            return false

    }

    fun IsSensorStatusEnabled(): Boolean
    {
        return subscribeSensor
    }

    fun IsGyroDetailsEnabled(): Boolean
    {
        return subscribeGyro
    }

    fun IsPortDetailsEnabled(): Boolean
    {
        return subscribePortDetails
    }

    fun IsProgramStatusEnabled(): Boolean
    {
        return subscribeProgramStatus
    }

    fun IsProgramBotStatusEnabled(): Boolean
    {
        return subscribeProgramBotStatus
    }

    fun IsProgramSensorStatusEnabled(): Boolean
    {
        return subscribeProgramSensorStatus
    }

    fun IsProgramPortCommandStatusEnabled(): Boolean
    {
        return subscribeProgramPortCommandStatus
    }

    /**
     * When disconnected, or before the characteristic is known, only the flag changes and no
     * notification is registered or removed; the other Enable methods follow the same pattern.
     */
    fun EnableSensorStatus(enable:Boolean) {
        if(subscribeSensor != enable) {
            subscribeSensor = enable
            if(sensorStatusShortChar != null && IsConnected()) {
                if (subscribeSensor)
                    registerNotify(sensorStatusShortChar!!)
                else
                    removeNotify(sensorStatusShortChar!!)
            }
        }
    }

    fun EnableGyroData(enable:Boolean)
    {
        if(subscribeGyro != enable) {
            subscribeGyro = enable

            if(sensorGryoDetailsChar != null && IsConnected()) {
                if (subscribeGyro)
                    registerNotify(sensorGryoDetailsChar!!)
                else
                    removeNotify(sensorGryoDetailsChar!!)
            }
        }
    }

    fun EnablePortDetails(enable:Boolean)
    {
        if(subscribePortDetails != enable) {
            subscribePortDetails = enable

            if(sensorPortDetailChar != null && IsConnected()) {
                if (subscribePortDetails)
                    registerNotify(sensorPortDetailChar!!)
                else
                    removeNotify(sensorPortDetailChar!!)
            }
        }
    }

    fun EnableProgramStatus(enable:Boolean)
    {
        if(subscribeProgramStatus != enable) {
            subscribeProgramStatus = enable

            if(programStatusChar != null && IsConnected()) {
                if (subscribeProgramStatus)
                    registerNotify(programStatusChar!!)
                else
                    removeNotify(programStatusChar!!)
            }
        }
    }

    fun EnableProgramBotStatus(enable:Boolean)
    {
        if(subscribeProgramBotStatus != enable) {
            subscribeProgramBotStatus = enable
            if(programBotStatusChar != null && IsConnected()) {
                if (subscribeProgramBotStatus)
                    registerNotify(programBotStatusChar!!)
                else
                    removeNotify(programBotStatusChar!!)
            }
        }
    }

    fun EnableProgramSensorStatus(enable: Boolean)
    {
        if(subscribeProgramSensorStatus != enable) {
            subscribeProgramSensorStatus = enable
            if(programSensorStatusChar != null && IsConnected()) {
                if (subscribeProgramSensorStatus)
                    registerNotify(programSensorStatusChar!!)
                else
                    removeNotify(programSensorStatusChar!!)
            }
        }
    }

    fun EnableProgramPortCmdStatus(enable: Boolean)
    {
        if(subscribeProgramPortCommandStatus != enable)
        {
            subscribeProgramPortCommandStatus = enable
            if(programPortCmdStatusChar != null && IsConnected()) {
                if(subscribeProgramPortCommandStatus)
                    registerNotify(programPortCmdStatusChar!!)
                else
                    removeNotify(programPortCmdStatusChar!!)
            }
        }
    }

    /**
     * The stop work waits in commandQueue behind any work already queued. scanAfterDisconnecting
     * is cleared before disconnect() runs, and clearing started lets a later Start scan again.
     */
    fun Stop()
    {
        //disconnect
        if(commandQueue!!.add(Runnable {
                stopScanning()
                scanAfterDisconnecting = false
                disconnect()
                started = false
            }))
        nextCommand()
        else
            Log.e("VEXBLEDeviceManager","could not enqueue Start command" )

    }

    fun GetDeviceInfo() : vexDeviceInfo? {
        return deviceInfo
    }

    fun RequestBootloaderVersion()
    {
        if(IsConnected()) {
            //fire and forget request to read info
            readCharacteristic(devInfoFirmwareChar)
        }
    }

    fun RequestDeviceStatusFlags()
    {
        if(IsConnected()) {
            //fire and forget request to read info
            readCharacteristic(devInfoStatusChar)
        }
    }

    fun PowerOffDevice(mode: vexPowerState = vexPowerState.Off)
    {
        if(IsConnected()) {
            if (resetChar != null) {
                // The byte sent is the enum constant's ordinal, so reordering vexPowerState's
                // constants changes what the device receives.
                val bytes = ubyteArrayOf(mode.ordinal.toUByte())
                //fire and forget request to power off the device
                writeCharacteristic_3i1aYTA(resetChar!!, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            }
        }
    }

    fun isBLEEnabled() : Boolean
    {
        return mBluetoothAdapter?.isEnabled ?: false
    }

    fun isStarted() : Boolean
    {
        return started
    }

    /**
     * Calls disconnect() only while connected, so a second call does nothing.
     */
    fun Disconnect()
    {
        if(connected)
        {
            disconnect()
        }
    }

    fun IsConnected(): Boolean
    {
        return connected

    }

    fun ClearDeviceList()
    {
        vexDevices.clear()
    }

    /**
     * Get the vexDevices found on the network
     */
    fun GetDevices() : Array<vexDevice>
    {
        return vexDevices.values.toTypedArray()
    }

    /**
     * Get all the vexDevices that have been found recently on the network
     * @param maxStaleTime Allow items to be this stale to be returned in the results, in seconds. Stale being the
     * time since the device was discovered. If it is less than this value, it is returned
     */
    fun GetDevicesRecent(maxStaleTime: Double = 15.0): Array<vexDevice> {
        var results = arrayOf<vexDevice>()
        vexDevices.values.toTypedArray().forEach {
            if ((System.currentTimeMillis() - it.discoverTime) / 1000 < maxStaleTime) {
                results += it
            }
        }
        return results
    }

    /**
     * Attempt to get the version from the server. This does not install anything.
     */
    @Throws(IOException::class)
    fun GetVersionFromServer(firmwareType: vexFirmwareType = vexFirmwareType.Release): VEXFirmwareVersion {
        // The file name is split on underscores. A result with fewer than five parts falls back to
        // the bundled file's name, cut at its first dot and then split the same way.
        val test = getFirmwareFileName(firmwareType)?.split("_")!!;
        var splits: List<String>

        if (test.size < 5) {
            val other = getFirmwareFileNameFromBundle().split(".")[0].split("_")
            splits = other ?: listOf("Nope_0")
        } else
            splits = test;

        // Needs more than five parts, and the last four become the version; for example, parts a,
        // b, 1, 2, 3, 4 give 1.2.3.4. toUByte throws NumberFormatException for a non-numeric part
        // or one above 255. Five or fewer parts yield 0.0.0.0.
        if (splits.size > 5) {
            val a = splits[splits.size-4].toUByte()
            val b = splits[splits.size-3].toUByte()
            val c = splits[splits.size-2].toUByte()
            val d = splits[splits.size-1].toUByte()
            return VEXFirmwareVersion(a, b, c, d)
        }
        else {
            return VEXFirmwareVersion(0u, 0u, 0u, 0u)
        }
    }

    /**
     * Check if what we're talking to can even be updated
     * @return It can be updated
     */
    fun CanUpdateBootloader() : Boolean
    {
        // True only when connected, the device is not already in Update mode, and the
        // image-control characteristic has been found.
        if(IsConnected() && ConnectedDevice!!.deviceMode != vexDeviceMode.Update)
        {
            //make sure we have the object
            if(oadImgCtrlChar != null)
                return true
            else
                return false
        }
        else
            return false
    }
}
