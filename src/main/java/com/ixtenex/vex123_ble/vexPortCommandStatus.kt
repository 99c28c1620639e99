package com.ixtenex.vex123_ble

/// <summary>
/// Assigned by VEX.
/// </summary>
open class vexPortCommandStatus {
    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    var PortNumber: UByte = 0u
    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    var DeviceID: UByte = 0u
    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    var ActiveCommand: UByte = 0u
    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    var UpdateCounter: UByte = 0u


}
