package com.ixtenex.vex123_ble

import android.util.Log

// A class to extract and prepare data from the .hex file to be written out over the air

private const val HEX_CHARS = "0123456789ABCDEF"
/**
 * Each pair of hex chars becomes one byte, high nibble first.
 */
fun String.hexStringToByteArray() : ByteArray {
    val result = ByteArray(length / 2)
    for (i in 0 until length step 2) {
        val firstIndex = HEX_CHARS.indexOf(this[i])
        val secondIndex = HEX_CHARS.indexOf(this[i + 1])

        val octet = firstIndex.shl(4).or(secondIndex)
        result[i.shr(1)] = octet.toByte()
    }

    return result
}

class FirmwareImage(hexString: String) {
    val TAG = "FirmwareImage"

    enum class ImgType(val rawValue: Int) {
        EFL_OAD_IMG_TYPE_PERIST(0),
        EFL_OAD_IMG_TYPE_APP(1),
        EFL_OAD_IMG_TYPE_NONE(0xFF);

        companion object {
            /**
             * Any value not listed maps to EFL_OAD_IMG_TYPE_NONE instead of failing.
             */
            operator fun invoke(rawValue: Int) = ImgType.values().firstOrNull { it.rawValue == rawValue } ?: EFL_OAD_IMG_TYPE_NONE
        }
    }

    enum class RecordType(value: Int) { DATA(0x00), // lengthed data record
        EOF(0x01), // end-of-file
        EXT_SEG_ADDR(0x02), // external segment address
        START_SEG_ADDR(0x03), // start segment address
        EXT_LIN_ADDR(0x04), // extended linear address
        START_LIN_ADDR(0x05.toByte().toInt()); // start linear addres

        companion object {
            fun fromValue(value: Int) = when (value) {
                0x00 -> DATA
                0x01 -> EOF
                0x02 -> EXT_SEG_ADDR
                0x03 -> START_SEG_ADDR
                0x04 -> EXT_LIN_ADDR
                0x05.toByte().toInt() -> START_LIN_ADDR
                else -> null
            }
        }
    }

    val OAD_BLOCK_SIZE = 16
    val HAL_FLASH_WORD_SIZE = 4

    // the following members imitate the firmware image header structure
    var crc0  :  Int = 0
    var crc1  :  Int = 0
    var ver   :  Int = 0
    var len   :  Int = 0
    val uid   : UByteArray = UByteArray(4) { 0x45.toUByte() }
    var addr  :  UInt = 0u
    var imgType : ImgType = ImgType.EFL_OAD_IMG_TYPE_NONE

    // all other fields
    var data  : UByteArray = ubyteArrayOf() // image data from the hex file
    var imgBaseAddr : UInt = 0u // base address of the image
    var AllGood = false

    var iBlocks : Int = 0 // index counter
    var nBlocks : Int = 0 // number of blocks to send


    var lastBlock = false


    init {
        invoke(hexString)
    }

    private operator fun invoke(hexString: String) {
        val lines = generateLines(hexString)
        AllGood = parseLines(lines)
        if (data.isEmpty()) { AllGood = false}
        len = data.size / 4 // length in 4 byte words, discarding the remainder of data
        crc1 = 0xffff
        // calcImageCRC reads len, so len must be assigned before this call; on empty data the CRC
        // comes back as -1.
        crc0 = calcImageCRC(0,data)
        resetProgress()
    }

    fun resetProgress() { // call before starting or restarting upload
        iBlocks = 0
        // Four 4-byte words per 16-byte block, so len 1000 words gives 250 blocks.
        nBlocks = len/(OAD_BLOCK_SIZE/HAL_FLASH_WORD_SIZE) // if last block not full it will be skipped
    }

    fun nextBlock() : UByteArray? { // returns null when all blocks sent
        // block() also sets iBlocks to the requested number, so the increment below always leaves
        // it one past the block just fetched.
        val block = block(iBlocks)
        iBlocks += 1
        return block
    }

    // Extract the block from the hex data
    fun block(blockNum: Int) : UByteArray? {
        // Bytes 0-1 hold the block number little-endian, bytes 2-3 stay zero, and payload starts
        // at byte 4. Example: block 3 carries data bytes 48..63.
        if (blockNum < nBlocks) {
            iBlocks = blockNum
            val data2Send = UByteArray(OAD_BLOCK_SIZE + 4)
            data2Send[0] = (blockNum and (0xff)).toUByte()
            data2Send[1] = (blockNum shr 8 and (0xff)).toUByte()
            val range = blockNum * OAD_BLOCK_SIZE until blockNum * OAD_BLOCK_SIZE + OAD_BLOCK_SIZE

            data.sliceArray(range).copyInto(data2Send,4,0,OAD_BLOCK_SIZE)
            return data2Send
        } else { return null }
    }

