/*
 * Holds the Bluetooth LE state for talking to VEX devices and acts as its own GATT callback. A BLE
 * scan feeds each advertisement through a name filter and `parseAdvData`, keeps any parsed device
 * in a map keyed by the Android device, and reports it through `sendFoundDevice`. Nullable "last"
 * fields keep the most recent decoded status of each kind, and boolean flags record which updates
 * are subscribed. Nullable characteristic references stay null until they are assigned. Download
 * fields track a staged firmware transfer, with `downloadState` compared against the `DLD_STATE_*`
 * values.
 */
package com.ixtenex.vex123_ble

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.collections.asUByteArray
import kotlin.text.Charsets
import kotlin.text.contains

/**
 * Extends `BluetoothGattCallback`, so one instance is both the state holder and the object that
 * receives GATT events; the constructor's `deleg` becomes the initial `delegate`.
 */
@OptIn(ExperimentalUnsignedTypes::class)
@SuppressLint("MissingPermission")
class VEXBLEDeviceManager(private var activity: Activity, deleg: VEXBLEDeviceManagerDelegate):
    BluetoothGattCallback() {

    /*
    Bluetooth module and state variables
     */
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mBluetoothLeScanner: BluetoothLeScanner? = null
    private var mRssiTimer: Timer? = null
    private var started = false
    /**
     * Starts as a non-null `vexDevice` with Unknown product type and mode, so callers can read it
     * without a null check before any connection.
     */
    var ConnectedDevice: vexDevice = vexDevice("", vexProductTypes.Unknown, 0u, 0u, 0u, 0u, ubyteArrayOf(0u, 0u, 0u, 0u), vexDeviceMode.Unknown)
    var Current123RobotUserSettings: vex123RobotUserSettings? = null
    var CurrentCoderUserSettings: CoderUserSettings? = null
    var LastConnectedID: UInt = 0u
    private var gameTimer = Handler()
    private var scanAfterDisconnecting = true
    /**
     * Four entries, each built eagerly, so indexing 0 to 3 never hits a missing slot.
     */
    private var lastPortDetaills: Array<vexPortDetails> = Array(4) { vexPortDetails() }
    var ConnectionState: vexConnectionState = vexConnectionState.Off
    private var bleProcessing = false
    private var commandQueueBusy = false
    /**
     * A concurrent queue lets `Runnable`s be added from binder or scan threads without extra
     * locking; `commandQueueBusy` marks whether one is running.
     */
    private var commandQueue = ConcurrentLinkedQueue<Runnable>()
    var bleHandler: Handler = Handler()
    /**
     * A repeat scan result for the same `BluetoothDevice` overwrites its entry, so each device
     * appears once with its newest parsed data.
     */
    private val vexDevices: HashMap<BluetoothDevice, vexDevice> = HashMap()
    var delegate: VEXBLEDeviceManagerDelegate? = deleg
    private var currentBotHealth = 100
    private var vexDeviceName = ""
    private var deviceInfo: vexDeviceInfo = vexDeviceInfo()
    private var connected = false
    /**
     * Starts at 20 bytes, the payload that fits the default BLE ATT MTU of 23 after its 3-byte
     * header.
     */
    var MTU_SIZE = 20
    /**
     * Because the work queue is unbounded, tasks wait in it once two core threads are busy; the
     * pool does not grow toward the maximum of ten.
     */
    val scopePool = ThreadPoolExecutor(2, 10, 15L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>())

    var UpdateProgress: UByte = 0u
    private var mGatt: BluetoothGatt? = null // Reference to active BluetoothGatt

    /**
     * Each stays null until a value of that kind has been decoded.
     */
    private var lastSensorStatus: vexSensorStatus? = null
    private var lastProgramStatus: vexProgramStatus? = null
    private var lastProgramSensorStatus: vexProgramSensorStatus? = null
    private var lastSensorRegValue: vexSensorRegValue? = null
    private var lastCoderStatus: vexCoderStatus? = null
    private var lastProgramConfig: vexProgramPortConfig? = null
    private var lastPortCommandStatus: vexBotCommandStatus? = null
    private var lastGyroData: vexGyroDetails? = null
    private var lastPortStatus: vexGoCustomBotStatus? = null
    private var lastProgramBotStatus: vexBotStatus? = null
    /**
     * All subscriptions start off; each flag covers one kind of status update.
     */
    private var subscribeSensor: Boolean = false
    private var subscribeGyro: Boolean = false
    private var subscribePortDetails: Boolean = false
    private var subscribeProgramBotStatus: Boolean = false
    private var subscribeProgramStatus: Boolean = false
    private var subscribeProgramSensorStatus: Boolean = false
    private var subscribeProgramPortCommandStatus: Boolean = false
    /**
     * Starts at 0, which matches none of the `DLD_STATE_*` values (2, 3, 4).
     */
    private var downloadState = 0
    private var payloadSize = 0
    private var DLD_STATE_PAY_SIZE = 0
    private var dataBuffer: ByteBuffer? = null

    private var oadMode = false
    private var oadLastStatus: UByte = 0u
    private var oadNextAddress = 0


    /*
    Download variables to be reused
     */
    private lateinit var oadImage: FirmwareImage
    /**
     * Reading this field or its neighbours before assignment throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var oadOldImage: FirmwareImage
    private var oadDlImage: FirmwareImage? = null

    /*
    Service and Characteristic references for the VEX ble service
     */
    internal var programCommandChar: BluetoothGattCharacteristic? = null
    /**
     * Each reference is null until it is assigned; the `internal` ones can also be written to from
     * elsewhere in the module.
     */
    private var devInfoStatusChar: BluetoothGattCharacteristic? = null
    private var programStatusChar: BluetoothGattCharacteristic? = null
    private var resetChar: BluetoothGattCharacteristic? = null
    private var sensorStatusShortChar: BluetoothGattCharacteristic? = null
    private var programSensorStatusChar: BluetoothGattCharacteristic? = null
    private var programBotStatusChar: BluetoothGattCharacteristic? = null
    private var sensorGryoDetailsChar: BluetoothGattCharacteristic? = null
    private var sensorPortDetailChar: BluetoothGattCharacteristic? = null
    internal var sensorCommandChar: BluetoothGattCharacteristic? = null
    internal var sensorRegWriteChar: BluetoothGattCharacteristic? = null
    private var programBotConfigChar: BluetoothGattCharacteristic? = null
    private var programErrorChar: BluetoothGattCharacteristic? = null
    private var programPortCmdStatusChar: BluetoothGattCharacteristic? = null
    internal var rfTestCmd: BluetoothGattCharacteristic? = null
    internal var coderCommandChar: BluetoothGattCharacteristic? = null
    private var coderStatusChar: BluetoothGattCharacteristic? = null
    private var devInfoFirmwareChar: BluetoothGattCharacteristic? = null
    private var oadImgIDChar: BluetoothGattCharacteristic? = null
    private var oadImgBlockChar: BluetoothGattCharacteristic? = null
    private var oadImgCtrlChar: BluetoothGattCharacteristic? = null

    /**
     * Runs for each advertisement. Both the name check and parsing read the raw scan-record bytes,
     * and nothing happens unless they are present and non-empty.
     */
    private val mScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)

            // `5..11` is inclusive, so seven bytes are decoded as UTF-8. For example, bytes 0 to
            // 11 give the text at indices 5, 6, 7, 8, 9, 10 and 11.
            val advName: String = if (result.scanRecord!!.bytes != null && result.scanRecord!!.bytes.isNotEmpty()) {
                String(result.scanRecord!!.bytes.sliceArray(5..11), Charsets.UTF_8)
            } else ""

            val device = result.device
            // An empty `vexDeviceName` accepts every device. Otherwise the filter only has to
            // appear somewhere inside the seven-character name.
            if (vexDeviceName == "" || advName.contains(vexDeviceName)) {
                Log.d(TAG, "Discovered" + advName + " at " + result.rssi + "\n" + result.scanRecord?.toString())
                if (result.scanRecord!!.bytes != null && result.scanRecord!!.bytes.isNotEmpty()) {
                    // Parses a copy, so the parser works on its own array and not on the scan
                    // record's buffer.
                    val foundDevice = parseAdvData(result.scanRecord!!.bytes.copyOf().asUByteArray(), device)
                    if (foundDevice != null) {
                        foundDevice.LastRSSI = result.rssi.toByte()
                        vexDevices[device] = foundDevice
                        Log.d(TAG, "Found VEX Device: " + advName)
                        sendFoundDevice(device)
                    }
                }
            }
        }
    }

    private companion object {
        const val TAG = "VEXBLEDeviceManager"

        const val REQUEST_ENABLE_BT = 1
        const val REQUEST_ACCESS_FINE_LOCATION = 69
        const val ACCESS_COARSE_LOCATION = android.Manifest.permission.ACCESS_COARSE_LOCATION
        const val CONTROLLER_DATA_UPDATE_DT = 50

        /**
         * The firmware catalog and download hosts: the system properties vex123_ble.catalogHost
         * and vex123_ble.downloadHost replace the given ones (runs and tests set a local server).
         */
        fun host(name: String, default: String): String = System.getProperty("vex123_ble.$name") ?: default

        /**
         * This marks the first byte of every command-ack frame.
         */
        private const val cmdHeaderValue:Byte = 0xaa.toByte()
    }

    /**
     * `DLD_STATE_*` steps of a firmware download, checked against `downloadState`.
     */
    private val DLD_STATE_IMG_VERIFY = 2
    private val DLD_STATE_SEND_BLOCK = 3
    private val DLD_STATE_DONE = 4
    private val DLD_STATE_OFF = -1


    /*
     * Manages Bluetooth Low Energy discovery of and connection to VEX devices. Start runs a chain of
     * checks (hardware, adapter, Bluetooth enabled, scanner, permissions) and begins scanning only
     * once, tracked by the started flag. Devices that are found are kept in a map that the Get methods
     * read. The connected flag and the cached GATT characteristics gate every read, write and
     * subscription change. Stop is not run directly: it is pushed onto a command queue and run through
     * nextCommand.
     */
    /**
     * Acts as the GATT callback as well as the public control surface, so connection state, cached
     * characteristics and subscription flags all live on one instance and callers read them through
     * the Is and Get methods.
     */

    /**
     * Any failed check returns false without scanning, so a caller must call Start again after the
     * user enables Bluetooth or grants permissions; true means this call began scanning.
     */
    fun Start(deviceName: String): Boolean
    {
        vexDeviceName = deviceName
        val context = activity.applicationContext

        // API level 18 is where Android added BLE support, so older systems are turned away along
        // with hardware lacking the feature.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.e("VEXBLEDeviceManager", "This hardware does not support Bluetooth Low Energy.")
            return false
        }

        if(mBluetoothAdapter == null) {
            // Initializes Bluetooth adapter.
            val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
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
            ActivityCompat.requestPermissions(activity, arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_PRIVILEGED"), REQUEST_ACCESS_FINE_LOCATION)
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
        if(commandQueue.add(Runnable {
                stopScanning()
                scanAfterDisconnecting = false
                disconnect()
                started = false
            }))
        nextCommand()
        else
            Log.e("VEXBLEDeviceManager","could not enqueue Start command" )

    }

    fun GetDeviceInfo() : vexDeviceInfo {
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
                writeCharacteristic(resetChar!!, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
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
            if ((System.currentTimeMillis() - it.DiscoverTime) / 1000 < maxStaleTime) {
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
        if(IsConnected() && ConnectedDevice.DeviceMode != vexDeviceMode.Update)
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

    /*
     * Builds opcode-prefixed byte packets for a connected robot and writes them to its GATT
     * characteristics, and reads firmware version numbers from an online catalog. Most senders first
     * check IsConnected() and a non-null programCommandChar. They then put a ProgramConst opcode
     * before the payload and pass the bytes to writeCharacteristic, mostly as WRITE_TYPE_DEFAULT.
     * Command lists are sent four per packet, and any remaining batches go to a cached thread pool.
     * For firmware, the catalog URL is chosen from the firmware and product types, fetched on a helper
     * thread while the caller polls, and the returned name is split on underscores into four version
     * fields.
     */

    /**
     * Looks up the firmware file name for a product from the online catalog.
     * Returns an empty string for unsupported combinations.
     */
    fun getFirmwareFileName(firmwareType: vexFirmwareType, productType: vexProductTypes = vexProductTypes.Unknown): String {
        var catalogUrl = ""
        var fileName = ""
        var waiting = true
        var prodType = productType
        // An Unknown product type is replaced by the connected device's type only when that device
        // has a nonzero ID; otherwise it stays Unknown, reaches a final else and returns "".
        if (prodType == vexProductTypes.Unknown && ConnectedDevice.DeviceIDValue() != 0u) {
            prodType = ConnectedDevice.ProductType
            Log.d(TAG, "getFirmwareFileName prodID: $prodType")
        }
        // Beta and Development each have a catalog for three products, and Bootloader has one only
        // for VEX_GO. Any other firmware type uses the public catalogs. Unsupported pairs return
        // "" before any network access.
        if (firmwareType == vexFirmwareType.Beta) {
            if (prodType == vexProductTypes.VEX_GO) {
                catalogUrl = "https://firmware.maker.example/os/public_beta/Go/catalog.txt"
            } else if (prodType == vexProductTypes.VEX_123_Puck) {
                catalogUrl = "https://firmware.maker.example/os/public_beta/123/catalog.txt"
            } else {
                if (prodType != vexProductTypes.VEX_Coder) {
                    return ""
                }
                catalogUrl = "https://firmware.maker.example/os/public_beta/Coder/catalog.txt"
            }
        } else if (firmwareType == vexFirmwareType.Development) {
            if (prodType == vexProductTypes.VEX_GO) {
                catalogUrl = "https://firmware.maker.example/os/public_beta/Go/catalog_dev.txt"
            } else if (prodType == vexProductTypes.VEX_123_Puck) {
                catalogUrl = "https://firmware.maker.example/os/public_beta/123/catalog_dev.txt"
            } else {
                if (prodType != vexProductTypes.VEX_Coder) {
                    return ""
                }
                catalogUrl = "https://firmware.maker.example/os/public_beta/Coder/catalog_dev.txt"
            }
        } else if (firmwareType == vexFirmwareType.Bootloader) {
            if (prodType != vexProductTypes.VEX_GO) {
                return ""
            }
            catalogUrl = "https://firmware.maker.example/os/public_beta/Go/Bootloader/catalog.txt"
        } else if (prodType == vexProductTypes.VEX_GO) {
            catalogUrl = "https://firmware.maker.example/os/public/Go/catalog.txt"
        } else if (prodType == vexProductTypes.VEX_123_Puck) {
            catalogUrl = "https://firmware.maker.example/os/public/123/catalog.txt"
        } else {
            if (prodType != vexProductTypes.VEX_Coder) {
                return ""
            }
            catalogUrl = "https://firmware.maker.example/os/public/Coder/catalog.txt"
        }
        catalogUrl = catalogUrl.replace("https://firmware.maker.example", host("catalogHost", "https://firmware.maker.example"))
        // Fetch the catalog off the calling thread and wait for it
        Thread {
            try {
                fileName = URL(catalogUrl).readText()
            } catch (e: Exception) {
                fileName = ""
            }
            // Cleared on both the success path and the failure path, so the polling loop below
            // always ends; a failed fetch leaves fileName as "".
            waiting = false
        }.start()
        // The caller stays blocked here, checking every 50 ms, for the whole fetch.
        while (waiting) {
            sleepWait(50)
        }
        // An HTML page means the catalog could not be fetched
        if (fileName.contains("<html>")) {
            return ""
        }
        return fileName
    }

    @Throws(IOException::class)
    fun GetVersionForVEXProduct(
        productID: vexProductTypes,
        firmwareType: vexFirmwareType = vexFirmwareType.Release
    ): VEXFirmwareVersion {
        val firmwareFileName = getFirmwareFileName(firmwareType, productID)
        // An empty file name splits into one empty part, so it counts as having fewer than five
        // parts.
        var nameParts: Array<String> = firmwareFileName?.split("_")?.toTypedArray() ?: arrayOf("")
        // Fall back to the firmware bundled with the app
        if (nameParts.size < 5 && firmwareType == vexFirmwareType.Release) {
            // Everything from the first dot on is dropped, then the rest is split on underscores.
            val bundleName = getFirmwareFileNameFromBundle(productID).split(".").toTypedArray()[0]
            nameParts = bundleName.split("_").toTypedArray() ?: arrayOf("Nope_0")
        }
        // Only names with six or more parts are parsed, using the last four parts. For example,
        // "a_b_1_2_3_4" gives 1.2.3.4. toUByte throws if a part is not a number from 0 to 255.
        if (nameParts.size > 5) {
            return VEXFirmwareVersion(
                nameParts[nameParts.size - 4].toUByte(),
                nameParts[nameParts.size - 3].toUByte(),
                nameParts[nameParts.size - 2].toUByte(),
                nameParts[nameParts.size - 1].toUByte()
            )
        }
        // Reached when no version could be parsed.
        return VEXFirmwareVersion(0u, 0u, 0u, 0u)
    }

    public fun SetRobotName(newName: String) {

        // The packet holds the opcode, one length byte for the UTF-8 encoding, then the name
        // bytes. For example, "Bot" gives opcode, 3, 'B', 'o', 't'.
        if (IsConnected()) {
            //get NewName Bytes
            var NameBytes: UByteArray =
                ubyteArrayOf(ProgramConst.PROG_CMD_SET_BOT_NAME.toUByte()) + newName.encodeToByteArray().size.toUByte() + newName.encodeToByteArray().toUByteArray()


            // The programming characteristic is preferred; the coder characteristic is used only
            // when the programming one is null.
            if (programCommandChar != null) {
                programCommandChar?.let { writeCharacteristic(it, NameBytes, WRITE_TYPE_DEFAULT) }
            } else if (coderCommandChar != null) {
                coderCommandChar?.let { writeCharacteristic(it, NameBytes, WRITE_TYPE_DEFAULT) }
            }
        }
    }

    public fun SendExecuteSingleCommand(command: UInt) {
        if (IsConnected() && programCommandChar != null) {
            // The packet is 5 bytes: the single-execute opcode followed by the four bytes from
            // UInt32toBytes.
            val commandBytes = ubyteArrayOf(ProgramConst.PROG_CMD_EXE_SINGLE.toUByte()) + PuckUtils.UInt32toBytes(
                command
            )
            Log.d(TAG, commandBytes.toString())
            writeCharacteristic(programCommandChar!!, commandBytes, WRITE_TYPE_DEFAULT)
        }
    }

    public fun SendExecuteMultiCommand(commands: UIntArray) {
        if (IsConnected() && programCommandChar != null) {
            var btyes = ubyteArrayOf()
            var i = 0
            //only send the first 4 commands in commands
            for (cmd in commands) {
                if (i < 4) {
                    btyes = btyes + ProgramConst.PROG_CMD_EXE_SINGLE.toUByte() + PuckUtils.UInt32toBytes(cmd)
                }
                i += 1
            }

            writeCharacteristic(programCommandChar!!, btyes, WRITE_TYPE_DEFAULT)
        }
    }

    /**
     * @brief Add a single instruction to the end of the current program
     *
     */
    public fun SendAddProgramCommand(command: UInt) {
        if (IsConnected() && programCommandChar != null) {
            // Uses the same 5-byte layout as SendExecuteSingleCommand, but with the add opcode.
            var cmdBytes = UByteArray(5)

            cmdBytes[0] = ProgramConst.PROG_CMD_ADD.toUByte()
            cmdBytes[1] = PuckUtils.UInt32toBytes(command)[0]
            cmdBytes[2] = PuckUtils.UInt32toBytes(command)[1]
            cmdBytes[3] = PuckUtils.UInt32toBytes(command)[2]
            cmdBytes[4] = PuckUtils.UInt32toBytes(command)[3]


            writeCharacteristic(programCommandChar!!, cmdBytes, WRITE_TYPE_DEFAULT)

        }
    }

    /**
     * @brief Add instructions to the end of the current program, sent in batches of 4
     *
     */
    public fun SendAddProgramCommandList(commandList: UIntArray) {
        if (IsConnected() && programCommandChar != null) {
            //Byte array must be at least 5 for each element
            val btyes =
                UByteArray(if (commandList.size > 4) 20 else commandList.size * 5) //Up to 4 commands only so Max size is 4 x 5 = 20
            var newlist = if (commandList.size > 4) {
                commandList.sliceArray(0..3)
            } else {
                commandList
            }
            var i = 0;
            // i moves forward by 5, so instruction n takes bytes 5n to 5n+4.
            for (instruction: UInt in newlist) {
                btyes[i] = ProgramConst.PROG_CMD_ADD.toUByte()
                btyes[i + 1] = PuckUtils.UInt32toBytes(instruction)[0]
                btyes[i + 2] = PuckUtils.UInt32toBytes(instruction)[1]
                btyes[i + 3] = PuckUtils.UInt32toBytes(instruction)[2]
                btyes[i + 4] = PuckUtils.UInt32toBytes(instruction)[3]

                i += 5;
            }

            writeCharacteristic(programCommandChar!!, btyes, WRITE_TYPE_DEFAULT)


            // The rest of the list is queued as a recursive call that writes the next four and
            // queues what remains. For example, with 10 commands: 0–3 are written now, then 4–7,
            // then 8–9. Each batch is queued only after the current write call returns, and each
            // recursive call checks IsConnected() again.
            if (commandList.size > 4) {
                newlist = commandList.sliceArray(4..(commandList.size - 1))
                scopePool.execute {
                    SendAddProgramCommandList(newlist)
                }
            }

        }
    }


    public fun SendRemoveAllProgramCommands() {
        if (IsConnected() && programCommandChar != null) {
            // A payload of just one opcode byte clears the stored program.
            var btyes = UByteArray(1)
            btyes[0] = ProgramConst.PROG_CMD_REMOVE_ALL.toUByte()


            writeCharacteristic(programCommandChar!!, btyes, WRITE_TYPE_DEFAULT)
        }
    }

    public fun SendProgramStateCommand(cmd: vexProgramState) {
        if (IsConnected() && programCommandChar != null) {
            var btyes = ubyteArrayOf(0u)
            // Any state other than Play, Pause or Step sends the stop opcode.
            when (cmd) {
                vexProgramState.Play -> {
                    btyes[0] = ProgramConst.PROG_CMD_PLAY.toUByte()
                }

                vexProgramState.Pause -> {
                    btyes[0] = ProgramConst.PROG_CMD_PAUSE.toUByte()
                }

                vexProgramState.Step -> {
                    btyes[0] = ProgramConst.PROG_CMD_STEP.toUByte()
                }

                else -> {
                    btyes[0] = ProgramConst.PROG_CMD_STOP.toUByte()
                }


            }

            writeCharacteristic(programCommandChar!!, btyes, WRITE_TYPE_DEFAULT)
        }
    }

    public fun SetRobotConfigPreset(config: vexRobotConfigPreset) {
        if (IsConnected() && programCommandChar != null) {
            // The preset is sent as its enum ordinal, so reordering vexRobotConfigPreset changes
            // the bytes on the wire.
            val cmdBytes =
                ubyteArrayOf(ProgramConst.PROG_CMD_SET_BOT_CONFIG_PRESET.toUByte(), config.ordinal.toUByte())

            writeCharacteristic(programCommandChar!!, cmdBytes, WRITE_TYPE_DEFAULT)
        }
    }

    /*
     * Set 123 Robot User Settings
     */
    fun Set123RobotUserSettings(idleTimeout: UInt, soundVolume: UByte, persist: Boolean) {
        // Unlike the other senders, this checks only the characteristic and not IsConnected(), and
        // writes without response. The packet is 10 bytes: opcode, persist flag, 1, volume,
        // two zero bytes and four timeout bytes.
        if (programCommandChar != null) {
            val cmdBytes = ubyteArrayOf(
                ProgramConst.PROG_CMD_SET_USER_SETTINGS.toUByte(),
                if (persist) 1u else 0u, // persist
                1u,  // size
                soundVolume, // volume
                0u,  // Reserved 1
                0u,  // Reserved 2
            ) +
                    PuckUtils.UInt32toBytes(idleTimeout) // timeout

            // The cached copy is updated before the write and whatever its result.
            if (Current123RobotUserSettings == null) {
                Current123RobotUserSettings = vex123RobotUserSettings()
            }

            Current123RobotUserSettings?.IdleTimeout = idleTimeout
            Current123RobotUserSettings?.SoundVolume = soundVolume

            writeCharacteristic(programCommandChar!!, cmdBytes, WRITE_TYPE_NO_RESPONSE)
        }
    }

    /*
     * Get Current 123 Robot User Settings
     */
    fun Get123UserSettings() {

        // This method only sends the request opcode; it reads no reply.
        if (programCommandChar != null) {
            val btyes = ubyteArrayOf(
                ProgramConst.PROG_CMD_GET_USER_SETTINGS.toUByte()
            )
            writeCharacteristic(programCommandChar!!, btyes, WRITE_TYPE_NO_RESPONSE)
        }

    }

    public fun SetPortConfig(
        portNum: vexPortNumber, devType: vexPortDeviceID,
        flags: UByte = vexPortConfigFlags.RawValue(vexPortConfigFlags.FLAG_ENABLED),
        flag2: UByte = 100u,
        limitIO: UShort = 500u
    ) {
        if (IsConnected() && programCommandChar != null) {
            // The packet is 7 bytes: opcode, port, device ID, flags, two limit bytes, flag2. With
            // the defaults it sends the enabled flag, 100 and 500.
            var ioLimitBytes = PuckUtils.UInt16toBytes(limitIO)
            var btyes: UByteArray = ubyteArrayOf(
                ProgramConst.PROG_CMD_SET_PORT_CONFIG.toUByte(),
                vexPortNumber.RawValue(portNum),
                vexPortDeviceID.RawValue(devType),
                flags,
                ioLimitBytes[0],
                ioLimitBytes[1],
                flag2
            )
            writeCharacteristic(programCommandChar!!, btyes, WRITE_TYPE_DEFAULT)
        }
    }


    /*
     * Manages a Bluetooth LE link to a VEX device and drives over-the-air firmware updates. Scanned
     * devices are kept keyed by their Android BluetoothDevice. Connect picks one by deviceID and
     * starts the GATT connection on a worker thread. Command methods send short byte arrays to
     * whichever characteristic fields are set, and do nothing when those fields are null. A firmware
     * update finds an image either as a remote address built from a filename or as bundled asset
     * contents wrapped in FirmwareImage, then doDownload steps through its states. doDownload only
     * reads downloadState, payloadSize, oadNextAddress and oadLastStatus, so these must be advanced
     * between calls for the update to progress.
     */
    /**
     * Suppresses the lint missing-permission check for the whole class, so the Bluetooth calls below
     * rely on the app already holding Bluetooth permissions.
     */

    fun LocateRobot(durationSec: UByte = 2u) {
        if (IsConnected()) {
            // Two bytes are sent: the locate opcode and the duration, which defaults to 2.
            val cmd = ubyteArrayOf(ProgramConst.PROG_CMD_LOCATE.toUByte(), durationSec);

            // Falls back to the coder characteristic when the program one is absent; with both
            // null nothing is written.
            val characteristic = programCommandChar ?: coderCommandChar

            characteristic?.let {
                writeCharacteristic(it, cmd, WRITE_TYPE_DEFAULT)
            }
        }
    }

    fun RequestConnectionInterval() {
        val cmdChar = programCommandChar
        // Checks the property but writes the local snapshot with !!, which is non-null whenever
        // this branch runs.
        if (IsConnected() && programCommandChar != null) {
            val cmd = ubyteArrayOf(ProgramConst.PROG_CMD_GET_CONN_INT.toUByte())
            writeCharacteristic(cmdChar!!, cmd, WRITE_TYPE_DEFAULT)
        }
    }

    fun ClearPortEvents(portID: UByte) {
        val cmdChar = programCommandChar
        if (IsConnected() && cmdChar != null) {
            // The port ID is sent unchanged as the second byte after the opcode.
            val cmd = ubyteArrayOf(ProgramConst.PROG_CMD_CLEAR_PORT_EVENTS.toUByte(), portID)
            writeCharacteristic(cmdChar, cmd, WRITE_TYPE_DEFAULT)
        }
    }


    fun RequestRobotConfig() {
        if (IsConnected() && programBotConfigChar != null) {
            // This is a read, not a command write, so the configuration arrives later through the
            // GATT callback.
            readCharacteristic(programBotConfigChar!!)
        }
    }


    /**
     * Get the firmware filename from the bundle/assets
     */
    @Throws(IOException::class)
    public fun getFirmwareFileNameFromBundle(
        productType: vexProductTypes = vexProductTypes.Unknown,
        firmwareType: vexFirmwareType = vexFirmwareType.Release
    ): String {
        // An empty result means no matching asset; UpdateDeviceFirmware tests for this with
        // isNotEmpty.
        var filename = ""
        var filenamePrefix = ""

        var checkProductType = productType
        if (checkProductType == vexProductTypes.Unknown) {
            checkProductType = ConnectedDevice.ProductType
        }

        // Only these three product types get a prefix; any other type returns empty at once.
        when (checkProductType) {
            vexProductTypes.VEX_GO -> {
                filenamePrefix = "GO"
            }
            vexProductTypes.VEX_123_Puck -> {
                filenamePrefix = "123"
            }
            vexProductTypes.VEX_Coder -> {
                filenamePrefix = "CODER"
            }
            else -> {
                return filename
            }
        }
        // The result is discarded. Because this call sits outside the try, an IOException here
        // reaches the caller, as the Throws annotation declares.
        activity?.assets?.list("")
        try {
            var assetsList: Array<String>? = activity?.assets?.list("")
            if (assetsList != null) {
                for (file in assetsList) {

                    // The match uses contains, and the first hit in asset-list order wins. For
                    // Bootloader, "GO_A.vexos" is skipped and "GO_PERSIST.vexos" is returned.
                    if (file.contains(".vexos") && file.contains(filenamePrefix)) {
                        if (firmwareType != vexFirmwareType.Bootloader) {
                            return file
                        } else {
                            if (file.contains("PERSIST")) {
                                return file
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Errors are only logged, and the method falls through to return an empty string.
            Log.e("VEXBLEDeviceManager", "Error Getting File name from Assets" + e)
        }
        return filename
    }

    /**
     * Selects by the same prefix rules but returns the file's contents, not its name, and ignores
     * the PERSIST rule.
     */
    public fun getFirmwareFileFromBundle(productType: vexProductTypes = vexProductTypes.Unknown): String {
        var filename = ""
        var filenamePrefix = ""

        var checkProductType = productType
        if (checkProductType == vexProductTypes.Unknown) {
            checkProductType = ConnectedDevice.ProductType
        }

        when (checkProductType) {
            vexProductTypes.VEX_GO -> {
                filenamePrefix = "GO"
            }
            vexProductTypes.VEX_123_Puck -> {
                filenamePrefix = "123"
            }
            vexProductTypes.VEX_Coder -> {
                filenamePrefix = "CODER"
            }
            else -> {
                return filename
            }
        }
        activity?.assets?.list("")
        try {
            var assetsList: Array<String>? = activity?.assets?.list("")
            if (assetsList != null) {
                for (file in assetsList) {
                    if (file.contains(".vexos") && file.contains(filenamePrefix)) {

                        val inputStream: InputStream? = activity?.assets?.open(file)
                        val bis = BufferedInputStream(inputStream)
                        val buf = ByteArrayOutputStream()
                        var result = bis.read()
                        // read returns -1 at end of stream, which ends the byte-by-byte copy.
                        while (result != -1) {
                            buf.write(result)
                            result = bis.read()
                        }

                        // ByteArrayOutputStream.toString decodes the bytes with the platform
                        // default charset; the resulting text is what FirmwareImage parses.
                        filename = buf.toString()
                        return filename
                    }
                }
            }
        }
        catch (e: Exception) {
            Log.e("VEXBLEDeviceManager", "Error Getting File from Assets" + e)
        }
        return filename
    }

    public fun UpdateDeviceFirmware(firmwareType: vexFirmwareType = vexFirmwareType.Release) {
            Log.d("VEXBLEDeviceManager", "UpdateDeviceFirmware")
            // Without the OAD control characteristic the update is reported as a communication
            // failure before any file lookup.
            if (oadImgCtrlChar == null) {
                sendFWUpdateComplete(vexFWUpdateStatus.CommunicationFailure)
                return
            }
            // The !! throws if getFirmwareFileName returns null.
            val filename = getFirmwareFileName(firmwareType)!!
            Log.d("VEXBLEDeviceManager", "UpdateDeviceFirmware fileName: " + filename)
            if (filename.isNotEmpty()) {
                // Every non-Release type, Bootloader included, adds the beta suffix to the path.
                var beta = "_beta"
                if (firmwareType == vexFirmwareType.Release) {
                    beta = ""
                }
                var urlString: String
                // Bootloader images get an extra Bootloader path segment, and ".vexos" is appended
                // in both branches.
                if (firmwareType == vexFirmwareType.Bootloader) {
                    urlString =
                        java.lang.String.format("https://downloads.firmware.example/os/public" + beta + "/" + getProductName() + "/Bootloader/" + filename + ".vexos")
                } else {
                    urlString =
                        java.lang.String.format("https://downloads.firmware.example/os/public" + beta + "/" + getProductName() + "/" + filename + ".vexos")
                }
                urlString = urlString.replace("https://downloads.firmware.example", host("downloadHost", "https://downloads.firmware.example"))
                Log.d("VEXBLEDeviceManager", urlString)
                UpdateDeviceFirmware(urlString)
            } else {
                // With no filename, it falls back to bundled contents; if those are also empty,
                // nothing is reported to the delegate.
                val fileContents = getFirmwareFileFromBundle()
                if ( fileContents.isNotEmpty()) {
                    UpdateDeviceFirmwareFromAssets(fileContents)
                }
            }
    }

    public fun UpdateDeviceFirmwareFromAssets(fileContents: String) {
        if (oadImgCtrlChar == null) {
            sendFWUpdateComplete(vexFWUpdateStatus.CommunicationFailure)
            return
        }
        // Clears any status left from an earlier run so the first block is not aborted.
        oadLastStatus = 0u;
        oadDlImage = FirmwareImage(fileContents)
        if (oadDlImage!!.AllGood != true) {
            sendFWUpdateComplete(vexFWUpdateStatus.FileError)
            return
        }
        // Starts at zero, so payloadSize must get a real value before the block stage.
        payloadSize = 0
        if (connected && oadImgCtrlChar != null && oadImgIDChar != null && oadImgBlockChar != null) {
            print("Start Download")
            downloadState = DLD_STATE_PAY_SIZE
            doDownload()
        } else {
            sendFWUpdateComplete(vexFWUpdateStatus.CommunicationFailure)
        }
    }


    /**
     * Linear reverse lookup that returns the first key whose value equals the target, or null when
     * none does.
     */
    private fun <K, V> getKey(map: Map<K, V>, target: V): K?
    {
        for ((key, value) in map)
        {
            if (target == value)
            {
                return key
            }
        }
        return null
    }

    /**
     * Connect to a VEX Device
     * @param device {vexDevice} the device you want to connect with.
     */
    public fun Connect( device: vexDevice ) {
        // Without an adapter it returns before the state changes to Connecting.
        if ( mBluetoothAdapter == null ) return

        // Set the state to Connecting
        setState(vexConnectionState.Connecting)

            Log.d("VEXBLEDeviceManager", "Trying to Connect to " + device.DeviceID)

            for (value in vexDevices.values)
            {
                Log.d("VEXBLEDeviceManager", "value: " + value)
                if (value.DeviceID == device.DeviceID) {
                    val btDevice = getKey(vexDevices, value)

                    // Stop Scanning
                    stopScanning()
                    Log.d("VEXBLEDeviceManager", "Scanning Stopped!")
                    // Connect to GATT
                    Executors.newFixedThreadPool(1).execute {
                        gattConnect(btDevice!!)
                    }

                    Log.d("VEXBLEDeviceManager", "Connecting to peripheral: " + btDevice!!.name)
                    // If no scanned device matches, this is never reached: the state stays
                    // Connecting and ConnectedDevice is unchanged.
                    ConnectedDevice = device
                    break
                }
            }


    }

    fun doDownload() {

        if (downloadState == DLD_STATE_PAY_SIZE) {
            // payload size (bytes per block)
            val value = ubyteArrayOf(0x01u)
            // Writes control command 0x01 to start the payload-size step and resets progress.
            writeCharacteristic(oadImgCtrlChar!!, value, WRITE_TYPE_NO_RESPONSE)
            UpdateProgress = 0u
        } else if (downloadState == DLD_STATE_IMG_VERIFY) {
            // start request
                oadDlImage!!.printHdr()
                // Prints the image header, then sends the image ID request, with response, for the
                // device to check.
                writeCharacteristic(oadImgIDChar!!, oadDlImage!!.imgIdRequestData(), WRITE_TYPE_DEFAULT)
        } else if (downloadState == DLD_STATE_SEND_BLOCK){
            // Any status other than zero or download-complete ends the update with that status,
            // converted by vexFWUpdateStatus.invoke.
            if (!(oadLastStatus == 0.toUByte()) && !(oadLastStatus == vexFWUpdateStatus.OAD_DL_COMPLETE.ordinal.toUByte())) {
                sendFWUpdateComplete(vexFWUpdateStatus.invoke(oadLastStatus))
                return
            }
            val block : UByteArray? = oadDlImage?.block(oadNextAddress, payloadSize)
            // A null or empty block means the image is exhausted, so the else branch writes
            // control command 0x04 and reports 100.
            if (block != null && !block.isEmpty())
            {
                // For block 50 with payloadSize 200 and a 20000-byte image, 50*200 = 10000 in Int
                // arithmetic, divided by 20000f gives 0.5, which becomes 50.
                UpdateProgress = (100f * (oadNextAddress * payloadSize / oadDlImage!!.data!!.size.toFloat())).toUInt().toUByte()
                if (UpdateProgress > 99u) {
                    UpdateProgress = 99u
                }
                Log.d("VEXBLEDeviceManager", "Sending Block: " + oadNextAddress + " Size: " + block.size + " Done: " + (oadNextAddress * payloadSize / oadDlImage!!.data!!.size.toFloat()) + ": " + UpdateProgress)
                delegate?.showUpdateProgress(this, UpdateProgress.toByte())
                writeCharacteristic(oadImgBlockChar!!, block, WRITE_TYPE_NO_RESPONSE)
            }
            else {
                val value = ubyteArrayOf(0x04u)
                writeCharacteristic(oadImgCtrlChar!!, value, WRITE_TYPE_NO_RESPONSE)
                UpdateProgress = 100u
                delegate?.showUpdateProgress(this, UpdateProgress.toByte())
            }
        }
        else
        {
            // DLD_STATE_DONE and any unknown value only print; nothing is written.
            print("Unknown Download State")
        }

    }

    public fun GetCoderUserSettings() {
        // Unlike the other commands, this one has no IsConnected check, and it writes without
        // waiting for a response.
        if (coderCommandChar != null) {
            val cmd = ubyteArrayOf(ProgramConst.CODER_CMD_GET_USER_SETTINGS.toUByte());
            writeCharacteristic(coderCommandChar!!, cmd, WRITE_TYPE_NO_RESPONSE)
        }
    }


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

            buffer = ubyteArrayOf(ProgramConst.CODER_CMD_SET_USER_SETTINGS.toUByte(), (if (persist) 1.toUByte() else 0.toUByte()),
                    getUserPrefsVersion(vexProductTypes.VEX_Coder, ConnectedDevice.Version()),
                    commandOnBoot.rawValue, (if (connectToPair) 1.toUByte() else 0.toUByte()),
                    idleData[0], idleData[1], idleData[2], idleData[3])


            if(CurrentCoderUserSettings == null)
                CurrentCoderUserSettings = CoderUserSettings()

            CurrentCoderUserSettings?.CommandOnBoot = commandOnBoot
            CurrentCoderUserSettings?.ConnectToPair = connectToPair
            CurrentCoderUserSettings?.IdleTimeout = idleTimeout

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
        when(ConnectedDevice.ProductType)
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
        val result = commandQueue.add(Runnable {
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
        val result = commandQueue.add(Runnable {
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


    // Each entry starts with a byte holding the port number (low nibble) and device ID (high nibble),
    // followed by the active command ID, the payload length and the device-specific payload.
    private fun processPortCommandStatus(value: UByteArray) {
        var dataPos = 0
        while (dataPos < value.size && value[dataPos] != 0.toUByte()) {
            val statusInfo = value[dataPos].toInt()
            val portNumber = statusInfo and 0x0F
            val deviceID = (statusInfo and 0xF0).toUByte()
            if (portNumber > 4 || value.size <= dataPos + 2)
                break
            val commandID = value[++dataPos]
            val length = value[++dataPos]
            ++dataPos

            if (lastPortCommandStatus == null) {
                lastPortCommandStatus = vexBotCommandStatus()
            }

            if (vexPortDeviceID(deviceID) == vexPortDeviceID.Motor) {
                if (value.size >= maxOf(length.toInt(), 8) + dataPos)
                {
                    val newDeviceStatus = vexPortCommandMotorStatus().apply {
                        this.PortNumber = portNumber.toUByte()
                        this.DeviceID = deviceID
                        this.ActiveCommand = commandID
                        Current = value[dataPos].toByte().toShort()
                        Velocity = value[(++dataPos)].toByte().toShort()
                        ++dataPos
                        Position = ((value[dataPos + 3].toInt())    shl 24) +
                                ((value[dataPos + 2].toInt()) shl 16) +
                                ((value[dataPos + 1].toInt()) shl 8) +
                                (value[dataPos].toInt())
                        Flags = value[(dataPos + 4)]
                        ModeBits = value[(dataPos + 5)]
                    }
                    dataPos+=6
                    newDeviceStatus.UpdateCounter = if (lastPortCommandStatus!!.Ports[portNumber].UpdateCounter < 255u) (1u + lastPortCommandStatus!!.Ports[portNumber].UpdateCounter).toUByte() else 0u
                    lastPortCommandStatus!!.Ports[portNumber] = newDeviceStatus
                }
            } else if (vexPortDeviceID(deviceID) == vexPortDeviceID.Magnet) {
                if (value.size >= maxOf(length.toInt(), 2) + dataPos)
                {

                    val newDeviceStatus = vexPortCommandMagnetStatus().apply {
                        this.PortNumber = portNumber.toUByte()
                        this.DeviceID = deviceID
                        this.ActiveCommand = commandID
                        PWM = value[dataPos].toByte()
                        Flags = value[(++dataPos)]
                    }
                    ++dataPos
                    newDeviceStatus.UpdateCounter = if (lastPortCommandStatus!!.Ports[portNumber].UpdateCounter < 255u) (1u + lastPortCommandStatus!!.Ports[portNumber].UpdateCounter).toUByte() else 0u
                    lastPortCommandStatus!!.Ports[portNumber] = newDeviceStatus
                }
            } else if (vexPortDeviceID(deviceID) == vexPortDeviceID.Bumper) {
                if (value.size >= maxOf(length.toInt(), 3) + dataPos)
                {
                    val newDeviceStatus = vexPortCommandBumperStatus().apply {
                        this.PortNumber = portNumber.toUByte()
                        this.DeviceID = deviceID
                        this.ActiveCommand = commandID
                        PWM = value[dataPos].toByte()
                        State = value[(++dataPos)]
                        Flags = value[(++dataPos)]
                    }
                    ++dataPos
                    newDeviceStatus.UpdateCounter = if (lastPortCommandStatus!!.Ports[portNumber].UpdateCounter < 255u) (1u + lastPortCommandStatus!!.Ports[portNumber].UpdateCounter).toUByte() else 0u
                    lastPortCommandStatus!!.Ports[portNumber] = newDeviceStatus
                }
            } else if (vexPortDeviceID(deviceID) == vexPortDeviceID.Sound) {
                if (value.size >= maxOf(length.toInt(), 2) + dataPos)
                {
                    val newDeviceStatus = vexPortCommandSoundStatus().apply {
                        this.PortNumber = portNumber.toUByte()
                        this.DeviceID = deviceID
                        this.ActiveCommand = commandID
                        SoundType = value[dataPos]
                        SoundID = value[(++dataPos)]
                    }
                    ++dataPos
                    newDeviceStatus.UpdateCounter =
                        if (lastPortCommandStatus!!.Ports[portNumber].UpdateCounter < 255u) (1u + lastPortCommandStatus!!.Ports[portNumber].UpdateCounter).toUByte() else 0u
                    lastPortCommandStatus!!.Ports[portNumber] = newDeviceStatus
                }

            } else if (vexPortDeviceID(deviceID) == vexPortDeviceID.Drive123) {
                if (value.size >= maxOf(length.toInt(), 13) + dataPos)
                {
                    val newDeviceStatus = vexPortCommand123BotStatus().apply {
                        this.PortNumber = portNumber.toUByte()
                        this.DeviceID = deviceID
                        this.ActiveCommand = commandID
                        lastPortCommandStatus!!.ConfigPreset = vexRobotConfigPreset.BOT_123
                        lastPortCommandStatus!!.Battery = value[dataPos].toByte().toFloat()
                        Flags = value[(++dataPos)]
                        Velocity = value[(++dataPos)].toByte().toShort()
                        ++dataPos
                        Heading = (((value[dataPos + 1].toInt()) shl 8) + (value[dataPos]    .toInt())).toShort()
                        dataPos+=2
                        Position = ((value[(dataPos + 3)]  .toInt()) shl 24) +
                                ((value[(dataPos + 2)].toInt()) shl 16) +
                                ((value[(dataPos + 1)].toInt()) shl 8) +
                                (value[(dataPos    )].toInt())
                        ButtonState = value[(dataPos + 4)]
                        PressedEvents = value[(dataPos + 5)]
                        ReleasedEvents = value[(dataPos + 6)]
                        ColorIndex = vexTouchLEDColorIndex(value[(dataPos + 7)])
                        dataPos+=8
                    }
                    newDeviceStatus.UpdateCounter = if (lastPortCommandStatus!!.Ports[portNumber].UpdateCounter < 255u) (1u + lastPortCommandStatus!!.Ports[portNumber].UpdateCounter).toUByte() else 0u
                    lastPortCommandStatus!!.Ports[portNumber] = newDeviceStatus
                }
            } else if (vexPortDeviceID(deviceID) == vexPortDeviceID.Motor123) {
                if (value.size >= maxOf(length.toInt(), 7) + dataPos)
                {
                    val newDeviceStatus = vexPortCommandMotorStatus().apply {
                        this.PortNumber = portNumber.toUByte()
                        this.DeviceID = deviceID
                        this.ActiveCommand = commandID
                        lastPortCommandStatus!!.ConfigPreset = vexRobotConfigPreset.BOT_123
                        Velocity = value[dataPos++].toByte().toShort()
                        Position = ((value[dataPos + 3].toInt())    shl 24) +
                            ((value[dataPos + 2].toInt()) shl 16) +
                            ((value[dataPos + 1].toInt()) shl 8) +
                            (value[dataPos].toInt())
                        Flags = value[(dataPos + 4)]
                        ModeBits = value[(dataPos + 5)]
                    }
                    dataPos+=6
                    newDeviceStatus.UpdateCounter = if (lastPortCommandStatus!!.Ports[portNumber].UpdateCounter < 255u) (1u + lastPortCommandStatus!!.Ports[portNumber].UpdateCounter).toUByte() else 0u
                    lastPortCommandStatus!!.Ports[portNumber] = newDeviceStatus
                }
            } else if (vexPortDeviceID(deviceID) == vexPortDeviceID.DriveTrain) {
                if (length == 10.toUByte() && (value.size >= length.toInt() + dataPos))
                {
                    val newDeviceStatus = vexPortCommandDriveStatus().apply {
                        this.PortNumber = portNumber.toUByte()
                        this.DeviceID = deviceID
                        this.ActiveCommand = commandID
                        lastPortCommandStatus?.Battery = value[dataPos].toByte().toFloat()
                        dataPos++
                        lastPortCommandStatus?.ConfigPreset = vexRobotConfigPreset(value[dataPos])
                        dataPos++
                        Flags = value[dataPos++]
                        Velocity = value[dataPos++].toByte().toShort()
                        Heading = (((value[dataPos + 1].toInt()) shl 8) + (value[dataPos].toInt())).toShort()
                        dataPos+=2
                        Position = ((value[dataPos + 3].toInt())  shl 24) +
                                ((value[dataPos + 2].toInt()) shl 16) +
                                ((value[dataPos + 1].toInt()) shl 8) +
                                (value[dataPos    ].toInt())
                        dataPos+=4
                    }
                    newDeviceStatus.UpdateCounter = if (lastPortCommandStatus!!.Ports[portNumber].UpdateCounter < 255u) (1u + lastPortCommandStatus!!.Ports[portNumber].UpdateCounter).toUByte() else 0u
                    lastPortCommandStatus!!.Ports[portNumber] = newDeviceStatus
                } else if (length == 5.toUByte() && (value.size >= length.toInt() + dataPos)) {
                    val newDeviceStatus = vexPortCommandDriveStatus().apply {
                        this.PortNumber = portNumber.toUByte()
                        this.DeviceID = deviceID
                        this.ActiveCommand = commandID
                        lastPortCommandStatus?.Battery = value[dataPos].toByte().toFloat()
                        dataPos++
                        lastPortCommandStatus?.ConfigPreset = vexRobotConfigPreset(value[dataPos])
                        dataPos++
                        Flags = value[dataPos++]
                        Heading = (((value[dataPos + 1].toInt()) shl 8) + (value[dataPos].toInt())).toShort()
                        dataPos+=2
                    }
                    newDeviceStatus.UpdateCounter = if (lastPortCommandStatus!!.Ports[portNumber].UpdateCounter < 255u) (1u + lastPortCommandStatus!!.Ports[portNumber].UpdateCounter).toUByte() else 0u
                    lastPortCommandStatus!!.Ports[portNumber] = newDeviceStatus
                }
            }
        }
        if (lastPortCommandStatus != null) {
            scopePool.execute {
                delegate!!.didUpdatePortCommand(
                    this,
                    lastPortCommandStatus!!
                )
            }
        }

    }

    /*
     * Manages a Bluetooth LE link to a VEX robot as the GATT callback: it decodes incoming payloads
     * and tracks the connection lifecycle. Three decoders turn raw bytes into data: sensor status
     * frames, command-ack frames (including the 123 user-settings reply) and carriage-return separated
     * log text. Parsed results are cached in fields such as lastProgramSensorStatus and
     * Current123RobotUserSettings. The delegate is then called on scopePool rather than on the
     * Bluetooth callback thread. onConnectionStateChange starts service discovery and a periodic RSSI
     * timer on connect, and resets device state, queues and callbacks on any other state.
     */


    /**
     * Payloads shorter than 18 bytes are dropped without storing or notifying. Bytes 0–11 hold six
     * little-endian 16-bit values: bytes 0x34,0x12 give 0x1234, and 0xFF,0xFF give -1 after
     * toShort.
     */
    private fun processProgramSensorStatus(value : ByteArray) {
        if (value.size  >= 18) {
            val sensorStatus : vexProgramSensorStatus = vexProgramSensorStatus()
            // In Kotlin, `and` and `shl` share precedence and group left to right, so the low 8
            // bits are masked before shifting.
            sensorStatus.AccX = ((value[1].toInt() and 0xFF shl 8) + (value[0].toInt() and 0xFF)).toShort()
            sensorStatus.AccY = ((value[3].toInt() and 0xFF shl 8) + (value[2].toInt() and 0xFF)).toShort()
            sensorStatus.AccZ = ((value[5].toInt() and 0xFF shl 8) + (value[4].toInt() and 0xFF)).toShort()
            sensorStatus.GyroX = ((value[7].toInt() and 0xFF shl 8) + (value[6].toInt() and 0xFF)).toShort()
            sensorStatus.GyroY = ((value[9].toInt() and 0xFF shl 8) + (value[8].toInt() and 0xFF)).toShort()
            sensorStatus.GyroZ = ((value[11].toInt() and 0xFF shl 8) + (value[10].toInt() and 0xFF)).toShort()
            // toShort sign-extends the byte, so the raw range -128..127 becomes -180..179. For
            // example, -128 * 1.41 = -180.48, and toInt truncates that toward zero to -180.
            sensorStatus.Pitch = ((value[12].toShort()) * 1.41).toInt().toShort()
            sensorStatus.Roll = ((value[13].toShort()) * 1.41).toInt().toShort()
            sensorStatus.Yaw = ((value[14].toShort()) * 1.41).toInt().toShort()
            // Hue is read unsigned, so byte 0xFF gives 255 * 1.41 = 359.55, which truncates to
            // 359.
            sensorStatus.Hue = (((value[15].toUByte()).toFloat())*1.41).toUInt().toUShort()
            sensorStatus.Brightness = (value[16].toUByte())
            sensorStatus.Proximity = (value[17].toUByte())

            // The floor field is optional: it is filled only when bytes 18–19 arrive, otherwise it
            // keeps the value vexProgramSensorStatus was constructed with.
            if (value.size >= 20) {
                sensorStatus.Floor = (((value[19].toInt() and 0xFF) shl 8) + (value[18].toInt() and 0xFF)).toShort().toUShort()
            }
            // The cache is updated before the delegate task is queued, so a delegate reading
            // lastProgramSensorStatus sees this frame or a newer one.
            lastProgramSensorStatus = sensorStatus

            // A null delegate makes the queued task throw NullPointerException on the pool thread,
            // not here.
            scopePool.execute{
                delegate!!.didUpdateProgramSensor(this, sensorStatus)
            }
        }
    }

    /**
     * Scans the buffer for 0xAA headers. Each frame needs at least four bytes from the header:
     * header, status, command ID, then data.
     */
    private fun processProgramCommandAck(value : ByteArray) {
        print("got Prog Ack")
        var bytePos : Int = 0;
        while (bytePos < value.size ) {
            if (value[bytePos] == cmdHeaderValue) {

                if (bytePos + 3 < value.size) {
                    // Entering this branch guarantees that the status, command ID and first data
                    // byte exist.
                    bytePos += 1; //Move to next byte which is status byte

                    val ret: vexAckValue = vexAckValue(value[bytePos].toUByte())
                    bytePos += 1; //Move to next byte which is commandID

                    val cmdId: UByte = value[bytePos].toUByte()
                    bytePos += 1; //Move to next byte which is command data, or if 123 settings the response type
                    ///----HANDLE SETTINGS
                    if (cmdId == ProgramConst.PROG_CMD_GET_USER_SETTINGS.toUByte()) {
                        // cmdData must exceed 7 for the settings to parse.
                        val cmdData: UByte = value[bytePos].toUByte()
                        bytePos += 1
                        // The byte after cmdData must be 0x01, and a volume byte must follow it.
                        // Example frame from the header: AA st cmd 08 01 vol x x t0 t1 t2 t3,
                        // which is 12 bytes minimum.
                        if (bytePos + 1 < value.size && value[bytePos] == 0x01.toByte()) {
                            //Confirm version
                            bytePos += 1
                            var realData: UByte = value[bytePos].toUByte()
                            // From the volume byte, +3 lands on the first byte of the 4-byte
                            // timeout.
                            bytePos += 3 //Step over the unused value and to the next byte which should be start of data
                            if (cmdData > 7.toUByte() && bytePos + 3 < value.size) {
                                if (Current123RobotUserSettings == null) {
                                    Current123RobotUserSettings = vex123RobotUserSettings();
                                }
                                // The timeout is little-endian: 10 27 00 00 gives 0x2710 = 10000.
                                Current123RobotUserSettings?.IdleTimeout =
                                    ((value[bytePos + 3].toUByte().toUInt() shl 24) + (value[bytePos + 2].toUByte().toUInt() shl 16) + (value[bytePos + 1].toUByte().toUInt() shl 8) + (value[bytePos + 0].toUByte().toUInt()))
                                Current123RobotUserSettings?.SoundVolume = realData
                                Log.d(
                                    "VEXBLEDeviceManager",
                                    "RX 123 User Settings: Timeout: " + (Current123RobotUserSettings?.IdleTimeout
                                        ?: 0) + " Volume: " + (Current123RobotUserSettings?.SoundVolume
                                        ?: 0)
                                )
                                //Notify listeners
                                scopePool.execute {
                                    delegate!!.didUpdateUserSettings(
                                        this,
                                        vexUserSettingsUpdateStatus.SUCCESS
                                    )
                                }
                                // Every settings outcome returns immediately, so no further
                                // headers in this buffer are examined.
                                return
                            } else {
                                // Clearing the cached settings on failure means a stale earlier
                                // read is never reported alongside an error.
                                Current123RobotUserSettings = null
                                scopePool.execute {
                                    delegate!!.didUpdateUserSettings(
                                        this,
                                        vexUserSettingsUpdateStatus.PARSE_ERROR
                                    )
                                }
                                return
                            }
                        } else {
                            // VERSION_ERR covers both a version byte other than 0x01 and a buffer
                            // that ends before the volume byte.
                            Current123RobotUserSettings = null
                            scopePool.execute {
                                delegate!!.didUpdateUserSettings(
                                    this,
                                    vexUserSettingsUpdateStatus.VERSION_ERR
                                )
                            }
                            return
                        }
                    } else {

                        var cmdRet: UInt
                        // This is the single-byte result, used when the data byte is the last one
                        // in the buffer.
                        cmdRet = (value[bytePos].toUByte()).toUInt()
                        //If the next byte is still inside the array it is the high byte of the ack data
                        if (bytePos + 1 < value.size) { //Max of 2 bytes
                            // Byte.toUInt sign-extends, and toUShort then keeps only the low 16
                            // bits. So the bytes 0x34,0x80 give 0x8034. Adding two UShorts yields
                            // a UInt.
                            cmdRet =
                                (value[bytePos + 1].toUInt() shl 8).toUShort() + value[bytePos].toUByte().toUShort()
                        }

                        scopePool.execute {
                            delegate!!.didReceiveAckStatus(
                                this,
                                ret,
                                cmdId.toByte(),
                                cmdRet.toInt()
                            )
                        }

                    }
                }

            }
            // Scanning resumes one byte past the last byte read. After an ack frame, bytePos sits
            // just past the low data byte.
            bytePos += 1
        }

    }

    private fun processDevLog(value : ByteArray) {
        // decodeToString uses UTF-8 and substitutes malformed bytes. Splitting on "\r" logs each
        // line separately, including empty pieces.
        val dataString: String = value.copyOf().decodeToString()
        val stringSplit = dataString.split("\r")
        for (string in stringSplit) {
            Log.d("VEXBLEDeviceManager", "Log: " + string)
        }
    }








    /**
     * Calls BluetoothGatt's non-public "refresh" method through reflection. Any exception,
     * including a missing method, yields false.
     */
    private fun refreshDeviceCache(gatt:BluetoothGatt):Boolean
    {

        try
        {
            val localMethod = gatt.javaClass.getMethod("refresh")
            if(localMethod != null)
            {
                var res = localMethod.invoke(gatt) as Boolean
                Log.i("VEXBLEDeviceManager", "Gatt cache refresh successful: " + res)
                return res
            }
            else
            {
                return false
            }
        }
        catch (localException:Exception) {
            Log.e("VEXBLEDeviceManager",( "An exception occured while refreshing device " + localException))
            return false
        }

    }

    /**
     * The status argument is not consulted, and discovery is issued on mGatt rather than on the
     * gatt parameter.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int)
    {
        if(newState == BluetoothProfile.STATE_CONNECTED)
        {
            stopScanning()
            ConnectedDevice = vexDevices[gatt.device]!!
            connected = true

            // On API 24 and below, discovery is always deferred 1250 ms on the main looper. Newer
            // versions try immediately and retry once after 1250 ms only if the first call fails.
            if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.N)
            {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    val success : Boolean = mGatt!!.discoverServices()
                    if(success)
                    {
                        Log.d("VEXBLEDeviceManager", "Discovering Services, Post Delayed")
                    }
                    else
                    {
                        Log.e("VEXBLEDeviceManager", "Failed to discover Services, Android Device Hardware Fail")
                    }
                }, 1250)
            }
            else
            {
                val success = mGatt!!.discoverServices()
                if(success)
                {
                    Log.d("VEXBLEDeviceManager", "Discovering Services")
                }
                else
                {
                    Log.e("VEXBLEDeviceManager","Failed to discover Services, Retrying")
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        val success : Boolean = mGatt!!.discoverServices()
                        if(success)
                        {
                            Log.d("VEXBLEDeviceManager", "Discovering Services, Post Delayed")
                        }
                        else
                        {
                            Log.e("VEXBLEDeviceManager", "Failed to discover Services, Android Device Hardware Fail")
                        }
                    }, 1250)
                }
            }
            // The null check stops a repeated connected callback from starting a second timer.
            if(mRssiTimer == null) {
                mRssiTimer = Timer()
                val task: TimerTask = object : TimerTask() {
                    override fun run() {
                        // Exceptions are swallowed because an uncaught exception in a TimerTask
                        // kills the Timer thread and ends all later RSSI reads.
                        try {
                            readRSSI()
                        } catch (ignored: Exception) {
                        }
                    }
                }
                // The first read happens 5000 ms after connecting, then every 2000 ms.
                mRssiTimer!!.schedule(task, 5000, 2000)
            }
        }
        else
        {
            // Any state other than connected reaches this branch. Only disconnected and connecting
            // change ConnectionState, but all of them tear down the timer, characteristics, queues
            // and device info.
            if(newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                setState(vexConnectionState.Off)
                //clean up and reset everything
                this.completedCommand();
            }
            else if(newState == BluetoothProfile.STATE_CONNECTING)
            {
                setState(vexConnectionState.Connecting)
            }

            if (mRssiTimer != null) {
                mRssiTimer!!.cancel()
                mRssiTimer = null
            }

            connected = false
            resetCharacteristics()
            // A placeholder device replaces the record, so ConnectedDevice is non-null after
            // teardown.
            ConnectedDevice = vexDevice("",vexProductTypes.Unknown, 0u, 0u, 0u, 0u, ubyteArrayOf(0u,0u,0u,0u), vexDeviceMode.Unknown)
            deviceInfo = vexDeviceInfo()

            if(scanAfterDisconnecting)
            {
                startScanning()
            }
            queueCleanup()
            callbackCleanup()
        }

        // This logs whatever ConnectionState holds after this callback, even when it was left
        // unchanged.
        Log.d("VEXBLEDeviceManager", "Sent didUpdate_vexConnectionState: ${ConnectionState}")

        if(started)
        {
            if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                // If the adapter was switched off, scanning cannot start, so the manager stops and
                // reports Off instead.
                if(mBluetoothAdapter!!.isEnabled)
                {
                    startScanning()
                }
                else
                {
                    Stop()
                    setState(vexConnectionState.Off)
                }
            }
        }

    }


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
            commandQueue.add(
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
                    if (ConnectedDevice.DeviceMode != vexDeviceMode.Update) {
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
        val result = commandQueue.add(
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


    // BLE Handlers
    // Decodes each notified characteristic and hands the result to the delegate on scopePool.
    override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic) {
        super.onCharacteristicChanged(gatt, characteristic)
        if(characteristic.value == null){
            Log.e("VEXBLEDeviceManager", "onCharacteristicChanged: Characteristic Value is null on this go-round")
            return
        }
        if (characteristic.uuid.toString() == Device.VEXSensorStatusShortChar.toString() ){
            if(characteristic.value.size < 28)
                return
            val headStatus:UShort = (((characteristic.value[1].toUByte().toInt() shl 8).toUShort() + characteristic.value[0].toUInt()).toShort()).toUShort()
            val pitchStatus:UShort = (((characteristic.value[3].toUByte().toInt() shl 8).toUShort() + characteristic.value[2].toUInt()).toShort()).toUShort()
            val rollStatus:UShort = (((characteristic.value[5].toUByte().toInt() shl 8).toUShort() + characteristic.value[4].toUInt()).toShort()).toUShort()
            val Hue:UShort = (((characteristic.value[7].toUByte().toInt() shl 8).toUShort() + characteristic.value[6].toUInt()).toShort()).toUShort()
            val ProxState:UShort = ((characteristic.value[8].toUByte().toUInt().toDouble() * 1.4).toUInt()).toUShort()
            val flags = characteristic.value[9].toUByte()
            val HdgRate = (((characteristic.value[11].toUByte().toInt() shl 8).toUShort() + characteristic.value[10].toUInt()).toShort())
            val PitchRate = (((characteristic.value[13].toUByte().toInt() shl 8).toUShort() + characteristic.value[12].toUInt()).toShort())
            val RollRate = (((characteristic.value[15].toUByte().toInt() shl 8).toUShort() + characteristic.value[14].toUInt()).toShort())
            val GestureDis = PuckUtils.byteToInt32(characteristic.value.copyOf().asUByteArray().sliceArray(IntRange(16,19)))
            val GestureDir:UByte = characteristic.value[24].toUByte()
            val flags2:UShort = ((characteristic.value[27].toUByte().toInt() shl 8).toUShort() + characteristic.value[26].toUInt()).toShort().toUShort()
            val s = vexSensorStatus(headStatus, pitchStatus, rollStatus, Hue, ProxState,flags,characteristic.value[20].toUByte(),characteristic.value[21].toUByte(),characteristic.value[22].toUByte(), characteristic.value[23].toUByte(), HdgRate,PitchRate,RollRate,GestureDis,GestureDir,flags2);
            lastSensorStatus = s
            scopePool.execute {
                delegate!!.didUpdateSensor(this@VEXBLEDeviceManager, s)
            }
        }else if (characteristic.uuid.toString() == Device.VEXProgramSensorStatusChar.toString() ){
            processProgramSensorStatus(characteristic.value.copyOf())
        }else if (characteristic.uuid.toString() == Device.VEXProgramPortCmdStausChar.toString()){
            processPortCommandStatus(characteristic.value.copyOf().asUByteArray())
        }else if (characteristic.uuid.toString() == Device.VEXProgramCommandChar.toString()){
            processProgramCommandAck(characteristic.value.copyOf())
        }else if(characteristic.uuid.equals(Device.DevInfoLogChar)){
            processDevLog(characteristic.value.copyOf())
        }else if (characteristic.uuid.toString() == Device.DevInfoSoftwareChar.toString()){
            deviceInfo.let{
                if(characteristic.value.size > 7)
                    it.AppVersion = VEXFirmwareVersion( ((characteristic.value[0].toUByte().toInt() and 0xFF) - 0x30).toUByte(),
                                                        ((characteristic.value[2].toUByte().toInt() and 0xFF) - 0x30).toUByte(),
                                                        ((characteristic.value[4].toUByte().toInt() and 0xFF) - 0x30).toUByte(),
                                                        ((characteristic.value[7].toUByte().toInt() and 0xFF) - 0x30).toUByte())
            }
        }else if (characteristic.uuid.toString() == Device.DevInfoFirmwareChar.toString()){
            deviceInfo.let{
                if(characteristic.value.size > 7) {
                    it.BootVersion = VEXFirmwareVersion(
                        ((characteristic.value[0].toUByte().toInt() and 0xFF) - 0x30).toUByte(),
                        ((characteristic.value[2].toUByte().toInt() and 0xFF) - 0x30).toUByte(),
                        ((characteristic.value[4].toUByte().toInt() and 0xFF) - 0x30).toUByte(),
                        ((characteristic.value[7].toUByte().toInt() and 0xFF) - 0x30).toUByte()
                    )
                    scopePool.execute {
                        delegate!!.didUpdateDeviceInfo(this@VEXBLEDeviceManager, deviceInfo)
                    }
                }
            }
        }else if (characteristic.uuid == Device.DevInfoStatusChar ) {
            if(characteristic.value.size < 2)
                return
            deviceInfo.DeviceStatus =
                (((characteristic.value[1].toUByte().toInt() shl 8) + characteristic.value[0].toUByte().toInt()).toShort())
                    .toUShort()
                scopePool.execute {
                    delegate!!.didUpdateDeviceInfo(this@VEXBLEDeviceManager, deviceInfo)
                }
            return
        }else if (characteristic.uuid.toString() == Device.DevInfoSystemIDChar.toString()){
            if(characteristic.value.size < 6)
                return
            deviceInfo.DeviceID = ubyteArrayOf(characteristic.value[0].toUByte(),characteristic.value[1].toUByte(),characteristic.value[2].toUByte(),characteristic.value[5].toUByte())
        }else if (characteristic.uuid.toString() == Device.DevInfoModelNumberChar.toString() ){
            val tex = String(characteristic.value,Charsets.UTF_8)
            if ( tex.isEmpty() ) {
                Log.d("VEXBLEDeviceManager", "Model Number is not a valid UTF-8 sequence")
                deviceInfo.ProductTypeString = ""
                deviceInfo.ProductType = vexProductTypes.Unknown
                return
            }
            Log.d("VEXBLEDeviceManager",tex)
            if (tex.contains("VEX Coder")) {
                deviceInfo.ProductType = vexProductTypes.VEX_Coder
            }else if(tex.contains("VEX 123")) {
                deviceInfo.ProductType = vexProductTypes.VEX_123_Puck
            }else if (tex.contains("VEX Go")){
                deviceInfo.ProductType = vexProductTypes.VEX_GO
            }
            if(tex.contains("Bootload")) {
                deviceInfo.DeviceMode = vexDeviceMode.Update
            } else {
                deviceInfo.DeviceMode = vexDeviceMode.Connect
            }
            deviceInfo.ProductTypeString = tex
        }else if (characteristic.uuid.toString() == Device.DevInfoSerialNumberChar.toString() ||
            characteristic.uuid.toString() == Device.DevInfoHardwareRevChar.toString()){
            val tex = String(characteristic.value,Charsets.UTF_8)
            Log.d("VEXBLEDeviceManager","NEW NAME FROM HARDWARE REV: " + tex + " ")
            if ( tex.isEmpty() ) {
                Log.d("VEXBLEDeviceManager", "Model Number is not a valid UTF-8 sequence")
                deviceInfo.Name = ""
                return
            }
            deviceInfo.Name = tex
                Log.d("VEXBLEDeviceManager","NEW NAME FROM HARDWARE REV: " + deviceInfo.Name + " ")
                scopePool.execute {
                    delegate!!.didUpdateDeviceInfo(this@VEXBLEDeviceManager, deviceInfo)
                }
        }else if (characteristic.uuid.toString() == Device.VEXSensorGyroDetailsChar.toString()  ){
            if(characteristic.value.size < 24)
                return
            val s = vexGyroDetails((( (characteristic.value[1].toUByte().toInt() shl 8) + (characteristic.value[0].toInt() and 0xFF)).toShort() ),
                (( (characteristic.value[3].toUByte().toInt() shl 8) + (characteristic.value[2].toInt() and 0xFF)).toShort() ),
                (( (characteristic.value[5].toUByte().toInt() shl 8) + (characteristic.value[4].toInt() and 0xFF)).toShort() ),
                (( (characteristic.value[7].toUByte().toInt() shl 8) + (characteristic.value[6].toInt() and 0xFF)).toShort() ),
                (( (characteristic.value[9].toUByte().toInt() shl 8) + (characteristic.value[8].toInt() and 0xFF)).toShort() ),
                (( (characteristic.value[11].toUByte().toInt() shl 8) + (characteristic.value[10].toInt() and 0xFF)).toShort() ),
                (( (characteristic.value[13].toUByte().toInt() shl 8) + (characteristic.value[12].toInt() and 0xFF)).toShort() ),
                (( (characteristic.value[15].toUByte().toInt() shl 8) + (characteristic.value[14].toInt() and 0xFF)).toShort() ),
                (( (characteristic.value[17].toUByte().toInt() shl 8) + (characteristic.value[16].toInt() and 0xFF)).toShort() ),
                PuckUtils.byteToInt32(characteristic.value.copyOf().asUByteArray().sliceArray(IntRange(20,23))))
            scopePool.execute {
                delegate!!.didUpdateGyro(this@VEXBLEDeviceManager,s)
            }
        }else if (characteristic.uuid.toString() == Device.VEXSensorPortDetailsChar.toString() ){
            if(characteristic.value.size < 36){
                return
            }
            if(characteristic.value[3].toUByte() == vexPortDetailIDs.rawValue(vexPortDetailIDs.VALUE_TYPE_MOTOR_DETAIL)){
                val s = vexPortMotorDetails();
                s.PortNumber = (characteristic.value[0].toUByte());
                s.ValueType = (characteristic.value[3].toUByte());

                s.Timestamp = (((characteristic.value[7].toInt() shl 24) + (characteristic.value[6].toInt() shl 16) + 
                                (characteristic.value[5].toInt() shl 8) + characteristic.value[4].toInt()).toUInt());
                s.Velocity = ((characteristic.value[11].toInt() shl 24) + (characteristic.value[10].toInt() shl 16) + 
                                (characteristic.value[9].toInt() shl 8) + characteristic.value[8].toInt());

                s.Position = ((characteristic.value[15].toInt() shl 24) + (characteristic.value[14].toInt() shl 16) + 
                                (characteristic.value[13].toInt() shl 8) + characteristic.value[12].toInt());


                s.PositionError = (((characteristic.value[17].toInt() shl 8) + characteristic.value[16].toInt()).toShort())
                s.VelocityError = (((characteristic.value[19].toInt() shl 8) + characteristic.value[18].toInt()).toShort())

                s.TargetPosition = (((characteristic.value[21].toInt() shl 8) + characteristic.value[20].toInt()).toShort())
                s.TargetVelocity = (((characteristic.value[23].toInt() shl 8) + characteristic.value[22].toInt()).toShort())
                s.CommandVelocity = (((characteristic.value[25].toInt() shl 8) + characteristic.value[24].toInt()).toShort())

                s.MotorI = (((characteristic.value[27].toInt() shl 8) + characteristic.value[26].toInt()).toShort())
                s.MotorMode = (characteristic.value[28].toUByte())
                s.PWM = (characteristic.value[29].toByte())

                s.PortFlags = (characteristic.value[2].toUByte());
                s.DeviceID = (characteristic.value[1].toUByte());

                if (s.PortNumber < lastPortDetaills.size.toUInt()){
                    lastPortDetaills[s.PortNumber.toInt()] = s;
                }
                        
                
                scopePool.execute {
                    delegate!!.didUpdatePortDetails(this@VEXBLEDeviceManager, lastPortDetaills)
                }
            }
        }
        else if (characteristic.uuid.toString() == Device.VEXProgramStatusChar.toString() ){
            if(characteristic.value.size < 20){
                return
            }
            val s = vexProgramStatus(characteristic.value[0].toUByte(), 
                                     vexProgramMode.fromValue(characteristic.value[1].toUByte()),
                                     vexProgramState.fromValue(characteristic.value[2].toUByte()),
                                     characteristic.value[3].toUByte(),
                                     ((characteristic.value[7].toInt() shl 24) + 
                                         (characteristic.value[6].toInt() shl 16) + 
                                         (characteristic.value[5].toInt() shl 8) + 
                                         characteristic.value[4].toInt()).toUInt(),
                                    ((characteristic.value[11].toInt() shl 24) + 
                                         (characteristic.value[10].toInt() shl 16) + 
                                         (characteristic.value[9].toInt() shl 8) + 
                                         characteristic.value[8].toInt()).toUInt(),
                                    ((characteristic.value[15].toInt() shl 24) + 
                                         (characteristic.value[14].toInt() shl 16) + 
                                         (characteristic.value[13].toInt() shl 8) + 
                                         characteristic.value[12].toInt()).toUInt(),
                                    vexRobotConfigPreset(characteristic.value[16].toUByte()),
                                    ((characteristic.value[19].toInt() shl 8).toUShort() + characteristic.value[18].toUShort()).toUShort()
                
            )
            lastProgramStatus = s;
            scopePool.execute {
                delegate!!.didUpdateProgramStatus(this@VEXBLEDeviceManager, s)
            }
        }else if (characteristic.uuid.toString() == Device.VEXProgramBotConfigChar.toString() ){
            if(characteristic.value.size < 20){
                return
            }
            val s = vexProgramPortConfig(vexPortDeviceID.fromValue(characteristic.value[0].toUByte()), 
                                     characteristic.value[1].toUByte(),
                                     ubyteArrayOf(characteristic.value[2].toUByte(),characteristic.value[3].toUByte(),characteristic.value[4].toUByte()),
                                     vexPortDeviceID.fromValue(characteristic.value[5].toUByte()),
                                     characteristic.value[6].toUByte(),
                                    ubyteArrayOf(characteristic.value[7].toUByte(),characteristic.value[8].toUByte(),characteristic.value[9].toUByte()),
                                    vexPortDeviceID.fromValue(characteristic.value[10].toUByte()),
                                    characteristic.value[11].toUByte(),
                                    ubyteArrayOf(characteristic.value[12].toUByte(),characteristic.value[13].toUByte(),characteristic.value[14].toUByte()),
                                    vexPortDeviceID.fromValue(characteristic.value[15].toUByte()),
                                    characteristic.value[16].toUByte(),
                                    ubyteArrayOf(characteristic.value[17].toUByte(),characteristic.value[18].toUByte(),characteristic.value[19].toUByte())
            )
            lastProgramConfig = s;
            scopePool.execute {
                delegate!!.didReadRobotConfig(this@VEXBLEDeviceManager,s)
            }
        }else if ( characteristic.uuid.toString() == Device.VEXProgramBotStatusChar.toString() ) {
            if (characteristic.value.size < 20) {
                return
            }

            if (vexProgramBotStatusTypes.fromValue(characteristic.value[0].toUByte()) == vexProgramBotStatusTypes.BOT_STATUS_TYPE_PUCK) { // Puck Status Packet
                val s = vex123BotStatus()
                s.ConfigPreset = (vexRobotConfigPreset.BOT_123)
                s.DeviceFlags = (characteristic.value[1].toUByte())
                s.BatteryVoltage = (characteristic.value[2] * 0.1)
                s.Heading = (((characteristic.value[5].toUByte().toInt() shl 8) + characteristic.value[4]).toShort())
                s.Hue = (
                    ((characteristic.value[6].toUByte().toInt() and 0xFF) * 1.4).toUInt()
                        .toUShort()
                )
                s.Proximity = (characteristic.value[3].toUByte())
                s.TurnRate = (((characteristic.value[11].toUByte().toInt() shl 8) + characteristic.value[10]).toShort())
                s.Position = (((characteristic.value[15].toUByte().toInt() shl 8) + characteristic.value[14]).toShort())
                s.Velocity = (((characteristic.value[9].toUByte().toInt() shl 8) + characteristic.value[8]).toShort())
                s.FloorSensorValue = (((characteristic.value[13].toUByte().toInt() shl 8) + characteristic.value[12]).toShort().toUShort())
                s.ButtonState = (characteristic.value[7].toUByte())
                lastProgramBotStatus = s;
                scopePool.execute {
                    delegate!!.didUpdateProgramBotStatus(this@VEXBLEDeviceManager, s)
                }
            } else if (vexProgramBotStatusTypes.fromValue(characteristic.value[0].toUByte()) == vexProgramBotStatusTypes.BOT_STATUS_TYPE_CODE) { // Go Code Status Packet
                val s = vexGoCodeBotStatus()
                s.ConfigPreset = (vexRobotConfigPreset.GO_CODE_BASE)
                s.DeviceFlags = (characteristic.value[1].toUByte())
                s.BatteryVoltage = ((characteristic.value[2].toUByte().toInt() and 0xFF) * 0.1)
                s.Heading = (((characteristic.value[5].toUByte().toInt() shl 8) + characteristic.value[4]).toShort())
                s.Hue = (
                    ((characteristic.value[6].toUByte().toInt() and 0xFF) * 1.4).toUInt()
                        .toUShort()
                )
                s.Proximity = (characteristic.value[3].toUByte())
                s.SwitchState = (characteristic.value[7].toUByte())
                s.TurnRate = (((characteristic.value[9].toUByte().toInt() shl 8) + (characteristic.value[8].toUByte().toInt() and 0xFF)).toShort())
                s.MagnetPWM = (characteristic.value[10])
                s.SwitchPWM = (characteristic.value[11])
                s.Position = (((characteristic.value[15].toUByte().toInt() and 0xFF) shl 24) +
                                ((characteristic.value[14].toUByte().toInt() and 0xFF) shl 16)+
                                ((characteristic.value[13].toUByte().toInt() and 0xFF) shl 8)+
                                 (characteristic.value[12].toUByte().toInt() and 0xFF)
                )
                s.Velocity = (((characteristic.value[19].toUByte().toInt() and 0xFF) shl 24) +
                                ((characteristic.value[18].toUByte().toInt() and 0xFF) shl 16)+
                                ((characteristic.value[17].toUByte().toInt() and 0xFF) shl 8)+
                                 (characteristic.value[16].toUByte().toInt() and 0xFF)
                )
                lastProgramBotStatus = s;
                scopePool.execute {
                    delegate!!.didUpdateProgramBotStatus(this@VEXBLEDeviceManager, s)
                }
            } else if (vexProgramBotStatusTypes.fromValue(characteristic.value[0].toUByte()) == vexProgramBotStatusTypes.BOT_STATUS_TYPE_ARM) { // Go Arm Status Packet
                val s = vexGoArmBotStatus()
                s.ConfigPreset = (vexRobotConfigPreset.GO_ARM)
                s.DeviceFlags = (characteristic.value[1].toUByte())
                s.BatteryVoltage = (characteristic.value[2] * 0.1)
                s.Heading = (((characteristic.value[5].toUByte().toInt() shl 8) + characteristic.value[4]).toShort())
                s.Hue = (
                    ((characteristic.value[6].toUByte().toInt() and 0xFF) * 1.4).toUInt()
                        .toUShort()
                )
                s.Proximity = (characteristic.value[3].toUByte())
                s.SwitchState = (characteristic.value[7].toUByte())
                s.TurnRate = (((characteristic.value[9].toUByte().toInt() shl 8) + characteristic.value[8]).toShort())
                s.MagnetPWM = (characteristic.value[10])
                s.SwitchPWM = (characteristic.value[11])
                s.TiltPosition = (((characteristic.value[13].toUByte().toInt() shl 8) + characteristic.value[12]).toShort())
                s.RotationPosition = (((characteristic.value[15].toUByte().toInt() shl 8) + characteristic.value[14]).toShort())

                
                lastProgramBotStatus = s;
                scopePool.execute {
                    delegate!!.didUpdateProgramBotStatus(this@VEXBLEDeviceManager, s)
                }
            } else if (vexProgramBotStatusTypes.fromValue(characteristic.value[0].toUByte()) == vexProgramBotStatusTypes.BOT_STATUS_TYPE_GO) { // Go Custom Status Packet
                val ports:Int = characteristic.value[7].toInt() and 0x0F
                if(lastPortStatus == null) {
                    lastPortStatus = vexGoCustomBotStatus()
                }

                lastPortStatus!!.ConfigPreset = (vexRobotConfigPreset.CUSTOM_CONFIG)
                lastPortStatus!!.DeviceFlags = (characteristic.value[1].toUByte())
                lastPortStatus!!.BatteryVoltage = (characteristic.value[2] * 0.1)
                lastPortStatus!!.Proximity = (characteristic.value[3].toUByte())
                lastPortStatus!!.Heading = (((characteristic.value[5].toUByte().toInt() shl 8) + characteristic.value[4]).toShort())
                lastPortStatus!!.Hue = (
                    ((characteristic.value[6].toUByte().toInt() and 0xFF) * 1.4).toUInt()
                        .toUShort()
                )

                if (ports < lastPortStatus!!.Ports.size) {
                    if (vexPortDeviceID((characteristic.value[7].toInt() and 0xF0).toUByte()) == vexPortDeviceID.Motor) {
                        val s = vexProgramMotorPortStatus()
                        s.Position = (
                            ((characteristic.value[11].toUByte().toInt() and 0xFF) shl 24) +
                                    ((characteristic.value[10].toUByte().toInt() and 0xFF) shl 16) +
                                    ((characteristic.value[9].toUByte().toInt() and 0xFF) shl 8) +
                                    (characteristic.value[8].toUByte().toInt() and 0xFF)
                        )
                        s.Velocity = (
                            (((characteristic.value[13].toUByte().toInt() and 0xFF) shl 8) +
                                    characteristic.value[12]).toShort()
                        )
                        s.Current = ((((characteristic.value[15].toUByte().toInt() and 0xFF) shl 8) + characteristic.value[14]).toShort())
                        s.AbsoluteAngle = (
                            (((characteristic.value[17].toUByte().toInt() and 0xFF) shl 8) +
                                    characteristic.value[16]).toShort().toUShort()

                        )
                        s.ModeBits = (characteristic.value[18].toUByte())
                        s.Flags = (characteristic.value[19].toUByte())
                        lastPortStatus!!.Ports.set(ports, s);
                    } else if (vexPortDeviceID((characteristic.value[7].toInt() and 0xF0).toUByte()) == vexPortDeviceID.Magnet) {
                        val s = vexProgramMagnetPortStatus()
                        s.OnTime = (
                            (((characteristic.value[11].toUByte().toInt() and 0xFF) shl 24) +
                                    ((characteristic.value[10].toUByte().toInt() and 0xFF) shl 16) +
                                    ((characteristic.value[9].toUByte().toInt() and 0xFF) shl 8) + characteristic.value[8].toInt()).toUInt()
                        )
                        s.Power = (characteristic.value[12]);
                        s.BoostPowerSetting = (characteristic.value[13]);
                        s.Flags = (characteristic.value[14].toUByte());

                        lastPortStatus!!.Ports.set(ports, s);
                    } else if (vexPortDeviceID((characteristic.value[7].toInt() and 0xF0).toUByte()) == vexPortDeviceID.Bumper) {
                        val s = vexProgramBumperPortStatus()
                        s.Power = (characteristic.value[8])
                        s.Flags = (characteristic.value[9].toUByte())
                        s.AnalogReading = (((characteristic.value[5].toUByte().toInt() shl 8) + characteristic.value[4]).toShort().toUShort())
                        lastPortStatus!!.Ports.set(ports, s);
                    } else if (vexPortDeviceID((characteristic.value[7].toInt() and 0xF0).toUByte()) == vexPortDeviceID.Unknown) {
                        val s =
                            vexProgramEmptyPortStatus()
                        lastPortStatus!!.Ports.set(ports, s);
                    }
                    scopePool.execute {
                        delegate!!.didUpdateProgramBotStatus(this@VEXBLEDeviceManager,lastPortStatus!!)
                    }
                }


            }
        } else if (characteristic.uuid.toString() == Device.VEXCoderStatusChar.toString() ){
            if(characteristic.value.size < 20){
                return
            }
            val s = vexCoderStatus(  (( (characteristic.value[1].toUByte().toInt() shl 8) + characteristic.value[0]).toShort().toUShort() ),
                    characteristic.value[2].toUByte(),
                    vexProgramState.fromValue(characteristic.value[3].toUByte()),
                    characteristic.value[4].toUByte(),
                    characteristic.value[5].toUByte(),
                    (((characteristic.value[7].toInt() shl 8) + characteristic.value[6]).toShort().toUShort()),
                    characteristic.value[8].toUByte(),
                    run {
                        val value = characteristic.value
                        ByteArray(11) { value[it + 9] }
                    }.copyOf().asUByteArray(),
                    ushortArrayOf(( ( (characteristic.value[21].toUByte().toInt() shl 8) +
                            characteristic.value[20]).toShort().toUShort()),
                            (( ( (characteristic.value[23].toUByte().toInt()) shl 8) +
                                    characteristic.value[22]).toShort().toUShort()),
                        (( ( (characteristic.value[25].toUByte().toInt() shl 8) +
                                characteristic.value[24]).toShort().toUShort()))
            )
            )
            lastCoderStatus = s;
            scopePool.execute {
                delegate!!.didUpdateCoderStatus(this@VEXBLEDeviceManager, s)
            }
        } else if (characteristic.uuid.toString() == Device.VEXCoderCommandChar.toString() ){
            if(characteristic.value.size < 3)
                return
            val cmd = characteristic.value[0].toUByte()
            if(cmd == ProgramConst.CODER_CMD_CODER_READ_REG.toUByte()) {
                if(characteristic.value[1] >= 1 &&
                    characteristic.value.size >= 3 + characteristic.value[1].toUByte().toInt()) {
                    val reg:UByte = characteristic.value[2].toUByte();
                    val data:kotlin.UByteArray = characteristic.value.copyOf().asUByteArray().sliceArray(IntRange(3,2 + characteristic.value[1].toUByte().toInt()));
                    scopePool.execute {
                        delegate!!.didReadCoderReg(this@VEXBLEDeviceManager, reg, data)
                    }
                }
            } else if(cmd == ProgramConst.PROG_CMD_SET_BOT_NAME.toUByte()){
                if(characteristic.value[1] >= 1) {
                    val ackStatus = vexAckValue( characteristic.value[2].toUByte())
                    scopePool.execute {
                        delegate!!.didReceiveAckStatus(this@VEXBLEDeviceManager, ackStatus ?: vexAckValue.genericError, characteristic.value[0], 0)
                    }
                }
            } else if(cmd == ProgramConst.CODER_CMD_SET_USER_SETTINGS.toUByte()){
                if(characteristic.value[1] >= 1) {
                    if(characteristic.value[2] == 0.toByte()) {
                        Log.d("VEXBLEDeviceManager","Coder User Setting Set Success.")
                        scopePool.execute {
                            delegate!!.didUpdateUserSettings(this@VEXBLEDeviceManager, vexUserSettingsUpdateStatus.SUCCESS)
                        }
                    } else {
                        Log.d("VEXBLEDeviceManager","Coder User Getting Set Failed Error: ${characteristic.value[2]}")
                        CurrentCoderUserSettings = null
                        scopePool.execute {
                            val error:vexUserSettingsUpdateStatus = vexUserSettingsUpdateStatus(characteristic.value[2].toUByte()) ?: vexUserSettingsUpdateStatus.ERROR_UNKNOWN
                            delegate!!.didUpdateUserSettings(this@VEXBLEDeviceManager, error)
                        }
                    }
            
                }
            } else if (cmd == ProgramConst.CODER_CMD_GET_USER_SETTINGS.toUByte()) {
                val status:Byte = characteristic.value[1]
                val settingsVersion = characteristic.value[2].toUByte()
                if(settingsVersion == getUserPrefsVersion(vexProductTypes.VEX_Coder,ConnectedDevice.Version()) ){
                    if (status > 7 && characteristic.value.size > 9) {
                        if(CurrentCoderUserSettings == null) {
                            CurrentCoderUserSettings = CoderUserSettings()
                        }

                        CurrentCoderUserSettings?.CommandOnBoot = (vexCoderCommandState(characteristic.value[3].toUByte()))
                        CurrentCoderUserSettings?.ConnectToPair = (characteristic.value[4] != 0x00.toByte())
                        CurrentCoderUserSettings?.IdleTimeout = ((((characteristic.value[9].toUByte().toInt() shl 24) + (characteristic.value[8].toUByte().toInt() shl 16) + (characteristic.value[7].toUByte().toInt() shl 8)) + characteristic.value[6].toUByte().toInt() ).toUInt())
                        scopePool.execute {
                            delegate!!.didUpdateUserSettings(this@VEXBLEDeviceManager, vexUserSettingsUpdateStatus.SUCCESS)
                        }

                    } else {
                        CurrentCoderUserSettings = null
                        scopePool.execute {
                            delegate!!.didUpdateUserSettings(this@VEXBLEDeviceManager, vexUserSettingsUpdateStatus.PARSE_ERROR)
                        }
                    }
                } else {
                    CurrentCoderUserSettings = null
                    scopePool.execute {
                        delegate!!.didUpdateUserSettings(this@VEXBLEDeviceManager, vexUserSettingsUpdateStatus.VERSION_ERR)
                    }
                }
            }
        }else if (characteristic.uuid.toString() == Device.VEXSensorRegWriteChar.toString() ){
            if(characteristic.value.size < 4)
                return
            
            val s = vexSensorRegValue()
            s.Flags = (characteristic.value[0].toUByte())
            s.DeviceAddress = (characteristic.value[1].toUByte())
            s.RegisterAddress = (characteristic.value[2].toUByte())
            s.DataLen = (characteristic.value[3].toUByte())

            // Last data index, clamped when the declared length runs past the received bytes
            val len = if((s.DataLen + 4u) > (characteristic.value.size - 4).toUInt()) {(characteristic.value.size.toUByte()-4u).toUByte().toInt()} else {(s.DataLen + 4u).toInt()};

            s.Data = (characteristic.value.sliceArray(IntRange(4,len)).copyOf().asUByteArray())
            lastSensorRegValue = s
            scopePool.execute {
                delegate!!.didUpdateSensorReg(this@VEXBLEDeviceManager, s)
            }
        } else if (characteristic.uuid.toString() == Device.OADImgIDChar.toString() || characteristic.uuid.toString() == Device.OADImgIDCharV2.toString()){
            Log.d("VEXBLEDeviceManager","ID Bytes transferred (OADImgIDChar): ${characteristic.value.size}")


            if (characteristic.value.isNotEmpty() && characteristic.value[0] == 0x00.toByte() ) {
                val s = ubyteArrayOf(3.toUByte());
                writeCharacteristic(oadImgCtrlChar!!, s, WRITE_TYPE_NO_RESPONSE);
            }
        } else if (characteristic.uuid.toString() == Device.OADImgCtrlChar.toString() ||
                   characteristic.uuid.toString() == Device.OADImgCtrlCharV2.toString() ) {
            Log.d("VEXBLEDeviceManager","CTRL Bytes transferred (OADImgCtrlChar): ${characteristic.value.size} value: ${characteristic.value.copyOf().asUByteArray()}")

            if(characteristic.value.size >= 3 && characteristic.value[0] == 0x01.toByte()){
                payloadSize = (characteristic.value[2].toUByte().toInt() and 0xFF) + (characteristic.value[1].toUByte().toInt() and 0xFF)
                Log.d("VEXBLEDeviceManager",payloadSize.toString())
                if( payloadSize > 0 ) {
                   downloadState = DLD_STATE_IMG_VERIFY
                   doDownload()
                }
                oadLastStatus = 0u;
            }else if(characteristic.value.size >= 6 && characteristic.value[0] == 0x12.toByte()){
                oadLastStatus = characteristic.value[1].toUByte()
                oadNextAddress = ((characteristic.value[5].toUByte().toInt() and 0xFF) shl 24) +
                        ((characteristic.value[4].toUByte().toInt() and 0xFF) shl 16 ) +
                        (((characteristic.value[3].toUByte().toInt() and 0xFF) shl 8) +
                        (characteristic.value[2].toUByte().toInt() and 0xFF));
                downloadState = DLD_STATE_SEND_BLOCK
                doDownload()
            }else if(characteristic.value.size >= 2 && characteristic.value[0] == 0x04.toByte()) {
                oadLastStatus = characteristic.value[1].toUByte()
                if(oadLastStatus == 0.toUByte()) {
                    sendFWUpdateComplete(vexFWUpdateStatus.Success)
                }
                else{
                    sendFWUpdateComplete(vexFWUpdateStatus(oadLastStatus))
                }
            }
        }
    }

    /*
     * Keeps the GATT callback for a VEX BLE device and runs its GATT operations one at a time. Each
     * request is wrapped in a Runnable and added to commandQueue, and nextCommand posts the queue head
     * to bleHandler. The matching GATT callback then calls completedCommand, which removes that head
     * and starts the next command, so the head stays in the queue until its callback arrives.
     * parseAdvData turns raw advertisement bytes into a vexDevice that sendFoundDevice can report to
     * the delegate.
     */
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
        device.Name = String(mak)
        Log.d("VEXBLEDeviceManager","PARSED BLE NAME: ${device.Name}")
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
                    device.ProductType = vexProductTypes(bytes[i + 3])
                    Log.e("VEXBLEDeviceManager","PRODUCT TYPE: ${bytes[i + 3].toUByte().toString()}")
                    device.VersionMajor = bytes[i + 4]
                    device.VersionMinor = bytes[i + 5]
                    device.VersionBuild = bytes[i + 6]
                    device.VersionBeta = bytes[i + 7]
                    // Byte +8 holds two values: the high nibble is the mode and the low nibble is
                    // the connection count. For 0x23 the mode comes from 0x20 and the count is 3;
                    // a low nibble of 10 or more, as in 0x2C, gives a count of 0.
                    device.DeviceMode = vexDeviceMode(bytes[i + 8] and (0x0F.toUByte().inv()))
                    Log.d("VEXBLEDeviceManager","vexDeviceMode: ${device.DeviceMode}")
                    device.ActiveConnections = if((bytes[i+8] and (0x0F.toUByte())).toUInt() < 0x0A.toUInt()) (bytes[i+8] and (0x0F.toUByte())) else 0u

                    if(device.ProductType == vexProductTypes.VEX_GO)
                    {
                        // && binds tighter than ||, so this branch is taken in two cases: Update
                        // mode with minor version 0, or version 1.0 with build at most 1 and beta
                        // below 41. For example, 1.0.1 beta 40 takes it, and beta 41 does not.
                        if (device.DeviceMode == vexDeviceMode.Update && device.VersionMinor == 0.toUByte() || (device.VersionMajor == 1.toUByte() && device.VersionMinor == 0.toUByte() && device.VersionBuild <= 1.toUByte() && device.VersionBeta < 41.toUByte()))
                        {
                            // VEX_GO layout in this case: byte +11 comes first and byte +9 third,
                            // with byte +10 skipped and replaced by 0.
                            device?.DeviceID = ubyteArrayOf(bytes[i + 11], 0x00u, bytes[i + 9], bytes[i + 12])
                        }
                        else
                        {
                            device?.DeviceID = ubyteArrayOf(bytes[i+9], 0x00u, bytes[i+11], bytes[i+12])
                        }

                    }
                    else {
                        // Other products copy bytes +9 to +12 in order.
                        device?.DeviceID = ubyteArrayOf(bytes[i + 9], bytes[i + 10], bytes[i + 11], bytes[i + 12])
                    }

                    // The battery byte is optional and is ignored in Update mode, so
                    // batteryPercent keeps its default in those cases.
                    if(bytes.size > i + 13 && device?.DeviceMode != vexDeviceMode.Update) {
                        device.BatteryPercent = bytes[i + 13]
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
        val rssiSuccess = commandQueue.add(Runnable {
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
     * Empties the queue by polling until it returns null.
     */
    private fun queueCleanup() {
        bleProcessing = false
        if (commandQueue.size > 0) {
            do {
            } while(commandQueue.poll()!=null)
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
        commandQueue.poll()
        nextCommand()
    }

    private fun nextCommand() {
        // If there is still a command being executed then bail out

        if (commandQueueBusy) {
            return
        }
        // Execute the next command in the queue
        if (commandQueue.size > 0) {
            val bluetoothCommand: Runnable = commandQueue.peek()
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
        val success = commandQueue.add(Runnable {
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
        activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)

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
        val context = activity.applicationContext
        // Needs both the BLE system feature and API level 18 or higher.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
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
