/*
 * Builds opcode-prefixed byte packets for a connected robot and writes them to its GATT
 * characteristics, and reads firmware version numbers from an online catalog. Most senders first
 * check IsConnected() and a non-null programCommandChar. They then put a ProgramConst opcode
 * before the payload and pass the bytes to writeCharacteristic, mostly with a final argument of 2.
 * Command lists are sent four per packet, and any remaining batches go to a cached thread pool.
 * For firmware, the catalog URL is chosen from the firmware and product types, fetched on a helper
 * thread while the caller polls, and the returned name is split on underscores into four version
 * fields.
 */
package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import java.io.IOException
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

class VEXBLEDeviceManager : BluetoothGattCallback() {
    /**
     * lateinit: getFirmwareFileName reads this only when it is passed an Unknown product type, so
     * it must be assigned before such a call or the access throws.
     */
    private lateinit var ConnectedDevice: vexDevice

    // GATT service interface for communicating with the puck
    private var programCommandChar: BluetoothGattCharacteristic? = null    //Programming Command Char
    /**
     * Only SetRobotName uses this, and only when programCommandChar is null.
     */
    private var coderCommandChar: BluetoothGattCharacteristic? = null    //Coder Command Char

    /**
     * Created on the first Set123RobotUserSettings call and then updated with each set of values
     * sent.
     */
    private var Current123RobotUserSettings: vex123RobotUserSettings? =
        null    //Saved copy of VEX123 user settings, preserve idleTimeout

    // Runs the follow-up batches of program commands
    private val scopePool: ThreadPoolExecutor = Executors.newCachedThreadPool() as ThreadPoolExecutor

    /**
     * Looks up the firmware file name for a product from the online catalog.
     * Returns an empty string for unsupported combinations.
     */
    fun getFirmwareFileName(firmwareType: vexFirmwareType, productType: vexProductTypes): String {
        var catalogUrl = ""
        var fileName = ""
        var waiting = true
        var prodType = productType
        // An Unknown product type is replaced by the connected device's type only when that device
        // has a nonzero ID; otherwise it stays Unknown, reaches a final else and returns "".
        if (prodType == vexProductTypes.Unknown && ConnectedDevice.DeviceIDValue() != 0) {
            prodType = ConnectedDevice.productType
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
                ubyteArrayOf(ProgramConst.PROG_CMD_SET_BOT_NAME) + newName.encodeToByteArray().size.toUByte() + newName.encodeToByteArray().toUByteArray()


            // The programming characteristic is preferred; the coder characteristic is used only
            // when the programming one is null.
            if (programCommandChar != null) {
                programCommandChar?.let { writeCharacteristic(it, NameBytes, 2) }
            } else if (coderCommandChar != null) {
                coderCommandChar?.let { writeCharacteristic(it, NameBytes, 2) }
            }
        }
    }

    public fun SendExecuteSingleCommand(command: UInt) {
        if (IsConnected() && programCommandChar != null) {
            // The packet is 5 bytes: the single-execute opcode followed by the four bytes from
            // UInt32toBytes.
            val commandBytes = ubyteArrayOf(ProgramConst.PROG_CMD_EXE_SINGLE) + PuckUtils.UInt32toBytes(
                command
            )
            Log.d(TAG, commandBytes.toString())
            writeCharacteristic(programCommandChar!!, commandBytes, 2)
        }
    }

