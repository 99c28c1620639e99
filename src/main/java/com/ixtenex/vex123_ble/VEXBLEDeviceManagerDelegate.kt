/*
 * Declares the callbacks a listener implements to hear from a VEXBLEDeviceManager about connection
 * state, discovered devices, signal strength, device info, firmware update progress and result,
 * and robot and coder status. Each callback takes the manager as its first argument, so one
 * listener can serve several managers and tell which one called.
 */
package com.ixtenex.vex123_ble

interface VEXBLEDeviceManagerDelegate
{
    fun didUpdateState(deviceMgr: VEXBLEDeviceManager, state: vexConnectionState)
    fun didDiscoverDevice(deviceMgr: VEXBLEDeviceManager, device: vexDevice)

    fun didUpdateRssi( deviceMgr: VEXBLEDeviceManager, rssi : Byte )
    fun didUpdateDeviceInfo(deviceMgr: VEXBLEDeviceManager, deviceInfo: vexDeviceInfo)
    fun showUpdateProgress(deviceMgr: VEXBLEDeviceManager, progress : Byte)
    fun didCompleteFWUpdateWith(deviceMgr: VEXBLEDeviceManager, status: vexFWUpdateStatus)

    fun didUpdateGyro(deviceMgr: VEXBLEDeviceManager, data: vexGyroDetails)
    fun didUpdatePortDetails(deviceMgr: VEXBLEDeviceManager, data: Array<vexPortDetails>)

    // Sensor Commands
    fun didUpdateSensorReg(deviceMgr: VEXBLEDeviceManager, regValue: vexSensorRegValue)
    fun didUpdateSensor(deviceMgr: VEXBLEDeviceManager, status: vexSensorStatus)
    fun didUpdateProgramBotStatus(deviceMgr: VEXBLEDeviceManager, status: vexBotStatus)
    fun didUpdatePortCommand(deviceMgr: VEXBLEDeviceManager, status: vexBotCommandStatus)

    // Coder Commands
    fun didUpdateCoderStatus(deviceMgr: VEXBLEDeviceManager, status: vexCoderStatus)
    fun didReadRobotConfig(deviceMgr: VEXBLEDeviceManager, config: vexProgramPortConfig)

    fun didUpdateUserSettings(deviceMgr: VEXBLEDeviceManager, status: vexUserSettingsUpdateStatus)
    // If ackStatus was built with vexAckValue(raw), genericError stands both for a 0xFF byte and
    // for any byte other than 118, because that lookup falls back to genericError.
    fun didReceiveAckStatus(deviceMgr: VEXBLEDeviceManager, ackStatus: vexAckValue, commandID: Byte, ackData: Int)

    fun didUpdateProgramSensor(deviceMgr: VEXBLEDeviceManager, status: vexProgramSensorStatus)
    fun didUpdateProgramStatus(deviceMgr: VEXBLEDeviceManager, status: vexProgramStatus)
    fun didReadCoderReg(deviceMgr: VEXBLEDeviceManager, addr: UByte, values: UByteArray)
}
