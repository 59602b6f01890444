/*
 * Covers the word widget and its helpers. It checks the word-of-the-day default and its medium
 * layout, picking a source in the configure activity and cancelling it, and audio playback. It
 * also checks how long a card stays before rotating, parsing of stored characters and ISO dates,
 * source-key fallback, and per-widget key removal. Per-widget settings and cards sit in
 * WidgetStore's preferences under keys ending in "_<id>", such as "source_", "word_card_", "quiz_"
 * and "quiz_view_". The tests read and write these keys directly to set up or age the state.
 */
package com.cyvetor.cards.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.ListView
import com.cyvetor.cards.R
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class WordWidgetTest {
    private val app get() = Launcher.app

    private fun caption(id: Int) = Launcher.view(id).findViewById<android.widget.TextView>(R.id.word_caption)!!.text.toString()

    /** Opens the configure activity for [id] as the launcher does and picks [position]. */
    private fun configure(id: Int, position: Int?): Int {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val controller = Robolectric.buildActivity(WidgetConfigureActivity::class.java, intent).setup()
        val activity = controller.get()
        if (position == null) {
            activity.onBackPressed()
        } else {
            // The list is the first child of the content view. populateItems creates its row views
            // so performItemClick has a row to click.
            val list = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView
            shadowOf(list).populateItems()
            shadowOf(list).performItemClick(position)
        }
        Launcher.idle()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).resultCode
    }

    @Test
    fun placedWidgetShowsTheWordOfTheDayThenTheChosenSourceAndForgetsItWhenDeleted() {
        // Records 3 levels completed today. The medium layout later shows exactly 3 dumpling
        // images.
        Launcher.putAppData("shareData", JSONObject().put("lastLevelCompletedOn", Launcher.isoDate()).put("numberOfLevelsCompletedToday", 3))
        Launcher.putQuizData(listOf(Launcher.character(62, "水", "water"), Launcher.character(63, "木", "wood")))
        val id = Launcher.place(WordWidgetProvider::class.java)
        val today = WidgetContent.wordOfTheDay(app)
        assertEquals(today.pinyin, caption(id))
        // A 300 by 120 view shows the larger layout, with the English name followed by the pinyin
        // in brackets.
        val medium = Launcher.describe(Launcher.viewAt(id, 300f, 120f))
        assertTrue(medium.contains("text: ${today.englishName} (${today.pinyin})"))
        assertTrue(medium.contains("image: widget_m_bao4"))
        assertEquals(3, medium.count { it == "image: widget_dumpling" })
        assertEquals("cyvetor://wotd/show", Launcher.tap(Launcher.view(id))?.dataString)

        // The configure activity lists the sources by label; Favorites is the second.
        assertEquals(Activity.RESULT_OK, configure(id, 1))
        assertEquals(WordSource.FAVORITES, WidgetStore.source(app, id))
        // The captions of the two characters that were put read pin62 or pin63, so the card now
        // comes from Favorites.
        assertTrue(caption(id) in listOf("pin62", "pin63"))

        Launcher.delete(WordWidgetProvider::class.java, id)
        // Deletion drops both the stored source and the saved card for this id.
        assertNull(WidgetStore.prefs(app).getString("source_$id", null))
        assertNull(WidgetStore.readJson(app, "word_card_$id"))
    }

    @Test
    fun backingOutOfTheConfigureActivityCancelsAndKeepsTheSource() {
        val id = Launcher.place(WordWidgetProvider::class.java)
        // Backing out returns RESULT_CANCELED and stores no source.
        assertEquals(Activity.RESULT_CANCELED, configure(id, null))
        assertNull(WidgetStore.prefs(app).getString("source_$id", null))
    }

    @Test
    fun audioButtonPlaysTheCardSoundAndIsHiddenWithoutOne() {
        var player: ShadowMediaPlayer? = null
        // Every media source reports 300 ms of audio and no preparation delay. The create listener
        // captures the shadow of each player the widget makes.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val id = Launcher.place(WordWidgetProvider::class.java)
        Launcher.view(id).findViewById<View>(R.id.word_audio)!!.performClick()
        Launcher.idle()
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        // After completion the player is in END, so it is released once playback finishes.
        player!!.invokeCompletionListener()
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)

        // A card whose audio id has no sound: the button is hidden, and a stray tap plays nothing.
        player = null
        // An audio id with no sound creates no player at all.
        WidgetAudio.playIntent(app, 424242).send()
        Launcher.idle()
        assertNull(player)
        // audioId 0 gives a card without sound, so after the update the audio button is GONE.
        Launcher.putQuizData(listOf(Launcher.character(62, "水", "water", audioId = 0)))
        WidgetStore.setSource(app, id, WordSource.FAVORITES)
        Launcher.update(WordWidgetProvider::class.java, id)
        assertEquals(View.GONE, Launcher.view(id).findViewById<View>(R.id.word_audio)!!.visibility)
    }

    @Test
    fun cardRotatesAfter55MinutesOrOnASourceChangeAndEmptySourcesFallBackToTheWordOfTheDay() {
        val id = Launcher.place(WordWidgetProvider::class.java)
        // Favorites is still empty here, so the card falls back to the word of the day.
        WidgetStore.setSource(app, id, WordSource.FAVORITES)
        Launcher.update(WordWidgetProvider::class.java, id)
        assertEquals(WidgetContent.wordOfTheDay(app).pinyin, caption(id))

        Launcher.putQuizData(listOf(Launcher.character(62, "水", "water"), Launcher.character(63, "木", "wood")))
        Launcher.update(WordWidgetProvider::class.java, id)
        val first = caption(id)
        // Within the 55-minute window, repeated updates keep the same saved card.
        repeat(3) {
            Launcher.update(WordWidgetProvider::class.java, id)
            assertEquals(first, caption(id))
        }
        val saved = WidgetStore.readJson(app, "word_card_$id")!!
        // Moving pickedAt 56 minutes back puts the card past the 55-minute window. With two
        // characters, the asserted change means the new pick differs from the old one.
        WidgetStore.writeJson(app, "word_card_$id", saved.put("pickedAt", System.currentTimeMillis() - 56 * 60_000))
        Launcher.update(WordWidgetProvider::class.java, id)
        assertNotEquals(first, caption(id))

        // The source changes to LAST_LEARNED, whose only entry is 林, so its pinyin pin64 is shown
        // at once.
        Launcher.putQuizData(listOf(Launcher.character(62, "水", "water")), listOf(Launcher.character(64, "林", "forest")))
        WidgetStore.setSource(app, id, WordSource.LAST_LEARNED)
        Launcher.update(WordWidgetProvider::class.java, id)
        assertEquals("pin64", caption(id))
    }

    @Test
    fun wordOfTheDayIsTodaysRowElseTheLatestEarlierRowOfTheMonthElseTheFirst() {
        val rows = JSONArray(app.assets.open("wotd.json").bufferedReader().readText())
        val now = Calendar.getInstance()
        val month = now.get(Calendar.MONTH) + 1
        val day = now.get(Calendar.DATE)
        val all = (0 until rows.length()).map { rows.getJSONObject(it) }
        // Computes the expected row on its own: today's row, else the latest earlier day of this
        // month, else the first row. For example, on the 15th with rows for the 3rd and 10th, the
        // 10th is expected.
        val expected = all.firstOrNull { it.getInt("month") == month && it.getInt("day") == day }
            ?: all.filter { it.getInt("month") == month && it.getInt("day") < day }.maxByOrNull { it.getInt("day") }
            ?: all.first()
        val word = WidgetContent.wordOfTheDay(app)
        assertEquals(expected.getJSONObject("character").getString("chinese"), word.chinese)
        assertEquals(expected.getString("color"), word.color)
        // The image name is "illustration" followed by the character id.
        assertEquals("illustration${word.id}", word.imageName)
    }

    @Test
    fun storedCharactersSkipEntriesThatAreNotUsableAndReadBackEqual() {
        val water = WidgetCharacter(62, "#112233", "illustration62", "水", "water", "shuǐ", 62)
        val array = JSONArray()
            .put(water.toJson())
            .put("not an object")
            .put(JSONObject().put("id", 63).put("en_US", "wood"))
            .put(JSONObject().put("chinese", "林").put("en_US", "forest"))
            .put(JSONObject().put("id", 65).put("chinese", "火").put("en_US", "fire"))
        Launcher.putAppData("widgetQuizData", JSONObject().put("favorites", array))
        val characters = AppGroupData.characters(app, WordSource.FAVORITES)
        assertEquals(listOf(water, WidgetCharacter(65, "#FFFFFF", "illustration65", "火", "fire", "", 0)), characters)
        assertTrue(AppGroupData.characters(app, WordSource.LAST_LEARNED).isEmpty())
        // Unparsable stored JSON gives an empty list rather than an error.
        Launcher.putAppData("widgetQuizData", "{broken")
        assertTrue(AppGroupData.characters(app, WordSource.FAVORITES).isEmpty())
    }

    @Test
    fun isoDatesParseWithOrWithoutMillisAndDaysCountLocalMidnights() {
        // Fractional milliseconds are kept, and a +01:00 offset is converted to the same instant
        // in UTC.
        assertEquals(Date(1_700_000_000_123), parseIsoDate("2023-11-14T22:13:20.123Z"))
        assertEquals(Date(1_700_000_000_000), parseIsoDate("2023-11-14T23:13:20+01:00"))
        assertNull(parseIsoDate("null"))
        assertNull(parseIsoDate(""))
        // A date with no time part does not parse.
        assertNull(parseIsoDate("2023-11-14"))

        val calendar = Calendar.getInstance()
        // daysAgo counts the local midnights from the first date to the second. 23:00 to 01:00 the
        // next day gives 1, 00:30 to 23:00 on the same day gives 0, and a second date that is
        // earlier gives a negative count.
        calendar.set(2024, Calendar.MARCH, 3, 23, 0, 0)
        val lateEvening = calendar.time
        calendar.set(2024, Calendar.MARCH, 4, 1, 0, 0)
        assertEquals(1L, daysAgo(lateEvening, calendar.time))
        calendar.set(2024, Calendar.MARCH, 3, 0, 30, 0)
        assertEquals(0L, daysAgo(calendar.time, lateEvening))
        calendar.set(2024, Calendar.FEBRUARY, 25, 12, 0, 0)
        // From noon on the 25th of February back to the 3rd of March of 2024 spans 7 midnights,
        // counting the leap day.
        assertEquals(-7L, daysAgo(lateEvening, calendar.time))
    }

    @Test
    fun unknownOrMissingSourceKeysFallBackToTheWordOfTheDay() {
        assertEquals(WordSource.LAST_LEARNED, WordSource.fromKey("lastLearned"))
        // Any key not matched, and a missing key, fall back to WOTD.
        assertEquals(WordSource.WOTD, WordSource.fromKey("recent"))
        assertEquals(WordSource.WOTD, WordSource.fromKey(null))
    }

    @Test
    fun removingWidgetsDropsOnlyTheirOwnKeys() {
        listOf(7, 8).forEach { id ->
            WidgetStore.setSource(app, id, WordSource.FAVORITES)
            // Ids 7 and 8 each get a source and the three JSON records. explore_json belongs to no
            // widget.
            listOf("word_card_", "quiz_", "quiz_view_").forEach { WidgetStore.writeJson(app, "$it$id", JSONObject()) }
        }
        WidgetStore.writeJson(app, "explore_json", JSONObject())
        WidgetStore.remove(app, intArrayOf(7))
        val keys = WidgetStore.prefs(app).all.keys
        assertFalse(keys.any { it.endsWith("_7") })
        // Only id 7's keys go; everything for id 8 and the shared explore_json remain.
        assertEquals(setOf("source_8", "word_card_8", "quiz_8", "quiz_view_8", "explore_json"), keys)
    }
}
