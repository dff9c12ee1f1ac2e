package tz.co.thamani.hotspot.ui

import tz.co.thamani.hotspot.data.Device
import tz.co.thamani.hotspot.data.SellerRow

/**
 * The sellers list together with the devices.
 */
internal data class SellersData(val sellers: List<SellerRow>, val devices: List<Device>)
