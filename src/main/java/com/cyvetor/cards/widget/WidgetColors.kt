/*
 * Card color helpers for setCardColor: parsing the stored "#RRGGBB" color, its darker night shade
 * and the current night-mode state.
 */
package com.cyvetor.cards.widget

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color

internal object WidgetColors {

    /** Share of each channel kept by the night shade. */
    private const val NIGHT_FACTOR = 0.6f

    /** Parses a card color; an unreadable one gives white, the default card color. */
    fun parse(hex: String): Int = try {
        Color.parseColor(hex)
    } catch (_: IllegalArgumentException) {
        Color.WHITE
    }

    fun darker(color: Int): Int = Color.argb(
        Color.alpha(color),
        (Color.red(color) * NIGHT_FACTOR).toInt(),
        (Color.green(color) * NIGHT_FACTOR).toInt(),
        (Color.blue(color) * NIGHT_FACTOR).toInt(),
    )

    fun isNightMode(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
}
