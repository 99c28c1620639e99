/*
 * Holds robot user settings, which default to an idle timeout of 300000 and a volume of 15.
 */
package com.ixtenex.vex123_ble

class vex123RobotUserSettings
{
    var IdleTimeout: UInt
    var SoundVolume: UByte = 0u

    init {
        IdleTimeout = 300000u
        SoundVolume = 15u
    }
}
