package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
import com.ixtenex.vex123_ble.ProgramConst.Companion.CODER_CMD_SET_LEDS
import com.ixtenex.vex123_ble.ProgramConst.Companion.PROG_CMD_ADD_CARD_ID
import com.ixtenex.vex123_ble.ProgramConst.Companion.PROG_CMD_CODER_READ_CARDS
import com.ixtenex.vex123_ble.ProgramConst.Companion.PROG_CMD_CODER_SET_STATE
import com.ixtenex.vex123_ble.ProgramConst.Companion.PROG_CMD_RAW_PWM
import com.ixtenex.vex123_ble.SensorConst.Companion.CMD_CAL_GYRO
import com.ixtenex.vex123_ble.SensorConst.Companion.CMD_SET_FLOOR_ONTIME
import com.ixtenex.vex123_ble.SensorConst.Companion.CMD_SET_RGB
import com.ixtenex.vex123_ble.SensorConst.Companion.CMD_SET_SENSOR_LED
import com.ixtenex.vex123_ble.SensorConst.Companion.CMD_SET_SENSOR_MODE
import com.ixtenex.vex123_ble.SensorConst.Companion.CMD_SET_SENSOR_REG
import com.ixtenex.vex123_ble.SensorRegConst.Companion.REG_CMD_FLAG_GET_REG
import com.ixtenex.vex123_ble.SensorRegConst.Companion.REG_CMD_FLAG_SET_REG

/**
 * The 21-byte buffer is sent whole. Only the command and brightness bytes are set, so the
 * remaining 19 bytes always go out as zero.
 */
fun VEXBLEDeviceManager.SetSensorLED(pwm : UByte) {
    if(IsConnected() && sensorCommandChar != null) {
        val outBytes = UByteArray(21)
        outBytes[0] = CMD_SET_SENSOR_LED.toUByte()
        // Brightness is capped at 100. Any larger value, up to 255, is sent as 100.
        if(pwm > 100u) {
            outBytes[1] = 100u
        } else {
            outBytes[1] = pwm
        }

        writeCharacteristic(sensorCommandChar!!,outBytes,WRITE_TYPE_NO_RESPONSE)
    }
}

fun VEXBLEDeviceManager.SetSensorMode(newMode : vexDeviceSensorMode) {
    if(IsConnected() && sensorCommandChar != null) {
        // The mode goes out as a single rawValue byte right after the command byte.
        val outBytes = ubyteArrayOf(CMD_SET_SENSOR_MODE.toUByte(),newMode.rawValue)

        writeCharacteristic(sensorCommandChar!!,outBytes,WRITE_TYPE_NO_RESPONSE)
    }
}

fun VEXBLEDeviceManager.SetLightSensorATime(atime: UByte) {
    if (IsConnected() && sensorCommandChar != null) {
        val outBytes = ubyteArrayOf(
            CMD_SET_SENSOR_REG.toUByte(), vexLightSensorReg.APDS9960_ATIME.rawValue, atime
        )

        writeCharacteristic(sensorCommandChar!!, outBytes, WRITE_TYPE_NO_RESPONSE)
    }
}
fun VEXBLEDeviceManager.SetLightSensorWTime(wtime: UByte) {
    if (IsConnected() && sensorCommandChar != null) {
        val outBytes = ubyteArrayOf(
            CMD_SET_SENSOR_REG.toUByte(), vexLightSensorReg.APDS9960_WTIME.rawValue, wtime
        )

        writeCharacteristic(sensorCommandChar!!, outBytes, WRITE_TYPE_NO_RESPONSE)
    }
}
/**
 * SetLightSensorPPulse
 *
 * Writes the specified reg in the APDS-9960
 * @param pulseLength UByte determines the pulse length
 * @param pulseCount UByte sets the number of IR pulses during PS
 * for each LED drive Range: 1 - 63
 */
