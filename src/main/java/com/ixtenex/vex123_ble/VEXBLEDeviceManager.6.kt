package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothGattCallback
import java.util.concurrent.ThreadPoolExecutor

class VEXBLEDeviceManager : BluetoothGattCallback() {

    private companion object

    // Last status received from the robot
    private var lastPortCommandStatus: vexBotCommandStatus? = null

    var delegate: VEXBLEDeviceManagerDelegate? = null
    private val scopePool: ThreadPoolExecutor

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
                        this.portNumber = portNumber.toUByte()
                        this.deviceID = deviceID
                        this.activeCommand = commandID
                        current = value[dataPos].toByte().toShort()
                        velocity = value[(++dataPos)].toByte().toShort()
                        ++dataPos
                        position = ((value[dataPos + 3].toInt())    shl 24) +
                                ((value[dataPos + 2].toInt()) shl 16) +
                                ((value[dataPos + 1].toInt()) shl 8) +
                                (value[dataPos].toInt())
                        flags = value[(dataPos + 4)]
                        modeBits = value[(dataPos + 5)]
                    }
                    dataPos+=6
                    newDeviceStatus.updateCounter = if (lastPortCommandStatus!!.ports[portNumber].updateCounter < 255u) (1u + lastPortCommandStatus!!.ports[portNumber].updateCounter).toUByte() else 0u
                    lastPortCommandStatus!!.ports[portNumber] = newDeviceStatus
                }
            } else if (vexPortDeviceID(deviceID) == vexPortDeviceID.Magnet) {
                if (value.size >= maxOf(length.toInt(), 2) + dataPos)
                {

                    val newDeviceStatus = vexPortCommandMagnetStatus().apply {
                        this.portNumber = portNumber.toUByte()
                        this.deviceID = deviceID
                        this.activeCommand = commandID
                        PWM = value[dataPos].toByte()
                        flags = value[(++dataPos)]
                    }
                    ++dataPos
                    newDeviceStatus.updateCounter = if (lastPortCommandStatus!!.ports[portNumber].updateCounter < 255u) (1u + lastPortCommandStatus!!.ports[portNumber].updateCounter).toUByte() else 0u
                    lastPortCommandStatus!!.ports[portNumber] = newDeviceStatus
                }
            } else if (vexPortDeviceID(deviceID) == vexPortDeviceID.Bumper) {
                if (value.size >= maxOf(length.toInt(), 3) + dataPos)
                {
                    val newDeviceStatus = vexPortCommandBumperStatus().apply {
                        this.portNumber = portNumber.toUByte()
                        this.deviceID = deviceID
                        this.activeCommand = commandID
                        PWM = value[dataPos].toByte()
                        state = value[(++dataPos)]
                        flags = value[(++dataPos)]
                    }
                    ++dataPos
                    newDeviceStatus.updateCounter = if (lastPortCommandStatus!!.ports[portNumber].updateCounter < 255u) (1u + lastPortCommandStatus!!.ports[portNumber].updateCounter).toUByte() else 0u
                    lastPortCommandStatus!!.ports[portNumber] = newDeviceStatus
                }
            } else if (vexPortDeviceID(deviceID) == vexPortDeviceID.Sound) {
                if (value.size >= maxOf(length.toInt(), 2) + dataPos)
                {
                    val newDeviceStatus = vexPortCommandSoundStatus().apply {
                        this.portNumber = portNumber.toUByte()
                        this.deviceID = deviceID
                        this.activeCommand = commandID
                        soundType = value[dataPos]
                        soundID = value[(++dataPos)]
                    }
                    ++dataPos
                    newDeviceStatus.updateCounter =
                        if (lastPortCommandStatus!!.ports[portNumber].updateCounter < 255u) (1u + lastPortCommandStatus!!.ports[portNumber].updateCounter).toUByte() else 0u
                    lastPortCommandStatus!!.ports[portNumber] = newDeviceStatus
                }

            } else if (vexPortDeviceID(deviceID) == vexPortDeviceID.Drive123) {
                if (value.size >= maxOf(length.toInt(), 13) + dataPos)
                {
                    val newDeviceStatus = vexPortCommand123BotStatus().apply {
                        this.portNumber = portNumber.toUByte()
                        this.deviceID = deviceID
                        this.activeCommand = commandID
                        lastPortCommandStatus!!.configPreset = vexRobotConfigPreset.BOT_123
                        lastPortCommandStatus!!.battery = value[dataPos].toByte()
                        flags = value[(++dataPos)]
                        velocity = value[(++dataPos)].toByte().toShort()
                        ++dataPos
                        heading = (((value[dataPos + 1].toInt()) shl 8) + (value[dataPos]    .toInt())).toShort()
                        dataPos+=2
                        position = ((value[(dataPos + 3)]  .toInt()) shl 24) +
                                ((value[(dataPos + 2)].toInt()) shl 16) +
                                ((value[(dataPos + 1)].toInt()) shl 8) +
                                (value[(dataPos    )].toInt())
                        buttonState = value[(dataPos + 4)]
                        pressedEvents = value[(dataPos + 5)]
                        releasedEvents = value[(dataPos + 6)]
                        colorIndex = vexTouchLEDColorIndex(value[(dataPos + 7)])
                        dataPos+=8
                    }
                    newDeviceStatus.updateCounter = if (lastPortCommandStatus!!.ports[portNumber].updateCounter < 255u) (1u + lastPortCommandStatus!!.ports[portNumber].updateCounter).toUByte() else 0u
                    lastPortCommandStatus!!.ports[portNumber] = newDeviceStatus
                }
            } else if (vexPortDeviceID(deviceID) == vexPortDeviceID.Motor123) {
                if (value.size >= maxOf(length.toInt(), 7) + dataPos)
                {
                    val newDeviceStatus = vexPortCommandMotorStatus().apply {
                        this.portNumber = portNumber.toUByte()
                        this.deviceID = deviceID
                        this.activeCommand = commandID
                        lastPortCommandStatus!!.configPreset = vexRobotConfigPreset.BOT_123
                        velocity = value[dataPos++].toByte().toShort()
                        position = ((value[dataPos + 3].toInt())    shl 24) +
                            ((value[dataPos + 2].toInt()) shl 16) +
                            ((value[dataPos + 1].toInt()) shl 8) +
                            (value[dataPos].toInt())
                        flags = value[(dataPos + 4)]
                        modeBits = value[(dataPos + 5)]
                    }
                    dataPos+=6
                    newDeviceStatus.updateCounter = if (lastPortCommandStatus!!.ports[portNumber].updateCounter < 255u) (1u + lastPortCommandStatus!!.ports[portNumber].updateCounter).toUByte() else 0u
                    lastPortCommandStatus!!.ports[portNumber] = newDeviceStatus
                }
            } else if (vexPortDeviceID(deviceID) == vexPortDeviceID.DriveTrain) {
                if (length == 10.toUByte() && (value.size >= length.toInt() + dataPos))
                {
                    val newDeviceStatus = vexPortCommandDriveStatus().apply {
                        this.portNumber = portNumber.toUByte()
                        this.deviceID = deviceID
                        this.activeCommand = commandID
                        lastPortCommandStatus?.battery = value[dataPos].toByte()
                        dataPos++
                        lastPortCommandStatus?.configPreset = vexRobotConfigPreset(value[dataPos])
                        dataPos++
                        flags = value[dataPos++]
                        velocity = value[dataPos++].toByte().toShort()
                        heading = (((value[dataPos + 1].toInt()) shl 8) + (value[dataPos].toInt())).toShort()
                        dataPos+=2
                        position = ((value[dataPos + 3].toInt())  shl 24) +
                                ((value[dataPos + 2].toInt()) shl 16) +
                                ((value[dataPos + 1].toInt()) shl 8) +
                                (value[dataPos    ].toInt())
                        dataPos+=4
                    }
                    newDeviceStatus.updateCounter = if (lastPortCommandStatus!!.ports[portNumber].updateCounter < 255u) (1u + lastPortCommandStatus!!.ports[portNumber].updateCounter).toUByte() else 0u
                    lastPortCommandStatus!!.ports[portNumber] = newDeviceStatus
                } else if (length == 5.toUByte() && (value.size >= length.toInt() + dataPos)) {
                    val newDeviceStatus = vexPortCommandDriveStatus().apply {
                        this.portNumber = portNumber.toUByte()
                        this.deviceID = deviceID
                        this.activeCommand = commandID
                        lastPortCommandStatus?.battery = value[dataPos].toByte()
                        dataPos++
                        lastPortCommandStatus?.configPreset = vexRobotConfigPreset(value[dataPos])
                        dataPos++
                        flags = value[dataPos++]
                        heading = (((value[dataPos + 1].toInt()) shl 8) + (value[dataPos].toInt())).toShort()
                        dataPos+=2
                    }
                    newDeviceStatus.updateCounter = if (lastPortCommandStatus!!.ports[portNumber].updateCounter < 255u) (1u + lastPortCommandStatus!!.ports[portNumber].updateCounter).toUByte() else 0u
                    lastPortCommandStatus!!.ports[portNumber] = newDeviceStatus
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
}
