/*
 * Maps a raw byte to a coder command state. invoke falls back to Nothing for any byte above 0x02;
 * for example, 0x05u gives Nothing.
 */
package com.ixtenex.vex123_ble

enum class vexCoderCommandState(val rawValue: UByte)
{
    Nothing(0x00u), // No State Set
    Play(0x01u),
    Pause(0x02u);

    companion object
    {
        operator fun invoke(rawValue: UByte): vexCoderCommandState
        {
            val values = vexCoderCommandState.values()
            return values.firstOrNull{it.rawValue == rawValue} ?: Nothing
        }
    }
}