fun VEXBLEDeviceManager.SetLightSensorPPulse(pulseLength: UByte, pulseCount: UByte) {
    if (IsConnected() && sensorCommandChar != null) {
        var pulseCount = pulseCount

        // The count must fit in the low six bits, so it is clamped to 63 before being merged.
        // Otherwise it would spill into the pulse-length bits. A count of 0 is not raised and
        // passes through as is.
        if(pulseCount > 63u) {
            pulseCount = 63u;
        };

        // Pulse lengths above 3 are clamped to 3
        var newData = when(pulseLength) {
            // The top two bits hold the pulse length and the low six bits hold the count. For
            // example, length 2 with count 10 gives 128 | 10 = 138.
            0u.toUByte() -> (0 or pulseCount.toInt()).toUByte()
            1u.toUByte() -> (64 or pulseCount.toInt()).toUByte()
            2u.toUByte() -> (128 or pulseCount.toInt()).toUByte()
            3u.toUByte(), 4u.toUByte() -> (192 or pulseCount.toInt()).toUByte()
            else -> {
                (192 or pulseCount.toInt()).toUByte()
            }
        }

        val outBytes = ubyteArrayOf(
            CMD_SET_SENSOR_REG.toUByte(), vexLightSensorReg.APDS9960_PPULSE.rawValue, newData
        )

        writeCharacteristic(sensorCommandChar!!, outBytes, WRITE_TYPE_NO_RESPONSE)
    }
}
/**
 * SetLightSensorGPulse
 *
 * Writes the specified reg in the APDS-9960
 * @param pulseLength UByte determines the pulse length
 * @param pulseCount UByte sets the number of IR pulses during PS
 * for each LED drive Range: 1 - 63
 */
fun VEXBLEDeviceManager.SetLightSensorGPulse(pulseLength: UByte, pulseCount: UByte) {
    if (IsConnected() && sensorCommandChar != null) {
        var pulseCount = pulseCount

        // Clamped to 63 so the count cannot overwrite the pulse-length bits.
        if(pulseCount > 63u) {
            pulseCount = 63u;
        };

        // Pulse lengths above 3 are clamped to 3
        var newData = when(pulseLength) {
            // This uses the same layout as the PPULSE encoding: bits 7-6 hold the length and bits
            // 5-0 hold the count. For example, length 1 with count 63 gives 64 | 63 = 127.
            0u.toUByte() -> (0 or pulseCount.toInt()).toUByte()
            1u.toUByte() -> (64 or pulseCount.toInt()).toUByte()
            2u.toUByte() -> (128 or pulseCount.toInt()).toUByte()
            3u.toUByte(), 4u.toUByte() -> (192 or pulseCount.toInt()).toUByte()
            else -> {
                (192 or pulseCount.toInt()).toUByte()
            }
        }

        val outBytes = ubyteArrayOf(
            CMD_SET_SENSOR_REG.toUByte(), vexLightSensorReg.APDS9960_GPULSE.rawValue, newData
        )

        writeCharacteristic(sensorCommandChar!!, outBytes, WRITE_TYPE_NO_RESPONSE)
    }
}
fun VEXBLEDeviceManager.SetLightSensorConrolReg(ledDrive: UByte, pGain: UByte, aGain: UByte) {
    if (IsConnected() && sensorCommandChar != null) {
        var aGain = aGain;
        if (aGain > 3u) {
            aGain = 3u;
        }

        var newData = when (ledDrive) {
            0u.toUByte() -> ((0 or pGain.toInt()) shl 2 or aGain.toInt()).toUByte()
            1u.toUByte() -> ((16 or pGain.toInt()) shl 2 or aGain.toInt()).toUByte()
            2u.toUByte() -> ((32 or pGain.toInt()) shl 2 or aGain.toInt()).toUByte()
            3u.toUByte() -> ((48 or pGain.toInt()) shl 2 or aGain.toInt()).toUByte()
            4u.toUByte() -> ((48 or pGain.toInt()) shl 2 or aGain.toInt()).toUByte()
            else -> ((48 or pGain.toInt()) shl 2 or aGain.toInt()).toUByte()
        }

        // LED drive values above 3 are clamped to 3
        newData = when(ledDrive) {
            0u.toUByte() -> (0 or newData.toInt()).toUByte()
            1u.toUByte() -> (64 or newData.toInt()).toUByte()
            2u.toUByte() -> (128 or newData.toInt()).toUByte()
            3u.toUByte(), 4u.toUByte() -> (192 or newData.toInt()).toUByte()
            else -> {
                (192 or newData.toInt()).toUByte()
            }
        }

        val outBytes = ubyteArrayOf(
            CMD_SET_SENSOR_REG.toUByte(), vexLightSensorReg.APDS9960_CONTROL.rawValue, newData
        )

        writeCharacteristic(sensorCommandChar!!, outBytes, WRITE_TYPE_NO_RESPONSE)
    }
}

