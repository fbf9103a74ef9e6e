/*
 * One program-guide slot; channel_id links it to a configured channel.
 */
package com.syranix

data class GuideEntry(val channel_id: Int, val title: String, val start: String, val end: String, val description: String = "")
