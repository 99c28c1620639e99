package com.ixtenex.vex123_ble

import kotlin.UByte

class VEXFirmwareVersion(var major: UByte, var minor: UByte, var build: UByte, var beta: UByte)
{

    /// <summary>
    /// Returns a string in the format of "{major}.{minor}.{build}.B{beta}"
    /// </summary>
    /// <returns>string in the format of "{major}.{minor}.{build}.B{beta}"</returns>
    fun toStringFormat() : String
    {
        // The fields are already UByte, so these conversions keep them as is and print as 0 to 255
        // rather than signed.
        val ubeta = beta.toUByte()
        val ubuild = build.toUByte()
        val uminor = minor.toUByte()
        val umajor = major.toUByte()

        // For example 1.2.3 with beta 4 gives "1.2.3.B4"; a release build shows "B0".
        return "$umajor.$uminor.$ubuild.B$ubeta"
    }
}
