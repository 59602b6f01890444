/*
 * Reads JSON objects that are stored as strings in one private SharedPreferences file and turns
 * them into widget values: today's level count, character lists for each word source, and login
 * streak data. Every public method reads through readJson. A missing key or an unparseable string
 * therefore gives that method's empty result (0, an empty list or null) instead of throwing.
 */
package com.cyvetor.cards.widget

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.util.Date

/**
 * Reads the JSON blobs the app stores in the `group.com.cyvetor`
 * SharedPreferences file for widget display.
 */
object AppGroupData {

    private const val PREFS_NAME = "group.com.cyvetor"

    /**
     * Returns null both when the key is absent and when the stored string is not a valid JSON
     * object. A parse failure is also logged as a warning.
     */
    private fun readJson(context: Context, key: String): JSONObject? {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(key, null) ?: return null
        return try {
            JSONObject(raw)
        } catch (e: Exception) {
            Log.w("CyvetorWidget", "Unable to parse $key", e)
            null
        }
    }

    /** Number of levels completed today, or 0 if the last completed level was on another day. */
    fun todayProgress(context: Context): Int {
        val data = readJson(context, "shareData") ?: return 0
        // If parseIsoDate returns null, progress is 0. The count is returned only when daysAgo
        // reports 0.
        val lastDate: Date = parseIsoDate(data.optString("lastLevelCompletedOn")) ?: return 0
        return if (daysAgo(lastDate) == 0L) {
            data.optInt("numberOfLevelsCompletedToday")
        } else {
            0
        }
    }

    /** Return the stored character list for the given source. */
    fun characters(context: Context, source: WordSource): List<WidgetCharacter> {
        // WOTD returns an empty list before any preferences are read. The other sources pick an
        // array key inside widgetQuizData.
        val key = when (source) {
            WordSource.LAST_LEARNED -> "lastLearned"
            WordSource.FAVORITES -> "favorites"
            WordSource.WOTD -> return emptyList()
        }
        val quizData = readJson(context, "widgetQuizData") ?: return emptyList()
        val array = quizData.optJSONArray(key) ?: return emptyList()
        val result = mutableListOf<WidgetCharacter>()
        for (index in 0 until array.length()) {
            // Entries that are not objects, and those that fromJson turns into null, are skipped.
            // The result keeps array order but can be shorter than the array.
            val item = array.optJSONObject(index) ?: continue
            WidgetCharacter.fromJson(item)?.let { result.add(it) }
        }
        return result
    }

    /** Return the persisted login streak data. */
    fun streak(context: Context): StreakData? {
        val data = readJson(context, "streakData") ?: return null
        // Without a parseable last date, no StreakData is built. Missing numeric fields become 0
        // through optInt.
        val lastDate = parseIsoDate(data.optString("loginStreakLastDate")) ?: return null
        return StreakData(
            lastDate,
            data.optInt("loginStreakNumber"),
            data.optInt("loginStreakImgNum"),
        )
    }
}
