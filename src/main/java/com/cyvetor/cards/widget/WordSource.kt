/*
 * Each value pairs a stable key, stored in widget state, with the label resource shown for it.
 * fromKey maps a stored key back to its value.
 */
package com.cyvetor.cards.widget

import com.cyvetor.cards.R

/**
 * The source a widget draws its words from.
 *
 * @param key This source's stable string ID used in widget state. Never
 *      change existing keys — they are persisted widget state, and [fromKey]
 *      falls back to [WOTD] rather than crashing if one is ever found
 *      unrecognized.
 */
enum class WordSource(
    val key: String,
    val labelRes: Int,
) {
    /**
     * fromKey returns the first entry whose key matches, so keys must stay distinct across
     * entries.
     */
    WOTD("wotd", R.string.widget_source_wotd),
    FAVORITES("favorites", R.string.widget_source_favorites),
    LAST_LEARNED("lastLearned", R.string.widget_source_last_learned);

    companion object {
        /** Missing, empty, or unknown keys fall back to [WOTD]. */
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key } ?: WOTD
    }
}
