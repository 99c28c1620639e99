/*
 * Holds fixed Bluetooth LE identifiers as companion-object constants: service UUIDs, each followed
 * by the characteristic UUIDs grouped under it, plus a notify MTU of 20 and the end-of-message
 * marker string. Nothing here is computed at runtime. Each UUID is parsed from text by
 * UUID.fromString when the companion object is first initialized, and that call throws
 * IllegalArgumentException on malformed text. Callers read these values directly, with no call
 * order required.
 */
package com.ixtenex.vex123_ble

import java.util.UUID

// VEX设备的蓝牙服务和特征UUID
class Device {
    // 伴生对象，模拟Java的static/final，存放常量
    companion object {
        // 通知最大传输单元
        const val notifyMTU: Int = 20
        // ===== V5设备相关服务和特征UUID =====
        // V5设备数据服务
        val V5DataService: UUID = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb13d5")
        // V5设备管理员接收特征
        val RXBrainAdminChar: UUID = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb13f5")
        // V5设备管理员发送特征
        val TXBrainAdminChar: UUID = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb1306")
        // V5设备用户接收特征
        val RXBrainUserChar: UUID = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb1326")
        // V5设备用户发送特征
        val TXBrainUserChar: UUID = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb1316")
        // V5设备锁定接收特征
        val RXBrainLockChar: UUID = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb13e5")

        // ===== 传感器服务和特征UUID =====
        val VEXSensorService: UUID = UUID.fromString("6faa6911-9200-49a0-a353-6152c5930ec5")
        /**
         * Sensor characteristics reuse the sensor service's base UUID and change only the first
         * group. The service is 6faa6911, so the status characteristic is 6faa6920 and the port
         * details characteristic is 6faa6925.
         */
        val VEXSensorStatusShortChar: UUID = UUID.fromString("6faa6920-9200-49a0-a353-6152c5930ec5")
        val VEXSensorGyroDetailsChar: UUID = UUID.fromString("6faa6921-9200-49a0-a353-6152c5930ec5")
        val VEXSensorGryoCMDChar: UUID = UUID.fromString("6faa6922-9200-49a0-a353-6152c5930ec5")
        val VEXSensorRegWriteChar: UUID = UUID.fromString("6faa6923-9200-49a0-a353-6152c5930ec5")
        val VEXSensorPortDetailsChar: UUID = UUID.fromString("6faa6925-9200-49a0-a353-6152c5930ec5")

        // ===== 程序相关服务和特征UUID =====
        val VEXProgramService: UUID = UUID.fromString("6faa5911-9200-49a0-a353-6152c5930ec5")
        /**
         * Program characteristics follow the same scheme under service 6faa5911, running from
         * 6faa5920 to 6faa5925.
         */
        val VEXProgramCommandChar: UUID = UUID.fromString("6faa5920-9200-49a0-a353-6152c5930ec5")
        val VEXProgramStatusChar: UUID = UUID.fromString("6faa5921-9200-49a0-a353-6152c5930ec5")
        val VEXProgramBotStatusChar: UUID = UUID.fromString("6faa5922-9200-49a0-a353-6152c5930ec5")
        val VEXProgramBotConfigChar: UUID = UUID.fromString("6faa5923-9200-49a0-a353-6152c5930ec5")
        val VEXProgramSensorStatusChar: UUID = UUID.fromString("6faa5924-9200-49a0-a353-6152c5930ec5")
        val VEXProgramPortCmdStausChar: UUID = UUID.fromString("6faa5925-9200-49a0-a353-6152c5930ec5")

        // ===== 射频测试服务和特征UUID =====
        val VEXRFTestService: UUID = UUID.fromString("6faa4911-9200-49a0-a353-6152c5930ec5")
        /**
         * The RF test service exposes a single characteristic here, 6faa4920 under service
         * 6faa4911.
         */
        val VEXRFTestCmdChar: UUID = UUID.fromString("6faa4920-9200-49a0-a353-6152c5930ec5")

        // ===== Coder服务和特征UUID =====
        val VEXCoderService: UUID = UUID.fromString("6faa7911-9200-49a0-a353-6152c5930ec5")
        /**
         * The Coder characteristics 6faa7920 and 6faa7921 sit under service 6faa7911.
         */
        val VEXCoderStatusChar: UUID = UUID.fromString("6faa7920-9200-49a0-a353-6152c5930ec5")
        val VEXCoderCommandChar: UUID = UUID.fromString("6faa7921-9200-49a0-a353-6152c5930ec5")

        // ===== 新版复位服务和特征UUID =====
        val NewResetService: UUID = UUID.fromString("0113de02-7a5e-11e8-adc0-fa7ae01bbebc")
        /**
         * This UUID uses a different base from the 6faa family, so it cannot be built by swapping
         * the first group of the shared base.
         */
        val NewResetCharacteristic: UUID = UUID.fromString("0113e104-7a5e-11e8-adc0-fa7ae01bbebc")

        // ===== 空中升级（OAD）服务和特征UUID =====
        val OADService: UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000")
        /**
         * These first OAD UUIDs share the f000xxxx-0451-4000-b000-000000000000 base, with
         * characteristics ffc1, ffc2 and ffc5 under service ffc0.
         */
        val OADImgIDChar: UUID = UUID.fromString("f000ffc1-0451-4000-b000-000000000000")
        val OADImgBlockChar: UUID = UUID.fromString("f000ffc2-0451-4000-b000-000000000000")
        val OADImgCtrlChar: UUID = UUID.fromString("f000ffc5-0451-4000-b000-000000000000")

        /**
         * The second OAD set repeats the ffc0, ffc1, ffc2 and ffc5 low digits on the 6faa base.
         * Its UUIDs therefore differ from the first set, and a lookup has to use constants from
         * the set the device exposes.
         */
        val OADServiceV2: UUID = UUID.fromString("6faaffc0-9200-49a0-a353-6152c5930ec5")
        val OADImgIDCharV2: UUID = UUID.fromString("6faaffc1-9200-49a0-a353-6152c5930ec5")
        val OADImgBlockCharV2: UUID = UUID.fromString("6faaffc2-9200-49a0-a353-6152c5930ec5")
        val OADImgCtrlCharV2: UUID = UUID.fromString("6faaffc5-9200-49a0-a353-6152c5930ec5")

        // ===== 驱动服务和特征UUID =====
        val VEXDriverService: UUID = UUID.fromString("6faa2911-9200-49a0-a353-6152c5930ec5")
        /**
         * Unlike the sensor and program groups, driver characteristic first groups do not follow
         * the service's 2911 pattern. For example, 6faa5ec2 and 6faafbbb have to be used exactly
         * as listed.
         */
        val VEXDriverBotStatChar: UUID = UUID.fromString("6faa5ec2-9200-49a0-a353-6152c5930ec5")
        val VEXDriverGyroStatChar: UUID = UUID.fromString("6faafbbb-9200-49a0-a353-6152c5930ec5")
        val VEXDriverShockStatChar: UUID = UUID.fromString("6faa5bb6-9200-49a0-a353-6152c5930ec5")
        val VEXDriverDPadChar: UUID = UUID.fromString("6faa8824-9200-49a0-a353-6152c5930ec5")
        val VEXDriverBotConfigChar: UUID = UUID.fromString("6faa635a-9200-49a0-a353-6152c5930ec5")
        val VEXDriverDeviceInfoChar: UUID = UUID.fromString("6faabb19-9200-49a0-a353-6152c5930ec5")

        // ===== 设备信息服务和特征UUID =====
        val DevInfoService: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
        /**
         * These use the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb. The service is
         * 180a, the standard Device Information service, and 2a23 through 2a28 are its standard
         * 16-bit characteristic identifiers.
         */
        val DevInfoFirmwareChar: UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")
        val DevInfoSoftwareChar: UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb")
        val DevInfoSystemIDChar: UUID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb")
        val DevInfoModelNumberChar: UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")
        val DevInfoSerialNumberChar: UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")
        val DevInfoHardwareRevChar: UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb")
        /**
         * These two keep the Bluetooth base but use the 16-bit values 6a50 and 6a51 rather than
         * the 2axx values above.
         */
        val DevInfoLogChar: UUID = UUID.fromString("00006a50-0000-1000-8000-00805f9b34fb")
        val DevInfoStatusChar: UUID = UUID.fromString("00006a51-0000-1000-8000-00805f9b34fb")

        // 结束标记字符串
        val EOM: String = "{{{EOM}}}"
    }
}
