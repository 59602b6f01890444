/*
 * Fills a RemoteViews layout with a bao image and a five-slot dumpling strip, both driven by a
 * single progress count. The medium flag chooses between the small and medium image sets.
 */
package com.cyvetor.cards.widget

import android.widget.RemoteViews
import com.cyvetor.cards.R

/**
 * Decorates one RemoteViews layout with the bao bun image matching the
 * progress count, plus one filled or empty dumpling icon per slot.
 */
object BaoViews {

    private val DUMPLINGS = intArrayOf(
        R.id.dumpling_1, R.id.dumpling_2, R.id.dumpling_3, R.id.dumpling_4, R.id.dumpling_5
    )
    private val SMALL_BAO = intArrayOf(
        R.drawable.widget_s_bao1, R.drawable.widget_s_bao2, R.drawable.widget_s_bao3,
        R.drawable.widget_s_bao4, R.drawable.widget_s_bao5
    )
    private val MEDIUM_BAO = intArrayOf(
        R.drawable.widget_m_bao1, R.drawable.widget_m_bao2, R.drawable.widget_m_bao3,
        R.drawable.widget_m_bao4, R.drawable.widget_m_bao5
    )

    /** [progress] is clamped to [0, DUMPLINGS.size] for the dumpling strip. */
    fun bind(views: RemoteViews, progress: Int, medium: Boolean) {
        // For example, progress 7 becomes 5 and -2 becomes 0.
        val clamped = progress.coerceIn(0, DUMPLINGS.size)
        val bao = if (medium) MEDIUM_BAO else SMALL_BAO
        // The clamped value can be 5, which is one past the last index of the five-image arrays,
        // so it is clamped again to 4. Progress 4 and 5 both show bao5, and 0 shows bao1.
        views.setImageViewResource(R.id.bao_image, bao[clamped.coerceIn(0, bao.size - 1)])
        // Slots whose index is below the clamped value get the filled icon. Progress 3 fills
        // dumplings 1 to 3 and leaves 4 and 5 empty.
        DUMPLINGS.forEachIndexed { index, id ->
            views.setImageViewResource(
                id,
                if (index < clamped) R.drawable.widget_dumpling else R.drawable.widget_dumpling_empty,
            )
        }
    }
}
