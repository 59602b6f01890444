/*
 * Immutable value pairing a Date, lastDate, with two integers.
 */
package com.cyvetor.cards.widget

import java.util.Date

data class StreakData(
    val lastDate: Date,
    val number: Int,
    val imageNumber: Int,
)
