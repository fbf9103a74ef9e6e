package com.syranix

/**
 * A blank number makes parseConfig reject the whole config.
 */
data class Room(val number: String = "")