    public fun SendExecuteMultiCommand(commands: UIntArray) {
        if (IsConnected() && programCommandChar != null) {
            var btyes = ubyteArrayOf()
            var i = 0
            //only send the first 4 commands in commands
            for (cmd in commands) {
                if (i < 4) {
                    btyes = btyes + ProgramConst.PROG_CMD_EXE_SINGLE + PuckUtils.UInt32toBytes(cmd)
                }
                i += 1
            }

            writeCharacteristic(programCommandChar!!, btyes, 2)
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

            cmdBytes[0] = ProgramConst.PROG_CMD_ADD
            cmdBytes[1] = PuckUtils.UInt32toBytes(command)[0]
            cmdBytes[2] = PuckUtils.UInt32toBytes(command)[1]
            cmdBytes[3] = PuckUtils.UInt32toBytes(command)[2]
            cmdBytes[4] = PuckUtils.UInt32toBytes(command)[3]


            writeCharacteristic(programCommandChar!!, cmdBytes, 2)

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
                btyes[i] = ProgramConst.PROG_CMD_ADD
                btyes[i + 1] = PuckUtils.UInt32toBytes(instruction)[0]
                btyes[i + 2] = PuckUtils.UInt32toBytes(instruction)[1]
                btyes[i + 3] = PuckUtils.UInt32toBytes(instruction)[2]
                btyes[i + 4] = PuckUtils.UInt32toBytes(instruction)[3]

                i += 5;
            }

            writeCharacteristic(programCommandChar!!, btyes, 2)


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
            btyes[0] = ProgramConst.PROG_CMD_REMOVE_ALL


            writeCharacteristic(programCommandChar!!, btyes, 2)
        }
    }

    public fun SendProgramStateCommand(cmd: vexProgramState) {
        if (IsConnected() && programCommandChar != null) {
            var btyes = ubyteArrayOf(0u)
            // Any state other than Play, Pause or Step sends the stop opcode.
            when (cmd) {
                vexProgramState.Play -> {
                    btyes[0] = ProgramConst.PROG_CMD_PLAY
                }

                vexProgramState.Pause -> {
                    btyes[0] = ProgramConst.PROG_CMD_PAUSE
                }

                vexProgramState.Step -> {
                    btyes[0] = ProgramConst.PROG_CMD_STEP
                }

                else -> {
                    btyes[0] = ProgramConst.PROG_CMD_STOP
                }


            }

            writeCharacteristic(programCommandChar!!, btyes, 2)
        }
    }

    public fun SetRobotConfigPreset(config: vexRobotConfigPreset) {
        if (IsConnected() && programCommandChar != null) {
            // The preset is sent as its enum ordinal, so reordering vexRobotConfigPreset changes
            // the bytes on the wire.
            val cmdBytes =
                ubyteArrayOf(ProgramConst.PROG_CMD_SET_BOT_CONFIG_PRESET, config.ordinal.toUByte())

            writeCharacteristic(programCommandChar!!, cmdBytes, 2)
        }
    }

    /*
     * Set 123 Robot User Settings
     */
    fun Set123RobotUserSettings(idleTimeout: UInt, soundVolume: UByte, persist: Boolean) {
        // Unlike the other senders, this checks only the characteristic and not IsConnected(), and
        // passes 1 as the final argument. The packet is 10 bytes: opcode, persist flag, 1, volume,
        // two zero bytes and four timeout bytes.
        if (programCommandChar != null) {
            val cmdBytes = ubyteArrayOf(
                ProgramConst.PROG_CMD_SET_USER_SETTINGS,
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

            Current123RobotUserSettings?.idleTimeout = idleTimeout
            Current123RobotUserSettings?.soundVolume = soundVolume

            writeCharacteristic(programCommandChar!!, cmdBytes, 1)
        }
    }

    /*
     * Get Current 123 Robot User Settings
     */
    fun Get123UserSettings() {

        // This method only sends the request opcode; it reads no reply.
        if (programCommandChar != null) {
            val btyes = ubyteArrayOf(
                ProgramConst.PROG_CMD_GET_USER_SETTINGS
            )
            writeCharacteristic(programCommandChar!!, btyes, 1)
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
                ProgramConst.PROG_CMD_SET_PORT_CONFIG,
                vexPortNumber.RawValue(portNum),
                vexPortDeviceID.RawValue(devType),
                flags,
                ioLimitBytes[0],
                ioLimitBytes[1],
                flag2
            )
            writeCharacteristic(programCommandChar!!, btyes, 2)
        }
    }

    private companion object {
        /**
         * Tag used for Log output in this class.
         */
        const val TAG = "VEXBLEDeviceManager"
    }

}
