/*
 * Byte opcodes for program and coder commands, grouped by high nibble: playback control at 0x0_,
 * program editing and settings at 0x1_, single execution at 0x2_, raw PWM at 0x3_, bot
 * configuration at 0x4_ and 0x5_, coder at 0x6_, locate at 0x7_.
 */
package com.ixtenex.vex123_ble

class ProgramConst {
    companion object {
        val PROG_CMD_NONE: Byte = 0x00
        val PROG_CMD_STOP: Byte = 0x01
        val PROG_CMD_STEP: Byte = 0x02
        val PROG_CMD_PLAY: Byte = 0x03
        val PROG_CMD_PAUSE: Byte = 0x04

        val PROG_CMD_ADD: Byte = 0x10
        val PROG_CMD_REMOVE: Byte = 0x11
        val PROG_CMD_REMOVE_ALL: Byte = 0x12
        val PROG_CMD_ADD_CARD_ID: Byte = 0x13
        val PROG_CMD_SET_CMD_DELAY: Byte = 0x1A
        val PROG_CMD_SET_IGNORE_CONN_DROP: Byte = 0x1B
        val PROG_CMD_SET_USER_SETTINGS: Byte = 0x1C
        val PROG_CMD_GET_USER_SETTINGS: Byte = 0x1D

        val PROG_CMD_EXE_SINGLE: Byte = 0x20
        val PROG_CMD_CLEAR_PORT_EVENTS: Byte = 0x21

        val PROG_CMD_RAW_PWM: Byte = 0x30

        val PROG_CMD_SET_BOT_NAME: Byte = 0x40
        val PROG_CMD_SET_BOT_CONFIG_PRESET: Byte = 0x50
        val PROG_CMD_SET_PORT_CONFIG: Byte = 0x51
        val PROG_CMD_SET_PROD_TEST_MODE: Byte = 0x52
        val PROG_CMD_LOCATE: Byte = 0x70
        /**
         * 0x90 exceeds Byte.MAX_VALUE, so toByte() wraps it to -112, while the bit pattern stays
         * 0x90.
         */
        val PROG_CMD_GET_CONN_INT: Byte = 0x90.toByte()
        /**
         * 0x60 through 0x69 form one range, although the names mix PROG_CMD_ and CODER_CMD_
         * prefixes.
         */
        val PROG_CMD_CODER_READ_CARDS: Byte = 0x60
        val PROG_CMD_CODER_RUN_LEDS: Byte = 0x61
        val CODER_CMD_CODER_READ_REG: Byte = 0x62
        val CODER_CMD_CODER_WRITE_REG: Byte = 0x63
        val PROG_CMD_CODER_SET_STATE: Byte = 0x64
        val CODER_CMD_SET_USER_SETTINGS: Byte = 0x65
        val CODER_CMD_GET_USER_SETTINGS: Byte = 0x66
        val CODER_CMD_SET_CARD_SET: Byte = 0x67
        val CODER_CMD_SET_LEDS: Byte = 0x68
        val CODER_CMD_CLEAR_PAIR: Byte = 0x69
    }
}
