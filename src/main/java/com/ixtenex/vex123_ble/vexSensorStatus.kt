/*
 * Captures one set of sensor readings (color channels, hue, five proximity values, orientation,
 * heading, flags and a floor value) as mutable properties.
 */
package com.ixtenex.vex123_ble

/**
 * Arguments are positional and many share a type, so swapping neighbours such as pru and prd still
 * compiles.
 */
class vexSensorStatus(red: UShort, grn: UShort, blu: UShort, clr: UShort, hue: UShort, prx: UByte, pru: UByte, prd: UByte, prl: UByte, prr: UByte, pit: Short, rol: Short, yaw: Short, head: Int, sf: UByte, fsv: UShort) {
    var Red = red
    var Green = grn
    var Blue = blu
    var Clear = clr
    var Hue = hue
    var Proximity = prx
    var ProxUp = pru
    var ProxDown = prd
    var ProxLeft = prl
    var ProxRight = prr
    var Pitch = pit
    var Roll = rol
    var Yaw = yaw
    var AbsHeading = head
    var SensorFlags = sf
    var FloorSensorVal = fsv
}
