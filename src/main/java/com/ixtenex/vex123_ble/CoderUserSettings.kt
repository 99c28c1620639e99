/*
 * Holds coder options: idle timeout (30u*1000u = 30000), pair-on-connect flag and a boot command.
 */
package com.ixtenex.vex123_ble

class CoderUserSettings {
    var IdleTimeout: UInt = 30u*1000u
    var ConnectToPair: Boolean = true
    var CommandOnBoot: vexCoderCommandState = vexCoderCommandState.Nothing
}
