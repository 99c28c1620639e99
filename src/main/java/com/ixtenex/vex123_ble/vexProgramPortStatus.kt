/*
 * Declares an empty open base type that motor port status extends.
 */
package com.ixtenex.vex123_ble

open class vexProgramPortStatus {
}