fun VEXBLEDeviceManager.SetLightSensorConfig2Reg(ledBoost: UByte) {
    if (IsConnected() && sensorCommandChar != null) {
        val newData = when(ledBoost) {
            // The boost value goes into bits 5-4 and every other bit is written as zero. For
            // example, 2 becomes 32, and any value above 3 is sent as 48.
            0u.toUByte() -> (0 shl 4).toUByte()
            1u.toUByte() -> (1 shl 4).toUByte()
            2u.toUByte() -> (2 shl 4).toUByte()
            3u.toUByte() -> (3 shl 4).toUByte()
            else -> (3 shl 4).toUByte()
        }

        val outBytes = ubyteArrayOf(
            CMD_SET_SENSOR_REG.toUByte(), vexLightSensorReg.APDS9960_CONFIG2.rawValue, newData
        )

        writeCharacteristic(sensorCommandChar!!, outBytes, WRITE_TYPE_NO_RESPONSE)
    }
}

fun VEXBLEDeviceManager.SetLightSensorUROffset(offset: Byte) {
    if (IsConnected() && sensorCommandChar != null) {
        // The signed offset is sent as its two's-complement byte, so -1 goes out as 255 and -128
        // as 128.
        val outBytes = ubyteArrayOf(
            CMD_SET_SENSOR_REG.toUByte(), vexLightSensorReg.APDS9960_POFFSET_UR.rawValue, offset.toUByte()
        )

        writeCharacteristic(sensorCommandChar!!, outBytes, WRITE_TYPE_NO_RESPONSE)
    }
}

fun VEXBLEDeviceManager.SetLightSensorDLOffset(offset: Byte) {
    if (IsConnected() && sensorCommandChar != null) {
        // The same reinterpretation applies here: negative offsets become bytes 128-255.
        val outBytes = ubyteArrayOf(
            CMD_SET_SENSOR_REG.toUByte(), vexLightSensorReg.APDS9960_POFFSET_DL.rawValue, offset.toUByte()
        )

        writeCharacteristic(sensorCommandChar!!, outBytes, WRITE_TYPE_NO_RESPONSE)
    }
}

fun VEXBLEDeviceManager.SetLightSensorGConfig2Reg(gwTime: UByte, gLEDDrive: UByte, gGain: UByte) {
    if (IsConnected() && sensorCommandChar != null) {
        var gwTime = gwTime
        // The wait time occupies the low three bits, so values above 7 are clamped to 7.
        if (gwTime > 7u) {
            gwTime = 7u
        }

        var newData = when(gLEDDrive) {
            // Bits 4-3 take the LED drive. Values above 3 are treated as 3.
            0u.toUByte() -> ((0 shl 3) or gwTime.toInt()).toUByte()
            1u.toUByte() -> ((1 shl 3) or gwTime.toInt()).toUByte()
            2u.toUByte() -> ((2 shl 3) or gwTime.toInt()).toUByte()
            3u.toUByte() -> ((3 shl 3) or gwTime.toInt()).toUByte()
            else -> (3 shl 3 or gwTime.toInt()).toUByte()
        }

        newData = when(gGain) {
            // Bits 6-5 take the gain and are merged with the drive and wait bits. For example,
            // wait time 2, drive 1 and gain 3 give 2 | 8 | 96 = 106. Bit 7 is always zero.
            0u.toUByte() -> ((0 shl 5) or newData.toInt()).toUByte()
            1u.toUByte() -> ((1 shl 5) or newData.toInt()).toUByte()
            2u.toUByte() -> ((2 shl 5) or newData.toInt()).toUByte()
            3u.toUByte() -> ((3 shl 5) or newData.toInt()).toUByte()
            else -> (3 shl 5 or newData.toInt()).toUByte()
        }

        val outBytes = ubyteArrayOf(
            CMD_SET_SENSOR_REG.toUByte(), vexLightSensorReg.APDS9960_GCONF2.rawValue, newData
        )

        writeCharacteristic(sensorCommandChar!!, outBytes, WRITE_TYPE_NO_RESPONSE)
    }
}

