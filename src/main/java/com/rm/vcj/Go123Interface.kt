/*
 * Connects a BLE device manager to a script layer. It scans for VEX GO, 123 Puck and Coder
 * devices, keeps a list of the ones it has found, connects to one of them, and reports device
 * events to the application's script interface as call strings. The public methods start
 * operations such as connecting, firmware or bootloader updates, renaming, locating, changing
 * settings and sending commands. Boolean "target" flags keep these operations from overlapping.
 * The manager's delegate callbacks finish each operation by invoking a one-shot closure stored in
 * a field. Timing comes from java.util.Timer tasks and main-looper Handler posts: a pruning timer
 * that runs every 5 s, a 100 ms status relay, delayed reboots into another mode, a 15 s mode
 * change watchdog and delayed scan restarts. A firmware update needs the device in Update mode,
 * and a bootloader update needs it out of that mode, so didUpdateState resumes the update once the
 * device reconnects in the right mode.
 */
package com.rm.vcj

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.ixtenex.vex123_ble.CoderUserSettings
import com.ixtenex.vex123_ble.ProgramConst
import com.ixtenex.vex123_ble.SetSensorMode
import com.ixtenex.vex123_ble.VEXBLEDeviceManager
import com.ixtenex.vex123_ble.VEXBLEDeviceManagerDelegate
import com.ixtenex.vex123_ble.VEXFirmwareVersion
import com.ixtenex.vex123_ble.VEXProgrammerUtils
import com.ixtenex.vex123_ble.vex123RobotUserSettings
import com.ixtenex.vex123_ble.vexAckValue
import com.ixtenex.vex123_ble.vexBotCommandStatus
import com.ixtenex.vex123_ble.vexBotStatus
import com.ixtenex.vex123_ble.vexCoderCommandState
import com.ixtenex.vex123_ble.vexCoderStatus
import com.ixtenex.vex123_ble.vexConnectionState
import com.ixtenex.vex123_ble.vexDevice
import com.ixtenex.vex123_ble.vexDeviceInfo
import com.ixtenex.vex123_ble.vexDeviceMode
import com.ixtenex.vex123_ble.vexDeviceSensorMode
import com.ixtenex.vex123_ble.vexFWUpdateStatus
import com.ixtenex.vex123_ble.vexFirmwareType
import com.ixtenex.vex123_ble.vexGyroDetails
import com.ixtenex.vex123_ble.vexPortCommand123BotStatus
import com.ixtenex.vex123_ble.vexPortCommandBumperStatus
import com.ixtenex.vex123_ble.vexPortCommandDriveStatus
import com.ixtenex.vex123_ble.vexPortCommandMagnetStatus
import com.ixtenex.vex123_ble.vexPortCommandMotorStatus
import com.ixtenex.vex123_ble.vexPortDetails
import com.ixtenex.vex123_ble.vexPortDeviceID
import com.ixtenex.vex123_ble.vexPortNumber
import com.ixtenex.vex123_ble.vexPowerState
import com.ixtenex.vex123_ble.vexProductTypes
import com.ixtenex.vex123_ble.vexProgramPortConfig
import com.ixtenex.vex123_ble.vexProgramSensorStatus
import com.ixtenex.vex123_ble.vexProgramState
import com.ixtenex.vex123_ble.vexProgramStatus
import com.ixtenex.vex123_ble.vexRobotConfigPreset
import com.ixtenex.vex123_ble.vexSensorRegValue
import com.ixtenex.vex123_ble.vexSensorStatus
import com.ixtenex.vex123_ble.vexUserSettingsUpdateStatus
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * The instance registers itself as the manager's delegate. The activity is used to build the
 * manager and to reach the application object that holds the script interface.
 */
class Go123Interface(private val activity: AppCompatActivity) : VEXBLEDeviceManagerDelegate {

    /**
     * Each of these is a pending reboot task. While one is non-null, a second schedule call is
     * refused, and each task clears its own field when it runs.
     */
    private var enterAppTimer: TimerTask? = null
    private var enterBootloadTimer: TimerTask? = null
    /**
     * Repeating task that prunes devices no longer seen. It is replaced on each scan start and
     * cancelled on scan stop.
     */
    private var pruningTimer: TimerTask? = null
    /**
     * Non-null while a delayed scan restart is waiting. The task clears it before calling
     * startScanning, so a later restart can be scheduled again.
     */
    var scanRestartTimer: TimerTask? = null
    /**
     * Holds a delayed connection task. It is only set when scheduleDelayedConnectionTo gets a
     * non-zero delay.
     */
    private var connectionTimer: TimerTask? = null
    private var updateTimer: TimerTask? = null
    /**
     * The 15 s watchdog started right after a reboot command is sent. When it fires, it runs
     * onModeChangeTimeoutClosure.
     */
    private var modeChangeTimeoutTimer: TimerTask? = null
    /**
     * Firmware channel used for the update transfer and for the server version lookups.
     * setFirmwareChannel changes it.
     */
    private var fwVersion = vexFirmwareType.Development
    private var variant = AppVariant.GO
    /**
     * setVariant keeps this field in step with variant.
     */
    private var productType = vexProductTypes.VEX_GO
    /**
     * Built with this object as the delegate, so every override below is called back by this
     * manager.
     */
    var bleManager = VEXBLEDeviceManager(activity, this)





    /**
     * The devices already reported to the script layer. The list is replaced as a whole when
     * scanning starts or stops and after each prune, and didDiscoverDevice updates entries in
     * place by ID.
     */
    var discoveredDevices: ArrayList<vexDevice> = arrayListOf()
    /**
     * The name sent to the device, cut to at most 7 characters. checkForCompletedRename compares
     * the device's reported name against it.
     */
    private var newRobotName = ""
    /**
     * Each guarded operation checks the "ConnectionTarget" flags before it starts and sets its own
     * flag. While one is set, the others refuse with InProgress or false.
     */
    private var updateConnectionTarget = false
    private var updateBootloaderConnectionTarget = false
    private var renameConnectionTarget = false
    private var locateConnectionTarget = false
    var updateVolumeConnectionTarget = false
    var updateTimeoutConnectionTarget = false
    /**
     * Set when the update timer task hands the transfer to the manager. It is cleared when
     * progress reaches 100 or when the update is cleaned up. sendDeviceDisconnected uses it to
     * tell an expected reboot apart from a transfer that was cut off.
     */
    private var runningLowLevelUpdate = false
    /**
     * Set as soon as an update is scheduled, so a second schedule is refused. updatingFirmware
     * also pauses pruneOldDevices.
     */
    private var updatingBootloader = false
    private var updatingFirmware = false
    /**
     * ID of the device the user asked to connect to. It drives automatic reconnection when the
     * device is rediscovered, it keeps that device from being pruned, and it enables the scan
     * restart when the state drops to Off.
     */
    private var connectionTarget: UInt? = null
    /**
     * These flags stay true from the time a reboot into the other mode is scheduled until the
     * device connects again. While either is true, a drop to Off does not restart scanning.
     */
    private var enteringApplicationMode = false
    private var enteringBootloadMode = false
    /**
     * Counts reconnections in the wrong mode during an update. When a count passes 2 (on the third
     * reconnection), the update fails.
     */
    private var enterBootloadModeRetryCount = 0
    private var enterNormalModeRetryCount = 0
    /**
     * ID of a pending delayed connection. While it is non-null, further connection requests are
     * ignored.
     */
    private var setToConnectToDevice: UInt? = null
    /**
     * The previous connection state. didUpdateState uses it to detect a move away from Connected.
     */
    private var lastState = vexConnectionState.Off
    /**
     * One-shot closures. Each one clears itself or is cleared by the matching complete or cleanup
     * method, so a later callback finds null and does nothing.
     */
    private var onStartFirmwareUpdate: ((Boolean) -> Unit)? = null
    private var onStartBootloaderUpdate: ((Boolean) -> Unit)? = null
    private var onModeChangeTimeoutClosure: (() -> Unit)? = null
    private var onRenameCompletion: ((Boolean) -> Unit)? = null
    private var onBootloaderVersionUpdate: (() -> Unit)? = null
    /**
     * Receives settings from didUpdateUserSettings. A non-null value means a request is still
     * waiting, and the timeout posts rely on that. get123UserSettings and change123UserSettings
     * share this field, so starting one replaces the other's closure.
     */
    var on123UserSettings: ((vex123RobotUserSettings?) -> Unit)? = null
    var onCoderUserSettings: ((CoderUserSettings?) -> Unit)? = null

    /**
     * Holds only one closure. Each send that waits for an ack replaces it, and the next ack for
     * any command consumes it.
     */
    private var onAckReceived: ((vexAckValue, Byte) -> Unit)? = null
    /**
     * The latest statuses from the manager callbacks. The update timer re-sends them every 100 ms,
     * and resetUpdateTimer clears them.
     */
    private var lastBotStatus: vexBotCommandStatus? = null
    private var lastSensorStatus: vexProgramSensorStatus? = null
    private var renameTimeout = false

    /**
     * Starting at 100 means that a first progress report of 100 is dropped as a repeat. Any other
     * first value, such as 0, is reported.
     */
    private var lastFirmwareUpdateProgress: Byte = 100



