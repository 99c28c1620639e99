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
package com.ixtenex.vex123_ble

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executors

/**
 * Suppresses the lint missing-permission check for the whole class, so the Bluetooth calls below
 * rely on the app already holding Bluetooth permissions.
 */
@SuppressLint("MissingPermission")
class VEXBLEDeviceManager : BluetoothGattCallback() {

    /**
     * VEXBLEDeviceManager Class Properties
     */

    private var activity: Activity? = null

    // Delegate
    public var delegate:
            VEXBLEDeviceManagerDelegate? = null

        ///////////////////////
//  Class Properties //
///////////////////////

    // Scanning
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Connect finds an entry by the value's deviceID and then recovers the Android device through
     * getKey, so each vexDevice here should map back to one BluetoothDevice.
     */
    private val vexDevices =
        HashMap<BluetoothDevice, vexDevice>()         // Store Devices when Scanning takes Place
    /**
     * Set by Connect before the GATT connection finishes. The firmware filename methods
     * dereference it with !! when given Unknown, so they throw if no device has been chosen.
     */
    private var ConnectedDevice: vexDevice? = null            // The device currently Connected to



    // Flag to indicate if connected. Defaults to false
    var connected = false
    /**
     * Each command method checks its own characteristic and silently skips the write when it is
     * null.
     */
    var programCommandChar: BluetoothGattCharacteristic? = null
    var coderCommandChar: BluetoothGattCharacteristic? = null
    var programBotConfigChar: BluetoothGattCharacteristic? = null
    var oadImgCtrlChar: BluetoothGattCharacteristic? = null
    var oadImgIDChar: BluetoothGattCharacteristic? = null
    var oadImgBlockChar: BluetoothGattCharacteristic? = null
    var oadDlImage: FirmwareImage? = null
    /**
     * Block sending continues only while this is zero or the OAD_DL_COMPLETE ordinal; any other
     * value ends the update with that status.
     */
    var oadLastStatus: UByte = 0u
    /**
     * Percent from 0 to 100; it is held at 99 while blocks remain and reaches 100 only when the
     * end command is written.
     */
    var UpdateProgress: UByte = 0u

    fun LocateRobot(durationSec: UByte = 2u) {
        if (IsConnected()) {
            // Two bytes are sent: the locate opcode and the duration, which defaults to 2.
            val cmd = ubyteArrayOf(ProgramConst.PROG_CMD_LOCATE, durationSec);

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
            val cmd = ubyteArrayOf(ProgramConst.PROG_CMD_GET_CONN_INT)
            writeCharacteristic(cmdChar!!, cmd, WRITE_TYPE_DEFAULT)
        }
    }

    fun ClearPortEvents(portID: UByte) {
        val cmdChar = programCommandChar
        if (IsConnected() && cmdChar != null) {
            // The port ID is sent unchanged as the second byte after the opcode.
            val cmd = ubyteArrayOf(ProgramConst.PROG_CMD_CLEAR_PORT_EVENTS, portID)
            writeCharacteristic(cmdChar!!, cmd, WRITE_TYPE_DEFAULT)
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
            checkProductType = ConnectedDevice!!.productType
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
            checkProductType = ConnectedDevice!!.productType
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
                            buf.write(result.toByte().toInt())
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
        if (oadDlImage!!.allGood != true) {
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

            Log.d("VEXBLEDeviceManager", "Trying to Connect to " + device.deviceID)

            for (value in vexDevices.values)
            {
                Log.d("VEXBLEDeviceManager", "value: " + value)
                if (value.deviceID == device.deviceID) {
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

    /**
     * The download states run 0 to 3, in the order payload size, image verify, send block, done.
     */
    var DLD_STATE_PAY_SIZE = 0
        private set
    /**
     * oadNextAddress counts blocks, not bytes; progress multiplies it by payloadSize, the bytes
     * per block.
     */
    var payloadSize = 0
    var oadNextAddress = 0

    val DLD_STATE_IMG_VERIFY = 1

    val DLD_STATE_SEND_BLOCK = 2

    val DLD_STATE_DONE = 3
    var downloadState = DLD_STATE_PAY_SIZE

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
                delegate?.showUpdateProgress(this, UpdateProgress)
                writeCharacteristic(oadImgBlockChar!!, block, WRITE_TYPE_NO_RESPONSE)
            }
            else {
                val value = ubyteArrayOf(0x04u)
                writeCharacteristic(oadImgCtrlChar!!, value, WRITE_TYPE_NO_RESPONSE)
                UpdateProgress = 100u
                delegate?.showUpdateProgress(this, UpdateProgress)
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
            val cmd = ubyteArrayOf(ProgramConst.CODER_CMD_GET_USER_SETTINGS);
            writeCharacteristic(coderCommandChar!!, cmd, WRITE_TYPE_NO_RESPONSE)
        }
    }
}
