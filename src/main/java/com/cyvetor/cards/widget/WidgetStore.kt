/*
 * Keeps per-widget settings and cached JSON in one private SharedPreferences file. Each key is a
 * prefix plus the widget id, such as source_42. Writes use apply, so they commit asynchronously.
 */
package com.cyvetor.cards.widget

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** Lightweight persistence for per-instance widget configuration and cached content. */
internal object WidgetStore {

    private const val PREFS_NAME = "cyvetor_widgets"
    /**
     * remove clears only these prefixes, so any other per-widget key would outlive its deleted
     * widget.
     */
    private val PER_WIDGET_KEYS = listOf("source_", "word_card_", "quiz_", "quiz_view_")

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun source(context: Context, appWidgetId: Int): WordSource =
        WordSource.fromKey(prefs(context).getString("source_$appWidgetId", null))

    fun setSource(context: Context, appWidgetId: Int, source: WordSource) {
        prefs(context).edit().putString("source_$appWidgetId", source.key).apply()
    }

    /** Cached JSON payload for a widget instance, or null if never cached/unparseable. */
    fun readJson(context: Context, key: String): JSONObject? {
        val raw = prefs(context).getString(key, null) ?: return null
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            null
        }
    }

    fun writeJson(context: Context, key: String, json: JSONObject) {
        prefs(context).edit().putString(key, json.toString()).apply()
    }

    /** Drops stored config and cache for deleted widget instances. */
    fun remove(context: Context, appWidgetIds: IntArray) {
        // All removals for all ids go into one editor and are applied together.
        val editor = prefs(context).edit()
        appWidgetIds.forEach { id ->
            PER_WIDGET_KEYS.forEach { editor.remove("$it$id") }
        }
        editor.apply()
    }
}