    /**
     * VEX123 selects the 123 Puck product type, and every other variant selects GO.
     */
    fun setVariant(variant: AppVariant) {
        this.variant = variant

        when (variant) {
            AppVariant.VEX123 -> {
                productType = vexProductTypes.VEX_123_Puck
            }
            else -> {
                productType = vexProductTypes.VEX_GO
            }
        }
    }

    companion object {
        val TAG = Go123Interface::class.java.simpleName


        /**
         * Joins the strings with the separator between them. For example, "," with ["a","b","c"]
         * gives "a,b,c". A null or empty array gives an empty result.
         */
        private fun join(separator: String, input: Array<String>?): String {
            if (input != null && input.size > 0) {
                val sb = StringBuilder()
                var i = 0
                while (i < input.size) {
                    sb.append(input[i])
                    // Skipping the last index keeps a separator from trailing the output.
                    if (i != input.size - 1) {
                        sb.append(separator)
                    }

                    i++
                }

                return sb.toString()
            } else {
                return ""
            }
        }
    }
    fun init() {
    }
    /**
     * Clears every pending timer, update, mode change and operation flag before it starts, so each
     * scan begins with no operation in progress. connectionTarget is left as it is. A restart that
     * follows a device drop therefore keeps looking for that device, and newDeviceChecks
     * reconnects when the device reappears.
     */
    fun startScanning(): Boolean {
        stopPruningTimer()
        cancelDelayedConnection()
        cleanupFirmwareUpdate()
        cleanupBootloaderUpdate()
        completeEnterBootloadMode()
        cancelScanningRestart()
        updateConnectionTarget = false
        updateBootloaderConnectionTarget = false
        runningLowLevelUpdate = false
        renameConnectionTarget = false
        locateConnectionTarget = false
        updateVolumeConnectionTarget = false
        updateTimeoutConnectionTarget = false
        // The old list is dropped without sending any lost events to the script layer, unlike
        // stopScanning.
        discoveredDevices = arrayListOf()
        bleManager.Start("")

        // The pruning timer runs only while scanning is active. The status relay is stopped and
        // its cache cleared here, and it starts again only when a connection is made.
        if (bleManager.isStarted()) {

            Log.d("Interface", "started scanning")
            startPruningTimer()
            stopUpdateTimer()
            resetUpdateTimer()
            return true



        }
        // The manager did not report itself started, so no timers are running.
        return false
    }

    /**
     * connectionTarget is cleared before the manager stops, so no callback can reconnect. Each
     * listed device is reported lost before the list is emptied.
     */
    fun stopScanning() {
        stopPruningTimer()

        connectionTarget = null
        bleManager.Stop()

        for (device in discoveredDevices) {
            sendDeviceLost(device)
        }

        discoveredDevices = arrayListOf()
        stopPruningTimer()
        cancelDelayedConnection()
        cleanupFirmwareUpdate()
        cleanupBootloaderUpdate()
        completeEnterBootloadMode()
        cancelScanningRestart()
        updateConnectionTarget = false
        updateBootloaderConnectionTarget = false
        renameConnectionTarget = false
        locateConnectionTarget = false
        updateVolumeConnectionTarget = false
        updateTimeoutConnectionTarget = false
        stopUpdateTimer()
        resetUpdateTimer()
    }

    @JvmOverloads
    fun connectToDevice(deviceId: UInt, withSubscriptions: Boolean = true): Boolean {
        val devices = bleManager.GetDevices()
        for (device in devices) {
            if (device.DeviceIDValue() == deviceId) {
                scheduleDelayedConnectionTo(device, 0.0)
                // Recording the target lets newDeviceChecks reconnect after a mode reboot. It also
                // keeps pruneOldDevices from dropping the device.
                connectionTarget = deviceId

                // Sensor and port command status streams are switched on only when subscriptions
                // were asked for and the device is not in Update mode.
                val shouldEnableProgramSensorStatus = withSubscriptions && device.DeviceMode != vexDeviceMode.Update
                bleManager.EnableProgramSensorStatus(shouldEnableProgramSensorStatus)
                bleManager.EnableProgramPortCmdStatus(shouldEnableProgramSensorStatus)

                return true
            }
        }
        // No known device has this ID, so nothing changes.
        return false
    }

    /**
     * connectionTarget is cleared first. Because the Off branch of didUpdateState needs a target,
     * only the restart scheduled at the end of this method runs, 0.1 s (100 ms) later.
     */
    fun disconnectFromDevice() {
        connectionTarget = null
        bleManager.Disconnect()
        cancelDelayedConnection()
        cleanupFirmwareUpdate()
        cleanupBootloaderUpdate()
        completeEnterBootloadMode()
        updateConnectionTarget = false
        updateBootloaderConnectionTarget = false
        runningLowLevelUpdate = false
        renameConnectionTarget = false
        updateVolumeConnectionTarget = false
        updateTimeoutConnectionTarget = false

        pruneOldDevices()
        stopUpdateTimer()
        resetUpdateTimer()

        scheduleScanningRestart(0.1)
    }

    /**
     * Finds the last vexFirmwareType whose type byte equals channel. When nothing matches,
     * fwVersion keeps its old value and the method returns false.
     */
    fun setFirmwareChannel(channel: UByte): Boolean {
        val firmwareType: vexFirmwareType? = vexFirmwareType.values().findLast { it.type.toUByte() == channel }
        if (firmwareType != null) {
            this.fwVersion = firmwareType
            return true
        }

        return false
    }

    /**
     * Reports whether the transfer could be started, not whether it finished. The final result
     * goes to the script layer through BLEDeviceFWUpdateComplete. The method fails with
     * NotConnected before it checks the busy flags.
     */
    fun updateDeviceFirmware(onCompletion: (UpdateStatus) -> Unit) {
        Log.i(TAG, "updateDeviceFirmware")

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Log.w(TAG, "not connected to a device...")
            onCompletion(UpdateStatus.NotConnected)
            return
        }

