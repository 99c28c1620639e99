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

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.util.Log
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.Timer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Extends `BluetoothGattCallback`, so one instance is both the state holder and the object that
 * receives GATT events; the constructor's `deleg` becomes the initial `delegate`.
 */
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
    var ConnectedDevice: vexDevice = vexDevice("", vexProductTypes.Unknown, 0, 0, 0, 0, byteArrayOf(0, 0, 0, 0), vexDeviceMode.Unknown, null)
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
    private lateinit var oadDlImage: FirmwareImage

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
    }

    /**
     * `DLD_STATE_*` steps of a firmware download, checked against `downloadState`.
     */
    private val DLD_STATE_IMG_VERIFY = 2
    private val DLD_STATE_SEND_BLOCK = 3
    private val DLD_STATE_DONE = 4


}
