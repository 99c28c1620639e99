package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import kotlin.collections.asUByteArray
import kotlin.text.Charsets
import kotlin.text.contains

public class VEXBLEDeviceManager : BluetoothGattCallback() {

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
                getDelegate()!!.didUpdateSensor(this@VEXBLEDeviceManager, s)
            }
        }else if (characteristic.uuid.toString() == Device.VEXProgramSensorStatusChar.toString() ){
            processProgramSensorStatus_GBYM_sE(characteristic.value.copyOf().asUByteArray())
        }else if (characteristic.uuid.toString() == Device.VEXProgramPortCmdStausChar.toString()){
            processPortCommandStatus_GBYM_sE(characteristic.value.copyOf().asUByteArray())
        }else if (characteristic.uuid.toString() == Device.VEXProgramCommandChar.toString()){
            processProgramCommandAck_GBYM_sE(characteristic.value.copyOf().asUByteArray())
        }else if(characteristic.uuid.equals(Device.DevInfoLogChar)){
            processDevLog_GBYM_sE(characteristic.value.copyOf().asUByteArray())
        }else if (characteristic.uuid.toString() == Device.DevInfoSoftwareChar.toString()){
            deviceInfo.let{
                if(characteristic.value.size > 7)
                    it.appVersion = VEXFirmwareVersion( ((characteristic.value[0].toUByte().toInt() and 0xFF) - 0x30).toUByte(),
                                                        ((characteristic.value[2].toUByte().toInt() and 0xFF) - 0x30).toUByte(),
                                                        ((characteristic.value[4].toUByte().toInt() and 0xFF) - 0x30).toUByte(),
                                                        ((characteristic.value[7].toUByte().toInt() and 0xFF) - 0x30).toUByte())
            }
        }else if (characteristic.uuid.toString() == Device.DevInfoFirmwareChar.toString()){
            deviceInfo.let{
                if(characteristic.value.size > 7) {
                    it.bootVersion = VEXFirmwareVersion(
                        ((characteristic.value[0].toUByte().toInt() and 0xFF) - 0x30).toUByte(),
                        ((characteristic.value[2].toUByte().toInt() and 0xFF) - 0x30).toUByte(),
                        ((characteristic.value[4].toUByte().toInt() and 0xFF) - 0x30).toUByte(),
                        ((characteristic.value[7].toUByte().toInt() and 0xFF) - 0x30).toUByte()
                    )
                    scopePool.execute {
                        getDelegate()!!.didUpdateDeviceInfo(this@VEXBLEDeviceManager, deviceInfo)
                    }
                }
            }
        }else if (characteristic.uuid == Device.DevInfoStatusChar ) {
            if(characteristic.value.size < 2)
                return
            deviceInfo.deviceStatus =
                (((characteristic.value[1].toUByte().toInt() shl 8) + characteristic.value[0].toUByte().toInt()).toShort())
                    .toUShort()
                scopePool.execute {
                    getDelegate()!!.didUpdateDeviceInfo(this@VEXBLEDeviceManager, deviceInfo)
                }
            return
        }else if (characteristic.uuid.toString() == Device.DevInfoSystemIDChar.toString()){
            if(characteristic.value.size < 6)
                return
            deviceInfo.deviceID = ubyteArrayOf(characteristic.value[0].toUByte(),characteristic.value[1].toUByte(),characteristic.value[2].toUByte(),characteristic.value[5].toUByte())
        }else if (characteristic.uuid.toString() == Device.DevInfoModelNumberChar.toString() ){
            val tex = String(characteristic.value,Charsets.UTF_8)
            if ( tex.isEmpty() ) {
                Log.d("VEXBLEDeviceManager", "Model Number is not a valid UTF-8 sequence")
                deviceInfo.productTypeString = ""
                deviceInfo.productType = vexProductTypes.Unknown
                return
            }
            Log.d("VEXBLEDeviceManager",tex)
            if (tex.contains("VEX Coder")) {
                deviceInfo.productType = vexProductTypes.VEX_Coder
            }else if(tex.contains("VEX 123")) {
                deviceInfo.productType = vexProductTypes.VEX_123_Puck
            }else if (tex.contains("VEX Go")){
                deviceInfo.productType = vexProductTypes.VEX_GO
            }
            if(tex.contains("Bootload")) {
                deviceInfo.deviceMode = vexDeviceMode.Update
            } else {
                deviceInfo.deviceMode = vexDeviceMode.Connect
            }
            deviceInfo.productTypeString = tex
        }else if (characteristic.uuid.toString() == Device.DevInfoSerialNumberChar.toString() ||
            characteristic.uuid.toString() == Device.DevInfoHardwareRevChar.toString()){
            val tex = String(characteristic.value,Charsets.UTF_8)
            Log.d("VEXBLEDeviceManager","NEW NAME FROM HARDWARE REV: " + tex + " ")
            if ( tex.isEmpty() ) {
                Log.d("VEXBLEDeviceManager", "Model Number is not a valid UTF-8 sequence")
                deviceInfo.name = ""
                return
            }
            deviceInfo.name = tex
                Log.d("VEXBLEDeviceManager","NEW NAME FROM HARDWARE REV: " + deviceInfo.name + " ")
                scopePool.execute {
                    getDelegate()!!.didUpdateDeviceInfo(this@VEXBLEDeviceManager, deviceInfo)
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
                getDelegate()!!.didUpdateGyro(this@VEXBLEDeviceManager,s)
            }
        }else if (characteristic.uuid.toString() == Device.VEXSensorPortDetailsChar.toString() ){
            if(characteristic.value.size < 36){
                return
            }
            if(characteristic.value[3].toUByte() == vexPortDetailIDs.rawValue(vexPortDetailIDs.VALUE_TYPE_MOTOR_DETAIL)){
                val s = vexPortMotorDetails();
                s.setPortNumber(characteristic.value[0].toUByte());
                s.setValueType(characteristic.value[3].toUByte());

                s.setTimestamp(((characteristic.value[7].toInt() shl 24) + (characteristic.value[6].toInt() shl 16) + 
                                (characteristic.value[5].toInt() shl 8) + characteristic.value[4].toInt()).toUInt());
                s.setVelocity((characteristic.value[11].toInt() shl 24) + (characteristic.value[10].toInt() shl 16) + 
                                (characteristic.value[9].toInt() shl 8) + characteristic.value[8].toInt());

                s.setPosition((characteristic.value[15].toInt() shl 24) + (characteristic.value[14].toInt() shl 16) + 
                                (characteristic.value[13].toInt() shl 8) + characteristic.value[12].toInt());


                s.setPositionError(((characteristic.value[17].toInt() shl 8) + characteristic.value[16].toInt()).toShort())
                s.setVelocityError(((characteristic.value[19].toInt() shl 8) + characteristic.value[18].toInt()).toShort())

                s.setTargetPosition(((characteristic.value[21].toInt() shl 8) + characteristic.value[20].toInt()).toShort())
                s.setTargetVelocity(((characteristic.value[23].toInt() shl 8) + characteristic.value[22].toInt()).toShort())
                s.setCommandVelocity(((characteristic.value[25].toInt() shl 8) + characteristic.value[24].toInt()).toShort())

                s.setMotorI(((characteristic.value[27].toInt() shl 8) + characteristic.value[26].toInt()).toShort())
                s.setMotorMode(characteristic.value[28].toUByte())
                s.setPWM(characteristic.value[29].toByte())

                s.setPortFlags(characteristic.value[2].toUByte());
                s.setDeviceID(characteristic.value[1].toUByte());

                if (s.portNumber < lastPortDetaills.size.toUInt()){
                    lastPortDetaills[s.portNumber.toInt()] = s;
                }
                        
                
                scopePool.execute {
                    getDelegate()!!.didUpdatePortDetails(this@VEXBLEDeviceManager, lastPortDetaills)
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
                getDelegate()!!.didUpdateProgramStatus(this@VEXBLEDeviceManager, s)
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
                getDelegate()!!.didReadRobotConfig(this@VEXBLEDeviceManager,s)
            }
        }else if ( characteristic.uuid.toString() == Device.VEXProgramBotStatusChar.toString() ) {
            if (characteristic.value.size < 20) {
                return
            }

            if (vexProgramBotStatusTypes.fromValue(characteristic.value[0].toUByte()) == vexProgramBotStatusTypes.BOT_STATUS_TYPE_PUCK) { // Puck Status Packet
                val s = vex123BotStatus()
                s.setConfigPreset(vexRobotConfigPreset.BOT_123)
                s.setDeviceFlags(characteristic.value[1].toUByte())
                s.setBatteryVoltage(characteristic.value[2] * 0.1)
                s.setHeading(((characteristic.value[5].toUByte().toInt() shl 8) + characteristic.value[4]).toShort())
                s.setHue(
                    ((characteristic.value[6].toUByte().toInt() and 0xFF) * 1.4).toUInt()
                        .toUShort()
                )
                s.setProximity(characteristic.value[3].toUByte())
                s.setTurnRate(((characteristic.value[11].toUByte().toInt() shl 8) + characteristic.value[10]).toShort())
                s.setPosition(((characteristic.value[15].toUByte().toInt() shl 8) + characteristic.value[14]).toShort())
                s.setVelocity(((characteristic.value[9].toUByte().toInt() shl 8) + characteristic.value[8]).toShort())
                s.setFloorSensorValue(((characteristic.value[13].toUByte().toInt() shl 8) + characteristic.value[12]).toShort().toUShort())
                s.setButtonState(characteristic.value[7].toUByte())
                lastProgramBotStatus = s;
                scopePool.execute {
                    getDelegate()!!.didUpdateProgramBotStatus(this@VEXBLEDeviceManager, s)
                }
            } else if (vexProgramBotStatusTypes.fromValue(characteristic.value[0].toUByte()) == vexProgramBotStatusTypes.BOT_STATUS_TYPE_CODE) { // Go Code Status Packet
                val s = vexGoCodeBotStatus()
                s.setConfigPreset(vexRobotConfigPreset.GO_CODE_BASE)
                s.setDeviceFlags(characteristic.value[1].toUByte())
                s.setBatteryVoltage((characteristic.value[2].toUByte().toInt() and 0xFF) * 0.1)
                s.setHeading(((characteristic.value[5].toUByte().toInt() shl 8) + characteristic.value[4]).toShort())
                s.setHue(
                    ((characteristic.value[6].toUByte().toInt() and 0xFF) * 1.4).toUInt()
                        .toUShort()
                )
                s.setProximity(characteristic.value[3].toUByte())
                s.setSwitchState(characteristic.value[7].toUByte())
                s.setTurnRate(((characteristic.value[9].toUByte().toInt() shl 8) + (characteristic.value[8].toUByte().toInt() and 0xFF)).toShort())
                s.setMagnetPWM(characteristic.value[10])
                s.setSwitchPWM(characteristic.value[11])
                s.setPosition(((characteristic.value[15].toUByte().toInt() and 0xFF) shl 24) +
                                ((characteristic.value[14].toUByte().toInt() and 0xFF) shl 16)+
                                ((characteristic.value[13].toUByte().toInt() and 0xFF) shl 8)+
                                 (characteristic.value[12].toUByte().toInt() and 0xFF)
                )
                s.setVelocity(((characteristic.value[19].toUByte().toInt() and 0xFF) shl 24) +
                                ((characteristic.value[18].toUByte().toInt() and 0xFF) shl 16)+
                                ((characteristic.value[17].toUByte().toInt() and 0xFF) shl 8)+
                                 (characteristic.value[16].toUByte().toInt() and 0xFF)
                )
                lastProgramBotStatus = s;
                scopePool.execute {
                    getDelegate()!!.didUpdateProgramBotStatus(this@VEXBLEDeviceManager, s)
                }
            } else if (vexProgramBotStatusTypes.fromValue(characteristic.value[0].toUByte()) == vexProgramBotStatusTypes.BOT_STATUS_TYPE_ARM) { // Go Arm Status Packet
                val s = vexGoArmBotStatus()
                s.setConfigPreset(vexRobotConfigPreset.GO_ARM)
                s.setDeviceFlags(characteristic.value[1].toUByte())
                s.setBatteryVoltage(characteristic.value[2] * 0.1)
                s.setHeading(((characteristic.value[5].toUByte().toInt() shl 8) + characteristic.value[4]).toShort())
                s.setHue(
                    ((characteristic.value[6].toUByte().toInt() and 0xFF) * 1.4).toUInt()
                        .toUShort()
                )
                s.setProximity(characteristic.value[3].toUByte())
                s.setSwitchState(characteristic.value[7].toUByte())
                s.setTurnRate(((characteristic.value[9].toUByte().toInt() shl 8) + characteristic.value[8]).toShort())
                s.setMagnetPWM(characteristic.value[10])
                s.setSwitchPWM(characteristic.value[11])
                s.setTiltPosition(((characteristic.value[13].toUByte().toInt() shl 8) + characteristic.value[12]).toShort())
                s.setRotationPosition(((characteristic.value[15].toUByte().toInt() shl 8) + characteristic.value[14]).toShort())

                
                lastProgramBotStatus = s;
                scopePool.execute {
                    getDelegate()!!.didUpdateProgramBotStatus(this@VEXBLEDeviceManager, s)
                }
            } else if (vexProgramBotStatusTypes.fromValue(characteristic.value[0].toUByte()) == vexProgramBotStatusTypes.BOT_STATUS_TYPE_GO) { // Go Custom Status Packet
                val ports:Int = characteristic.value[7].toInt() and 0x0F
                if(lastPortStatus == null) {
                    lastPortStatus = vexGoCustomBotStatus()
                }

                lastPortStatus!!.setConfigPreset(vexRobotConfigPreset.CUSTOM_CONFIG)
                lastPortStatus!!.setDeviceFlags(characteristic.value[1].toUByte())
                lastPortStatus!!.setBatteryVoltage(characteristic.value[2] * 0.1)
                lastPortStatus!!.setProximity(characteristic.value[3].toUByte())
                lastPortStatus!!.setHeading(((characteristic.value[5].toUByte().toInt() shl 8) + characteristic.value[4]).toShort())
                lastPortStatus!!.setHue(
                    ((characteristic.value[6].toUByte().toInt() and 0xFF) * 1.4).toUInt()
                        .toUShort()
                )

                if (ports < lastPortStatus!!.ports.size) {
                    if (vexPortDeviceID((characteristic.value[7].toInt() and 0xF0).toUByte()) == vexPortDeviceID.Motor) {
                        val s = vexProgramMotorPortStatus()
                        s.setPosition(
                            ((characteristic.value[11].toUByte().toInt() and 0xFF) shl 24) +
                                    ((characteristic.value[10].toUByte().toInt() and 0xFF) shl 16) +
                                    ((characteristic.value[9].toUByte().toInt() and 0xFF) shl 8) +
                                    (characteristic.value[8].toUByte().toInt() and 0xFF)
                        )
                        s.setVelocity(
                            (((characteristic.value[13].toUByte().toInt() and 0xFF) shl 8) +
                                    characteristic.value[12]).toShort()
                        )
                        s.setCurrent((((characteristic.value[15].toUByte().toInt() and 0xFF) shl 8) + characteristic.value[14]).toShort())
                        s.setAbsoluteAngle(
                            (((characteristic.value[17].toUByte().toInt() and 0xFF) shl 8) +
                                    characteristic.value[16]).toShort().toUShort()

                        )
                        s.setModeBits(characteristic.value[18].toUByte())
                        s.setFlags(characteristic.value[19].toUByte())
                        lastPortStatus!!.ports.set(ports, s);
                    } else if (vexPortDeviceID((characteristic.value[7].toInt() and 0xF0).toUByte()) == vexPortDeviceID.Magnet) {
                        val s = vexProgramMagnetPortStatus()
                        s.setOnTime(
                            (((characteristic.value[11].toUByte().toInt() and 0xFF) shl 24) +
                                    ((characteristic.value[10].toUByte().toInt() and 0xFF) shl 16) +
                                    ((characteristic.value[9].toUByte().toInt() and 0xFF) shl 8) + characteristic.value[8].toInt()).toUInt()
                        )
                        s.setPower(characteristic.value[12]);
                        s.setBoostPowerSetting(characteristic.value[13]);
                        s.setFlags(characteristic.value[14].toUByte());

                        lastPortStatus!!.ports.set(ports, s);
                    } else if (vexPortDeviceID((characteristic.value[7].toInt() and 0xF0).toUByte()) == vexPortDeviceID.Bumper) {
                        val s = vexProgramBumperPortStatus()
                        s.setPower(characteristic.value[8])
                        s.setFlags(characteristic.value[9].toUByte())
                        s.setAnalogReading(((characteristic.value[5].toUByte().toInt() shl 8) + characteristic.value[4]).toShort().toUShort())
                        lastPortStatus!!.ports.set(ports, s);
                    } else if (vexPortDeviceID((characteristic.value[7].toInt() and 0xF0).toUByte()) == vexPortDeviceID.Unknown) {
                        val s =
                            vexProgramEmptyPortStatus()
                        lastPortStatus!!.ports.set(ports, s);
                    }
                    scopePool.execute {
                        getDelegate()!!.didUpdateProgramBotStatus(this@VEXBLEDeviceManager,lastPortStatus!!)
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
                getDelegate()!!.didUpdateCoderStatus(this@VEXBLEDeviceManager, s)
            }
        } else if (characteristic.uuid.toString() == Device.VEXCoderCommandChar.toString() ){
            if(characteristic.value.size < 3)
                return
            val cmd = characteristic.value[0].toUByte()
            if(cmd == ProgramConst.CODER_CMD_CODER_READ_REG) {
                if(characteristic.value[1] >= 1 &&
                    characteristic.value.size >= 3 + characteristic.value[1].toUByte().toInt()) {
                    val reg:UByte = characteristic.value[2].toUByte();
                    val data:kotlin.UByteArray = characteristic.value.copyOf().asUByteArray().sliceArray(IntRange(3,2 + characteristic.value[1].toUByte().toInt()));
                    scopePool.execute {
                        getDelegate()!!.didReadCoderReg(this@VEXBLEDeviceManager, reg, data)
                    }
                }
            } else if(cmd == ProgramConst.PROG_CMD_SET_BOT_NAME){
                if(characteristic.value[1] >= 1) {
                    val ackStatus = vexAckValue( characteristic.value[2].toUByte())
                    scopePool.execute {
                        getDelegate()!!.didReceiveAckStatus(this@VEXBLEDeviceManager, ackStatus ?: vexAckValue.genericError, characteristic.value[0], 0)
                    }
                }
            } else if(cmd == ProgramConst.CODER_CMD_SET_USER_SETTINGS){
                if(characteristic.value[1] >= 1) {
                    if(characteristic.value[2] == 0.toByte()) {
                        Log.d("VEXBLEDeviceManager","Coder User Setting Set Success.")
                        scopePool.execute {
                            getDelegate()!!.didUpdateUserSettings(this@VEXBLEDeviceManager, vexUserSettingsUpdateStatus.SUCCESS)
                        }
                    } else {
                        Log.d("VEXBLEDeviceManager","Coder User Getting Set Failed Error: ${characteristic.value[2]}")
                        CurrentCoderUserSettings = null
                        scopePool.execute {
                            val error:vexUserSettingsUpdateStatus = vexUserSettingsUpdateStatus(characteristic.value[2].toUByte()) ?: vexUserSettingsUpdateStatus.ERROR_UNKNOWN
                            getDelegate()!!.didUpdateUserSettings(this@VEXBLEDeviceManager, error)
                        }
                    }
            
                }
            } else if (cmd == ProgramConst.CODER_CMD_GET_USER_SETTINGS) {
                val status:Byte = characteristic.value[1]
                val settingsVersion = characteristic.value[2].toUByte()
                if(settingsVersion == getUserPrefsVersion(vexProductTypes.VEX_Coder,ConnectedDevice.Version()) ){
                    if (status > 7 && characteristic.value.size > 9) {
                        if(CurrentCoderUserSettings == null) {
                            CurrentCoderUserSettings = CoderUserSettings()
                        }

                        CurrentCoderUserSettings?.setCommandOnBoot(vexCoderCommandState(characteristic.value[3].toUByte()))
                        CurrentCoderUserSettings?.setConnectToPair(characteristic.value[4] != 0x00.toByte())
                        CurrentCoderUserSettings?.setIdleTimeout((((characteristic.value[9].toInt() shl 24) + (characteristic.value[8].toInt() shl 16) + (characteristic.value[7].toInt() shl 8)) + characteristic.value[6].toInt() ).toUInt())
                        scopePool.execute {
                            getDelegate()!!.didUpdateUserSettings(this@VEXBLEDeviceManager, vexUserSettingsUpdateStatus.SUCCESS)
                        }

                    } else {
                        CurrentCoderUserSettings = null
                        scopePool.execute {
                            getDelegate()!!.didUpdateUserSettings(this@VEXBLEDeviceManager, vexUserSettingsUpdateStatus.PARSE_ERROR)
                        }
                    }
                } else {
                    CurrentCoderUserSettings = null
                    scopePool.execute {
                        getDelegate()!!.didUpdateUserSettings(this@VEXBLEDeviceManager, vexUserSettingsUpdateStatus.VERSION_ERR)
                    }
                }
            }
        }else if (characteristic.uuid.toString() == Device.VEXSensorRegWriteChar.toString() ){
            if(characteristic.value.size < 4)
                return
            
            val s = vexSensorRegValue()
            s.setFlags(characteristic.value[0].toUByte())
            s.setDeviceAddress(characteristic.value[1].toUByte())
            s.setRegisterAddress(characteristic.value[2].toUByte())
            s.setDataLen(characteristic.value[3].toUByte())

            // Last data index, clamped when the declared length runs past the received bytes
            val len = if((s.dataLen + 4u) > (characteristic.value.size - 4).toUInt()) {(characteristic.value.size.toUByte()-4u).toUByte().toInt()} else {(s.dataLen + 4u).toInt()};

            s.setData(characteristic.value.sliceArray(IntRange(4,len)).copyOf().asUByteArray())
            lastSensorRegValue = s
            scopePool.execute {
                getDelegate()!!.didUpdateSensorReg(this@VEXBLEDeviceManager, s)
            }
        } else if (characteristic.uuid.toString() == Device.OADImgIDChar.toString() || characteristic.uuid.toString() == Device.OADImgIDCharV2.toString()){
            Log.d("VEXBLEDeviceManager","ID Bytes transferred (OADImgIDChar): ${characteristic.value.size}")


            if (characteristic.value.isNotEmpty() && characteristic.value[0] == 0x00.toByte() ) {
                val s = ubyteArrayOf(3.toUByte());
                writeCharacteristic_3i1aYTA(oadImgCtrlChar!!, s, 1);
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
}
