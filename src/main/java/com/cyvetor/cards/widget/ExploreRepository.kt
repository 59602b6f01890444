/*
 * Serves the five Explore entries shown by the widget, keeping a day's JSON payload in WidgetStore
 * preferences and rounded PNG thumbnails in the app cache. Callers read with items and thumbnail,
 * and use needsSync to decide whether to run sync on a background thread. sync first tries a
 * throttled fetch of today's list. If it does not fetch, it fills in any missing thumbnails for
 * the list already cached. Only one sync runs at a time. Thumbnail files are named by a hash of
 * their image URL, so the list and its images are linked only through that URL.
 */
package com.cyvetor.cards.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import org.json.JSONArray

internal object ExploreRepository {
    private const val API_URL = "https://explore.example/app-users/widget"
    /** System property that, when set, replaces [API_URL] (e.g. to point at a local feed). */
    const val API_URL_PROPERTY = "cyvetor.explore.url"
    const val ITEM_COUNT = 5
    private const val KEY_JSON = "explore_json"
    private const val KEY_DATE = "explore_date"
    private const val KEY_ATTEMPT = "explore_attempt"
    private const val TIMEOUT_MS = 8_000
    private const val TAG = "CyvetorWidget"
    private const val THUMB_WIDTH_DP = 68
    private const val THUMB_HEIGHT_DP = 38
    private const val THUMB_RADIUS_DP = 5
    private val RETRY_AFTER_MS = TimeUnit.MINUTES.toMillis(30)
    /**
     * Guards sync so only one runs at a time across threads; a second caller gets false at once
     * instead of waiting.
     */
    private val refreshing = AtomicBoolean(false)

    /**
     * Fallback used when nothing is cached or the cached payload is unreadable or too short; it
     * holds exactly ITEM_COUNT entries, so items always returns five.
     */
    private val DEFAULT_ITEMS = listOf(
        ExploreItem(
            "stroke",
            1,
            "人 (rén) person",
            "https://storage.googleapis.com/demo_explore/thumbnail_210303_writing_cover_05_c779505c99/thumbnail_210303_writing_cover_05_c779505c99.png"
        ),
        ExploreItem(
            "blog",
            18,
            "Traditional and Simplified Chinese: What’s the Difference? And Which Should Language Learners Study?",
            "https://storage.googleapis.com/demo_explore/thumbnail_210222_explore_blog_cover10_b0c58a491e/thumbnail_210222_explore_blog_cover10_b0c58a491e.png"
        ),
        ExploreItem(
            "blog",
            17,
            "The Evolution of Chinese",
            "https://storage.googleapis.com/demo_explore/thumbnail_210222_explore_blog_cover40_914382b37c/thumbnail_210222_explore_blog_cover40_914382b37c.png"
        ),
        ExploreItem(
            "podcast",
            47,
            "The poem that every child in China can recite by heart",
            "https://storage.googleapis.com/demo_explore/thumbnail_210226_explore_podcast_cover_10_6e1a1e8eb2/thumbnail_210226_explore_podcast_cover_10_6e1a1e8eb2.png"
        ),
        ExploreItem(
            "video",
            1,
            "Story of Chinese Zodiac",
            "https://storage.googleapis.com/demo_explore/thumbnail_201214_explore_video_cover28_bbed0a1486/thumbnail_201214_explore_video_cover28_bbed0a1486.png"
        )
    )

    /**
     * Re-parses the stored raw body on every call. A parse exception or fewer than ITEM_COUNT
     * entries falls back to DEFAULT_ITEMS instead of showing a partial list.
     */
    fun items(context: Context): List<ExploreItem> {
        val prefs = WidgetStore.prefs(context)
        val cached = prefs.getString(KEY_JSON, null)
        val parsed = cached?.let { try { parse(it) } catch (error: Exception) { null } }?.takeIf { it.size >= ITEM_COUNT }
        val source = parsed ?: DEFAULT_ITEMS
        return source.take(ITEM_COUNT)
    }

