package com.ixtenex.vex123_ble

/**
 * Codes below 0x80 follow the OAD list. Codes from 0x80 upward form a separate group. 0x0A through
 * 0x0F are not defined.
 */
enum class vexFWUpdateStatus
    (val rawValue: UByte) {
    OAD_SUCCESS             (0x00u),	 //Success.
    OAD_CRC_ERR             (0x01u), //CRC error detected, not used on host.
    OAD_FLASH_ERR           (0x02u), //Flash program failed.
    OAD_BUFFER_OFL          (0x03u), //Flash page buffer overflow, not used on host.
    OAD_ALREADY_STARTED     (0x04u), //OAD already started.
    OAD_NOT_STARTED         (0x05u), //OAD not started.
    OAD_DL_NOT_COMPLETE     (0x06u), //OAD download not completed.
    OAD_NO_RESOURCES        (0x07u), //Command failed to allocate needed resources
    OAD_IMAGE_TOO_BIG       (0x08u), //The image is too big (larger than 64 pages in the image header).
    OAD_INCOMPATIBLE_IMAGE  (0x09u), //Incompatible image.
    OAD_INVALID_FILE        (0x10u), //Host detected Specified file is not a valid OAD image.
    OAD_ICOMPATIBLE_FILE    (0x11u), //Specified image is not compatible with this platform.
    OAD_AUTH_FAIL           (0x12u), //Failed to authenticate image. CRC's do match but sig does not match
    OAD_EXT_NOT_SUPPORTED   (0x13u), //This image extention is not supported.
    OAD_DL_COMPLETE         (0x14u), //New host image received, CRC and Sig are good, activate command can be used now
    OAD_CCCD_NOT_ENABLED    (0x15u), //Host cannot trigger OAD unless device OAD service notifications are on.
    OAD_IM_ID_TIMEOUT       (0x16u), //Timed out trying to determine device image ID.

    Success                 (0x80u),
    ConnectionLost          (0x81u),
    BadRF                   (0x82u),
    FileError               (0x83u),
    downloadAborted         (0x84u),   //Cancelled the download process
    CommunicationFailure    (0x85u),     //Failed to communicate properly with the device for an unknown reason
    FileNotFound            (0x86u);       //Returned when we don't have a file for a given oad type


    companion object {
        /**
         * Any unrecognised code is reported as OAD_CRC_ERR, so a CRC error and an unknown status
         * look the same to callers.
         */
        operator fun invoke(rawValue: UByte) = values().firstOrNull { it.rawValue == rawValue } ?: vexFWUpdateStatus.OAD_CRC_ERR
    }
}
