package com.ixtenex.vex123_ble

import java.nio.ByteBuffer
import java.nio.ByteOrder

class PuckUtils {
    companion object {
        /**
         * Big-endian: the first byte ends up most significant, so [0x01, 0x02] gives 0x0102.
         * Each byte is taken unsigned, so 0x80 and above set no higher bits.
         * Beyond four bytes, the earliest bytes are shifted out.
         */
        fun byteToUInt32(bytes: ByteArray): UInt {
            var temp = 0u
            for (a in bytes){
                temp = ((temp shl 8) or a.toUByte().toUInt())
            }
            return temp
        }

        /**
         * Little-endian: index 0 is the least significant byte, so [0x02, 0x01] gives 0x0102.
         */
        fun byteToInt32(bytes: UByteArray): Int {
            var temp = 0x0
            for (i in bytes.indices) {
                temp = temp or (bytes[i].toInt() shl (8 * i))
            }
            return temp
        }

        /**
         * Writes the four bytes least significant first, so 0x01020304 becomes [04, 03, 02, 01].
         */
        fun UInt32toBytes(value: UInt): UByteArray {
            val bb = ByteBuffer.allocate(4)
            bb.order(ByteOrder.LITTLE_ENDIAN)
            bb.putInt(value.toInt())
            return bb.array().toUByteArray()
        }
        fun UInt16toBytes(value: UShort): UByteArray {
            val bb = ByteBuffer.allocate(2)
            bb.order(ByteOrder.LITTLE_ENDIAN)
            bb.putShort(value.toShort())
            bb.array().toUByteArray()
            return bb.array().toUByteArray()
        }
    }
}
