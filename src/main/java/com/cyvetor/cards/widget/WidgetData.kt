/*
 * Parses ISO-8601 timestamps and counts calendar days between two instants. It turns each instant
 * into a local day number.
 */
package com.cyvetor.cards.widget

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

private val ISO_DATE_PATTERNS = listOf(
    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
    "yyyy-MM-dd'T'HH:mm:ssXXX",
)

/** Parses an ISO-8601 timestamp; null when absent or malformed. */
fun parseIsoDate(value: String?): Date? {
    // A literal "null" string is treated the same as a missing value.
    if (value.isNullOrEmpty() || value == "null") return null
    for (pattern in ISO_DATE_PATTERNS) {
        try {
            // The first pattern requires milliseconds and the second has none. Whichever parses
            // first wins.
            return SimpleDateFormat(pattern, Locale.US).parse(value)
        } catch (_: ParseException) {
        }
    }
    return null
}

/**
 * Whole calendar days elapsed between [date] and [now], counted at local
 * midnights regardless of the time of day.
 */
fun daysAgo(date: Date, now: Date = Date()): Long {
    val created = localDay(date)
    val today = localDay(now)
    return today - created
}

private fun localDay(date: Date): Long {
    val calendar = Calendar.getInstance()
    calendar.time = date
    // The offset includes daylight saving at that instant, so each date uses its own local offset.
    val offsetMillis = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)).toLong()
    // floorDiv rounds pre-epoch times down. For example, 23:00 one day and 01:00 the next give day
    // numbers one apart, so daysAgo is 1.
    return Math.floorDiv(date.time + offsetMillis, TimeUnit.DAYS.toMillis(1))
}