    // Extract a block of blockSize bytes (including 4 block number bytes) from the hex data
    fun block(blockNum: Int, blockSize: Int) : UByteArray? {
        // Once the shortened final block has been returned, lastBlock stays true and every later
        // call returns null, whatever blockNum is.
        if (!lastBlock) {
            // Each block carries blockSize - 4 payload bytes. Example: blockSize 244 gives 240, so
            // block 2 covers bytes 480..719.
            var endIndex = (blockNum + 1) * (blockSize - 4); // start + blockSize - 4
            if (endIndex > data.size) { endIndex = data.size; lastBlock = true }
            val startIndex = blockNum * (blockSize - 4)  // payload less 4 block number bytes

            val range = startIndex..<endIndex

            // insert 4 block number bytes in little-endian order
            val data2Send = UByteArray(4 + range.count())
            data2Send[0] = (blockNum and 0xFF).toUByte()
            data2Send[1] = (blockNum shr 8 and 0xFF).toUByte()
            data2Send[2] = (blockNum shr 16 and 0xFF).toUByte()
            data2Send[3] = (blockNum shr 24 and 0xFF).toUByte()

            data.sliceArray(range).copyInto(data2Send,4,0,range.count())

            return data2Send
        } else {  return null  }
    }

    private fun generateLines(string: String) : List<String> {
        // Make an array based on the hex file lines
        return string.lines().filter { it.isNotEmpty() }
    }


    private fun parseLines(lines: List<String>) : Boolean {
        var lastAddress : UInt? = null
        var extAddress = 0
        // Analyze each record and dispatch to the type-specific method
        for (line in lines) {
            // Record layout after ':' is count (chars 1-2), 16-bit address (3-6), type (7-8), then
            // count*2 data chars from 9.
            val cnt = line.slice(IntRange(1,2)).toInt(16)
            // An unknown or unsupported record type stops parsing with false, keeping the data
            // gathered so far.
            val recordType = RecordType.fromValue(line.slice(IntRange(7,8)).toInt(16)) ?: return false
            when (recordType) {
                RecordType.DATA -> {
                    val loAddress = line.slice(IntRange(3, 6)).toInt(16) // 2-byte address within 64k segment

                    // extAddress already holds the upper 16 bits from the last type-04 record.
                    val address = (extAddress + loAddress).toUInt()
                    // insert filler for discontinous sections
                    if (lastAddress != null) {
                        if (lastAddress < address) {
                            // A gap between records is padded with 0xFF so that a byte's offset in
                            // data equals its address minus imgBaseAddr.
                            data = data + UByteArray((address - lastAddress).toInt()) { 0xFF.toUByte() }
                        }
                    } else { addr = address / 4u
                            imgBaseAddr = address }

                    val dataString = line.slice(IntRange(9, cnt*2+9-1)) // the desired data is in the subString
                    val bytes = dataString.hexStringToByteArray().toUByteArray()
                    data = data + bytes
                    lastAddress = address + bytes.size.toUInt()
                }
                RecordType.EXT_LIN_ADDR -> { // remember the extended address section
                    val extendedAddressString = line.slice(IntRange(9, 12))
                    // Only the first 4 hex chars are used, shifted into bits 16..31.
                    extAddress = extendedAddressString.toInt(16) shl 16
                }
                RecordType.EOF -> {} // do nothing

                else -> return false // return immediately if the record-type not supported
            }
        }
        // we have the data, now get the raw value of the image type
        if (data.size > 19) {
            // The image type is read from byte 18 of the image header; unknown values map to
            // EFL_OAD_IMG_TYPE_NONE.
            imgType = ImgType(data[18].toInt().and(0xFF))
        }
        return true
    }

    fun printHdr() {
        Log.d(TAG, "FwUpdateActivity_CC26xx ImgHdr.len = " +  len +" ")
        Log.d(TAG,"FwUpdateActivity_CC26xx ImgHdr.ver = $ver")
        Log.d(TAG,"FwUpdateActivity_CC26xx ImgHdr.imgType = $imgType")
        Log.d(TAG, "FwUpdateActivity_CC26xx " + imgIdentifyRequestData().toString())
    }

    // CRC-16 step with polynomial 0x1021, feeding one byte bit by bit
    private fun crc16(startCrc: Int, startVal: Int) : Int {
        var valueToAdd = startVal
        var crc = startCrc
        repeat(8) {
            val needsXOR = (crc and 0x8000) == 0x8000
            crc = crc shl 1
            if ((valueToAdd and 0x80) == 0x80) {
                crc = crc or 1
            }
            if (needsXOR) {
                crc = crc xor 0x1021
            }
            valueToAdd = valueToAdd shl 1
        }

        return crc
    }

