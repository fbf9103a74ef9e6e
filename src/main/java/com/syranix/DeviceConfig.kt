package com.syranix

/**
 * Gson fills fields by name, so these snake_case names are the JSON keys; edge_url must parse as
 * an origin. autoPlay is false when the key is absent.
 */
data class DeviceConfig(val version: Int, val hotel: Hotel, val room: Room, val edge_url: String, val channels: List<Channel>, val contents: List<Content>, val apps: List<AllowedApp>, val autoPlay: Boolean = false)