        if (updateConnectionTarget) {
            Log.w(TAG, "already set to update device")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (updateBootloaderConnectionTarget) {
            Log.w(TAG, "already set to update bootloader...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (renameConnectionTarget) {
            Log.w(TAG, "already renaming a target...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (locateConnectionTarget) {
            Log.w(TAG, "already locating a target...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (updateTimeoutConnectionTarget) {
            Log.w(TAG, "already setting timeout on device...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (updateVolumeConnectionTarget) {
            Log.w(TAG, "already setting volume on device...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        val device = bleManager.ConnectedDevice
        // From here on, didUpdateState treats every reconnection as a step of this update.
        updateConnectionTarget = true
        enterBootloadModeRetryCount = 0

        // Invoked by startFirmwareUpdate. It gets true after the transfer call is made, and false
        // if the device was not connected or an update was already scheduled.
        onStartFirmwareUpdate = { success: Boolean ->
            if (success) {
                onCompletion(UpdateStatus.Success)
            } else {
                onCompletion(UpdateStatus.BootloadModeError)
            }
            onStartFirmwareUpdate = null
        }

        // Runs if the 15 s watchdog started after the reboot command fires before the device
        // reconnects. It also runs if another operation installs its own closure first.
        setModeChangeTimeoutClosure {
            onStartFirmwareUpdate = null
            onCompletion(UpdateStatus.ModeChangeTimeout)

            cleanupFirmwareUpdate()
            sendDeviceDisconnected()
        }

        // A device already in Update mode can take the firmware at once. Otherwise it is rebooted
        // into bootload mode, and didUpdateState calls startFirmwareUpdate once the device
        // reconnects in Update mode.
        if (device.DeviceMode == vexDeviceMode.Update) {
            startFirmwareUpdate()
        } else {
            scheduleEnterBootloadMode()
        }
    }

    /**
     * The reverse of the firmware path: the bootloader is written while the device is out of
     * Update mode. The busy flags for update, bootloader, rename and locate are checked before the
     * connection, so a device that is both busy and disconnected gets InProgress.
     */
    fun updateDeviceBootloader(onCompletion: (UpdateStatus) -> Unit) {
        Log.i(TAG, "updateDeviceBootloader")

        if (updateConnectionTarget) {
            Log.w(TAG, "already set to update device")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (updateBootloaderConnectionTarget) {
            Log.w(TAG, "already set to update bootloader...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (renameConnectionTarget) {
            Log.w(TAG, "already renaming a target...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (locateConnectionTarget) {
            Log.w(TAG, "already locating a target...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Log.w(TAG, "not connected to a device...")
            onCompletion(UpdateStatus.NotConnected)
            return
        }

        if (updateTimeoutConnectionTarget) {
            Log.w(TAG, "already setting timeout on device...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (updateVolumeConnectionTarget) {
            Log.w(TAG, "already setting volume on device...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        // The flag is taken before the capability check and released again if the manager cannot
        // update the bootloader.
        updateBootloaderConnectionTarget = true
        enterNormalModeRetryCount = 0

        if (!bleManager.CanUpdateBootloader()) {
            updateBootloaderConnectionTarget = false
            onCompletion(UpdateStatus.BootloaderUnsupported)
            return
        }

        val device = bleManager.ConnectedDevice

        // Invoked by startBootloaderUpdate. A false result here means the device could not be
        // brought to application mode or the start was refused.
        onStartBootloaderUpdate = { success: Boolean ->
            if (success) {
                onCompletion(UpdateStatus.Success)
            } else {
                onCompletion(UpdateStatus.AppModeError)
            }
            onStartBootloaderUpdate = null
        }

        setModeChangeTimeoutClosure {
            onStartBootloaderUpdate = null
            onCompletion(UpdateStatus.ModeChangeTimeout)

            cleanupBootloaderUpdate()
            sendDeviceDisconnected()
        }

        // A device in Update mode is rebooted first. didUpdateState then calls
        // startBootloaderUpdate when the device reconnects in another mode.
        if (device.DeviceMode == vexDeviceMode.Update) {
            scheduleEnterAppMode()
        } else {
            startBootloaderUpdate()
        }
    }

    /**
     * Completion is true only after the device reports the new name, or, for a Coder, 3 s after
     * sending. A failed or unrelated ack, or any of the busy checks, gives false.
     */
    fun renameDevice(name: String, onCompletion: (Boolean) -> Unit) {
        if (updateConnectionTarget) {
            Log.w(TAG, "already set to update device")
            onCompletion(false)
            return
        }

        if (updateBootloaderConnectionTarget) {
            Log.w(TAG, "already set to update bootloader...")
            onCompletion(false)
            return
        }

        if (renameConnectionTarget) {
            Log.w(TAG, "already renaming a target...")
            onCompletion(false)
            return
        }

        if (locateConnectionTarget) {
            Log.w(TAG, "already locating a target...")
            onCompletion(false)
            return
        }

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Log.w(TAG, "not connected to a device...")
            onCompletion(false)
            return
        }

        if (updateTimeoutConnectionTarget) {
            Log.w(TAG, "already setting timeout on device...")
            onCompletion(false)
            return
        }

        if (updateVolumeConnectionTarget) {
            Log.w(TAG, "already setting volume on device...")
            onCompletion(false)
            return
        }
        renameConnectionTarget = true
        // checkForCompletedRename sets this flag 3 s after polling begins and gives up once it is
        // true. Clearing it here gives the new rename a full 3 s.
        renameTimeout = false

        // substring(0..6) is an inclusive range, so it keeps 7 characters. For example,
        // "RobotNumber1" becomes "RobotNu".
        if (name.length > 7) {
            val robotName = name.substring(0..6)
            Log.d(TAG, String.format("new name: %s", robotName))
            newRobotName = robotName;
        } else {
            Log.d(TAG, String.format("new name: %s", name))
            newRobotName = name
        }
        Log.i(TAG, String.format("set name to: %s", newRobotName))

        // Only a successful ack for PROG_CMD_SET_BOT_NAME starts the name polling. An ack for any
        // other command ends the rename with false.
        onAckReceived = { ackValue: vexAckValue, commandID: Byte ->
            if (ackValue == vexAckValue.success && commandID == ProgramConst.PROG_CMD_SET_BOT_NAME) {
                onRenameCompletion = onCompletion

                checkForCompletedRename()
            } else {
                renameConnectionTarget = false
                onCompletion(false)
            }
            onAckReceived = null
        }

        bleManager.SetRobotName(newRobotName)


        // For a Coder, success is reported 3 s after sending if the rename is still open, whatever
        // any name polling has found. Clearing onRenameCompletion keeps that polling from calling
        // back a second time.
        Handler(Looper.getMainLooper()).postDelayed({
            val productType = bleManager.GetDeviceInfo().ProductType
            if (productType == vexProductTypes.VEX_Coder && renameConnectionTarget) {
                onRenameCompletion = null
                renameConnectionTarget = false
                onCompletion(true)
            }
        }, 3000)


    }

    /**
     * The completion does not depend on any ack. It always gets true 3 s later, and
     * locateConnectionTarget blocks the other operations until then.
     */
    fun locateDevice(duration: UInt, onCompletion: (Boolean) -> Unit) {
        if (updateConnectionTarget) {
            Log.w(TAG, "already set to update device")
            onCompletion(false)
            return
        }

        if (updateBootloaderConnectionTarget) {
            Log.w(TAG, "already set to update bootloader...")
            onCompletion(false)
            return
        }

        if (renameConnectionTarget) {
            Log.w(TAG, "already renaming a target...")
            onCompletion(false)
            return
        }

        if (locateConnectionTarget) {
            Log.w(TAG, "already locating a target...")
            onCompletion(false)
            return
        }

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Log.w(TAG, "not connected to a device...")
            onCompletion(false)
            return
        }

        if (updateTimeoutConnectionTarget) {
            Log.w(TAG, "already setting timeout on device...")
            onCompletion(false)
            return
        }

        if (updateVolumeConnectionTarget) {
            Log.w(TAG, "already setting volume on device...")
            onCompletion(false)
            return
        }
        locateConnectionTarget = true

        // toUByte keeps only the low 8 bits, so durations above 255 wrap. For example, 300 is sent
        // as 44.
        bleManager.LocateRobot(duration.toUByte())


        Handler(Looper.getMainLooper()).postDelayed({
            Log.i(TAG, "locate complete")
            locateConnectionTarget = false
            onCompletion(true)

        }, 3000)


    }

    @Throws(IOException::class)
    fun getCurrentFirmwareVersion(): String {
        return bleManager.GetVersionFromServer(fwVersion).toStringFormat()
    }

    @Throws(IOException::class)
    fun getCurrentFirmwareVersion(product: vexProductTypes): String {
        return bleManager.GetVersionForVEXProduct(product, fwVersion).toStringFormat()
    }

    @Throws(IOException::class)
    fun getCurrentBootloaderVersion(): String {
        return bleManager.GetVersionFromServer(vexFirmwareType.Bootloader).toStringFormat()
    }


    /**
     * Only GO looks up a bootloader version. Every other product gets the fixed string "0.0.0b0"
     * without calling the manager.
     */
    @Throws(IOException::class)
    fun getCurrentBootloaderVersion(product: vexProductTypes): String {
        if (product != vexProductTypes.VEX_GO) {
            return "0.0.0b0"
        }

        return bleManager.GetVersionForVEXProduct(product, vexFirmwareType.Bootloader).toStringFormat()
    }

    /**
     * The answer arrives through didUpdateDeviceInfo, which runs the stored closure on the next
     * device info update of any kind and reads BootVersion from the cached info. No timeout is
     * set, so the completion waits for that update. An empty string means no device was connected.
     */
    fun getBrainBootloaderVersion(onCompletion: (String) -> Unit ) {
        if (!bleManager.IsConnected()) {
            Log.w(TAG, "not connected to a device...")
            onCompletion("")
            return
        }

        onBootloaderVersionUpdate = {
            val version = bleManager.GetDeviceInfo().BootVersion.toStringFormat()
            Log.d(TAG, String.format("bootloader version: %s", version))
            onCompletion(version)
            onBootloaderVersionUpdate = null
        }

        bleManager.RequestBootloaderVersion()
    }


    /**
     * The reply comes through didUpdateUserSettings, and only when the connected product is a 123
     * Puck. If no reply has used the closure within 1000 ms, the completion gets null.
     */
    fun get123UserSettings(onCompletion: (vex123RobotUserSettings?) -> Unit) {
        if (!bleManager.IsConnected()) {
            Log.w(TAG, "not connected to a device...")
            onCompletion(null)
            return
        }

        Log.d(TAG, "get123UserSettings")

        on123UserSettings = { settings: vex123RobotUserSettings? ->
            onCompletion(settings)
            on123UserSettings = null
        }

        bleManager.Get123UserSettings()


        Handler(Looper.getMainLooper()).postDelayed({
            if (on123UserSettings != null) {
                on123UserSettings = null
                onCompletion(null)
                Log.i(TAG, "timeout get123UserSettings complete")
            }
        }, 1000)

    }

    /**
     * Works like get123UserSettings, but didUpdateUserSettings routes the reply here only for a
     * Coder product.
     */
    fun getCoderUserSettings(onCompletion: (CoderUserSettings?) -> Unit) {
        if (!bleManager.IsConnected()) {
            Log.w(TAG, "not connected to a device...")
            onCompletion(null)
            return
        }

        Log.d(TAG, "getCoderUserSettings")

        onCoderUserSettings = { settings: CoderUserSettings? ->
            onCompletion(settings)
            onCoderUserSettings = null
        }

        bleManager.GetCoderUserSettings()
        Handler(Looper.getMainLooper()).postDelayed({
            if (onCoderUserSettings != null) {
                onCoderUserSettings = null
                onCompletion(null)
                Log.i(TAG, "timeout getCoderUserSettings complete")
            }
        }, 1000)
    }

    /**
     * Reads the cached device info and does not query the device. The result is empty when nothing
     * is connected.
     */
    fun getBrainFirmwareVersion(): String {
        if (!bleManager.IsConnected()) {
            Log.w(TAG, "not connected to a device...")
            return ""
        }

        val version = bleManager.GetDeviceInfo().AppVersion.toStringFormat()
        Log.d(TAG, String.format("firmware version: %s", version))
        return version
    }

    fun getBrainInfo(): vexDeviceInfo? {
        if (!bleManager.IsConnected()) {
            Log.w(TAG, "not connected to a device...")
            return null
        }

        return bleManager.GetDeviceInfo()
    }

    /**
     * Writes the settings, then checks them: after 1000 ms the settings are requested again, and
     * the answer is compared with what was sent. A settings report that reaches on123UserSettings
     * before the 1 s mark is checked at once, and the delayed post then finds null and does
     * nothing.
     */
    fun change123UserSettings(volume: UByte, timeout: UInt, onCompletion: (Boolean) -> Unit) {
        if (updateConnectionTarget) {
            Log.w(TAG, "already set to update device")
            onCompletion(false)
            return
        }

        if (updateBootloaderConnectionTarget) {
            Log.w(TAG, "already set to update bootloader...")
            onCompletion(false)
            return
        }

        if (renameConnectionTarget) {
            Log.w(TAG, "already renaming a target...")
            onCompletion(false)
            return
        }

        if (locateConnectionTarget) {
            Log.w(TAG, "already locating a target...")
            onCompletion(false)
            return
        }

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Log.w(TAG, "not connected to a device...")
            onCompletion(false)
            return
        }

        if (updateTimeoutConnectionTarget) {
            Log.w(TAG, "already setting timeout on device...")
            onCompletion(false)
            return
        }

        updateVolumeConnectionTarget = true

        Log.i(TAG, "changing volume and timeout")
        on123UserSettings = { settings: vex123RobotUserSettings? ->
            Log.i(TAG, "checking new 123 settings")

            if (settings != null) {
                // Both values must match. For example, sending volume 2 and timeout 300 succeeds
                // if the device reports 300 and 2, and fails if it reports 300 and 1.
                if ((settings.IdleTimeout == timeout) && (settings.SoundVolume == volume)) {
                    updateVolumeConnectionTarget = false
                    onCompletion(true)
                } else {
                    updateVolumeConnectionTarget = false
                    onCompletion(false)
                }
            } else {
                updateVolumeConnectionTarget = false
                onCompletion(false)
            }

            on123UserSettings = null
        }

        bleManager.Set123RobotUserSettings(timeout, volume, true)

        // wait a second then check for the new settings
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            if (on123UserSettings != null) {
                // If the device dropped during the wait, the change fails right away without a
                // request.
                if (bleManager.IsConnected()) {
                    bleManager.Get123UserSettings()
                } else {
                    on123UserSettings = null
                    updateVolumeConnectionTarget = false
                    onCompletion(false)
                }
            }
        }, 1000)

    }

    /**
     * Follows the same write-then-check pattern as change123UserSettings, using the Coder settings
     * and onCoderUserSettings. Only IdleTimeout is compared with the requested value.
     */
    fun changeCoderTimeout(timeout: UInt, onCompletion: (Boolean) -> Unit) {
        if (updateConnectionTarget) {
            Log.w(TAG, "already set to update device")
            onCompletion(false)
            return
        }

        if (updateBootloaderConnectionTarget) {
            Log.w(TAG, "already set to update bootloader...")
            onCompletion(false)
            return
        }

        if (renameConnectionTarget) {
            Log.w(TAG, "already renaming a target...")
            onCompletion(false)
            return
        }

        if (locateConnectionTarget) {
            Log.w(TAG, "already locating a target...")
            onCompletion(false)
            return
        }

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Log.w(TAG, "not connected to a device...")
            onCompletion(false)
            return
        }

        if (updateVolumeConnectionTarget) {
            Log.w(TAG, "already setting volume on device...")
            onCompletion(false)
            return
        }

        updateTimeoutConnectionTarget = true

        Log.i(TAG, "change coder timeout")
        onCoderUserSettings = { settings: CoderUserSettings? ->
            Log.i(TAG, "checking new coder timeout")

            if (settings != null) {
                if (settings.IdleTimeout == timeout) {
                    updateTimeoutConnectionTarget = false
                    onCompletion(true)
                } else {
                    updateTimeoutConnectionTarget = false
                    onCompletion(false)
                }
            } else {
                updateTimeoutConnectionTarget = false
                onCompletion(false)
            }

            onCoderUserSettings = null
        }

        // Only the timeout value comes from the caller. The other arguments are fixed.
        bleManager.SetCoderUserSettings(vexCoderCommandState.Nothing, false, timeout, true)

        // wait a second then check for the new settings
        Handler(Looper.getMainLooper()).postDelayed({
            if (onCoderUserSettings != null) {
                if (bleManager.IsConnected()) {
                    bleManager.GetCoderUserSettings()
                } else {
                    onCoderUserSettings = null
                    updateTimeoutConnectionTarget = false
                    onCompletion(false)
                }
            }
        }, 1000)

    }


    /**
     * Sends the Stop program state without checking the connection or the busy flags.
     */
    fun stopScriptEngine() {
        bleManager.SendProgramStateCommand(vexProgramState.Stop)
    }

    /**
     * The line is turned into a 32-bit command word by VEXProgrammerUtils. A result of 0 counts as
     * an unparseable line, and completion gets false without anything being sent.
     */
    fun sendCommand(goCommand: String, waitForAck: Boolean = false, onCompletion: (Boolean) -> Unit) {
        if (!bleManager.IsConnected()) {
            Log.w(TAG, "Failed to send command, no Brain connected")
            onCompletion(false)
            return
        }

        val rawValue = VEXProgrammerUtils.scriptLineToCommand(goCommand).toUInt()
        if (rawValue != 0u) {
            // Widening to Long makes the unsigned value print as plain hex.
            Log.d(TAG, String.format("String command: (%s) Hex Command: (%x)", goCommand, rawValue.toLong()))
            // Success requires a successful ack whose command ID is PROG_CMD_EXE_SINGLE. An ack
            // for any other command gives false.
            onAckReceived = { ackValue: vexAckValue, commandID: Byte ->
                onCompletion(ackValue == vexAckValue.success && commandID == ProgramConst.PROG_CMD_EXE_SINGLE)

                onAckReceived = null
            }

            bleManager.SendExecuteSingleCommand(rawValue)
        } else {

            Log.d(TAG, String.format("Invalid command: (%s)", goCommand))
            onCompletion(false)
            return
        }
    }

    /**
     * Sends nothing unless every line parses. For example, ["a valid line", "bad"] returns false
     * and sends nothing. An empty array also returns false. No ack is awaited.
     */
    fun sendMultipleCommands(commandStrings: Array<String>) : Boolean {
        if (!bleManager.IsConnected()) {
            Log.w(TAG, "Failed to send commands, no Brain connected")
            return false
        }

        val commands = arrayListOf<UInt>()
        for (command in commandStrings) {
            val rawValue = VEXProgrammerUtils.scriptLineToCommand(command).toUInt()
            if (rawValue != 0u) {
                Log.d(TAG, String.format("multi - String command: (%s) Hex Command: (%X)", command, rawValue.toLong()))
                commands.add(rawValue)
                continue
            }

            Log.d(TAG, String.format("multi - Invalid command: (%s)", command))
            return false
        }

        if (commands.size == 0) {
            Log.i(TAG, "0 commands to send")
            return false
        }

        bleManager.SendExecuteMultiCommand(commands.toUIntArray())
        return true
    }

    /**
     * When the byte does not map to a preset, the method fails without sending. Otherwise success
     * needs an ack for PROG_CMD_SET_BOT_CONFIG_PRESET.
     */
    fun sendPresetConfig(configPreset: UByte, onCompletion: (Boolean) -> Unit) {
        if (!bleManager.IsConnected()) {
            Log.w(TAG, "Failed to send config, no Brain connected")
            onCompletion(false)
            return
        }

        val preset = vexRobotConfigPreset(configPreset)
        if (preset != null) {
            onAckReceived = { ackValue: vexAckValue, commandID: Byte ->
                onCompletion(ackValue == vexAckValue.success && commandID == ProgramConst.PROG_CMD_SET_BOT_CONFIG_PRESET)

                onAckReceived = null
            }

            bleManager.SetRobotConfigPreset(preset)
        } else {
            Log.w(TAG, "Invalid device config")
            onCompletion(false)
            return
        }
    }


    /**
     * The port number must match a vexPortNumber rawValue, and the device type must map to a
     * vexPortDeviceID. The motor flag and the limits are passed through unchanged.
     */
    fun sendRobotConfig(portNum: UByte, deviceType: UByte, motorFlag: UByte, limitPct: UByte, limitMax: UShort,  onCompletion: (Boolean) -> Unit) {
        if (!bleManager.IsConnected()) {
            Log.w(TAG, "Failed to send config, no Brain connected")
            onCompletion(false)
            return
        }

        val portNumber = vexPortNumber.values().find { it.rawValue.toUByte() == portNum }
        val deviceID = vexPortDeviceID(deviceType)
        if (portNumber != null && deviceID != null) {
            onAckReceived = { ackValue: vexAckValue, commandID: Byte ->
                onCompletion(ackValue == vexAckValue.success && commandID == ProgramConst.PROG_CMD_SET_PORT_CONFIG)

                onAckReceived = null
            }

            bleManager.SetPortConfig(portNumber, deviceID, motorFlag, limitPct, limitMax)
        } else {
            Log.d(TAG, "Invalid device config")
            onCompletion(false)
            return
        }
    }

    /**
     * The port is checked against vexPortNumber, but the raw byte, not the matched enum value, is
     * sent to ClearPortEvents.
     */
    fun clearPortEvents(port: UByte, onCompletion: (Boolean) -> Unit) {
        if (!bleManager.IsConnected()) {
            Log.w(TAG, "Failed to clear port events, no Brain connected")
            onCompletion(false)
            return
        }

        val portNum = vexPortNumber.values().find { it.rawValue.toUByte() == port }

        if (portNum != null) {
            onAckReceived = { ackValue: vexAckValue, commandID: Byte ->
                onCompletion(ackValue == vexAckValue.success && commandID == ProgramConst.PROG_CMD_CLEAR_PORT_EVENTS)

                onAckReceived = null
            }

            bleManager.ClearPortEvents(port)
        } else {
            Log.d(TAG, "Invalid device config")
            onCompletion(false)
            return
        }
    }

    /**
     * Any exception thrown while converting the mode or sending it gives false. No ack is awaited.
     */
    fun sendSensorMode(newMode: UByte): Boolean {
        try {
            val mode = vexDeviceSensorMode(newMode)
            bleManager.SetSensorMode(mode)
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Sensor mode could not be sent")
            return false
        }
    }

    /**
     * The first run comes 100 ms after the call, then one every 100 ms, on the Timer's own thread
     * rather than the main looper. Each run forwards the latest cached sensor and port snapshots.
     */
    private fun startUpdateTimer() {
        stopUpdateTimer()

        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                lastSensorStatus?.let { sendDeviceUpdateSensors(it) }
                lastBotStatus?.let { sendDeviceUpdatePortStatus(it) }
            }
        }

        // The cache is not cleared after sending, so each snapshot is sent again every tick until
        // a newer one arrives or resetUpdateTimer clears it.
        timer.schedule(task, 100, 100)
        updateTimer = task
    }

    private fun stopUpdateTimer() {
        if (updateTimer != null) {
            updateTimer?.cancel()
            updateTimer = null
        }
    }

    /**
     * Clearing the cache keeps statuses from a previous connection from reaching the script layer
     * once the relay starts again.
     */
    private fun resetUpdateTimer() {
        lastSensorStatus = null
        lastBotStatus = null
    }

    private fun startPruningTimer() {
        stopPruningTimer()

        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                // the list is also changed by discovery callbacks on the main thread
                Handler(Looper.getMainLooper()).post { pruneOldDevices() }
            }
        }

        // The first prune runs 5 s after scanning starts, then one runs every 5 s.
        timer.schedule(task, 5000, 5000)
        pruningTimer = task
    }

    private fun stopPruningTimer() {
        if (pruningTimer != null) {
            pruningTimer?.cancel()
            pruningTimer = null
        }
    }

    /**
     * Keeps only the devices that the manager still lists as recent for a maxAge of 15.0, plus the
     * connection target. It removes repeated IDs, replaces the list, and then reports each dropped
     * device as lost.
     */
    private fun pruneOldDevices() {
        // don't prune while updating
        if (updatingFirmware) {
            return
        }

        val maxAge = 15.0

        val recent = bleManager.GetDevicesRecent(maxAge)
        val recentSerialNums = ArrayList<UInt>(recent.size)
        for (device in recent) {
            recentSerialNums.add(device.DeviceIDValue().toUInt())
        }

        val stillDevices = arrayListOf<vexDevice>()
        val lostDevices = arrayListOf<vexDevice>()

        // Filter out dupes
        val filteredDiscovered = arrayListOf<vexDevice>()
        // Keeps the first entry for each ID. For example, [A(1), B(2), A'(1)] becomes [A, B].
        for (device in discoveredDevices) {
            val deviceID = device.DeviceIDValue()
            if (!filteredDiscovered.any { insideIter -> insideIter.DeviceIDValue() == deviceID }) {
                filteredDiscovered.add(device)
            }
        }

        for (device in filteredDiscovered) {
            val exists = recentSerialNums.any { it == device.DeviceIDValue().toUInt() }
            if (!exists) {
                // A device missing from the recent list is dropped if there is no target or if its
                // ID differs from the target. The target stays listed even when it has not been
                // seen recently.
                if (connectionTarget == null) {
                    lostDevices.add(device)
                    continue
                }

                if (connectionTarget != device.DeviceIDValue().toUInt()) {
                    lostDevices.add(device)
                    continue
                }
            }

            stillDevices.add(device)
        }

        discoveredDevices = stillDevices

        for (device in lostDevices) {
            sendDeviceLost(device)
        }
    }

    /**
     * Reports result code 2, a disconnect, to the script layer. didCompleteFWUpdateWith uses 0 for
     * success and 1 for a failed update.
     */
    private fun disconnectDuringLowLevelUpdate() {
        if (updateConnectionTarget) {
            Log.d(TAG, "firmware update failed due to disconnect during update")
            BLEDeviceFWUpdateComplete(2)
            disconnectDuringFirmwareUpdate()
        } else if (updateBootloaderConnectionTarget) {
            Log.d(TAG, "bootloader update failed due to disconnect during update")
            BLEDeviceBLUpdateComplete(2)
            disconnectDuringBootloaderUpdate()
        }
    }

    /**
     * Returns true when the start is scheduled. The outcome reaches onStartBootloaderUpdate 1000
     * ms later from the Timer thread. In this path the closure gets true before the transfer call,
     * while the firmware path calls it after.
     */
    private fun startBootloaderUpdate(): Boolean {
        Log.i(TAG, "startBootloaderUpdate")

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Log.d(TAG, "Unable to update, no brain connected")
            onStartBootloaderUpdate?.invoke(false)
            return false
        }

        if (updatingBootloader) {
            Log.d(TAG, "already updating bootloader")
            onStartBootloaderUpdate?.invoke(false)
            return false
        }

        updatingBootloader = true
        Log.d(TAG, "scheduled bootloader update")

        val task = object : TimerTask() {
            override fun run() {
                Log.i(TAG, "starting bootloader update")
                runningLowLevelUpdate = true
                onStartBootloaderUpdate?.invoke(true)
                bleManager.UpdateDeviceFirmware(vexFirmwareType.Bootloader)
            }
        }

        Timer().schedule(task, 1000)
        return true
    }

    /**
     * Performs the same resets as cleanupBootloaderUpdate. This one runs after the manager reports
     * a result, and cleanup runs when scanning starts or stops, on disconnect and on failure
     * paths.
     */
    private fun completeBootloaderUpdate() {
        runningLowLevelUpdate = false
        updatingBootloader = false
        updateBootloaderConnectionTarget = false
        clearModeChangeTimeoutClosure()

        onStartBootloaderUpdate = null
    }

    private fun cleanupBootloaderUpdate() {
        runningLowLevelUpdate = false
        updatingBootloader = false
        updateBootloaderConnectionTarget = false
        clearModeChangeTimeoutClosure()

        onStartBootloaderUpdate = null
    }

    /**
     * Only updatingBootloader is cleared. updateBootloaderConnectionTarget stays set, so the next
     * Connected state in didUpdateState tries startBootloaderUpdate again.
     */
    private fun disconnectDuringBootloaderUpdate() {
        updatingBootloader = false
    }

    /**
     * Called when the device has reconnected in Update mode more than twice. It reports the
     * failure before clearing the state, because cleanup sets the closure to null.
     */
    private fun failedToChangeModeForBootloaderUpdate() {
        onStartBootloaderUpdate?.invoke(false)
        cleanupBootloaderUpdate()
    }

    /**
     * Returns true when the start is scheduled. After 1000 ms, on the Timer thread, the transfer
     * starts on the current channel and onStartFirmwareUpdate gets true.
     */
    private fun startFirmwareUpdate(): Boolean {
        // Check if we are already being updated
        Log.i(TAG, "startFirmwareUpdate")

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Log.d(TAG, "Unable to update, no brain connected")
            onStartFirmwareUpdate?.invoke(false)
            return false
        }

        if (updatingFirmware) {
            Log.d(TAG, "already updating FW")
            onStartFirmwareUpdate?.invoke(false)
            return false
        }

        updatingFirmware = true
        Log.d(TAG, "scheduled FW update")

        val task = object : TimerTask() {
            override fun run() {
                Log.i(TAG, "starting FW update")
                runningLowLevelUpdate = true
                bleManager.UpdateDeviceFirmware(fwVersion)
                onStartFirmwareUpdate?.invoke(true)
            }
        }

        Timer().schedule(task, 1000)

        return true
    }

    private fun completeFirmwareUpdate() {
        runningLowLevelUpdate = false
        updatingFirmware = false
        updateConnectionTarget = false
        clearModeChangeTimeoutClosure()
        onStartFirmwareUpdate = null
    }

    private fun cleanupFirmwareUpdate() {
        runningLowLevelUpdate = false
        updatingFirmware = false
        updateConnectionTarget = false
        clearModeChangeTimeoutClosure()
        onStartFirmwareUpdate = null
    }

    /**
     * Clearing updatingFirmware lets pruning run again and lets startFirmwareUpdate schedule
     * again. updateConnectionTarget stays set, so reconnecting in Update mode resumes the update.
     */
    private fun disconnectDuringFirmwareUpdate() {
        updatingFirmware = false
    }

    private fun failedToChangeModeForFirmwareUpdate() {
        onStartFirmwareUpdate?.invoke(false)
        cleanupFirmwareUpdate()
    }

    /**
     * The delay is in seconds. A delay of 0.0 connects at once, while 0.5 waits 500 ms on a Timer
     * thread. Both paths start the 100 ms status relay right after Connect is called.
     */
    private fun scheduleDelayedConnectionTo(device: vexDevice, delay: Double = 0.0) {
        if (setToConnectToDevice == null) {
            if (delay == 0.0) {
                Log.d(TAG, String.format("connecting to target %d", device.DeviceIDValue().toLong()))

                bleManager.Connect(device)
                connectionTimer = null
                setToConnectToDevice = null
                startUpdateTimer()
                return
            }

            // Recording the ID first makes further calls log and return until the task runs or
            // cancelDelayedConnection clears it.
            setToConnectToDevice = device.DeviceIDValue().toUInt()

            Log.d(TAG, String.format("schedule connection to %d in %f seconds", device.DeviceIDValue().toLong(), delay))

            val timer = Timer()
            val task = object : TimerTask() {
                override fun run() {
                    Log.d(TAG, String.format("connecting to target %d", device.DeviceIDValue().toLong()))

                    bleManager.Connect(device)
                    connectionTimer = null
                    setToConnectToDevice = null
                    startUpdateTimer()
                }
            }

            timer.schedule(task, (delay * 1000.0).toLong())
            connectionTimer = task
        } else {
            Log.d(TAG, "already set to connect")
        }
    }

    /**
     * Also clears setToConnectToDevice, so a new connection can be scheduled even when no task was
     * pending.
     */
    private fun cancelDelayedConnection() {
        if (connectionTimer != null) {
            connectionTimer?.cancel()
            connectionTimer = null
        }

        setToConnectToDevice = null
    }



    /**
     * Polls every 250 ms, comparing the device's reported name with newRobotName. Equal names
     * report true. A dropped connection, or the timeout flag, reports false. Each poll also posts
     * a 3 s timer that sets renameTimeout, so the first of those ends the polling about 3 s after
     * it began, at the next 250 ms check.
     */
    private fun checkForCompletedRename() {
        Log.d(TAG, "checking if rename is complete")

        val name = bleManager.GetDeviceInfo().Name

        if (name == newRobotName) {
            Log.i(TAG, "rename is complete. calling completion callback")

            onRenameCompletion?.invoke(true)
            renameConnectionTarget = false
            onRenameCompletion = null

            return
        }

        if (bleManager.ConnectionState != vexConnectionState.Connected || renameTimeout) {
            onRenameCompletion?.invoke(false)
            renameConnectionTarget = false
            onRenameCompletion = null

            return
        }

        Handler(Looper.getMainLooper()).postDelayed({
            checkForCompletedRename()
        }, 250)

        Handler(Looper.getMainLooper()).postDelayed({
            renameTimeout = true
        }, 3000)
    }

    /**
     * Any running watchdog is stopped, and the closure already installed is invoked before it is
     * replaced. A previous operation's timeout handler therefore runs at this point.
     */
    private fun setModeChangeTimeoutClosure(desiredClosure: () -> Unit) {
        stopModeChangeTimeout()

        onModeChangeTimeoutClosure?.invoke()
        onModeChangeTimeoutClosure = desiredClosure
    }

    /**
     * Cancels the watchdog and drops the closure, so nothing is reported. Used when an update
     * completes or is cleaned up.
     */
    private fun clearModeChangeTimeoutClosure() {
        stopModeChangeTimeout()
        onModeChangeTimeoutClosure = null
    }

    /**
     * Only one watchdog exists at a time. It fires 15 s after the reboot command, on a Timer
     * thread, and runs and clears the closure. It is cancelled when didUpdateState sees the device
     * connect again.
     */
    private fun startModeChangeTimeout() {
        if (modeChangeTimeoutTimer == null) {
            val timer = Timer()
            Log.d(TAG, "schedule mode change timeout for 15 seconds")

            val task = object : TimerTask() {
                override fun run() {
                    Log.d(TAG, "mode change timeout elapsed")

                    onModeChangeTimeoutClosure?.invoke()
                    onModeChangeTimeoutClosure = null

                    modeChangeTimeoutTimer = null
                }
            }

            timer.schedule(task, 15 * 1000L)
            modeChangeTimeoutTimer = task
        } else {
            Log.d(TAG, "mode change timeout is already set...")
        }
    }

    /**
     * Cancels the task but keeps onModeChangeTimeoutClosure installed.
     */
    private fun stopModeChangeTimeout() {
        if (modeChangeTimeoutTimer != null) {
            modeChangeTimeoutTimer?.cancel()
            modeChangeTimeoutTimer = null
        }
    }

    /**
     * Works like stopModeChangeTimeout and also drops the closure.
     */
    private fun cancelModeChangeTimeout() {
        if (modeChangeTimeoutTimer != null) {
            modeChangeTimeoutTimer?.cancel()
            modeChangeTimeoutTimer = null
        }
        onModeChangeTimeoutClosure = null
    }

    /**
     * After delay milliseconds (1000 by default), the device is rebooted with
     * vexPowerState.Reboot, and the 15 s watchdog starts. enteringApplicationMode stays true until
     * completeEnterApplicationMode runs on reconnection.
     */
    private fun scheduleEnterAppMode(delay: Long = 1000) {
        if (enterAppTimer == null) {
            Log.d(TAG, String.format("schedule enter app mode in %d milliseconds", delay))
            enteringApplicationMode = true

            val timer = Timer()
            val task = object : TimerTask() {
                override fun run() {
                    Log.d(TAG, "entering app mode")

                    bleManager.PowerOffDevice(vexPowerState.Reboot)
                    startModeChangeTimeout()
                    enterAppTimer = null
                }
            }

            timer.schedule(task, delay)
            enterAppTimer = task
        } else {
            Log.d(TAG, "already set to enter app")
        }
    }

    /**
     * Called when a connection is made. It cancels the watchdog and any reboot still pending, and
     * ends the app mode switch.
     */
    private fun completeEnterApplicationMode() {
        stopModeChangeTimeout()

        if (enterAppTimer != null) {
            enterAppTimer?.cancel()
            enterAppTimer = null
        }

        enteringApplicationMode = false
    }

    /**
     * Like scheduleEnterAppMode, but the reboot uses vexPowerState.Bootload. didUpdateState
     * expects the device to come back in Update mode.
     */
    private fun scheduleEnterBootloadMode(delay: Long = 1000) {
        if (enterBootloadTimer == null) {
            Log.d(TAG, String.format("schedule enter bootload in %d milliseconds", delay))
            enteringBootloadMode = true

            val timer = Timer()
            val task = object : TimerTask() {
                override fun run() {
                    Log.d(TAG, "entering booload mode")

                    bleManager.PowerOffDevice(vexPowerState.Bootload)
                    startModeChangeTimeout()
                    enterBootloadTimer = null
                }
            }

            timer.schedule(task, delay)
            enterBootloadTimer = task
        } else {
            Log.d(TAG, "already set to enter bootload")
        }
    }

    /**
     * Also called when scanning starts or stops and on disconnect, so that a pending bootload
     * reboot is dropped.
     */
    private fun completeEnterBootloadMode() {
        stopModeChangeTimeout()

        if (enterBootloadTimer != null) {
            enterBootloadTimer?.cancel()
            enterBootloadTimer = null
        }

        enteringBootloadMode = false
    }

    /**
     * The delay is in seconds. The value 0.1, used by both callers in this class, waits 100 ms.
     * The restart runs startScanning on the Timer thread.
     */
    private fun scheduleScanningRestart(delay: Double = 1.0) {
        if (scanRestartTimer == null) {
            Log.d(TAG, String.format("schedule scanning restart in %f seconds", delay))

            val timer = Timer()
            val task = object : TimerTask() {
                override fun run() {
                    scanRestartTimer = null
                    startScanning()
                }
            }

            timer.schedule(task, (1000.0 * delay).toLong())
            scanRestartTimer = task
        } else {
            Log.d(TAG, "already set to restart scanning")
        }
    }

    private fun cancelScanningRestart() {
        if (scanRestartTimer != null) {
            scanRestartTimer?.cancel()
            scanRestartTimer = null
        }
    }

    /**
     * The application object must be a VCAApplication, otherwise the cast throws
     * ClassCastException.
     */
    private fun getJSInterface() = (activity.application as VCAApplication).jsI

    /**
     * With the safe call, events are dropped without error when the script interface is null.
     */
    private fun runGOEventScript(script: String) {


        getJSInterface()?.runGO123EventScript(script)
    }

    /**
     * Builds a version from the four version fields of the advertisement, so the version is known
     * before connecting.
     */
    private fun getDeviceVersion(device: vexDevice): String {
        return VEXFirmwareVersion(
            device.VersionMajor,
            device.VersionMinor,
            device.VersionBuild,
            device.VersionBeta
        ).toStringFormat()
    }

    /**
     * Sends the name and version as quoted strings. The ID, product type byte, mode byte, RSSI as
     * a signed Int and battery percent as an unsigned byte are sent as bare numbers, in that
     * order.
     */
    private fun sendDeviceDiscovered(device: vexDevice) {
        val name = device.Name
        val serialNum = device.DeviceIDValue()
        val version = getDeviceVersion(device)
        val rssi = device.LastRSSI
        val mode = device.DeviceMode

        runGOEventScript("onBLEDeviceDiscovered(\"${name}\", ${serialNum}, ${device.ProductType.rawValue.toUByte()}, ${mode.rawValue.toUByte()}, \"${version}\", ${rssi.toInt()}, ${device.BatteryPercent.toUByte()})")
    }

    private fun sendDeviceLost(device: vexDevice) {
        runGOEventScript("onBLEDeviceLost(${device.DeviceIDValue()})")
    }

    private fun sendDeviceConnected(device: vexDevice) {
        // The last argument is true when the device is in Update mode.
        runGOEventScript("onBLEDeviceConnected(\"${device.Name}\", ${device.DeviceIDValue()}, \"${getDeviceVersion(device)}\", ${if (device.DeviceMode == vexDeviceMode.Update) "true" else " false"})")
    }

    /**
     * Stopping the relay first means no sensor or port updates reach the script layer after the
     * disconnect event.
     */
    private fun sendDeviceDisconnectedRaw() {
        stopUpdateTimer()
        runGOEventScript("onBLEDeviceDisconnected()")
    }

    /**
     * With no update pending, the disconnect is reported. With an update pending but no transfer
     * running, the drop comes from the mode reboot, so nothing is reported. With a transfer
     * running, the update is reported as failed with code 2, and then the disconnect is reported.
     */
    private fun sendDeviceDisconnected() {
        if (!updateConnectionTarget && !updateBootloaderConnectionTarget) {
            sendDeviceDisconnectedRaw()
            return
        }

        if (!runningLowLevelUpdate) {
            return
        }

        disconnectDuringLowLevelUpdate()
        sendDeviceDisconnectedRaw()
    }

    private fun BLEDeviceFWUpdateProgress(progress: Byte) {
        runGOEventScript("onBLEDeviceFWUpdateProgress(${progress})")
    }

    private fun BLEDeviceBLUpdateProgress(progress: Byte) {
        runGOEventScript("onBLEDeviceBLUpdateProgress(${progress})")
    }

    /**
     * Callers in this class pass 0 for success, 1 for a failed result and 2 for a disconnect
     * during the transfer.
     */
    private fun BLEDeviceFWUpdateComplete(success: Int) {
        runGOEventScript("onBLEDeviceFWUpdateComplete(${success})")
    }

    private fun BLEDeviceBLUpdateComplete(success: Int) {
        runGOEventScript("onBLEDeviceBLUpdateComplete(${success})")
    }

    /**
     * Builds a call such as onBLESensorUpdate({hue: 120,brightness: 40,...}). The unsigned
     * conversions mean a signed byte holding -56 is sent as 200.
     */
    private fun sendDeviceUpdateSensors(sensorData: vexProgramSensorStatus) {


        val values = arrayOf(
            "hue: ${sensorData.Hue.toUShort()}",
            "brightness: ${sensorData.Brightness.toUByte()}",
            "proximity: ${sensorData.Proximity.toUByte()}",
            "accX: ${sensorData.AccX.toInt()}",
            "accY: ${sensorData.AccY.toInt()}",
            "accZ: ${sensorData.AccZ.toInt()}",
            "gyroX: ${sensorData.GyroX.toInt()}",
            "gyroY: ${sensorData.GyroY.toInt()}",
            "gyroZ: ${sensorData.GyroZ.toInt()}",
            "pitch: ${sensorData.Pitch.toInt()}",
            "roll: ${sensorData.Roll.toInt()}",
            "yaw: ${sensorData.Yaw.toInt()}",
            "floor: ${sensorData.Floor.toUShort()}"
        )

        val valuesStr = join(",", values)

        // In "{$valuesStr}", only $valuesStr is a template. The braces are literal text that wraps
        // the fields in an object literal.
        runGOEventScript("onBLESensorUpdate({$valuesStr})")
    }

    /**
     * Each port gets its number, device ID, active command and update counter, plus fields that
     * depend on its status class. A port of any other class gets only those four. The output looks
     * like onBLEPortsUpdate({battery: 80, ports: [{...}, {...}]}), and with no ports it ends in
     * "ports: []".
     */
    private fun sendDeviceUpdatePortStatus(botStatus: vexBotCommandStatus) {

        val ports = arrayListOf<String>()
        for (port in botStatus.Ports) {
            val values = arrayListOf<String>()

            values.add("portNumber: ${port.PortNumber.toUByte()}")
            values.add("deviceID: ${port.DeviceID.toUByte()}")
            values.add("activeCommand: ${port.ActiveCommand.toUByte()}")
            values.add("updateCounter: ${port.UpdateCounter.toUByte()}")
            if (port is vexPortCommandMotorStatus) {
                values.add("velocity: ${port.Velocity.toInt()}")
                values.add("position: ${port.Position}")
                values.add("current: ${port.Current.toInt()}")
                values.add("flags: ${port.Flags.toUByte()}")
                values.add("modeBits: ${port.ModeBits.toUByte()}")
            } else if (port is vexPortCommandDriveStatus) {
                values.add("velocity: ${port.Velocity.toInt()}")
                values.add("position: ${port.Position}")
                values.add("heading: ${port.Heading.toInt()}")
                values.add("flags: ${port.Flags.toUByte()}")
            } else if (port is vexPortCommandMagnetStatus) {
                values.add("pwm: ${port.PWM.toInt()}")
                values.add("flags: ${port.Flags.toUByte()}")
            } else if (port is vexPortCommandBumperStatus) {
                values.add("pwm: ${port.PWM.toInt()}")
                values.add("state: ${port.State.toUByte()}")
                values.add("flags: ${port.Flags.toUByte()}")
            } else if (port is vexPortCommand123BotStatus) {
                values.add("buttonState: ${port.ButtonState.toUByte()}")
                values.add("flags: ${port.Flags.toUByte()}")
                values.add("heading: ${port.Heading.toInt()}")
                values.add("position: ${port.Position}")
                values.add("pressedEvents: ${port.PressedEvents.toUByte()}")
                values.add("releasedEvents: ${port.ReleasedEvents.toUByte()}")
                values.add("velocity: ${port.Velocity.toInt()}")
                values.add("activeCommand: ${port.ActiveCommand.toUByte()}")
                values.add("colorIndex: ${port.ColorIndex.rawValue.toUByte()}")
            }

            val valuesStr = join(", ", values.toTypedArray())
            ports.add("{$valuesStr}")
        }

        val portsStr = join(", ", ports.toTypedArray())
        val batteryValue = "battery: ${botStatus.Battery}"

        runGOEventScript("onBLEPortsUpdate({$batteryValue, ports: [$portsStr]})")
    }

    /**
     * Reconnects at once when the rediscovered device is the connection target, unless a
     * connection attempt is already in progress.
     */
    private fun newDeviceChecks(device: vexDevice) {
        if (connectionTarget != null) {
            if (device.DeviceIDValue().toUInt() == connectionTarget) {
                if (bleManager.ConnectionState != vexConnectionState.Connecting) {
                    Log.i(TAG, "found connection target!")
                    scheduleDelayedConnectionTo(device, 0.0)
                }
            }
        }
    }


    /**
     * Ignores products other than GO, 123 Puck and Coder, and ignores every discovery while
     * connected. A known ID is reported to the script layer again and its entry replaced. A new ID
     * is reported, added and checked as a possible connection target.
     */
    override fun didDiscoverDevice(deviceMgr: VEXBLEDeviceManager, device: vexDevice) {
        Log.d(TAG, "didDiscoverDevice")

        if (!(device.ProductType == vexProductTypes.VEX_GO || device.ProductType == vexProductTypes.VEX_123_Puck || device.ProductType == vexProductTypes.VEX_Coder)) {
            return
        }

        // These three values are only used in the log lines below.
        val name = device.Name
        val id = device.DeviceIDValue()
        val version = getDeviceVersion(device)

        if (bleManager.ConnectionState == vexConnectionState.Connected) {
            return
        }

        val existingIndex = discoveredDevices.indexOfFirst { it.DeviceIDValue() == device.DeviceIDValue() }
        if (existingIndex >= 0) {
            val oldDevice = discoveredDevices[existingIndex]

            sendDeviceDiscovered(device)

            if (connectionTarget != null) {
                if (oldDevice.DeviceIDValue().toUInt() == connectionTarget) {
                    // A change of mode means the target came back after a mode reboot, so a
                    // connection is tried again.
                    if (oldDevice.DeviceMode != device.DeviceMode) {
                        Log.d(TAG, String.format("update existing Brain due to mode: %s - %d - %s", name, id.toLong(), version))

                        newDeviceChecks(device)
                    } else if (oldDevice.DiscoverTime + 3 <= device.DiscoverTime) {
                        Log.d(TAG, String.format("update existing Brain due to rediscover: %s - %d - %s", name, id.toLong(), version))

                        newDeviceChecks(device)
                    }
                }
            }

            discoveredDevices[existingIndex] = device
        } else {
            Log.d(TAG, String.format("found new Brain: %s - %d - %s", name, id.toLong(), version))
            sendDeviceDiscovered(device)
            discoveredDevices.add(device)
            newDeviceChecks(device)
        }
    }

    /**
     * Progress goes to the bootloader event when a bootloader update is the target, and to the
     * firmware event otherwise. A value equal to the previous one is dropped.
     */
    override fun showUpdateProgress(deviceMgr: VEXBLEDeviceManager, progress: Byte) {
        Log.d(TAG, String.format("update progress: %d", progress))

        if (lastFirmwareUpdateProgress != progress) {
            if (updateBootloaderConnectionTarget) {
                BLEDeviceBLUpdateProgress(progress)
            } else {
                BLEDeviceFWUpdateProgress(progress)
            }

            lastFirmwareUpdateProgress = progress

            // At 100 the transfer is done. A disconnect that follows, such as the device
            // rebooting, is then not reported as a failed update.
            if (progress == 100.toByte()) {
                runningLowLevelUpdate = false
            }
        }
    }

    /**
     * Reports 0 for Success and 1 for any other status. The firmware target is checked first, and
     * with no target set the result is ignored.
     */
    override fun didCompleteFWUpdateWith(
        deviceMgr: VEXBLEDeviceManager,
        status: vexFWUpdateStatus
    ) {

        if (updateConnectionTarget) {
            Log.d(TAG, String.format("firmware update result: %s", status.name))
            BLEDeviceFWUpdateComplete(if (status != vexFWUpdateStatus.Success) { 1 } else { 0 })
            completeFirmwareUpdate()
        } else if (updateBootloaderConnectionTarget) {
            Log.d(TAG, String.format("bootloader update result: %s", status.name))
            BLEDeviceBLUpdateComplete(if (status != vexFWUpdateStatus.Success) { 1 } else { 0 })
            completeBootloaderUpdate()
        }

    }

    /**
     * The callbacks from here down to didUpdateProgramStatus are accepted, and their data is not
     * used.
     */
    override fun didReadCoderReg(
        deviceMgr: VEXBLEDeviceManager,
        addr: UByte,
        values: UByteArray
    ) {

    }

    override fun didReadRobotConfig(
        deviceMgr: VEXBLEDeviceManager,
        config: vexProgramPortConfig
    ) {

    }

    override fun didUpdateCoderStatus(
        deviceMgr: VEXBLEDeviceManager,
        status: vexCoderStatus
    ) {

    }

    override fun didUpdateGyro(deviceMgr: VEXBLEDeviceManager, data: vexGyroDetails) {

    }

    override fun didUpdatePortDetails(
        deviceMgr: VEXBLEDeviceManager,
        data: Array<vexPortDetails>
    ) {

    }

    override fun didUpdateProgramBotStatus(
        deviceMgr: VEXBLEDeviceManager,
        status: vexBotStatus
    ) {

    }

    override fun didUpdateProgramStatus(
        deviceMgr: VEXBLEDeviceManager,
        status: vexProgramStatus
    ) {

    }

    /**
     * Sends the reply to whichever closure matches the connected product type, and only while that
     * closure is waiting. On SUCCESS, the manager's current settings are passed on, and any other
     * status passes null. For a GO device, nothing is sent.
     */
    override fun didUpdateUserSettings(
        deviceMgr: VEXBLEDeviceManager,
        status: vexUserSettingsUpdateStatus
    ) {
        if (bleManager.GetDeviceInfo().ProductType == vexProductTypes.VEX_123_Puck) {
            if (on123UserSettings == null) {
                return
            }

            if (status == vexUserSettingsUpdateStatus.SUCCESS) {
                val settings = bleManager.Current123RobotUserSettings!!
                on123UserSettings!!(settings)
            } else {
                on123UserSettings!!(null)
            }
        } else if (bleManager.GetDeviceInfo().ProductType == vexProductTypes.VEX_Coder) {
            if (onCoderUserSettings == null) {
                return
            }

            if (status == vexUserSettingsUpdateStatus.SUCCESS) {
                val settings = bleManager.CurrentCoderUserSettings!!
                onCoderUserSettings?.invoke(settings)
            } else {
                onCoderUserSettings?.invoke(null)
            }
        }
    }

    /**
     * The status is only cached here. The 100 ms relay in startUpdateTimer sends it on.
     */
    override fun didUpdateProgramSensor(
        deviceMgr: VEXBLEDeviceManager,
        status: vexProgramSensorStatus
    ) {
        lastSensorStatus = status
    }

    override fun didUpdatePortCommand(
        deviceMgr: VEXBLEDeviceManager,
        status: vexBotCommandStatus
    ) {
        lastBotStatus = status
    }

    override fun didUpdateRssi(deviceMgr: VEXBLEDeviceManager, rssi: Byte) {

    }

    override fun didUpdateSensor(
        deviceMgr: VEXBLEDeviceManager,
        status: vexSensorStatus
    ) {

    }

    override fun didUpdateSensorReg(
        deviceMgr: VEXBLEDeviceManager,
        regValue: vexSensorRegValue
    ) {

    }

    /**
     * Any device info update runs a pending bootloader version request, not only an update that
     * carries a new BootVersion.
     */
    override fun didUpdateDeviceInfo(deviceMgr: VEXBLEDeviceManager, deviceInfo: vexDeviceInfo) {
        Log.d(TAG, "didUpdateDeviceInfo: " + deviceInfo)
        onBootloaderVersionUpdate?.invoke()
    }

    override fun didUpdateState(deviceMgr: VEXBLEDeviceManager, state: vexConnectionState) {
        Log.d(TAG, String.format("connection state update: %s", state.name))

        // A connection ends any pending mode reboot and its watchdog. Then, if an update is
        // pending, the update either continues or asks for another reboot, depending on the mode
        // the device came back in.
        if (state == vexConnectionState.Connected) {

            val connectedDevice = bleManager.ConnectedDevice
            // A device other than the target is still treated as connected. The mismatch is only
            // logged.
            if (connectionTarget == null || connectedDevice.DeviceIDValue().toUInt() != connectionTarget) {
                Log.d(TAG, String.format("connected unexpected device: %d", connectedDevice.DeviceIDValue().toLong()))
            }

            sendDeviceConnected(connectedDevice)
            completeEnterBootloadMode()
            completeEnterApplicationMode()

            if (updateConnectionTarget) {
                if (connectedDevice.DeviceMode == vexDeviceMode.Update) {
                    startFirmwareUpdate()
                } else {
                    // The first two reconnections outside Update mode reschedule the bootload
                    // reboot. The third makes the count 3, which passes 2 and fails the update.
                    enterBootloadModeRetryCount += 1
                    if (enterBootloadModeRetryCount > 2) {
                        failedToChangeModeForFirmwareUpdate()
                    } else {
                        scheduleEnterBootloadMode()
                    }
                }
            } else if (updateBootloaderConnectionTarget) {
                // A bootloader update needs the device out of Update mode. It allows two app mode
                // reboots before the third reconnection in Update mode fails the update.
                if (connectedDevice.DeviceMode == vexDeviceMode.Update) {
                    enterNormalModeRetryCount += 1
                    if (enterNormalModeRetryCount > 2) {
                        failedToChangeModeForBootloaderUpdate()
                    } else {
                        scheduleEnterAppMode()
                    }
                } else {
                    startBootloaderUpdate()
                }
            }
        } else if (lastState == vexConnectionState.Connected && state != vexConnectionState.Connected) {
            sendDeviceDisconnected()

            if (updateConnectionTarget) {
                disconnectDuringFirmwareUpdate()
            }
        }

        // A drop to Off while a target is set and no intentional reboot is pending counts as an
        // unexpected loss. Scanning restarts after 100 ms so that newDeviceChecks can reconnect
        // when the device is seen again.
        if (state == vexConnectionState.Off && connectionTarget != null && !enteringBootloadMode && !enteringApplicationMode) {
            if (lastState == vexConnectionState.Connected && state != vexConnectionState.Connected) {
                sendDeviceDisconnected()
            }

            if (updateConnectionTarget) {
                disconnectDuringFirmwareUpdate()
            }

            if (updateBootloaderConnectionTarget) {
                disconnectDuringBootloaderUpdate()
            }

            scheduleScanningRestart(0.1)
        }


        // Saved last, so the checks above compare the new state with the one before it.
        lastState = state
    }

    /**
     * Passes the status and command ID to the single pending ack closure. ackData is only logged.
     */
    override fun didReceiveAckStatus(
        deviceMgr: VEXBLEDeviceManager,
        ackStatus: vexAckValue,
        commandID: Byte,
        ackData: Int
    ) {
        Log.d(TAG, String.format("ACK received for %X with data %X", commandID, ackData));

        onAckReceived?.invoke(ackStatus, commandID)
    }

    fun checkBLESupported() : Boolean {
        return bleManager.hasBLESupport()
    }

    fun checkBLEEnabled() : Boolean {
        return bleManager.isBLEEnabled()
    }

    fun requestBLEEnable() {
        bleManager.requestBluetoothEnable()
    }


    /**
     * Returns the manager's answer unchanged, including null.
     */
    fun checkLocationPermissions() : Boolean? {
        return bleManager.hasLocationPermissions()
    }
}
