package com.ixtenex.vex123_ble

/**
 * Off is the starting state, and the states run in order from Off to Connected.
 */
enum class vexConnectionState(val rawValue: Byte)
{
    Off(0x00),          // bluetooth is turned off, or inactive
    Scanning(0x01),     // Peripheral was not found
    Connecting(0x02),
    Connected(0x03);
}
