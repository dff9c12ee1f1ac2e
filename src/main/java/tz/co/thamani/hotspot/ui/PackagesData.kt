package tz.co.thamani.hotspot.ui

import tz.co.thamani.hotspot.data.Device
import tz.co.thamani.hotspot.data.PackageInfo

/** The packages list together with the devices. */
internal data class PackagesData(val packages: List<PackageInfo>, val devices: List<Device>)
