package com.syranix

import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * A parse failure or unknown zone returns the input unchanged; the weekday uses the default
 * locale.
 */
private fun guideTime(value: String, timezone: String): String = runCatching {
    ZonedDateTime.parse(value).withZoneSameInstant(ZoneId.of(timezone)).format(DateTimeFormatter.ofPattern("EEE HH:mm"))
}.getOrDefault(value)