    fun needsSync(context: Context): Boolean {
        return needsFetch(context) || !hasAllThumbnails(context, items(context))
    }

    /**
     * Returns true only when new content was stored that a caller should re-render. Returns false
     * when another sync is running, nothing was missing, or an exception was logged. If a fetch is
     * due but fails, it still goes on to fill thumbnails for the current list.
     */
    fun sync(context: Context): Boolean {
        if (!refreshing.compareAndSet(false, true)) return false
        return try {
            val fetched = try {
                needsFetch(context) && fetchToday(context)
            } catch (error: Exception) {
                Log.w(TAG, "Unable to fetch explore widget list", error)
                false
            }
            if (fetched) return true
            val items = items(context)
            if (hasAllThumbnails(context, items)) return false
            prepareThumbnails(context, items)
            true
        } catch (error: Exception) {
            Log.w(TAG, "Unable to sync explore widget", error)
            false
        } finally {
            refreshing.set(false)
        }
    }

    /**
     * Returns null when the file has not been written yet, which callers turn into a placeholder
     * image.
     */
    fun thumbnail(context: Context, item: ExploreItem): Bitmap? {
        val file = thumbnailFile(context, item.imageUrl)
        return if (file.exists()) BitmapFactory.decodeFile(file.path) else null
    }

    /** True when today's payload is missing and the last attempt is older than RETRY_AFTER_MS. */
    private fun needsFetch(context: Context): Boolean {
        val prefs = WidgetStore.prefs(context)
        // Comparing against today's date string means the list is fetched at most once per local
        // calendar day once a fetch succeeds.
        if (prefs.getString(KEY_DATE, null) == today()) return false
        // Retry at most once per RETRY_AFTER_MS.
        return System.currentTimeMillis() - prefs.getLong(KEY_ATTEMPT, 0L) > RETRY_AFTER_MS
    }

    /**
     * Stores the raw body rather than parsed items, and sets KEY_DATE only after a full-length
     * list was downloaded and its thumbnails were attempted.
     */
    private fun fetchToday(context: Context): Boolean {
        val prefs = WidgetStore.prefs(context)
        // Stamped before the request, so a failed or short download still blocks another attempt
        // for RETRY_AFTER_MS.
        prefs.edit().putLong(KEY_ATTEMPT, System.currentTimeMillis()).apply()
        val body = download(System.getProperty(API_URL_PROPERTY) ?: API_URL)?.toString(Charsets.UTF_8) ?: return false
        val items = parse(body)
        if (items.size < ITEM_COUNT) return false
        // Runs before the new JSON is saved, so a re-render after success finds the new images
        // already on disk where their downloads worked.
        prepareThumbnails(context, items.take(ITEM_COUNT))
        prefs.edit()
            .putString(KEY_JSON, body)
            .putString(KEY_DATE, today())
            .apply()
        return true
    }

    /**
     * Downloads each thumbnail on its own thread, then deletes every cached file not used by the
     * given list, so the directory only ever holds the current set.
     */
    private fun prepareThumbnails(context: Context, items: List<ExploreItem>) {
        val executor = Executors.newFixedThreadPool(items.size)
        try {
            items
                .map { item -> executor.submit { saveThumbnail(context, item.imageUrl) } }
                .forEach {
                    try {
                        // Futures are waited on in order, each for up to 16 seconds, so the total
                        // wait is bounded by about 16 s times the item count; a failed or slow
                        // download is only logged.
                        it.get(16_000, TimeUnit.MILLISECONDS)
                    } catch (error: Exception) {
                        Log.w(TAG, "Unable to download explore thumbnail", error)
                    }
                }
        } finally {
            // Interrupts downloads that are still running so no pool threads outlive this call.
            executor.shutdownNow()
        }
        // Anything else in the directory, including a leftover .tmp file, is removed here.
        val expected = items.map { thumbnailFile(context, it.imageUrl).name }.toSet()
        thumbnailDir(context).listFiles()?.forEach { file ->
            if (file.name !in expected) file.delete()
        }
    }

