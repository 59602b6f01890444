/*
 * Loads word-of-the-day entries and fun facts from bundled JSON assets. Each asset is parsed on
 * first use and then kept in a volatile in-memory cache. The date lookup, the full word list and
 * the random fact are all served from those cached lists.
 */
package com.cyvetor.cards.widget

import android.content.Context
import java.util.Calendar
import org.json.JSONArray

/** Word-of-the-day and fun-fact content read from the bundled assets. */
internal object WidgetContent {

    /** One word-of-the-day row from assets/wotd.json. */
    private class WotdEntry(val month: Int, val day: Int, val character: WidgetCharacter)

    /**
     * Without a lock, threads that call for the first time at once may each parse the asset and
     * store an equal list.
     */
    @Volatile
    private var wotdCache: List<WotdEntry>? = null

    @Volatile
    private var funFactCache: List<String>? = null

    private fun readAsset(context: Context, name: String): String =
        context.assets.open(name).bufferedReader().use { it.readText() }

    private fun wotdEntries(context: Context): List<WotdEntry> {
        wotdCache?.let { return it }
        val all = JSONArray(readAsset(context, "wotd.json"))
        // The card color comes from the outer row, not from the nested character object, and
        // defaults to white. The image name is built from the id, so id 12 gives illustration12.
        val list = (0 until all.length()).map { i ->
            val d = all.getJSONObject(i)
            val c = d.getJSONObject("character")
            WotdEntry(
                d.getInt("month"),
                d.getInt("day"),
                WidgetCharacter(
                    id = c.getInt("id"),
                    color = d.optString("color", "#FFFFFF"),
                    imageName = "illustration${c.getInt("id")}",
                    chinese = c.optString("chinese"),
                    englishName = c.optString("en_US"),
                    pinyin = c.optString("pinyin"),
                    audioId = c.optInt("audioId"),
                ),
            )
        }
        wotdCache = list
        return list
    }

    /**
     * Today's word: the character whose (month, day) matches today, else the
     * latest one from earlier in the same month, else the first entry.
     */
    fun wordOfTheDay(context: Context): WidgetCharacter {
        val all = wotdEntries(context)
        val now = Calendar.getInstance()
        val month = now.get(Calendar.MONTH) + 1
        val day = now.get(Calendar.DATE)
        // Suppose today is 14 March and only 3/10 and 3/12 exist. The exact match misses, so the
        // second lookup returns 3/12, the last match in asset order.
        return (all.firstOrNull { it.month == month && it.day == day }
            ?: all.lastOrNull { it.month == month && it.day < day }
            ?: all.first()).character
    }

    /** Every word-of-the-day character, in asset order. */
    fun allWordsOfTheDay(context: Context): List<WidgetCharacter> =
        wotdEntries(context).map { it.character }

    fun randomFunFact(context: Context): String {
        val facts = funFactCache ?: run {
            val all = JSONArray(readAsset(context, "funfact.json"))
            (0 until all.length()).mapNotNull { all.optJSONObject(it)?.optString("content")?.takeIf { s -> s.isNotBlank() } }
                .also { funFactCache = it }
        }
        // If no facts survive the filter, the result is an empty string instead of a thrown
        // exception.
        return facts.randomOrNull() ?: ""
    }
}
