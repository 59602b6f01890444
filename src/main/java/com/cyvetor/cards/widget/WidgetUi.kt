/*
 * Helpers that build widget views: color tinting, drawable lookup, shared PendingIntent flags and
 * width lookup.
 */
package com.cyvetor.cards.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build
import android.widget.RemoteViews

/** Applies a character's card color to the background image, cross-version. */
internal fun RemoteViews.setCardColor(context: Context, viewId: Int, hex: String) {
    val color = WidgetColors.parse(hex)
    // The darker shade serves as the night-mode tint.
    val darkened = WidgetColors.darker(color)
    // From Android 12, setColorInt stores both light and night colors, so the tint follows theme
    // changes without a re-render.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The system picks the light or the night color itself.
        setColorInt(viewId, "setColorFilter", color, darkened)
    } else {
        // Before Android 12, the tint is chosen at render time. A later theme change keeps the old
        // color until the widget renders again.
        setInt(viewId, "setColorFilter", if (WidgetColors.isNightMode(context)) darkened else color)
    }
}

/** Resolves the character's illustration drawable, or 0 if none exists. */
internal fun illustrationRes(context: Context, character: WidgetCharacter): Int {
    val res = context.resources
    // Tries the lowercased image name first, then the id-based name.
    listOf(character.imageName.lowercase(), "illustration${character.id}").forEach { name ->
        val id = res.getIdentifier(name, "drawable", context.packageName)
        if (id != 0) return id
    }
    return 0
}

/** PendingIntent flags: update-current and immutable. */
internal const val PENDING_INTENT_FLAGS =
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

/** The widget's minimum width in dp, as reported in its options. */
internal fun widgetWidthDp(manager: AppWidgetManager, appWidgetId: Int): Int =
    manager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
