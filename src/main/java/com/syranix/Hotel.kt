/*
 * Hotel details for the header; timezone feeds ZoneId.of for guide times.
 */
package com.syranix

data class Hotel(val id: Int = 0, val name: String = "", val logo_url: String? = null, val timezone: String = "UTC")
