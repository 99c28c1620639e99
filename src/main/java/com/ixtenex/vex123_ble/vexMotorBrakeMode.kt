/*
 * Names the motor stop behaviours by type byte, 1 through 3.
 */
package com.ixtenex.vex123_ble

enum class vexMotorBrakeMode
    (val type: Byte) {
    BRAKE(0x01),
    COAST(0x02),
    HOLD(0x03)
}
