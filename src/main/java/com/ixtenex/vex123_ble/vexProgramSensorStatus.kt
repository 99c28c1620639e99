/*
 * Groups orientation, accelerometer, gyro, floor, brightness, hue and proximity readings into
 * mutable fields, each starting at zero until assigned.
 */
package com.ixtenex.vex123_ble

class vexProgramSensorStatus {
    var Pitch: Short = 0
    var Roll: Short = 0
    var Yaw: Short = 0
    var AccX: Short = 0
    var AccY: Short = 0
    var AccZ: Short = 0
    var GyroX: Short = 0
    var GyroY: Short = 0
    var GyroZ: Short = 0
    var Floor: UShort = 0u
    var Brightness: UByte = 0u
    var Hue: UShort = 0u
    var Proximity: UByte = 0u
}
