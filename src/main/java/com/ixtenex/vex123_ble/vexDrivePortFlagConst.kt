/*
 * Holds the drive port disable bit, mask 2, read through an instance.
 */
package com.ixtenex.vex123_ble

class vexDrivePortFlagConst
{
    val FLAG_DISABLE        : Byte = 0b00000010
}