    /**
     * CRC over the image in 4096-byte pages, skipping the first 4 bytes (the CRC placeholder) and
     * stopping after len*4 bytes, then feeding two zero bytes so the shift-in CRC is flushed.
     * Example: len = 2048 words gives endPage 2 and bytesLastPage 0, so bytes 4..8191 are hashed.
     */
    private fun calcImageCRC(startPage: Int, data: UByteArray) : Int{
        val pageSize = 4096
        val startAddress = startPage*pageSize
        val crcPlaceHolderSize = 4
        val lenOfImage = len
        val lastPageToCompletePage = lenOfImage/1024
        val bytesLastPage = (lenOfImage-lastPageToCompletePage*1024)*4

        val endPage = lastPageToCompletePage+startPage
        var crc = 0x0000
        var byteToCRC: Int

        if (data.isEmpty()) { return -1 }
        var ulPageCalc = startPage
        var ulAddress = startAddress

        while (true) {
            var ul = 0
            while (ul < pageSize)
            {
                if(ulPageCalc == startPage && ul == 0)
                {
                    // Advances to 3 here and the ul++ below makes it 4, so bytes 0..3 are left
                    // out.
                    ul += (crcPlaceHolderSize - 1) // skip the CRC placeholder bytes
                }
                else
                {
                    // Reached once the byte offset equals len*4; bytes past the whole-word length
                    // are never hashed.
                    if (ulPageCalc == endPage && ul == bytesLastPage)// null out crc bytes
                    {
                        crc = crc16(crc, 0)
                        crc = crc16(crc, 0)
                        return crc
                    }

                    byteToCRC = data[ulAddress + ul].toInt() and 0xFF
                    crc = crc16(crc, byteToCRC)
                }
                ul++
            }
            ulPageCalc++
            ulAddress = ulPageCalc * pageSize
        }
    }

    fun imgIdRequestData() : UByteArray {
        // this method returns a packed byte array of selected image header fields
        var data2Send = UByteArray(22)
        // Packs header bytes 0-7, 12-13, 16-19 and 24-27 into a 22-byte buffer; data must hold at
        // least 36 bytes, or 28 for a PERIST image.
        var range1 = data.sliceArray(IntRange(0,7))
        range1.copyInto(data2Send,0,0,range1.size)
        var range2 = data.sliceArray(IntRange(12,13))
        range2.copyInto(data2Send,8,0,range2.size)
        var range3 = data.sliceArray(IntRange(16,19))
        range3.copyInto(data2Send,10,0,range3.size)
        var range4 = data.sliceArray(IntRange(24,27))
        range4.copyInto(data2Send,14,0,range4.size)

        // For a PERIST image the last 4 bytes come from the parsed base address rather than header
        // bytes 32-35.
        if (imgType == ImgType.EFL_OAD_IMG_TYPE_PERIST) {
            data2Send[18] = PuckUtils.UInt32toBytes(imgBaseAddr)[0]
            data2Send[19] = PuckUtils.UInt32toBytes(imgBaseAddr)[1]
            data2Send[20] = PuckUtils.UInt32toBytes(imgBaseAddr)[2]
            data2Send[21] = PuckUtils.UInt32toBytes(imgBaseAddr)[3]
        } else {
            var range5 = data.sliceArray(IntRange(32,35))
            range5.copyInto(data2Send,18,0,range5.size)
        }

        return data2Send
    }

    fun imgIdentifyRequestData() : UByteArray {
        // All multi-byte fields are little-endian; only the low 16 bits of addr are sent.
        var imgIdReqData = UByteArray(16)
        imgIdReqData[0] = (crc0 and 0xFF).toUByte()
        imgIdReqData[1] = (crc0 shr 8 and 0xFF).toUByte()
        imgIdReqData[2] = (crc1 and 0xFF).toUByte()
        imgIdReqData[3] = (crc1 shr 8 and 0xFF).toUByte()
        imgIdReqData[4] = (ver and 0xFF).toUByte()
        imgIdReqData[5] = (ver shr 8 and 0xFF).toUByte()
        imgIdReqData[6] = (len and 0xFF).toUByte()
        imgIdReqData[7] = (len shr 8 and 0xFF).toUByte()
        imgIdReqData[8] = uid[0]
        imgIdReqData[9] = uid[1]
        imgIdReqData[10] = uid[2]
        imgIdReqData[11] = uid[3]
        imgIdReqData[12] = (addr and 0xFFu).toUByte()
        imgIdReqData[13] = (addr shr 8 and 0xFFu).toUByte()
        // This sends the enum ordinal (0, 1, 2), not rawValue, so NONE goes out as 2.
        imgIdReqData[14] = imgType.ordinal.toUByte()
        imgIdReqData[15] = 0xFF.toUByte()

        return imgIdReqData
    }

}
