package com.ixtenex.vex123_ble

/// <summary>
/// Assigned by VEX.
/// </summary>
class vexPortMotorDetails : vexPortDetails() {

    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    var Timestamp: UInt = 0u
    /**
     * Velocity and Position are 32-bit, while the error, target and command fields below are
     * 16-bit.
     */
    var Velocity: Int = 0
    var Position: Int = 0
    var PositionError: Short = 0
    var VelocityError: Short = 0
    var TargetPosition: Short = 0
    var TargetVelocity: Short = 0
    var CommandVelocity: Short = 0
    var MotorI: Short = 0

    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    var MotorMode: UByte = 0u
    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    var PWM: Byte = 0


}
