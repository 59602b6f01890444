/*
 * Holds one explore entry for the widget.
 */
package com.cyvetor.cards.widget

/**
 * One explore item shown by the widget; [url] is the in-app deep link to it.
 */
data class ExploreItem(
    val type: String,
    val id: Int,
    val title: String,
    val imageUrl: String,
) {
    val url: String get() = "cyvetor://explore/$type/$id"
}
