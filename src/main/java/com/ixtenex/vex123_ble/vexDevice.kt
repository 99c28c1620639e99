package com.ixtenex.vex123_ble

import java.io.Serializable

/**
 * Serializable, so every field, including the enums, has to stay serializable.
 */
class vexDevice(var Name: String?,
                var ProductType: vexProductTypes,
                var VersionMajor: UByte,
                var VersionMinor: UByte,
                var VersionBuild: UByte,
                var VersionBeta: UByte,
                var DeviceID: UByteArray,
                var DeviceMode: vexDeviceMode
) : Serializable
{
    var ActiveConnections: UByte = 0u
    var BatteryPercent : UByte = 0u
    // Starts at -99 until a real RSSI reading is stored.
    var LastRSSI: Byte = -99
    // Set when the object is built, which is the moment the device was discovered.
    var DiscoverTime : Long = System.currentTimeMillis()

    fun DeviceIDValue(): UInt
    {
        // Packs the ID bytes into one Int; the byte order is decided by PuckUtils.byteToUInt32.
        return PuckUtils.byteToUInt32(DeviceID.toByteArray())
    }

    fun Version(): VEXFirmwareVersion
    {
        return VEXFirmwareVersion(VersionMajor, VersionMinor, VersionBuild, VersionBeta)
    }

    companion object
    {
        fun equalsTo(lhs: VEXFirmwareVersion, rhs: VEXFirmwareVersion): Boolean
        {
            return lhs.major == rhs.major && lhs.minor == rhs.minor && lhs.build == rhs.build && lhs.beta == rhs.beta
        }

        fun lessThan(lhs: VEXFirmwareVersion, rhs: VEXFirmwareVersion): Boolean
        {
            if (lhs.major != rhs.major)
            {
                return lhs.major < rhs.major
            }
            else if (lhs.minor != rhs.minor)
            {
                return lhs.minor < rhs.minor
            }
            else if (lhs.build != rhs.build)
            {
                return lhs.build < rhs.build
            }
            else if (lhs.beta != rhs.beta)
            {
                // When only beta differs, a release (beta 0) ranks above any beta: 1.2.3.B5 is
                // less than 1.2.3.B0.
                return if (rhs.beta == 0.toUByte()) // rhs isn't a beta
                {
                    true
                } else
                {
                    // A release (lhs beta 0) is not less than a beta; of two betas the lower is older.
                    lhs.beta != 0.toUByte() && lhs.beta < rhs.beta
                }
            }
            return false
        }

        fun greaterThan(lhs: VEXFirmwareVersion, rhs: VEXFirmwareVersion): Boolean
        {
            if (lhs.major != rhs.major)
            {
                return lhs.major > rhs.major
            }
            else if (lhs.minor != rhs.minor)
            {
                return lhs.minor > rhs.minor
            }
            else if (lhs.build != rhs.build)
            {
                return lhs.build > rhs.build
            }
            else if (lhs.beta != rhs.beta)
            {
                // A beta is never greater than the release of the same version, so 1.2.3.B5 is not
                // greater than 1.2.3.B0.
                return if (rhs.beta == 0.toUByte()) // rhs isn't a beta
                {
                    false // This is a beta, unless the others are different, but those are the same now.
                } else
                {
                    // A release (lhs beta 0) is greater than a beta; of two betas the higher is newer.
                    lhs.beta == 0.toUByte() || lhs.beta > rhs.beta
                }
            }
            // Equal versions are neither greater nor less.
            return false
        }
    }
}
