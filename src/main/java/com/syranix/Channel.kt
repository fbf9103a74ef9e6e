/*
 * One TV channel; its playback_url must pass the edge check.
 */
package com.syranix

data class Channel(val id: Int, val name: String, val number: Int, val logo_url: String? = null, val playback_url: String)
