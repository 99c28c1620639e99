package com.ixtenex.vex123_ble

/**
 * Cards and rawBtnVals are kept as raw arrays; their layout is decided by the code that parses the
 * coder reply.
 */
class vexCoderStatus(var Battery: UShort,               // Battery level
                              var RobotConnectionState: UByte,    // Status of connection to robot
                              var ProgramState: vexProgramState,  // State of program
                              var ProgramRunCount: UByte,         // Flag used to indicate a new program status
                              var StatusCounter: UByte,           // Flag used to track new status updates
                              var CardFailReadCount: UShort,      // Number of fails when reading card regs
                              var ButtonStatus: UByte,            // Status of buttons on Coder - bit = 1 if pressed or not available (see enum)
                              var Cards: UByteArray,              // Contains charge, card id, and support info about cards.
                              var rawBtnVals: UShortArray)        // Contains raw button values
