/*
 * Update outcomes, each with an integer code; Success is 0.
 */
package com.rm.vcj

enum class UpdateStatus(val type: Int) {
    Success(0),
    NotConnected(10),
    InProgress(11),
    BootloadModeError(22),
    AppModeError(21),
    BootloaderUnsupported(12),
    ModeChangeTimeout(13);
}
