/*
 * Groups three Acc, three Gyro and three angle values as shorts, with AbsHeading as an Int.
 */
package com.ixtenex.vex123_ble

class vexGyroDetails (

    var AccX : Short,
    var AccY : Short,
    var AccZ : Short,
    var GyroX : Short,
    var GyroY : Short,
    var GyroZ : Short,
    var Pitch : Short,
    var Roll : Short,
    var Yaw : Short,
    var AbsHeading : Int
)
