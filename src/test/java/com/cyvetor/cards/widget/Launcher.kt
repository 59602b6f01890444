/*
 * Test-side stand-in for the Android launcher: binds widget ids to providers, sends the update and
 * delete broadcasts as the launcher does, and reads what a placed widget shows. Like the system,
 * it delivers each broadcast to the one provider it names, the receiver registered from the
 * manifest (Robolectric would also hand it to every other provider whose filter has the action).
 */
package com.cyvetor.cards.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.ViewFlipper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager

object Launcher {
    private var nextId = 1

    val app: Application get() = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(app)

    /**
     * Binds a new widget id to [provider], which the manifest must declare with its widget info,
     * and sends it the first update, as a launcher does.
     */
    fun place(provider: Class<out AppWidgetProvider>): Int {
        val component = ComponentName(app, provider)
        val receiver = app.packageManager.getReceiverInfo(component, PackageManager.GET_META_DATA)
        check(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER) != 0)
        val id = nextId++
        shadowOf(manager).bindAppWidgetId(id, component)
        shadowOf(manager).putWidgetInfo(id, AppWidgetProviderInfo().apply { this.provider = component })
        update(provider, id)
        return id
    }

    fun update(provider: Class<out AppWidgetProvider>, vararg ids: Int) =
        broadcast(provider, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))

    fun delete(provider: Class<out AppWidgetProvider>, id: Int) =
        broadcast(provider, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))

    private fun broadcast(provider: Class<out AppWidgetProvider>, intent: Intent) {
        val receiver = shadowOf(app).registeredReceivers
            .first { it.broadcastReceiver.javaClass == provider }.broadcastReceiver
        receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 0, false, false, null, 0, 0))
        receiver.onReceive(app, intent.setComponent(ComponentName(app, provider)))
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Waits until the Explore widget's background sync has ended; it applies the widget's views
     * on its own thread, so what it draws is only whole once the thread is gone.
     */
    fun waitForExploreSync() = waitFor { Thread.getAllStackTraces().keys.none { it.name == "CyvetorExploreWidget" } }

    /** Lets the main looper and background work run until [done] holds, for up to ten seconds. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    /** Taps a view and returns the intent of the activity the tap opened, if any. */
    fun tap(view: View): Intent? {
        view.performClick()
        idle()
        return shadowOf(app).nextStartedActivity
    }

    fun view(id: Int): View = shadowOf(manager).getViewFor(id)

    /** The widget's last views as a host shows them at the given size in dp. */
    fun viewAt(id: Int, widthDp: Float, heightDp: Float): View {
        val infos = ShadowAppWidgetManager::class.java.getDeclaredField("widgetInfos")
            .apply { isAccessible = true }.get(shadowOf(manager)) as Map<*, *>
        val info = infos[id]!!
        val views = info.javaClass.getDeclaredField("lastRemoteViews")
            .apply { isAccessible = true }.get(info) as RemoteViews
        return views.apply(app, FrameLayout(app), null, SizeF(widthDp, heightDp))
    }

    /** Stores one of the app's JSON values in the shared group file. */
    fun putAppData(key: String, json: Any) {
        app.getSharedPreferences("group.com.cyvetor", 0).edit().putString(key, json.toString()).commit()
    }

    /** Stores the app's widgetQuizData with these favorites and last learned characters. */
    fun putQuizData(favorites: List<JSONObject>, lastLearned: List<JSONObject> = emptyList()) = putAppData(
        "widgetQuizData",
        JSONObject().put("favorites", JSONArray(favorites)).put("lastLearned", JSONArray(lastLearned)),
    )

    /** Now moved by [offsetDays], as the app writes its dates. */
    fun isoDate(offsetDays: Int = 0): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(System.currentTimeMillis() + offsetDays * 86_400_000L))
    }

    fun character(id: Int, chinese: String, english: String, audioId: Int = 0): JSONObject =
        WidgetCharacter(id, "#A7B8F2", "illustration$id", chinese, english, "pin$id", audioId).toJson()

    /** The visible texts, content descriptions and image resource names, one per line. */
    fun describe(view: View): List<String> {
        val lines = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            v.contentDescription?.let { lines.add("description: $it") }
            when (v) {
                is TextView -> if (v.text.isNotEmpty()) lines.add("text: ${v.text}")
                is ImageView -> image(v)?.let { lines.add("image: $it") }
            }
            when (v) {
                is ViewFlipper -> v.getChildAt(v.displayedChild)?.let { walk(it) }
                is ViewGroup -> for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
        }
        walk(view)
        return lines
    }

    private fun image(view: ImageView): String? {
        val drawable = view.drawable ?: return null
        val res = shadowOf(drawable).createdFromResId
        if (res > 0) return app.resources.getResourceEntryName(res)
        return "bitmap ${drawable.intrinsicWidth}x${drawable.intrinsicHeight}"
    }
}
