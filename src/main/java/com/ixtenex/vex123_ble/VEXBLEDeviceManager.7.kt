/*
 * Manages a Bluetooth LE link to a VEX robot as the GATT callback: it decodes incoming payloads
 * and tracks the connection lifecycle. Three decoders turn raw bytes into data: sensor status
 * frames, command-ack frames (including the 123 user-settings reply) and carriage-return separated
 * log text. Parsed results are cached in fields such as lastProgramSensorStatus and
 * Current123RobotUserSettings. The delegate is then called on scopePool rather than on the
 * Bluetooth callback thread. onConnectionStateChange starts service discovery and a periodic RSSI
 * timer on connect, and resets device state, queues and callbacks on any other state.
 */
package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ThreadPoolExecutor

class VEXBLEDeviceManager : BluetoothGattCallback()
{




    /**
     * Payloads shorter than 18 bytes are dropped without storing or notifying. Bytes 0–11 hold six
     * little-endian 16-bit values: bytes 0x34,0x12 give 0x1234, and 0xFF,0xFF give -1 after
     * toShort.
     */
    private fun processProgramSensorStatus(value : ByteArray) {
        if (value.size  >= 18) {
            val psvar : vexProgramSensorStatus = vexProgramSensorStatus()
            // In Kotlin, `and` and `shl` share precedence and group left to right, so the low 8
            // bits are masked before shifting.
            psvar.accX = ((value[1].toInt() and 0xFF shl 8) + (value[0].toInt() and 0xFF)).toShort()
            psvar.accY = ((value[3].toInt() and 0xFF shl 8) + (value[2].toInt() and 0xFF)).toShort()
            psvar.accZ = ((value[5].toInt() and 0xFF shl 8) + (value[4].toInt() and 0xFF)).toShort()
            psvar.gyroX = ((value[7].toInt() and 0xFF shl 8) + (value[6].toInt() and 0xFF)).toShort()
            psvar.gyroY = ((value[9].toInt() and 0xFF shl 8) + (value[8].toInt() and 0xFF)).toShort()
            psvar.gyroZ = ((value[11].toInt() and 0xFF shl 8) + (value[10].toInt() and 0xFF)).toShort()
            // toShort sign-extends the byte, so the raw range -128..127 becomes -180..179. For
            // example, -128 * 1.41 = -180.48, and toInt truncates that toward zero to -180.
            psvar.pitch = ((value[12].toShort()) * 1.41).toInt().toShort()
            psvar.roll = ((value[13].toShort()) * 1.41).toInt().toShort()
            psvar.yaw = ((value[14].toShort()) * 1.41).toInt().toShort()
            // Hue is read unsigned, so byte 0xFF gives 255 * 1.41 = 359.55, which truncates to
            // 359.
            psvar.hue = (((value[15].toUByte()).toFloat())*1.41).toUInt().toUShort()
            psvar.brightness = (value[16].toUByte())
            psvar.proximity = (value[17].toUByte())

            // The floor field is optional: it is filled only when bytes 18–19 arrive, otherwise it
            // keeps the value vexProgramSensorStatus was constructed with.
            if (value.size >= 20) {
                val floor1 = (((value[19].toInt() and 0xFF) shl 8) + (value[18].toInt() and 0xFF)).toShort().toUShort()
                psvar.floor = floor1
            }
            // The cache is updated before the delegate task is queued, so a delegate reading
            // lastProgramSensorStatus sees this frame or a newer one.
            lastProgramSensorStatus = psvar

            // A null delegate makes the queued task throw NullPointerException on the pool thread,
            // not here.
            scopePool.execute{
                delegate!!.didUpdateProgramSensor(this, psvar)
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
                    if (cmdId == ProgramConst.PROG_CMD_GET_USER_SETTINGS) {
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
                                Current123RobotUserSettings?.idleTimeout =
                                    ((value[bytePos + 3].toUByte().toUInt() shl 24) + (value[bytePos + 2].toUByte().toUInt() shl 16) + (value[bytePos + 1].toUByte().toUInt() shl 8) + (value[bytePos + 0].toUByte().toUInt()))
                                Current123RobotUserSettings?.soundVolume = realData
                                Log.d(
                                    "VEXBLEDeviceManager",
                                    "RX 123 User Settings: Timeout: " + (Current123RobotUserSettings?.idleTimeout
                                        ?: 0) + " Volume: " + (Current123RobotUserSettings?.soundVolume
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
                                cmdId,
                                cmdRet.toUInt()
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

    private companion object {
        /**
         * This marks the first byte of every command-ack frame.
         */
        private const val cmdHeaderValue:Byte = 0xaa.toByte()
    }

    private var connected : Boolean = false
    private var mBluetoothAdapter: BluetoothAdapter? = null
        private var mGatt: BluetoothGatt? = null

    private var ConnectionState:vexConnectionState = vexConnectionState.Off
    private var deviceInfo: vexDeviceInfo? = null
    /**
     * Maps scanned BluetoothDevice objects to their vexDevice records. A connecting device must
     * already be present, or onConnectionStateChange throws on the !! lookup.
     */
    private val vexDevices = HashMap<BluetoothDevice, vexDevice>()
    private var ConnectedDevice: vexDevice? = null
    /**
     * Stays null until a settings ack parses fully, and returns to null on any failed parse.
     */
    private var Current123RobotUserSettings: vex123RobotUserSettings? = null
    private var lastProgramSensorStatus: vexProgramSensorStatus? = null

    /**
     * Non-null only between a connect and the next non-connected state change.
     */
    private var mRssiTimer : Timer? = null

    /**
     * When true, a disconnect triggers a rescan, or a full Stop if the adapter is off.
     */
    private var started: Boolean = false
    private var scanAfterDisconnecting: Boolean = false

    /**
     * Must be initialised before any payload is processed, because every delegate notification is
     * submitted here.
     */
    private lateinit var scopePool: ThreadPoolExecutor
    //MAIN framework interface
    var delegate: VEXBLEDeviceManagerDelegate? = null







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
            ConnectedDevice = vexDevice("",vexProductTypes.Unknown, 0, 0, 0, 0, byteArrayOf(0,0,0,0), vexDeviceMode.Unknown,null)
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

}