    private fun hasAllThumbnails(context: Context, items: List<ExploreItem>): Boolean {
        return items.all { thumbnailFile(context, it.imageUrl).exists() }
    }

    /**
     * A body that is not a JSON array throws here. Entries lacking an object or a content object
     * are skipped. Missing fields become an empty string, id 0, or an empty imageUrl, which
     * saveThumbnail ignores.
     */
    private fun parse(body: String): List<ExploreItem> {
        val array = JSONArray(body)
        return buildList {
            for (index in 0 until array.length()) {
                val entry = array.optJSONObject(index) ?: continue
                val content = entry.optJSONObject("content") ?: continue
                add(
                    ExploreItem(
                        type = entry.optString("type"),
                        id = content.optInt("id"),
                        title = content.optString("title"),
                        imageUrl = content.optJSONObject("cover")?.optString("url").orEmpty()
                    )
                )
            }
        }
    }

    private fun saveThumbnail(context: Context, imageUrl: String) {
        if (imageUrl.isEmpty()) return
        val file = thumbnailFile(context, imageUrl)
        // An existing file means this URL was already processed, so the same cover is never
        // downloaded twice.
        if (file.exists()) return

        val source = download(imageUrl) ?: return
        val density = context.resources.displayMetrics.density
        val width = (THUMB_WIDTH_DP * density).roundToInt()
        val height = (THUMB_HEIGHT_DP * density).roundToInt()
        val bitmap = decodeSampled(source, width, height) ?: return
        val thumbnail = roundedCenterCrop(bitmap, width, height, THUMB_RADIUS_DP * density)

        file.parentFile?.mkdirs()
        // Writing to a side file and renaming it means thumbnail and hasAllThumbnails never see a
        // half-written PNG.
        val tmp = File(file.path + ".tmp")
        tmp.outputStream().use { output -> thumbnail.compress(Bitmap.CompressFormat.PNG, 100, output) }
        tmp.renameTo(file)
    }

    /** Decode with inSampleSize so full-resolution covers never load into memory. */
    private fun decodeSampled(bytes: ByteArray, width: Int, height: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sampleSize = 1
        // Halves the size while both sides stay at least the target. For example, a 1200x675 cover
        // with a 136x76 target (density 2) stops at sampleSize 8, about 150x84, because 1200/16 =
        // 75 is below 136.
        while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2
        }
        val decode = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decode)
    }

    private fun roundedCenterCrop(
        source: Bitmap,
        width: Int,
        height: Int,
        radius: Float
    ): Bitmap {
        // Takes the larger ratio so the image covers the box, then centers the overflow. For
        // example, 200x100 into 136x76 gives scale 0.76, which yields 152x76 and an x shift of -8,
        // cropping 8 px from each side.
        val scale = maxOf(width.toFloat() / source.width, height.toFloat() / source.height)
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(
                (width - source.width * scale) / 2f,
                (height - source.height * scale) / 2f
            )
        }
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(matrix)
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            this.shader = shader
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { output ->
            Canvas(output).drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, paint)
        }
    }

    private fun download(url: String): ByteArray? {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
        }
        return try {
            // Any non-2xx status yields null. Connection or read failures, including the 8 s
            // timeouts, throw to the caller, and the finally block still disconnects.
            if (connection.responseCode !in 200..299) return null
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private fun thumbnailDir(context: Context) = File(context.cacheDir, "widget_explore")

    /**
     * The 40-character hex SHA-1 of the URL makes a stable, filesystem-safe name, so the same URL
     * always maps to the same file.
     */
    fun thumbnailFile(context: Context, imageUrl: String): File {
        val digest = MessageDigest.getInstance("SHA-1")
            .digest(imageUrl.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
        return File(thumbnailDir(context), "$digest.png")
    }

    /**
     * Formatted in the device's default time zone, with Locale.US keeping the digits ASCII for the
     * stored comparison.
     */
    private fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
}