/**
 * The packet is laid out as a four-byte header (flag, sensor, start register, value count)
 * followed by the values. Unlike most setters here, it checks neither the connection nor the
 * characteristic. A null sensorRegWriteChar makes the !! throw.
 */
fun VEXBLEDeviceManager.WriteSensorReg(sensor : BotSensors, regAddr : UByte, values : Array<UByte>) {
    val bytes = UByteArray(values.size + 4)

    bytes[0] = REG_CMD_FLAG_SET_REG.toUByte()
    bytes[1] = sensor.rawValue.toUByte()
    bytes[2] = regAddr
    // The count is truncated to one byte. A 256-element array is announced as 0 while all 256
    // values are still appended.
    bytes[3] = values.size.toUByte()

    // For an empty array, the range 0..-1 is empty, so only the four-byte header is sent with a
    // count of 0.
    for(i in 0..values.size - 1) {
        bytes[i + 4] = values[i]
    }

    writeCharacteristic(sensorRegWriteChar!!,bytes,WRITE_TYPE_DEFAULT)
}

/**
 * RequestSensorReg
 *
 *
 * @param sensor BotSensors Sensor to get data from
 * @param regAddr UByte register to read
 * @param count UByte number of consecutive registers to read
 *
 */
fun VEXBLEDeviceManager.RequestSensorReg(sensor: BotSensors, regAddr: UByte, count: UByte) {
    // This uses the same header layout as WriteSensorReg, but carries no data bytes. The count
    // tells the device how many consecutive registers to return.
    val bytes = UByteArray(4)

    // There is no connection check here. A null sensorRegWriteChar throws at the !! below.
    bytes[0] = REG_CMD_FLAG_GET_REG.toUByte();
    bytes[1] = sensor.rawValue.toUByte();
    bytes[2] = regAddr;
    bytes[3] = count;

    // send command
    writeCharacteristic(sensorRegWriteChar!!, bytes, WRITE_TYPE_DEFAULT)
}

/**
 * StartCalibrateGyro
 *
 * Tells the bot to start calibrating the gyro
 */
fun VEXBLEDeviceManager.StartCalibrateGyro() {
    if(IsConnected() && sensorCommandChar != null) {
        val outBytes = ubyteArrayOf(CMD_CAL_GYRO.toUByte())

        writeCharacteristic(sensorCommandChar!!,outBytes,WRITE_TYPE_NO_RESPONSE)
    }
}

/**
 * UpdateEmmitTime
 *
 *
 * @param time UByte Amount of time for the emitter to be on
 *
 */
fun VEXBLEDeviceManager.UpdateEmmitTime(time: UByte) {
    if(IsConnected() && sensorCommandChar != null) {
        // The on-time is sent as one byte with no clamping.
        val outBytes = ubyteArrayOf(CMD_SET_FLOOR_ONTIME.toUByte(),time)

        writeCharacteristic(sensorCommandChar!!,outBytes,WRITE_TYPE_NO_RESPONSE)
    }
}

fun VEXBLEDeviceManager.SetColor(color: UByte) {
    if(IsConnected() && sensorCommandChar != null) {
        // The color value travels in the first color slot of the CMD_SET_RGB packet, with the
        // other two slots zeroed. It shares the command byte with SetRGB and differs only in
        // payload.
        val outBytes = ubyteArrayOf(CMD_SET_RGB.toUByte(), color,(0).toUByte(),(0).toUByte())

        writeCharacteristic(sensorCommandChar!!,outBytes,WRITE_TYPE_NO_RESPONSE)
    }
}

