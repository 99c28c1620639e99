/*
 * Holds a battery value, a config preset and five port command statuses. Each port starts as its
 * own new vexPortCommandStatus.
 */
package com.ixtenex.vex123_ble

class vexBotCommandStatus
{
    var Battery: Float = 0.0f
    var ConfigPreset: vexRobotConfigPreset = vexRobotConfigPreset.NO_CONFIG
    var Ports: Array<vexPortCommandStatus> = arrayOf(vexPortCommandStatus(), vexPortCommandStatus(), vexPortCommandStatus(), vexPortCommandStatus(), vexPortCommandStatus())
}
