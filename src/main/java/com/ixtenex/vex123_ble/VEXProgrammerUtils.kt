/*
 * Encodes one-line text commands into packed 32-bit command words and decodes some of those words
 * back into readable text, using a shared table of one-byte opcodes. Each word the encoder builds
 * puts the opcode in its lowest byte and packs the arguments into the three bytes above it, so
 * scriptLineToCommand and byteCommandToString must agree on every field's offset and width. An Int
 * from scriptLineToCommand, reinterpreted as UInt, can be handed to byteCommandToString for
 * display, though only five opcodes have a decoder. Separate tables map single-byte card codes to
 * display names.
 */
package com.ixtenex.vex123_ble

import android.util.Log

/**
 * Holds no instance state beyond the CoderCards table; the opcode constants, the encoder and the
 * decoder all live in companion objects and are reached without an instance.
 */
class VEXProgrammerUtils {
    /**
     * One-byte opcodes, roughly grouped by high nibble: 0x0_ to 0x3_ for driving, turning and
     * motion settings, 0x4_ for sound, 0x5_ for LED and floor sensor, 0x6_ for timing and
     * conditionals, 0x7_ and 0x8_ for punch motor and magnet commands, 0x9_ for flow control, and
     * 0xa_ and 0xb_ for sensor settings and actions.
     */
    class ProgramCommands {
        /**
         * Literals of 0x80 and above do not fit a signed Byte, so they are written with toByte()
         * and hold negative values; for example 0x90.toByte() is -112. Any code that widens such a
         * constant to Int must mask it with 255 before adding it into a word.
         */
        companion object {
            // motor
            val CMD_FWD : Byte = 0x01
            /**
             * Word layout used by DRIVE_FOR and read back by byteCommandToString: opcode in byte
             * 0, signed 16-bit distance in bytes 1 and 2, velocity in byte 3.
             */
            val CMD_FWD_FOR : Byte = 0x02
            /**
             * Used by DRIVE_UNTIL: sensor value in byte 1 and an optional signed value from byte 2
             * upward.
             */
            val CMD_FWD_UNTIL : Byte = 0x04

            /**
             * TURN_FOR and TURN_TO share the DRIVE_FOR layout with a signed 16-bit angle in bytes
             * 1 and 2; TURN_UNTIL shares DRIVE_UNTIL's layout, and TURN_RAND carries a 16-bit
             * angle in bytes 1 and 2.
             */
            val CMD_TURN : Byte = 0x11
            val CMD_TURN_FOR : Byte = 0x12
            val CMD_TURN_TO : Byte = 0x13
            val CMD_TURN_UNTIL : Byte = 0x14
            val CMD_TURN_RAND : Byte = 0x15

            val CMD_ARM_TILT : Byte = 0x16
            val CMD_ARM_TILT_FOR : Byte = 0x17
            val CMD_ARM_TILT_TO : Byte = 0x18

            /**
             * Emitted by DRIVE_STOP, with its optional one-byte argument in byte 1.
             */
            val CMD_STOP_DRIVE : Byte = 0x1f

            val CMD_RESET_POS : Byte = 0x21
            val CMD_RESET_HEADING : Byte = 0x22

            /**
             * Emitted by CAL_GYRO with no argument, so the whole word is 0x23.
             */
            val CMD_CAL_GYRO : Byte = 0x23

            val CMD_SET_HEADING : Byte = 0x31
            val CMD_SET_VELOCITY : Byte = 0x32
            val CMD_SET_TURNRATE : Byte = 0x33
            val CMD_SET_TIMEOUT : Byte = 0x34

            // sound
            val CMD_SOUND : Byte = 0x41
            val CMD_SET_VOLUME : Byte = 0x42

            // LED
            val CMD_LED_COLOR : Byte = 0x51
            val CMD_GLOW : Byte = 0x52

            // Sensors

            val CMD_SET_FLOOR_THRESH : Byte = 0x5a
            val CMD_SET_FLOOR_LED : Byte = 0x5b

            // Actions
            val CMD_ACT : Byte = 0xb0.toByte()

            // Timing/Conditional

            val CMD_WAIT_UNTIL : Byte = 0x60
            /**
             * Both WAIT and DELAY emit this opcode with the time in the upper 24 bits;
             * byteCommandToString prints that value labelled as milliseconds.
             */
            val CMD_DELAY : Byte = 0x61

            /**
             * The IF_ opcodes open a conditional block that CMD_ELSE and CMD_ENDIF continue and
             * close; scriptLineToCommand encodes each line on its own and does no block matching.
             */
            val CMD_IF_PROX : Byte = 0x62
            val CMD_IF_COLOR : Byte = 0x63
            val CMD_IF_CRASH : Byte = 0x64
            val CMD_IF_BUTTON : Byte = 0x65
            val CMD_IF_LIGHT : Byte = 0x66

            val CMD_ELSE : Byte = 0x6e
            val CMD_ENDIF : Byte = 0x6f

            /**
             * GOTO carries a one-byte target in byte 1; END and PAUSE carry no argument.
             */
            val CMD_GOTO : Byte = 0x90.toByte()
            val CMD_END : Byte = 0x91.toByte()
            val CMD_PAUSE : Byte = 0x92.toByte()

            // sensors
            val CMD_SET_SENS_LED : Byte = 0xa0.toByte()
            val CMD_SET_SENS_PROX : Byte = 0xa1.toByte()


            //
            // Punch Commands
            //

            val CMD_P_SPIN : Byte = 0x71
            val CMD_P_SPIN_FOR : Byte = 0x72
            val CMD_P_SPIN_TO : Byte = 0x73
            val CMD_P_SPIN_TO_A : Byte = 0x74

            /**
             * CMD_P_STOP puts a motor index in byte 1 and a one-byte stop value in byte 2.
             */
            val CMD_P_STOP : Byte = 0x79

            /**
             * Every CMD_P_SET_ opcode is encoded with a motor index in byte 1 and a 16-bit value
             * in bytes 2 and 3.
             */
            val CMD_P_SET_POS : Byte = 0x7a
            val CMD_P_SET_VEL : Byte = 0x7b
            val CMD_P_SET_I_LIMIT : Byte = 0x7c
            val CMD_P_SET_BRAKE : Byte = 0x7d
            val CMD_P_SET_TIMEOUT : Byte = 0x7e
            val CMD_P_SET_STALL_TO : Byte = 0x7f


            //
            // Magnet Commands
            //

            val CMD_P_MAG_SET_POWER : Byte = 0x81.toByte()
            /**
             * Magnet opcodes take a one-byte index from the first argument in byte 1 and their
             * value from byte 2 upward.
             */
            val CMD_P_DROP : Byte = 0x82.toByte()
            val CMD_P_BOOST : Byte = 0x83.toByte()
            val CMD_P_HOLD : Byte = 0x84.toByte()
            val CMD_P_SET_LED : Byte = 0x85.toByte()
        }
    }
    /**
     * The decoder turns a packed word into text and the encoder turns one script line into a
     * packed word; neither keeps any state between calls.
     */
    companion object {
        /**
         * Tag for the Log.d calls made while encoding.
         */
        val TAG = "VEXProgrammerUtils"
        /**
         * Reads the opcode from the low byte and spells out only DRIVE_FOR, TURN_FOR, SOUND,
         * LED_COLOR and DELAY words; any other opcode gives "Unknown". Fields are pulled out with
         * masks and right shifts, so the offsets here must match the ones scriptLineToCommand
         * writes.
         */
        fun byteCommandToString(cmd:UInt):String {
            var outstr:String = ""

            // Only the whole word 0xff is read as the empty slot; a word such as 0x1ff goes on to
            // the when and reports Unknown, since no opcode equals 0xff.
            if (cmd != 0xffu) {
                // Comparison is done on UByte because the constants are signed Bytes:
                // 0x91.toByte() is -111, while its toUByte() is 145 and matches the masked low
                // byte.
                when((cmd and 0xffu).toUByte()) {
                    ProgramCommands.CMD_FWD_FOR.toUByte()-> {
                        // toShort() keeps the low 16 bits and reads them as signed, so a backward
                        // move survives: word 0x32FF9C02 gives dist 0xFF9C = -100 and speed 0x32 =
                        // 50, printed as Drive For -100 mm, 50 mmps.
                        val dist = ((cmd and 0xffff00u) shr 8).toShort()
                        val speed = (cmd and 0xff000000u) shr 24
                        outstr = "Drive For $dist mm, $speed mmps"
                    }
                    ProgramCommands.CMD_TURN_FOR.toUByte()-> {
                        val angle = (cmd and 0xffff00u) shr 8
                        val speed = (cmd and 0xff000000u) shr 24
                        // The angle is signed like the drive distance, and the top byte is shown
                        // doubled: a top byte of 50 prints as 100 mmps.
                        outstr = "Turn For ${angle.toShort()} degs, ${speed.toShort()*2} mmps"
                    }
                    ProgramCommands.CMD_SOUND.toUByte()-> {
                        // Byte 3 is the sound kind set by the encoder (1 for PLAY_TONE, 2 for
                        // PLAY_MIDI, 3 for PLAY_SOUND), byte 2 is the tone, note or sound number,
                        // and byte 1 is 0 in every sound word the encoder builds.
                        val type = (cmd and 0xff000000u) shr 24
                        val midi = (cmd and 0xff0000u) shr 16
                        val voice = (cmd and 0xff00u) shr 8
                        outstr = "Play Sound: Tone: $type MIDI: $midi Voice: $voice"
                    }
                    ProgramCommands.CMD_LED_COLOR.toUByte()-> {
                        // Colour layout as SET_RGB encodes it: red in byte 1, green in byte 2 and
                        // blue in the top byte.
                        val red = (cmd and 0xff00u) shr 8
                        val green = (cmd and 0xff0000u) shr 16
                        val blue = (cmd and 0xff000000u) shr 24
                        outstr = "LED Color: Red: $red Green: $green Blue: $blue"
                    }
                    ProgramCommands.CMD_DELAY.toUByte()-> {
                        // The delay fills the upper 24 bits, so the largest value shown is
                        // 16777215; WAIT 1000 encodes as 0x3E861 and prints Delay: 1000 (ms).
                        outstr = "Delay: ${(cmd and 0xffffff00u) shr 8} (ms)"
                    }
                    else->  outstr = "Unknown"
                }
            } else {
                outstr = "No Command"
            }
            return outstr
        }
        /**
         * Encodes one script line such as DRIVE_FOR 200 50 into a packed Int: the first token
         * picks the opcode and the rest become fields at fixed byte offsets. Fields are joined
         * with +, which matches a bitwise OR only because each field is masked or shifted into its
         * own bytes. An unknown keyword, or a known one missing a required argument, returns 0.
         * Numbers go through Kotlin's string parsers, which throw NumberFormatException for
         * non-numeric text or values outside the target type, and that exception reaches the
         * caller.
         */
        fun scriptLineToCommand(script:String):Int {
            // Splitting on a single space keeps empty tokens, so DRIVE_FOR followed by two spaces
            // and 200 yields an empty second token that fails to parse. A blank line still yields
            // one empty token, so line[0] always exists.
            var line = script.split(" ")
            Log.d(TAG,line.toString())
            // toEncode stays 0 when no branch assigns it, and that 0 is what unknown or incomplete
            // lines return; the arg variables below start at 0 on each call, so an absent optional
            // argument encodes as 0.
            var toEncode = 0
            var argInt = 0
            var argShort = 0.toShort()
            var argUShort : UShort = 0u
            var argUByte : UByte = 0u
            // Keyword matching ignores case; tokens hold no spaces after the split, so a trailing
            // tab or carriage return stays in the keyword, no case matches it and the result is 0.
            when(line[0].uppercase().trim(' ')) {
                "DRIVE_FOR"-> {
                    if (line.size >= 2) {
                        // The distance is parsed as a Long and later cut to 16 bits, so only its
                        // low 16 bits reach the word.
                        val dist:Long = line[1].toLong()
                        var velIsValid = false
                        var vel : Byte = 0
                        if (line.size > 2) {
                            // Velocity is parsed as UShort, so a negative value throws; values
                            // above 100 are clamped to 100, and without a third token the velocity
                            // byte is 0.
                            val res = line[2].toUShort()

                            if (res > 100u) {
                                vel = 100.toByte()
                                velIsValid = true
                            }
                            else if (res < 0u)
                                vel = 0.toByte()
                            else {
                                velIsValid = true
                                vel = res.toByte()
                            }
                        } else {
                            velIsValid = true
                        }
                        if (velIsValid) {
                            toEncode = ProgramCommands.CMD_FWD_FOR.toInt() and 255
                            // Masking with 65535 drops the sign extension so a negative distance
                            // stays within bytes 1 and 2; a distance of 70000 wraps to its low 16
                            // bits, 0x1170 = 4464.
                            toEncode += (dist.toShort().toInt() and 65535) shl 8
                            // DRIVE_FOR 200 50 gives 0x02 + 0x00C800 + 0x32000000 = 0x3200C802,
                            // which byteCommandToString prints as Drive For 200 mm, 50 mmps.
                            toEncode += (vel.toInt() and 255) shl 24
                        }
                    }
                }
                "DRIVE_STOP"-> {
                    var now: Byte = 0
                    if (line.size > 1) {
                        // The optional argument must lie between 0 and 255; it lands in byte 1, so
                        // DRIVE_STOP 1 encodes as 0x011F.
                        now = line[1].toUByte().toByte()
                    }

                    toEncode = 0
                    toEncode += (now.toInt() and 255)
                    toEncode = toEncode shl 8
                    // The opcode is added after the shift so it fills byte 0; adding the Byte
                    // without a mask gives the right result only because 0x1f is positive.
                    toEncode += ProgramCommands.CMD_STOP_DRIVE
                }
                "TURN_TO"-> {
                    // Same layout as DRIVE_FOR with the angle in bytes 1 and 2; velocity defaults
                    // to 0, is clamped to 100, and a negative velocity throws from toUShort.
                    if (line.size >= 2) {
                        val angle:Long = line[1].toLong()
                        var vel : Byte = 0
                        if (line.size > 2) {
                            val res = line[2].toUShort()
                            if (res > 100u)
                                vel = 100.toByte()
                            else
                                vel = res.toByte()
                        }
                        toEncode = ProgramCommands.CMD_TURN_TO.toInt() and 255
                        toEncode += (angle.toShort().toInt() and 65535) shl 8
                        // TURN_TO -90 30 masks the angle to 0xFFA6, giving 0x13 + 0xFFA600 +
                        // 0x1E000000 = 0x1EFFA613.
                        toEncode += (vel.toInt() and 255) shl 24
                    }
                }
                "TURN_FOR"-> {
                    if (line.size >= 2) {
                        val angle:Long = line[1].toLong()
                        var vel : Byte = 0
                        if (line.size > 2) {
                            val res = line[2].toUShort()
                            if (res > 100u)
                                vel = 100.toByte()
                            else
                                vel = res.toByte()
                        }
                        toEncode = ProgramCommands.CMD_TURN_FOR.toInt() and 255
                        toEncode += (angle.toShort().toInt() and 65535) shl 8
                        // TURN_FOR 90 50 encodes as 0x32005A12, and byteCommandToString reports it
                        // as Turn For 90 degs, 100 mmps because it doubles the top byte.
                        toEncode += (vel.toInt() and 255) shl 24
                    }
                }
                "TURN_UNTIL"-> {
                    if (line.size >= 2) {
                        // The word is built by shifting up from the top field: the third token
                        // goes in first and moves up two bytes, then the sensor byte and the
                        // opcode follow. That gives the opcode in byte 0, the sensor in byte 1 and
                        // the third token from byte 2 up; TURN_UNTIL 2 1 gives 0x010214.
                        val sens : Byte = line[1].toUByte().toByte()
                        var isTurning:Short = 0
                        if (line.size > 2) {
                            isTurning = line[2].toShort()
                        }

                        toEncode = 0
                        // isTurning is a signed Short added as an Int, so a negative value
                        // sign-extends: -1 leaves 0xFF in both bytes 2 and 3 after the two shifts.
                        toEncode += isTurning
                        toEncode = toEncode shl 8
                        toEncode += (sens.toInt() and 255)
                        toEncode = toEncode shl 8
                        toEncode += ProgramCommands.CMD_TURN_UNTIL
                    }
                }
                "TURN_RANDOM"-> {
                    var angle = 0u
                    if (line.size > 1) {
                        // toShort then toUShort keeps a negative input as its 16-bit two's
                        // complement, so TURN_RANDOM -90 stores 0xFFA6 and encodes 0xFFA615; with
                        // no argument the word is just 0x15.
                        angle = line[1].toShort().toUShort().toUInt()
                    }

                    toEncode = 0
                    toEncode += angle.toInt()
                    toEncode = toEncode shl 8
                    toEncode += ProgramCommands.CMD_TURN_RAND
                }
                "DRIVE_UNTIL"-> {
                    if (line.size >= 2) {
                        // Same byte layout as TURN_UNTIL but with CMD_FWD_UNTIL: DRIVE_UNTIL 3 1
                        // gives 0x010304.
                        val sens : Byte = line[1].toUByte().toByte()
                        var unless:Short = 0
                        if (line.size > 2) {
                            unless = line[2].toShort()
                        }
                        toEncode = 0
                        toEncode += unless
                        toEncode = toEncode shl 8
                        toEncode += (sens.toInt() and 255)
                        toEncode = toEncode shl 8
                        toEncode += ProgramCommands.CMD_FWD_UNTIL
                    }
                }
                "PLAY_SOUND"-> {
                    var sound = 0
                    if (line.size >= 2) {
                        sound = line[1].toUByte().toInt()
                        toEncode = ProgramCommands.CMD_SOUND.toInt() and 255
                        // Sound kind 3 goes in byte 3 and the sound number in byte 2; PLAY_SOUND 5
                        // gives 0x03050041, which decodes as Tone: 3 MIDI: 5 Voice: 0.
                        toEncode = ((3 and 255) shl 24) + toEncode
                        toEncode += ((sound and 255) shl 16)
                    }
                }
                "PLAY_TONE"-> {
                    var tone = 0
                    if (line.size >= 2) {
                        if (line.size > 1) {
                            // The tone value is read from the second token.
                            tone = line[1].toUByte().toInt()
                        }
                        toEncode = ProgramCommands.CMD_SOUND.toInt() and 255
                        // Same layout as PLAY_SOUND, with kind 1 in byte 3.
                        toEncode = ((1 and 255) shl 24) + toEncode
                        toEncode += ((tone and 255) shl 16)
                    }
                }
                "PLAY_MIDI"-> {
                    var midi = 0
                    if (line.size >= 2) {
                        midi = line[1].toUByte().toInt()
                        toEncode = ProgramCommands.CMD_SOUND.toInt() and 255
                        // Kind 2 marks a MIDI note; PLAY_MIDI 60 gives 0x023C0041.
                        toEncode = ((2 and 255) shl 24) + toEncode
                        toEncode += ((midi and 255) shl 16)
                    }
                }
                "SET_VOLUME"-> {
                    var vol = 0
                    if (line.size >= 2) {
                        vol = line[1].toUByte().toInt()
                        toEncode = ProgramCommands.CMD_SET_VOLUME.toInt() and 255
                        // The volume, 0 to 255, goes in byte 1: SET_VOLUME 80 encodes as 0x5042.
                        toEncode = ((vol and 255) shl 8) + toEncode
                    }
                }
                "WAIT"-> {
                    var delaytime = 0u
                    if (line.size > 1) {
                        // WAIT and DELAY are interchangeable keywords that build identical words.
                        delaytime = line[1].toUInt()
                    }
                    toEncode = ProgramCommands.CMD_DELAY.toInt() and 255
                    // The shift drops the top 8 bits of the time, so only values below 16777216
                    // survive, and 16777216 itself encodes as a zero delay. Times from 8388608
                    // upward set bit 31 and make the returned Int negative, though the bits are
                    // unchanged.
                    toEncode = (delaytime.toInt() shl 8) + toEncode
                }
                "DELAY"-> {
                    var delaytime = 0u
                    if (line.size > 1) {
                        delaytime = line[1].toUInt()
                    }
                    toEncode = ProgramCommands.CMD_DELAY.toInt() and 255
                    toEncode = (delaytime.toInt() shl 8) + toEncode
                }
                "IF_BUTTON"-> {
                    var button = 0
                    var press : Byte = 0
                    // Needs both a button (0 to 255) and a press value; with fewer than three
                    // tokens the result is 0. IF_BUTTON 2 1 gives 0x010265.
                    if (line.size >= 3) {
                        button = line[1].toUByte().toInt()
                        // press is a signed Byte and is not masked, so -1 sign-extends and fills
                        // bytes 2 and 3 with 0xFF.
                        press = line[2].toByte()
                        toEncode = press.toInt()
                        toEncode = (toEncode shl 8)
                        toEncode += (button and 255)
                        toEncode = (toEncode shl 8)
                        toEncode += ProgramCommands.CMD_IF_BUTTON
                    }
                }
                "IF_CRASH"-> {

                    // Any extra tokens are ignored and the word is the opcode alone; ELSE, END_IF,
                    // PAUSE, END and CAL_GYRO behave the same way.
                    toEncode = 0
                    toEncode += ProgramCommands.CMD_IF_CRASH
                }
                "IF_PROX"-> {
                    var op : Byte = 0
                    var dist = 0u
                    if (line.size >= 3) {
                        // The operator is read as a signed Byte (-128 to 127) and masked into byte
                        // 1, and the distance (0 to 255) goes in byte 2; IF_PROX 1 50 gives
                        // 0x320162.
                        op = line[1].toByte()
                        dist = line[2].toUByte().toUInt()
                        toEncode = ProgramCommands.CMD_IF_PROX.toInt() and 255
                        toEncode += (op.toInt() and 255) shl 8
                        toEncode += (dist and 255u).toInt() shl 16
                    }
                }
                "IF_COLOR"-> {
                    var color = 0
                    if (line.size >= 2) {
                        color = line[1].toUByte().toInt()
                        // toEncode is still 0 here, so adding and then shifting puts the colour
                        // number in byte 1: IF_COLOR 3 gives 0x0363.
                        toEncode += (color and 255)
                        toEncode = (toEncode shl 8)
                        toEncode += ProgramCommands.CMD_IF_COLOR
                    }
                }
                "IF_LIGHT"-> {
                    var light = 0
                    if (line.size >= 2) {
                        light = line[1].toUByte().toInt()
                        // Same layout as IF_COLOR, with the light value in byte 1.
                        toEncode += (light and 255)
                        toEncode = (toEncode shl 8)
                        toEncode += ProgramCommands.CMD_IF_LIGHT
                    }
                }
                "ELSE"-> {
                    toEncode = 0
                    toEncode += ProgramCommands.CMD_ELSE
                }
                "END_IF"-> {
                    toEncode = 0
                    toEncode += ProgramCommands.CMD_ENDIF
                }
                "GOTO"-> {
                    var loc : UByte = 0u
                    if (line.size > 1) {
                        // A trailing space after GOTO yields an empty token, which is taken as
                        // target 0 rather than throwing.
                        if(line[1] != "") {
                            loc = line[1].toUByte()
                        }
                    }

                    toEncode = 0
                    toEncode += loc.toInt()
                    toEncode = toEncode shl 8
                    // 0x90 is stored as the Byte -112, so the mask is needed: GOTO 5 gives 0x500 +
                    // 0x90 = 0x590, while adding the raw Byte would give 0x500 - 112 = 0x490.
                    toEncode += ProgramCommands.CMD_GOTO.toInt() and 255
                }
                "SET_RGB"-> {
                    var red = 0u
                    var grn = 0u
                    var blu = 0u
                    // All three colour values are required and each must be 0 to 255; with fewer
                    // tokens the result is 0.
                    if(line.size >= 4)
                    {
                        red = line[1].toUByte().toUInt()
                        grn = line[2].toUByte().toUInt()
                        blu = line[3].toUByte().toUInt()
                        toEncode += ProgramCommands.CMD_LED_COLOR
                        toEncode += (red and 255u).toInt() shl 8
                        toEncode += (grn and 255u).toInt() shl 16
                        // A blue value of 128 or more sets bit 31, so SET_RGB 255 0 128 returns
                        // the negative Int whose bits are 0x8000FF51; read as UInt, the decoder
                        // shows red 255, green 0, blue 128.
                        toEncode += (blu and 255u).toInt() shl 24
                    }

                }
                "PAUSE"-> {

                    toEncode = 0
                    // 0x92 is stored as a negative Byte, so it is masked to 255 before adding, as
                    // END is below.
                    toEncode += ProgramCommands.CMD_PAUSE.toInt() and 255
                }
                "END"-> {

                    toEncode = 0
                    toEncode += ProgramCommands.CMD_END.toInt() and 255
                }
                "WAIT_UNTIL"-> {
                    var button = 0
                    if (line.size >= 2) {
                        button = line[1].toUByte().toInt()

                        toEncode += ProgramCommands.CMD_WAIT_UNTIL
                        // The button value goes in byte 1: WAIT_UNTIL 1 gives 0x0160.
                        toEncode += (button and 255) shl 8
                    }
                }
                "DRIVE"-> {
                    Log.d(TAG,"DRIVING")
                    var speed: Short = 0
                    if (line.size >= 2) {
                        speed = line[1].toShort()

                        toEncode = ProgramCommands.CMD_FWD.toInt() and 255
                        // The speed is shifted without masking, so a negative value sign-extends
                        // into bytes 2 and 3: DRIVE -50 gives 0xFFFFCE01, while TURN below masks
                        // to 16 bits.
                        toEncode += (speed.toInt() shl 8)
                    }
                }
                "TURN"-> {
                    var speed: Short = 0
                    if (line.size >= 2) {
                        speed = line[1].toShort()

                        toEncode = ProgramCommands.CMD_TURN.toInt() and 255
                        // With the mask, TURN -50 gives 0x00FFCE11.
                        toEncode += ((speed.toInt() and 65535) shl 8)
                    }
                }
                "SET_HEADING"-> {
                    if (line.size > 1) {
                        argUShort = line[1].toUShort()
                    }
                    toEncode = (ProgramCommands.CMD_SET_HEADING.toInt()) and 255
                    // Infix calls such as and and shl share one precedence and bind left to right,
                    // so this reads (heading and 65535) shl 8; SET_HEADING 90 gives 0x5A31, and a
                    // negative heading throws from toUShort.
                    toEncode += ((argUShort.toInt() and 65535 shl 8))
                }
                "SET_TURNRATE"-> {
                    if (line.size > 1) {
                        argShort = line[1].toShort()
                    }
                    toEncode = (ProgramCommands.CMD_SET_TURNRATE.toInt()) and 255
                    // Only the low byte of the turn rate is kept: SET_TURNRATE 300 keeps 300 and
                    // 255 = 44 and encodes as 0x2C33.
                    toEncode += ((argShort.toInt() and 255 shl 8))
                }
                "SET_TIMEOUT"-> {
                    if (line.size > 1) {
                        argInt = line[1].toUInt().toInt()
                    }
                    toEncode = (ProgramCommands.CMD_SET_TIMEOUT.toInt()) and 255
                    // The timeout is parsed as unsigned and fills the upper 24 bits; as with WAIT,
                    // its top 8 bits are shifted out.
                    toEncode += (argInt shl 8)
                }
                "RESET_POS"-> {
                    if (line.size > 1) {
                        argShort = line[1].toShort()
                    }
                    toEncode = ProgramCommands.CMD_RESET_POS.toInt() and 255
                    // The Short is not masked, so a negative value sign-extends up through byte 3:
                    // RESET_POS -1 gives 0xFFFFFF21.
                    toEncode += (argShort.toInt() shl 8)
                }
                "RESET_HEADING"-> {
                    if (line.size > 1) {
                        argShort = line[1].toShort()
                    }
                    toEncode = ProgramCommands.CMD_RESET_HEADING.toInt() and 255
                    toEncode += (argShort.toInt() shl 8)
                }
                "CAL_GYRO"-> {
                    toEncode = ProgramCommands.CMD_CAL_GYRO.toInt() and 255
                }
                "SET_SENSOR_PROX"-> {
                    if (line.size >= 2) {
                        argUByte = line[1].toUByte()
                        toEncode = ProgramCommands.CMD_SET_SENS_PROX.toInt() and 255
                        // Reads as (value and 255) shl 8, putting the argument in byte 1; opcode
                        // 0xa1 is masked because its Byte form is negative.
                        toEncode += ((argUByte.toInt() and 255 shl 8))
                    }
                }
                "SET_SENSOR_LED"-> {
                    if (line.size >= 2) {
                        argUByte = line[1].toUByte()
                        toEncode = ProgramCommands.CMD_SET_SENS_LED.toInt() and 255
                        toEncode += ((argUByte.toInt() and 255 shl 8))
                    }
                }
                "ACT"-> {
                    if (line.size >= 2) {
                        argUByte = line[1].toUByte()
                        toEncode = ProgramCommands.CMD_ACT.toInt() and 255
                        // ACT 2 gives 0x02B0.
                        toEncode += ((argUByte.toInt() and 255 shl 8))
                    }
                }
                "SET_VELOCITY"-> {
                    if (line.size > 1) {
                        argShort = line[1].toShort()
                    }
                    toEncode = (ProgramCommands.CMD_SET_VELOCITY.toInt()) and 255
                    // Like RESET_POS, the velocity is not masked, so a negative value fills the
                    // upper bytes with 0xFF.
                    toEncode += ((argShort.toInt() shl 8))
                }
                "SET_FLOOR_THRESH"-> {
                    if (line.size >= 2) {
                        argUByte = line[1].toUByte()
                        toEncode = ProgramCommands.CMD_SET_FLOOR_THRESH.toInt() and 255
                        toEncode += ((argUByte.toInt() and 255 shl 8))
                    }
                }
                "SET_FLOOR_LED"-> {
                    if (line.size >= 2) {
                        argUByte = line[1].toUByte()
                        toEncode = ProgramCommands.CMD_SET_FLOOR_LED.toInt() and 255
                        toEncode += ((argUByte.toInt() and 255 shl 8))
                    }
                }
                "GLOW"-> {
                    // GLOW needs its argument and returns 0 without one, whereas SET_VELOCITY
                    // above encodes a missing argument as 0.
                    if (line.size >= 2) {
                        argUByte = line[1].toUByte()
                        toEncode = ProgramCommands.CMD_GLOW.toInt() and 255
                        toEncode += ((argUByte.toInt() and 255 shl 8))
                    }
                }
                //
                //  Punch Cards
                //
                "ARM_ROTATE_FOR"-> {
                    // The ARM_ROTATE keywords fix the motor index in byte 1 at 0 and put the
                    // signed 16-bit amount in bytes 2 and 3; ARM_ROTATE_FOR 90 gives 0x005A0072.
                    if (line.size >= 2) {
                        argShort = line[1].toShort()
                        val motor = 0
                        toEncode = ProgramCommands.CMD_P_SPIN_FOR.toInt() and 255
                        toEncode += ((motor and 255) shl 8)
                        toEncode += ((argShort.toInt() and 65535) shl 16)
                    }
                }
                "ARM_ROTATE_TO"-> {
                    if (line.size >= 2) {
                        argShort = line[1].toShort()
                        val motor = 0
                        toEncode = ProgramCommands.CMD_P_SPIN_TO.toInt() and 255
                        toEncode += ((motor and 255) shl 8)
                        toEncode += (argShort.toInt() and 65535) shl 16
                    }
                }
                "ARM_ROTATE_TO_A"-> {
                    if (line.size >= 2) {
                        argShort = line[1].toShort()
                        val motor = 0
                        toEncode = ProgramCommands.CMD_P_SPIN_TO_A.toInt() and 255
                        toEncode += ((motor and 255) shl 8)
                        toEncode += (argShort.toInt() and 65535) shl 16
                    }
                }
                "ARM_ROTATE"-> {
                    if (line.size >= 2) {
                        argShort = line[1].toShort()
                        val motor = 0
                        toEncode = ProgramCommands.CMD_P_SPIN.toInt() and 255
                        toEncode += ((motor and 255) shl 8)
                        toEncode += ((argShort.toInt() and 65535) shl 16)
                    }
                }
                "SET_ARM_ROTATE_VEL"-> {
                    if (line.size > 1) {
                        argShort = line[1].toShort()
                    }
                    val motor = 0
                    toEncode = ProgramCommands.CMD_P_SET_VEL.toInt() and 255
                    toEncode += ((motor and 255) shl 8)
                    // Shifting a Short left by 16 pushes its sign-extension bits past bit 31, so
                    // this unmasked form yields the same bits as the masked ones: -1 gives
                    // 0xFFFF0000 either way.
                    toEncode += (argShort.toInt() shl 16)
                }
                "SET_ARM_ROTATION"-> {
                    if (line.size > 1) {
                        argShort = line[1].toShort()
                    }
                    val motor = 0
                    toEncode = ProgramCommands.CMD_P_SET_POS.toInt() and 255
                    toEncode += ((motor and 255) shl 8)
                    toEncode += (argShort.toInt() shl 16)
                }
                "SPIN_FOR"-> {
                    // The SPIN keywords take the motor index (0 to 255) from the first argument
                    // instead of fixing it; SPIN_FOR 2 -90 gives 0xFFA60272.
                    if (line.size >= 3) {
                        argUByte = line[1].toUByte()
                        argShort = line[2].toShort()
                        toEncode = ProgramCommands.CMD_P_SPIN_FOR.toInt() and 255
                        toEncode += ((argUByte.toInt() and 255) shl 8)
                        toEncode += ((argShort.toInt() and 65535) shl 16)
                    }
                }
                "SPIN_TO"-> {
                    if (line.size >= 3) {
                        argUByte = line[1].toUByte()
                        argShort = line[2].toShort()
                        toEncode = ProgramCommands.CMD_P_SPIN_TO.toInt() and 255
                        toEncode += ((argUByte.toInt() and 255) shl 8)
                        toEncode += ((argShort.toInt() and 65535) shl 16)
                    }
                }
                "SPIN_TO_A"-> {
                    if (line.size >= 3) {
                        argUByte = line[1].toUByte()
                        argShort = line[2].toShort()
                        toEncode = ProgramCommands.CMD_P_SPIN_TO_A.toInt() and 255
                        toEncode += ((argUByte.toInt() and 255) shl 8)
                        toEncode += ((argShort.toInt() and 65535) shl 16)
                    }
                }
                "SPIN"-> {
                    if (line.size >= 3) {
                        argUByte = line[1].toUByte()
                        argShort = line[2].toShort()
                        toEncode = ProgramCommands.CMD_P_SPIN.toInt() and 255
                        toEncode += ((argUByte.toInt() and 255) shl 8)
                        toEncode += ((argShort.toInt() and 65535) shl 16)
                    }
                }
                "ARM_STOP_ROTATE"-> {

                    // The optional stop value defaults to 0 and goes in byte 2, with motor 0 in
                    // byte 1.
                    val motor = 0
                    if (line.size > 1) {
                        argUByte = line[1].toUByte()
                    }
                    toEncode = ProgramCommands.CMD_P_STOP.toInt() and 255
                    toEncode += (motor and 255) shl 8
                    toEncode += (argUByte.toInt() and 255) shl 16
                }
                "STOP_MOTOR"-> {
                    if (line.size >= 2) {
                        argUByte = line[1].toUByte()
                        // Unlike ARM_STOP_ROTATE, the motor index comes from the first argument;
                        // the stop value stays 0 when absent.
                        var stopValue : UByte = 0u
                        if (line.size > 2) {
                            stopValue = line[2].toUByte()
                        }
                        toEncode = ProgramCommands.CMD_P_STOP.toInt() and 255
                        toEncode += (argUByte.toInt() and 255) shl 8
                        toEncode += (stopValue.toInt() and 255) shl 16
                    }
                }
                "SET_MOTOR_POS"-> {
                    if (line.size >= 2) {
                        argUByte = line[1].toUByte()
                        if (line.size > 2) {
                            // The position is parsed as a full Int, but only its low 16 bits
                            // survive the shift: SET_MOTOR_POS 1 70000 keeps 0x1170 and gives
                            // 0x1170017A.
                            argInt = line[2].toInt()
                        }
                        toEncode = ProgramCommands.CMD_P_SET_POS.toInt() and 255
                        toEncode += (argUByte.toInt() and 255) shl 8
                        toEncode += (argInt shl 16)
                    }
                }
                "SET_MOTOR_VEL"-> {
                    if (line.size >= 3) {
                        argUByte = line[1].toUByte()
                        argShort = line[2].toShort()
                        toEncode = ProgramCommands.CMD_P_SET_VEL.toInt() and 255
                        toEncode += ((argUByte.toInt() and 255) shl 8)
                        toEncode += (argShort.toInt() shl 16)
                    }
                }
                "SET_MOTOR_BRAKE"-> {
                    if (line.size >= 3) {
                        argUByte = line[1].toUByte()
                        argShort = line[2].toShort()
                        toEncode = ProgramCommands.CMD_P_SET_BRAKE.toInt() and 255
                        toEncode += ((argUByte.toInt() and 255) shl 8)
                        toEncode += (argShort.toInt() shl 16)
                    }
                }
                "SET_I_LIMIT"-> {
                    if (line.size >= 2) {
                        argUByte = line[1].toUByte()
                        if (line.size > 2) {
                            // The limit is optional here and defaults to 0, so SET_I_LIMIT with
                            // only a motor index is accepted.
                            argUShort = line[2].toUShort()
                        }
                        toEncode = ProgramCommands.CMD_P_SET_I_LIMIT.toInt() and 255
                        toEncode += (argUByte.toInt() and 255) shl 8
                        toEncode += (argUShort.toInt() and 65535) shl 16
                    }
                }
                "SET_MOTOR_TIMEOUT"-> {
                    if (line.size >= 3) {
                        argUByte = line[1].toUByte()
                        if (line.size > 2) {
                            argUShort = line[2].toUShort()
                        }
                        toEncode = ProgramCommands.CMD_P_SET_TIMEOUT.toInt() and 255
                        toEncode += (argUByte.toInt() and 255) shl 8
                        toEncode += (argUShort.toInt() and 65535)shl 16
                    }
                }
                "SET_MOTOR_STALL_TIMEOUT"-> {
                    if (line.size >= 3) {
                        argUByte = line[1].toUByte()
                        if (line.size > 2) {
                            argUShort = line[2].toUShort()
                        }
                        toEncode = ProgramCommands.CMD_P_SET_STALL_TO.toInt() and 255
                        toEncode += (argUByte.toInt() and 255) shl 8
                        toEncode += (argUShort.toInt() and 65535) shl 16
                    }
                }
                "MAG_SET_POWER"-> {
                    if (line.size >= 3) {
                        argUByte = line[1].toUByte()
                        // The power, 0 to 255, goes in byte 2, and byte 3 stays 0.
                        val power = line[2].toUByte()
                        toEncode = ProgramCommands.CMD_P_MAG_SET_POWER.toInt() and 255
                        toEncode += (argUByte.toInt() and 255) shl 8
                        toEncode += (power.toInt() and 255) shl 16
                    }
                }
                "MAG_DROP"-> {
                    if (line.size >= 3) {
                        argUByte = line[1].toUByte()
                        argUShort = line[2].toUShort()
                        toEncode = ProgramCommands.CMD_P_DROP.toInt() and 255
                        toEncode += (argUByte.toInt() and 255) shl 8
                        // MAG_DROP and MAG_BOOST take an unsigned 16-bit value for bytes 2 and 3;
                        // negative input throws.
                        toEncode += (argUShort.toInt()) shl 16
                    }
                }
                "MAG_BOOST"-> {
                    if (line.size >= 3) {
                        argUByte = line[1].toUByte()
                        argUShort = line[2].toUShort()
                        toEncode = ProgramCommands.CMD_P_BOOST.toInt() and 255
                        toEncode += (argUByte.toInt() and 255) shl 8
                        toEncode += (argUShort.toInt()) shl 16
                    }
                }
                "MAG_HOLD"-> {
                    if (line.size >= 3) {
                        argUByte = line[1].toUByte()
                        val hold = line[2].toByte()
                        toEncode = ProgramCommands.CMD_P_HOLD.toInt() and 255
                        toEncode += (argUByte.toInt() and 255) shl 8
                        // hold is a signed Byte, so a negative value fills byte 3 as well: -1
                        // gives 0xFFFF in bytes 2 and 3.
                        toEncode += (hold.toInt()) shl 16
                    }
                }
                "SET_SWITCH_LED"-> {
                    if (line.size >= 3) {
                        argUByte = line[1].toUByte()
                        argShort = line[2].toShort()
                        toEncode = ProgramCommands.CMD_P_SET_LED.toInt() and 255
                        toEncode += (argUByte.toInt() and 255) shl 8
                        // The Short fills bytes 2 and 3; as with the other shifts by 16, its sign
                        // bits fall off the top.
                        toEncode += (argShort.toInt()) shl 16
                    }
                }
                "ARM_TILT"-> {
                    if (line.size >= 2) {
                        argShort = line[1].toShort()
                        // The ARM_TILT keywords reuse the punch spin, stop, position and velocity
                        // opcodes with the motor index fixed at 3; ARM_TILT 50 gives 0x00320371.
                        val motor = 3
                        toEncode = ProgramCommands.CMD_P_SPIN.toInt() and 255
                        toEncode += ((motor and 255) shl 8)
                        toEncode += ((argShort.toInt() and 65535) shl 16)
                    }
                }
                "ARM_TILT_TO"-> {
                    if (line.size >= 2) {
                        argShort = line[1].toShort()
                        val motor = 3
                        toEncode = ProgramCommands.CMD_P_SPIN_TO.toInt() and 255
                        toEncode += ((motor and 255) shl 8)
                        toEncode += (argShort.toInt() and 65535) shl 16
                    }
                }
                "ARM_TILT_FOR"-> {
                    if (line.size >= 2) {
                        argShort = line[1].toShort()
                        val motor = 3
                        toEncode = ProgramCommands.CMD_P_SPIN_FOR.toInt() and 255
                        toEncode += ((motor and 255) shl 8)
                        toEncode += ((argShort.toInt() and 65535) shl 16)
                    }
                }
                "ARM_STOP_TILT"-> {

                    // The stop value defaults to 0 and goes in byte 2, beside motor 3 in byte 1.
                    val motor = 3
                    if (line.size > 1) {
                        argUByte = line[1].toUByte()
                    }
                    toEncode = ProgramCommands.CMD_P_STOP.toInt() and 255
                    toEncode += ((motor and 255) shl 8)
                    toEncode += (argUByte.toInt() and 255) shl 16
                }
                "SET_ARM_TILT"-> {

                    val motor = 3
                    if (line.size > 1) {
                        argShort = line[1].toShort()
                    }
                    toEncode = ProgramCommands.CMD_P_SET_POS.toInt() and 255
                    toEncode += ((motor and 255) shl 8)
                    toEncode += (argShort.toInt() shl 16)
                }
                "SET_ARM_TILT_VEL"-> {
                    if (line.size > 1) {
                        argShort = line[1].toShort()
                    }
                    val motor = 3
                    toEncode = ProgramCommands.CMD_P_SET_VEL.toInt() and 255
                    toEncode += ((motor and 255) shl 8)
                    toEncode += (argShort.toInt() shl 16)
                }
            }

            // Every path reaches this return, including the unknown-keyword path where the value
            // is still 0.
            return toEncode

        }
    }
    /**
     * Each constant is a one-entry HashMap whose key is a card's byte code and whose value is that
     * card's display name.
     */
    class CoderCardsClass {
        companion object {
            /**
             * Keys are Int and every code lies between 0x81 and 0xf3, so a card byte held as a
             * signed Byte must be masked to 0..255 before lookup, or it will not match.
             */
            val CARD_TURN_RAND=hashMapOf(0xd3 to "Turn Random")
            val CARD_DRIVE_UNTIL_LINE=hashMapOf(0x97 to "Drive Until Line")
            val CARD_GOTO_START=hashMapOf(0xad to "Go To Start")
            val CARD_WHEN_START_123=hashMapOf(0x8c to "When Start 123")
            val CARD_PLAY_RAND=hashMapOf(0xc9 to "Play Random")
            val CARD_PLAY_CRASH=hashMapOf(0xe3 to "Play Crash")
            val CARD_PLAY_HONK=hashMapOf(0xc1 to "Play Honnk")
            val CARD_PLAY_DOORBELL=hashMapOf(0xd1 to "Play Doorbell")
            val CARD_WAIT_1=hashMapOf(0x93 to "Wait 1 Second")
            val CARD_WAIT_2=hashMapOf(0xb3 to "Wait 2 Seconds")
            val CARD_WAIT_4=hashMapOf(0xf3 to "Wait 4 Seconds")
            val CARD_ACT_HAPPY=hashMapOf(0x9d to "Act Happy")
            val CARD_ACT_CRAZY=hashMapOf(0x83 to "Act Crazy")
            val CARD_ACT_SAD=hashMapOf(0x9b to "Act Sad")
            val CARD_END_IF=hashMapOf(0x9f to "End If")
            val CARD_IF_OBJECT=hashMapOf(0xa3 to "If Object")
            val CARD_IF_NO_OBJECT=hashMapOf(0xeb to "If No Object")
            val CARD_IF_RED=hashMapOf(0xa9 to "If Red Object")
            val CARD_IF_GREEN=hashMapOf(0x85 to "If Green Object")
            val CARD_IF_BLUE=hashMapOf(0x87 to "If Blue Object")
            val CARD_ELSE=hashMapOf(0x8d to "Else")
            val CARD_IF_BUTTON_RIGHT=hashMapOf(0xa5 to "If Button Right")
            val CARD_IF_BUTTON_LEFT=hashMapOf(0x8f to "If Button Left")
            val CARD_IF_BUTTON_UP=hashMapOf(0xb1 to "If Button Up")
            val CARD_IF_BUTTON_SOUND=hashMapOf(0xe1 to "If Button Sound")
            val CARD_IF_BRIGHT=hashMapOf(0xa7 to "If Bright")
            val CARD_IF_DARK=hashMapOf(0xe9 to "If Dark")
            val CARD_IF_CRASH=hashMapOf(0xf1 to "If Crash")
            val CARD_GLOW_PURPLE=hashMapOf(0x91 to "Glow Purple")
            val CARD_GLOW_GREEN=hashMapOf(0xa1 to "Glow Green")
            val CARD_GLOW_BLUE=hashMapOf(0xc3 to "Glow Blue")
            val CARD_GLOW_OFF=hashMapOf(0x95 to "Glow Off")
            val CARD_STOP=hashMapOf(0x89 to "Stop")
            val CARD_DRIVE_1=hashMapOf(0x81 to "Drive 1")
            val CARD_DRIVE_2=hashMapOf(0x8b to "Drive 2")
            val CARD_DRIVE_4=hashMapOf(0x99 to "Drive 4")
            val CARD_DRIVE_UNTIL_OBJECT=hashMapOf(0xb9 to "Drive Until Object")
            val CARD_DRIVE_UNTIL_CRASH=hashMapOf(0xab to "Drive Until Crash")
            val CARD_TURN_RIGHT=hashMapOf(0xbb to "Turn Right")
            val CARD_TURN_LEFT=hashMapOf(0xdb to "Turn Left")
            val CARD_TURN_AROUND=hashMapOf(0xaf to "Turn Around")
        }
    }
    /**
     * Gathers the same 41 code-to-name pairs as CoderCardsClass into one HashMap, so a code can be
     * looked up directly, with get returning null for a code that has no card; this table belongs
     * to an instance, unlike the companion tables.
     */
    private val CoderCards = hashMapOf(
        0xd3 to "Turn Random",
        0x97 to "Drive Until Line",
        0xad to "Go To Start",
        0x8c to "When Start 123",
        0xc9 to "Play Random",
        0xe3 to "Play Crash",
        0xc1 to "Play Honnk",
        0xd1 to "Play Doorbell",
        0x93 to "Wait 1 Second",
        0xb3 to "Wait 2 Seconds",
        0xf3 to "Wait 4 Seconds",
        0x9d to "Act Happy",
        0x83 to "Act Crazy",
        0x9b to "Act Sad",
        0x9f to "End If",
        0xa3 to "If Object",
        0xeb to "If No Object",
        0xa9 to "If Red Object",
        0x85 to "If Green Object",
        0x87 to "If Blue Object",
        0x8d to "Else",
        0xa5 to "If Button Right",
        0x8f to "If Button Left",
        0xb1 to "If Button Up",
        0xe1 to "If Button Sound",
        0xa7 to "If Bright",
        0xe9 to "If Dark",
        0xf1 to "If Crash",
        0x91 to "Glow Purple",
        0xa1 to "Glow Green",
        0xc3 to "Glow Blue",
        0x95 to "Glow Off",
        0x89 to "Stop",
        0x81 to "Drive 1",
        0x8b to "Drive 2",
        0x99 to "Drive 4",
        0xb9 to "Drive Until Object",
        0xab to "Drive Until Crash",
        0xbb to "Turn Right",
        0xdb to "Turn Left",
        0xaf to "Turn Around")

}
