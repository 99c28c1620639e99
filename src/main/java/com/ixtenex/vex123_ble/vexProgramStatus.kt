/*
 * Bundles one program status snapshot (counter, mode, state, command count, active command,
 * timings, preset and delay) into mutable properties filled in constructor order.
 */
package com.ixtenex.vex123_ble

class vexProgramStatus(t: UByte, m: vexProgramMode, s: vexProgramState, cc: UByte, ac: UInt, ct: UInt, cto: UInt, cfg: vexRobotConfigPreset, cd: UShort) {
    var ProgramCounter = t
    var Mode = m
    var State = s
    var CommandCount = cc
    var ActiveCommand = ac
    var CommandTime = ct
    var CommandTimeout = cto
    var ConfigPreset = cfg
    var CommandDelay = cd
}