/**
 * SetRGB
 *
 * Set the options for the bot's brain led.
 * @param red UByte red component of the brain LED color
 * @param green UByte green component of the brain LED color
 * @param blue UByte blue component of the brain LED color
 */
fun VEXBLEDeviceManager.SetRGB(red: UByte, green: UByte, blue: UByte) {
    if (IsConnected() && sensorCommandChar != null) {
        val outBytes = ubyteArrayOf(CMD_SET_RGB.toUByte(), red, green, blue)

        writeCharacteristic(sensorCommandChar!!, outBytes, WRITE_TYPE_NO_RESPONSE)
    }
}


fun VEXBLEDeviceManager.SetRawPWM(port: UByte, pwm: UByte) {
    if (IsConnected() && programCommandChar != null) {
        // The port and pwm values are sent unchanged, with no range check.
        val outBytes = ubyteArrayOf(PROG_CMD_RAW_PWM.toUByte(), port, pwm)

        writeCharacteristic(programCommandChar!!, outBytes, WRITE_TYPE_NO_RESPONSE)
    }
}

/**
 * SendAddCardID
 *
 * Tells coder bot to read next card as specific id
 * @param cardID Card ID to write
 */
fun VEXBLEDeviceManager.SendAddCardID(cardID: UByte) {
    if (IsConnected() && programCommandChar != null) {
        val outBytes = ubyteArrayOf(PROG_CMD_ADD_CARD_ID.toUByte(), cardID)

        writeCharacteristic(programCommandChar!!, outBytes, WRITE_TYPE_NO_RESPONSE)
    }
}

/**
 * SendCoderReadCards
 *
 * Tells coder bot to read cards
 */
fun VEXBLEDeviceManager.SendCoderReadCards() {
    if (coderCommandChar != null) {
        val outBytes = ubyteArrayOf(PROG_CMD_CODER_READ_CARDS.toUByte())

        writeCharacteristic(coderCommandChar!!, outBytes, WRITE_TYPE_NO_RESPONSE)
    }
}

/**
 * SendCoderSetState
 *
 * Sets the current state of a coder bot
 * @param newState UByte (vexProgramState) new state for the program
 * STATE_PROG_WAITING : bot waits for cards
 * STATE_PROG_KEY_ERROR : bot displays error when given invalid key
 * STATE_PROG_SYNTAX_ERROR : bot displays error when given invalid sequence
 * STATE_PROG_RUNNING : bot runs the current program
 * STATE_PROG_COMPLETE : bot completes the current program
 */
fun VEXBLEDeviceManager.SendCoderSetState(newState: UByte) {
    if (coderCommandChar != null) {
        val outBytes = ubyteArrayOf(PROG_CMD_CODER_SET_STATE.toUByte(), newState)

        writeCharacteristic(coderCommandChar!!, outBytes, WRITE_TYPE_NO_RESPONSE)
    }
}

/**
 * SendCoderRunLED
 *
 * Writes which LED to use when displaying the run progress for coder bot
 * @param cardCount UByte number of keys in the program
 * @param color UByte (vexCoderLEDColor) color to display error
 * @param warnCount UByte number of keys successfully sent
 * @param endWithError UByte (vexProgReqBoolean) enable end with error
 */
fun VEXBLEDeviceManager.SendCoderRunLED(cardCount: UByte, color: UByte, warnCount: UByte, endWithError: UByte = (0u).toUByte()) {
    // The coder commands here check only the characteristic, not IsConnected().
    if(coderCommandChar != null) {
        // The wire order is cardCount, color, endWithError, warnCount. This does not match the
        // parameter order, so warnCount is last.
        val outBytes = ubyteArrayOf(ProgramConst.PROG_CMD_CODER_RUN_LEDS.toUByte(),cardCount,color,endWithError,warnCount)

        writeCharacteristic(coderCommandChar!!,outBytes,WRITE_TYPE_NO_RESPONSE)
    }
}

