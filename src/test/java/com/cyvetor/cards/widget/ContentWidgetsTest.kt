/*
 * Robolectric tests for the fun-fact and Explore widgets. Widgets are placed and updated through
 * Launcher, and what they show is read back with Launcher.describe. The Explore tests point
 * ExploreRepository at a local feed, either the ExploreFeed server or a socket that never answers,
 * through API_URL_PROPERTY. All tests share the widget_explore cache folder and the explore_date,
 * explore_attempt and explore_json entries in WidgetStore.prefs; clearing the first two makes a
 * new day's sync due.
 */
package com.cyvetor.cards.widget

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.TextView
import com.cyvetor.cards.R
import java.io.File
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics gives real bitmap pixels, which feedData writes with compress and the crop test
 * reads back with getPixel.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContentWidgetsTest {
    private val app get() = Launcher.app
    private val thumbnails get() = File(app.cacheDir, "widget_explore")

    /**
     * Adding 0 to 4 to R.id.explore_title_0 relies on the five title ids being consecutive in R.
     */
    private fun titles(id: Int) = (0 until 5).map {
        Launcher.view(id).findViewById<TextView>(R.id.explore_title_0 + it)!!.text.toString()
    }

    /**
     * describe skips views that are not VISIBLE, so hidden images are not counted.
     */
    private fun images(id: Int) = Launcher.describe(Launcher.view(id)).filter { it.startsWith("image: ") }

    /** A feed data file of [count] entries that all use one cover, written into a new folder. */
    private fun feedData(count: Int, cover: Bitmap? = null): File {
        // Deleting the unique temp file and making a folder of the same name gives each call its
        // own folder.
        val dir = File.createTempFile("feed", "").apply { delete(); mkdirs() }
        cover?.let { bitmap -> File(dir, "cover.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // Every entry names the relative "cover.png" as its cover, so with count 3 the feed holds
        // ids 1 to 3 titled "Entry 1" to "Entry 3", all with one cover.
        val entries = JSONArray((1..count).map { i ->
            JSONObject().put("type", "blog").put(
                "content",
                JSONObject().put("id", i).put("title", "Entry $i").put("cover", JSONObject().put("url", "cover.png")),
            )
        })
        // This feed.json is the file ExploreFeed passes to the server with --data.
        return File(dir, "feed.json").apply { writeText(entries.toString()) }
    }

    /** Marks the default items' thumbnails as present, so nothing asks for the real covers. */
    private fun defaultThumbnailsPresent() {
        thumbnails.mkdirs()
        // Empty files are enough, since only their presence is tested.
        ExploreRepository.items(app).forEach { ExploreRepository.thumbnailFile(app, it.imageUrl).createNewFile() }
    }

    @Test
    fun funFactWidgetsShowFactsFromTheAssetAndCanDiffer() {
        val facts = JSONArray(app.assets.open("funfact.json").bufferedReader().readText())
            .let { all -> (0 until all.length()).map { all.getJSONObject(it).getString("content") } }
        val first = Launcher.place(FunFactWidgetProvider::class.java)
        val second = Launcher.place(FunFactWidgetProvider::class.java)
        fun fact(id: Int) = Launcher.view(id).findViewById<TextView>(R.id.funfact_text)!!.text.toString()
        assertTrue(fact(first) in facts)
        // Facts are drawn again, up to 30 times, until the two widgets differ, so one chance match
        // does not fail the test.
        repeat(30) {
            if (fact(first) != fact(second)) return@repeat
            FunFactWidgetProvider.updateWidgets(app, Launcher.manager, intArrayOf(first, second))
        }
        assertNotEquals(fact(first), fact(second))
        assertEquals(Intent.ACTION_MAIN, Launcher.tap(Launcher.view(first))!!.action)
    }

    @Test
    fun exploreWidgetSyncsTheFeedsListAndThumbnailsOncePerDayAndKeepsThemWhenTheFeedIsGone() {
        // With no data the server serves its own feed; the id leaves the use block so the second
        // half runs after the server is stopped.
        val id = ExploreFeed().use { feed ->
            val id = Launcher.place(ExploreWidgetProvider::class.java)
            // The sync runs on its own thread, so the views are only complete once it ends.
            Launcher.waitForExploreSync()
            assertEquals(
                listOf("How to Write 永 (yǒng)", "Ten Characters for the Kitchen", "Ordering Tea in Mandarin", "水 (shuǐ) water", "Why Measure Words Matter"),
                titles(id),
            )
            // 68x38 dp converted to pixels with truncation; at density 2.0 this gives "136x76".
            val size = "${(68 * app.resources.displayMetrics.density).toInt()}x${(38 * app.resources.displayMetrics.density).toInt()}"
            assertEquals(List(5) { "image: bitmap $size" }, images(id))
            assertEquals(5, thumbnails.list()!!.size)
            assertEquals("cyvetor://explore/video/31", Launcher.tap(Launcher.view(id).findViewById(R.id.explore_item_0)!!)!!.dataString)
            assertEquals("cyvetor://explore", Launcher.tap(Launcher.view(id))!!.dataString)

            // A second update on the same day must not fetch again: one list request in all.
            Launcher.update(ExploreWidgetProvider::class.java, id)
            assertFalse(ExploreRepository.needsSync(app))
            assertEquals(1, feed.feedRequests())
            id
        }
        // The feed is gone when a new day's list is due: the fetch fails and nothing changes.
        WidgetStore.prefs(app).edit().remove("explore_date").remove("explore_attempt").commit()
        assertTrue(ExploreRepository.needsSync(app))
        // With the server gone the fetch fails and sync reports false, yet the cached titles and
        // the five thumbnails remain.
        assertFalse(ExploreRepository.sync(app))
        Launcher.update(ExploreWidgetProvider::class.java, id)
        assertEquals("How to Write 永 (yǒng)", titles(id)[0])
        assertEquals(5, thumbnails.list()!!.size)
    }

    @Test
    fun exploreWidgetShowsTheDefaultsWithPlaceholdersWhileTheFeedIsSilent() {
        // Empty files still show as placeholders, and keep the failed fetch from reaching outside.
        defaultThumbnailsPresent()
        // Port 0 binds a free port; nothing ever accepts or answers, so the fetch hangs rather
        // than failing fast.
        ServerSocket(0).use { silent ->
            System.setProperty(ExploreRepository.API_URL_PROPERTY, "http://127.0.0.1:${silent.localPort}/app-users/widget")
            val id = Launcher.place(ExploreWidgetProvider::class.java)
            assertEquals(ExploreRepository.items(app).map { it.title }, titles(id))
            assertEquals(List(5) { "image: widget_explore_placeholder" }, images(id))
        }
        // Closing the feed ends the blocked sync; let it finish before the next test.
        System.clearProperty(ExploreRepository.API_URL_PROPERTY)
        Launcher.waitForExploreSync()
    }

    @Test
    fun aShortOrBrokenFeedKeepsTheDefaultsAndIsRetriedOnlyAfter30Minutes() {
        // The defaults are captured before any sync, to check that failed syncs leave them
        // unchanged.
        val defaults = ExploreRepository.items(app)
        defaultThumbnailsPresent()
        ExploreFeed(feedData(3)).use { feed ->
            assertFalse(ExploreRepository.sync(app))
            assertEquals(defaults, ExploreRepository.items(app))
            // A second sync right after the failed one does not reach the server: the request
            // count stays 1.
            assertFalse(ExploreRepository.sync(app))
            assertEquals(1, feed.feedRequests())
            val prefs = WidgetStore.prefs(app)
            // Moving the last attempt 31 minutes back passes the 30-minute wait, so the next sync
            // makes the second request.
            prefs.edit().putLong("explore_attempt", System.currentTimeMillis() - 31 * 60_000).commit()
            assertTrue(ExploreRepository.needsSync(app))
            assertFalse(ExploreRepository.sync(app))
            assertEquals(2, feed.feedRequests())
            // A cached list that is not valid JSON falls back to the defaults.
            prefs.edit().putString("explore_json", "{broken").commit()
            assertEquals(defaults, ExploreRepository.items(app))
        }
    }

    @Test
    fun aFeedThatSendsNoListStillLetsTheSyncFillTheCachedListsThumbnails() {
        val data = feedData(5, Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888))
        ExploreFeed(data).use {
            assertTrue(ExploreRepository.sync(app))
            // The feed now sends an object with no list, while the cached list from the first sync
            // stays.
            data.writeText("{}")
            thumbnails.listFiles()!!.forEach { it.delete() }
            WidgetStore.prefs(app).edit().remove("explore_date").remove("explore_attempt").commit()
            // The test expects one thumbnail file, since all five cached entries name the same
            // cover.
            assertTrue(ExploreRepository.sync(app))
            assertEquals(1, thumbnails.list()!!.size)
        }
    }

    @Test
    fun thumbnailsAreCenterCroppedToTheThumbnailBox() {
        // A 200x100 cover, green with 8 px red edges: filling a 68x38 box crops more than 8 px.
        val cover = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.GREEN)
            for (x in (0 until 8) + (192 until 200)) for (y in 0 until 100) setPixel(x, y, Color.RED)
        }
        // Scaling to fill the box: 200x100 to 68x38 takes the larger factor, 0.38 (38/100), making
        // the cover about 76 dp wide, so about 4 dp, or about 10.5 source pixels, is cut from each
        // side, more than the 8 red columns.
        ExploreFeed(feedData(5, cover)).use {
            assertTrue(ExploreRepository.sync(app))
        }
        val thumbnail = ExploreRepository.thumbnail(app, ExploreRepository.items(app)[0])!!
        val density = app.resources.displayMetrics.density
        assertEquals((68 * density).toInt(), thumbnail.width)
        assertEquals((38 * density).toInt(), thumbnail.height)
        val middle = thumbnail.height / 2
        // The left edge, centre and right edge at mid-height must all be green, proving the red
        // columns were cropped away.
        listOf(0, thumbnail.width / 2, thumbnail.width - 1).forEach {
            assertEquals(Color.GREEN, thumbnail.getPixel(it, middle))
        }
        // The test expects the top-left corner to be fully transparent.
        assertEquals(0, Color.alpha(thumbnail.getPixel(0, 0)))
    }
}
