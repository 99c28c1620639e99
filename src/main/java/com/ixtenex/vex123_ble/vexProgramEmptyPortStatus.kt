package com.ixtenex.vex123_ble

/// <summary>
/// VEX PROGRAM Empty Port Status
/// </summary>
class vexProgramEmptyPortStatus :vexProgramPortStatus() {
}