/**
 * SendCoderSetLEDs
 *
 * Writes what LEDs to use to display the selected keys for coder bot
 * @param colors Array<vexCoderLEDColor> colors to display
 */
fun VEXBLEDeviceManager.SendCoderSetLEDs(colors : Array<vexCoderLEDColor>) {
    if(coderCommandChar != null) {
        var outBytes = ubyteArrayOf(CODER_CMD_SET_LEDS.toUByte())

        // The range 0..(21 / 2) is 0..10 inclusive, which gives exactly 11 color bytes after the
        // command byte, 12 bytes in total. Colors past index 10 are dropped, and a shorter array
        // is padded with 0.
        for (index in 0..(21 / 2)) {
            if (colors.size > index) {
                outBytes += colors[index].rawValue
            } else {
                outBytes += (0u).toUByte()
            }
        }

        writeCharacteristic(coderCommandChar!!, outBytes, WRITE_TYPE_DEFAULT)
    }
}

/**
 * SetCommandDelay
 *
 * Waits for newDelay ms when running a vex coder program
 * @param newDelay UShort (0-65535)  command dealy in ms
 */
fun VEXBLEDeviceManager.SetCommandDelay(newDelay : UShort) {
    if(IsConnected() && programCommandChar != null) {
        // The delay is split into two bytes and sent in the order UInt16toBytes returns them.
        val buffer = PuckUtils.UInt16toBytes(newDelay)

        val outBytes = ubyteArrayOf(ProgramConst.PROG_CMD_SET_CMD_DELAY.toUByte(),buffer[0],buffer[1])

        writeCharacteristic(programCommandChar!!,outBytes,WRITE_TYPE_NO_RESPONSE)
    }
}

/**
 * SetIgnoreDisconnect
 *
 * Disables the bot's disconnect automatic safety disabling
 * @param ignore Bool True to ignore disconnect timeout
 */
fun VEXBLEDeviceManager.SetIgnoreDisconnect(ignore: Boolean) {
    if(IsConnected() && programCommandChar != null) {
        // The flag is encoded as a single byte: 1 for true and 0 for false.
        val outBytes = ubyteArrayOf(ProgramConst.PROG_CMD_SET_IGNORE_CONN_DROP.toUByte(), when(ignore) { true -> 1u else -> 0u })

        writeCharacteristic(programCommandChar!!,outBytes,WRITE_TYPE_NO_RESPONSE)
    }
}

/**
 * EnableProdutionTestMode
 *
 * Starts factory testing
 * @param enable Bool True to enable factory test mode
 */
fun VEXBLEDeviceManager.EnableProdutionTestMode(enable: Boolean) {
    if(IsConnected() && programCommandChar != null) {
        // The flag is encoded as a single byte: 1 to enable and 0 to disable.
        val outBytes = ubyteArrayOf(ProgramConst.PROG_CMD_SET_PROD_TEST_MODE.toUByte(), when(enable) { true -> 1u else -> 0u })

        writeCharacteristic(programCommandChar!!,outBytes,WRITE_TYPE_NO_RESPONSE)
    }
}

/**
 * StartRF_TX_Test
 *
 * Starts an RF test
 * @param freq UShort Frequency of the RF signal
 * @param power Ushort TX power
 * @param modulated Bool if true enables the modulation
 * @param whitenMode UByte data whitening mode
 */
fun VEXBLEDeviceManager.StartRF_TX_Test(freq: UShort, power: UShort, modulated: Boolean = true, whitenMode: UByte = 2u) {
    // This writes to rfTestCmd rather than the program or sensor command characteristics, so it
    // needs that characteristic to be present.
    if(IsConnected() && rfTestCmd != null) {
        val buffer1 = PuckUtils.UInt16toBytes(freq)
        val buffer2 = PuckUtils.UInt16toBytes(power)

        // first byte 1 starts the TX test
        val outBytes = ubyteArrayOf(1u,if(modulated) 1u else 0u,buffer1[0],buffer1[1],buffer2[0],buffer2[1], whitenMode)

        writeCharacteristic(rfTestCmd!!,outBytes,WRITE_TYPE_NO_RESPONSE)
    }
}
