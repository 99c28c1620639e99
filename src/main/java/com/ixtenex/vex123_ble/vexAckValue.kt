/*
 * Maps an acknowledgement byte to a result. invoke returns genericError for any byte other than
 * 118 or 0xFF; for example, vexAckValue(0u) gives genericError.
 */
package com.ixtenex.vex123_ble

enum class vexAckValue(val rawValue: UByte)
{
    success(118.toUByte()),
    genericError(0xFF.toUByte());

    companion object
    {
        operator fun invoke(rawValue: UByte): vexAckValue
        {
            val values = vexAckValue.values()
            return values.firstOrNull{it.rawValue == rawValue} ?: genericError
        }
    }
}
