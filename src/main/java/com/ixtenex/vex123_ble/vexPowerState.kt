package com.ixtenex.vex123_ble

/// <summary>
/// Assigned by VEX.
/// </summary>
enum class vexPowerState(val rawValue: UByte)  {
    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    Off(0u),
    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    Bootload(1u),
    /// <summary>
    /// Assigned by VEX.
    /// </summary>
    Reboot(2u);

    companion object {
        /**
         * Any byte other than 0, 1 or 2 gives Off.
         */
        operator fun invoke(rawValue: UByte) = values().firstOrNull { it.rawValue == rawValue } ?: Off
    }
}
