package com.ixtenex.vex123_ble

/**
 * Base for the per-device detail classes, which add fields on top of these four header bytes.
 */
open class vexPortDetails {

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
    var ValueType: UByte = 0u
    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    var PortFlags: UByte = 0u

}
