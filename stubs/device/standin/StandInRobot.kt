package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.ixtenex.vex123_ble.Device
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Stand-in for a VEX GO or 123 robot, or a Coder (a device is not rebuilt here). It lives on
 * Robolectric's Bluetooth shadows: it advertises its name, product, version, mode, connection
 * count, id and battery in the scan-record layout the BLE library parses, serves the GATT services
 * and characteristics of Device.kt, answers the device-information reads from its own state and
 * answers the host's writes as the protocol expects, computing every answer from what was written.
 */
class StandInRobot(
    private val adapter: BluetoothAdapter,
    address: String,
    var name: String,
    val product: Int = GO,
    var version: IntArray = intArrayOf(1, 2, 3, 0),
    var bootVersion: IntArray = intArrayOf(1, 0, 2, 0),
    val id: ByteArray = byteArrayOf(0x12, 0x34, 0x56, 0x78),
    var battery: Int = 80,
    var rssi: Int = -60,
) {
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    var mode = CONNECT
    var advertising = true
    var gatt: BluetoothGatt? = null
    private var host: BluetoothGattCallback? = null
    private val chars = HashMap<UUID, BluetoothGattCharacteristic>()
    private val subscribed = HashSet<UUID>()
    private val main = Handler(Looper.getMainLooper())

    /** Every packet the host wrote, with the characteristic it went to. */
    val written = mutableListOf<Pair<UUID, ByteArray>>()
    /** How long the robot takes to answer a write, in ms. */
    var latency = 0L
    var lastLocateDuration = -1
    /** The image the host transferred over OAD. */
    var image = byteArrayOf()
    private var received = byteArrayOf()
    /** A device fault: writing to flash fails, so every block is answered with OAD_FLASH_ERR. */
    var flashError = false
    /** A device fault: this many restarts asked for bootload mode come up in app mode instead. */
    var failedBootloads = 0
    var sensorMode = -1
    var configPreset = -1

    // 123 user settings and Coder user settings
    var volume = 3
    var idleTimeout = 300000L
    var commandOnBoot = 0
    var connectToPair = true

    /** The program-sensor frame fields, sent while the host is subscribed. */
    var sensors = IntArray(13) // accX accY accZ gyroX gyroY gyroZ pitch roll yaw hue brightness proximity floor
    /** Raw port-status entries (header, command, length, payload), sent while subscribed. */
    var ports = byteArrayOf()

    init {
        shadowOf(device).setGattConnectionInterceptor { g -> connected(g) }
        main.post(object : Runnable {
            override fun run() {
                if (advertising) advertise()
                if (gatt != null) notifyStatus()
                main.postDelayed(this, 100)
            }
        })
    }

    /**
     * The advertisement: flags, a 7-byte name and the VEX manufacturer data. In bootload mode it
     * carries the bootloader's version; a GO bootloader of minor version 0, like GO firmware before
     * 1.0.2 beta 41, sends the first and third id bytes swapped.
     */
    fun scanRecord(): ByteArray {
        val nameBytes = name.padEnd(7).take(7).toByteArray()
        val connections = if (gatt != null) 1 else 0
        val v = if (mode == UPDATE) bootVersion else version
        val swapped = product == GO && (mode == UPDATE && v[1] == 0 || v[0] == 1 && v[1] == 0 && v[2] <= 1 && v[3] < 41)
        val ids = if (swapped) byteArrayOf(id[2], id[1], id[0], id[3]) else id
        return byteArrayOf(2, 1, 6, 8, 9) + nameBytes + byteArrayOf(
            14, 0xFF.toByte(), 0x77, 0x06, product.toByte(),
            v[0].toByte(), v[1].toByte(), v[2].toByte(), v[3].toByte(),
            (mode or connections).toByte(), ids[0], ids[1], ids[2], ids[3], battery.toByte()
        )
    }

    /** Delivers one advertisement to every scan the host has running. */
    fun advertise() {
        val scanner = adapter.bluetoothLeScanner ?: return
        val result = ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi, SystemClock.elapsedRealtimeNanos())
        for (callback in shadowOf(scanner).scanCallbacks.toList()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    private fun connected(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        chars.clear()
        subscribed.clear()
        services().forEach { service ->
            shadow.addDiscoverableService(service)
            service.characteristics.forEach {
                chars[it.uuid] = it
                if (it.properties and PROPERTY_NOTIFY != 0) shadow.allowCharacteristicNotification(it)
            }
        }
        host = shadow.gattCallback
        shadow.gattCallback = Link()
        gatt = g
        // the link comes up once the thread that asked for it has returned from connectGatt; a
        // call from the main thread has returned by the time the posted check runs
        val caller = Thread.currentThread()
        fun up() {
            if (caller != main.looper.thread && caller.state == Thread.State.RUNNABLE) main.postDelayed(::up, 10)
            else shadow.notifyConnection(device.address)
        }
        main.post(::up)
    }

    /** The robot drops the link (power off, reboot); the host sees a disconnection. */
    fun dropLink() {
        val g = gatt ?: return
        gatt = null
        shadowOf(g).notifyDisconnection(device.address)
    }

    private fun services(): List<BluetoothGattService> {
        val read = PROPERTY_READ
        val notify = PROPERTY_NOTIFY
        val write = PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE
        val info = service(Device.DevInfoService,
            Device.DevInfoModelNumberChar to read, Device.DevInfoSystemIDChar to read,
            Device.DevInfoSoftwareChar to read, Device.DevInfoFirmwareChar to read,
            Device.DevInfoSerialNumberChar to (read or notify), Device.DevInfoHardwareRevChar to (read or notify),
            Device.DevInfoStatusChar to (read or notify), Device.DevInfoLogChar to notify)
        val oad = service(Device.OADServiceV2,
            Device.OADImgIDCharV2 to (write or notify), Device.OADImgBlockCharV2 to (write or notify),
            Device.OADImgCtrlCharV2 to (write or notify), Device.NewResetCharacteristic to write)
        if (mode == UPDATE) return listOf(info, oad)
        val reset = service(Device.NewResetService, Device.NewResetCharacteristic to write)
        val robot = if (product == CODER) service(Device.VEXCoderService,
            Device.VEXCoderCommandChar to (write or notify), Device.VEXCoderStatusChar to notify)
        else service(Device.VEXProgramService,
            Device.VEXProgramCommandChar to (write or notify), Device.VEXProgramStatusChar to notify,
            Device.VEXProgramBotStatusChar to notify, Device.VEXProgramBotConfigChar to read,
            Device.VEXProgramSensorStatusChar to notify, Device.VEXProgramPortCmdStausChar to notify)
        val sensor = service(Device.VEXSensorService,
            Device.VEXSensorStatusShortChar to notify, Device.VEXSensorGyroDetailsChar to notify,
            Device.VEXSensorGryoCMDChar to write, Device.VEXSensorRegWriteChar to (write or notify),
            Device.VEXSensorPortDetailsChar to notify)
        val rf = service(Device.VEXRFTestService, Device.VEXRFTestCmdChar to write)
        // in app mode only a GO robot can take a bootloader image
        return listOf(info, sensor, robot, if (product == GO) oad else reset, rf)
    }

    private fun service(uuid: UUID, vararg list: Pair<UUID, Int>): BluetoothGattService {
        val service = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for ((charUuid, properties) in list) {
            val c = BluetoothGattCharacteristic(charUuid, properties, BluetoothGattCharacteristic.PERMISSION_READ)
            if (properties and PROPERTY_NOTIFY != 0) c.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            c.value = readValue(charUuid)
            service.addCharacteristic(c)
        }
        return service
    }

    /** What a read of this characteristic answers, from the robot's state. */
    private fun readValue(uuid: UUID): ByteArray? = when (uuid) {
        Device.DevInfoModelNumberChar -> (when (product) { CODER -> "VEX Coder"; P123 -> "VEX 123"; else -> "VEX Go" } +
                if (mode == UPDATE) " Bootload" else "").toByteArray()
        Device.DevInfoSystemIDChar -> byteArrayOf(id[0], id[1], id[2], 0, 0, id[3])
        Device.DevInfoSoftwareChar -> versionText(version)
        Device.DevInfoFirmwareChar -> versionText(bootVersion)
        Device.DevInfoSerialNumberChar, Device.DevInfoHardwareRevChar -> name.toByteArray()
        Device.DevInfoStatusChar -> byteArrayOf(1, 0)
        Device.VEXProgramBotConfigChar -> ByteArray(20)
        else -> null
    }

    private fun versionText(v: IntArray) = "${v[0]}.${v[1]}.${v[2]}.B${v[3]}".toByteArray()

    /** Sends [value] as a notification of [uuid], after the current GATT callback has returned. */
    fun send(uuid: UUID, value: ByteArray) {
        val g = gatt ?: return
        main.postDelayed({
            val c = chars[uuid]
            if (c != null && gatt === g) {
                c.value = value
                host?.onCharacteristicChanged(g, c)
            }
        }, latency)
    }

    private fun ack(command: Int) = send(Device.VEXProgramCommandChar, byteArrayOf(0xAA.toByte(), ACK_SUCCESS, command.toByte(), 0, 0))

    private fun notifyStatus() {
        if (Device.VEXProgramSensorStatusChar in subscribed) {
            val s = sensors
            val frame = ByteArray(20)
            for (i in 0..5) { frame[2 * i] = s[i].toByte(); frame[2 * i + 1] = (s[i] shr 8).toByte() }
            for (i in 6..11) frame[i + 6] = s[i].toByte()
            frame[18] = s[12].toByte(); frame[19] = (s[12] shr 8).toByte()
            send(Device.VEXProgramSensorStatusChar, frame)
        }
        if (Device.VEXProgramPortCmdStausChar in subscribed && ports.isNotEmpty()) send(Device.VEXProgramPortCmdStausChar, ports)
    }

    /** Answers what the host wrote to characteristic [uuid]. */
    private fun onWrite(uuid: UUID, v: ByteArray) {
        written.add(uuid to v)
        val op = v[0].toInt() and 0xFF
        when (uuid) {
            Device.VEXProgramCommandChar -> when (op) {
                0x40 -> rename(v)
                0x1C -> { volume = v[3].toInt() and 0xFF; idleTimeout = le32(v, 6); ack(op) }
                0x1D -> send(uuid, byteArrayOf(0xAA.toByte(), ACK_SUCCESS, 0x1D, 10, 1, volume.toByte(), 0, 0) + le32bytes(idleTimeout))
                0x20 -> for (i in v.indices step 5) ack(v[i].toInt() and 0xFF)
                0x50 -> { configPreset = v[1].toInt(); ack(op) }
                0x70 -> { lastLocateDuration = v[1].toInt() and 0xFF; ack(op) }
                else -> ack(op)
            }
            Device.VEXCoderCommandChar -> when (op) {
                0x40 -> rename(v)
                0x65 -> {
                    commandOnBoot = v[3].toInt(); connectToPair = v[4].toInt() != 0; idleTimeout = le32(v, 5)
                    send(uuid, byteArrayOf(0x65, 1, 0))
                }
                0x66 -> send(uuid, byteArrayOf(0x66, 8, 2, commandOnBoot.toByte(), if (connectToPair) 1 else 0, 0) + le32bytes(idleTimeout))
                0x70 -> lastLocateDuration = v[1].toInt() and 0xFF
            }
            Device.VEXSensorGryoCMDChar -> if (op == 0x10) sensorMode = v[1].toInt()
            Device.NewResetCharacteristic -> {
                // 0 powers off, 1 restarts in bootload mode, 2 restarts in app mode
                advertising = op != 0
                val failed = op == 1 && failedBootloads > 0
                if (failed) failedBootloads--
                mode = if (op == 1 && !failed) UPDATE else CONNECT
                main.postDelayed({ dropLink() }, 50)
            }
            Device.OADImgCtrlCharV2 -> when (op) {
                0x01 -> send(uuid, byteArrayOf(1, OAD_BLOCK.toByte(), 0))
                0x03 -> { received = ByteArray(0); send(uuid, byteArrayOf(0x12, 0, 0, 0, 0, 0)) }
                0x04 -> {
                    image = received
                    send(uuid, byteArrayOf(4, 0))
                    // a new application image starts after the transfer
                    if (mode == UPDATE) main.postDelayed({ mode = CONNECT; dropLink() }, 200)
                }
            }
            Device.OADImgIDCharV2 -> send(uuid, byteArrayOf(0))
            Device.OADImgBlockCharV2 -> {
                val block = (le32(v, 0)).toInt()
                if (flashError) {
                    send(Device.OADImgCtrlCharV2, byteArrayOf(0x12, 2) + le32bytes(block.toLong()))
                } else {
                    received = received.copyOf(block * (OAD_BLOCK - 4)) + v.copyOfRange(4, v.size)
                    send(Device.OADImgCtrlCharV2, byteArrayOf(0x12, 0) + le32bytes(block + 1L))
                }
            }
        }
    }

    /**
     * Takes the new name and acknowledges it; the device information reports it once the robot
     * has stored it, half a second later.
     */
    private fun rename(v: ByteArray) {
        name = String(v, 2, v[1].toInt())
        if (chars.containsKey(Device.VEXProgramCommandChar)) ack(0x40)
        else send(Device.VEXCoderCommandChar, byteArrayOf(0x40, 1, ACK_SUCCESS))
        main.postDelayed({ send(Device.DevInfoHardwareRevChar, name.toByteArray()) }, 500)
    }

    /** Sits between the host's GATT callback and the shadow, to see what the host writes. */
    private inner class Link : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) { host?.onConnectionStateChange(g, status, state) }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) { host?.onServicesDiscovered(g, status) }
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) { host?.onCharacteristicRead(g, c, status) }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val value = c.value.copyOf()
            host?.onCharacteristicWrite(g, c, status)
            onWrite(c.uuid, value)
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) subscribed.add(d.characteristic.uuid)
            else subscribed.remove(d.characteristic.uuid)
            host?.onDescriptorWrite(g, d, status)
        }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) { host?.onMtuChanged(g, mtu, status) }
        override fun onReadRemoteRssi(g: BluetoothGatt, value: Int, status: Int) { host?.onReadRemoteRssi(g, value, status) }
    }

    companion object {
        const val GO = 0x31
        const val P123 = 0x41
        const val CODER = 0x42
        const val CONNECT = 0x10
        const val UPDATE = 0x20
        const val ACK_SUCCESS: Byte = 118
        const val OAD_BLOCK = 24
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun le32(v: ByteArray, at: Int): Long =
            (0..3).fold(0L) { acc, i -> acc or ((v[at + i].toLong() and 0xFF) shl (8 * i)) }

        fun le32bytes(x: Long) = byteArrayOf(x.toByte(), (x shr 8).toByte(), (x shr 16).toByte(), (x shr 24).toByte())
    }
}
