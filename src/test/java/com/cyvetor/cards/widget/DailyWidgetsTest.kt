/*
 * Robolectric tests for the bao and streak widgets and for the midnight refresh. Each test writes
 * the app's JSON into the shared group file with Launcher.putAppData, using dates moved back by
 * whole days. It then places or updates widgets and compares the lines from Launcher.describe.
 * Alarms are read from the shadow AlarmManager; the refresh test fires the alarm's PendingIntent
 * itself and idles the looper so the broadcast is delivered.
 */
package com.cyvetor.cards.widget

import android.app.AlarmManager
import android.content.Intent
import android.widget.RemoteViews
import com.cyvetor.cards.R
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DailyWidgetsTest {
    private val app get() = Launcher.app
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * For example, daysAgo = 1 stores yesterday's date in lastLevelCompletedOn with the given
     * count for numberOfLevelsCompletedToday.
     */
    private fun progress(levels: Int, daysAgo: Int) = Launcher.putAppData(
        "shareData",
        JSONObject().put("lastLevelCompletedOn", Launcher.isoDate(-daysAgo)).put("numberOfLevelsCompletedToday", levels),
    )

    private fun streak(number: Int, image: Int, daysAgo: Int) = Launcher.putAppData(
        "streakData",
        JSONObject().put("loginStreakLastDate", Launcher.isoDate(-daysAgo))
            .put("loginStreakNumber", number).put("loginStreakImgNum", image),
    )

    private fun shows(id: Int) = Launcher.describe(Launcher.view(id))

    /**
     * Each dumpling image becomes true when it is the plain widget_dumpling and false when it is
     * any other widget_dumpling drawable, so 3 levels read as [true, true, true, false, false].
     */
    private fun dumplings(lines: List<String>) =
        lines.filter { it.startsWith("image: widget_dumpling") }.map { it == "image: widget_dumpling" }

    @Test
    fun baoWidgetShowsTodaysLevelsAndResetsForAnOlderDay() {
        progress(3, daysAgo = 0)
        val id = Launcher.place(BaoWidgetProvider::class.java)
        // The small (medium = false) bao image is numbered levels + 1: 3 levels show
        // widget_s_bao4.
        assertEquals("image: widget_s_bao4", shows(id).first())
        assertEquals(listOf(true, true, true, false, false), dumplings(shows(id)))
        assertEquals(Intent.ACTION_MAIN, Launcher.tap(Launcher.view(id))!!.action)
        // Updating the widget must also set the midnight alarm.
        assertTrue(alarms.scheduledAlarms.isNotEmpty())

        // A count stored under yesterday's date counts as zero today: bao1 and no filled
        // dumplings.
        progress(3, daysAgo = 1)
        Launcher.update(BaoWidgetProvider::class.java, id)
        assertEquals("image: widget_s_bao1", shows(id).first())
        assertEquals(List(5) { false }, dumplings(shows(id)))
    }

    @Test
    fun baoProgressIsClampedAtBothEnds() {
        // BaoViews is bound straight into fresh RemoteViews at medium size, which are then
        // inflated, with no widget placed.
        fun bound(progress: Int): List<String> {
            val views = RemoteViews(app.packageName, R.layout.widget_bao)
            BaoViews.bind(views, progress, medium = true)
            return Launcher.describe(views.apply(app, null))
        }
        // Above 5 clamps to 5, and 4 already reaches bao5, so both 4 and 9 show widget_m_bao5.
        assertEquals(bound(5), bound(9))
        assertEquals("image: widget_m_bao5", bound(9).first())
        assertEquals(List(5) { true }, dumplings(bound(9)))
        // Below zero clamps to 0, which shows bao1.
        assertEquals(bound(0), bound(-2))
        assertEquals("image: widget_m_bao1", bound(-2).first())
        assertEquals("image: widget_m_bao5", bound(4).first())
    }

    @Test
    fun streakWidgetShowsTheStreakWithItsPicture() {
        streak(12, 4, daysAgo = 0)
        val id = Launcher.place(StreakWidgetProvider::class.java)
        // A login today shows the picture for imgNum 4, the number and day label, and no message
        // line.
        assertEquals(listOf("image: widget_streak4", "text: 12", "text: day streak"), shows(id))
    }

    @Test
    fun streakStatesFollowTheDaysSinceTheLastLogin() {
        val id = Launcher.place(StreakWidgetProvider::class.java)
        // With no streakData stored, the start state shows its message without a number.
        assertEquals(listOf("image: widget_streak_start", "text: Log in today to start your streak!"), shows(id))

        // A login yesterday keeps the number visible next to the keep message.
        streak(12, 4, daysAgo = 1)
        Launcher.update(StreakWidgetProvider::class.java, id)
        assertEquals(
            listOf("image: widget_streak_keep", "text: 12", "text: day streak", "text: Log in today to keep your streak!"),
            shows(id),
        )

        // Seven days is past the one-day limit, so the number and day label are hidden.
        streak(12, 4, daysAgo = 7)
        Launcher.update(StreakWidgetProvider::class.java, id)
        assertEquals(listOf("image: widget_streak_miss", "text: You missed a day. Start a new streak!"), shows(id))

        // imgNum 22 is clamped by coerceIn to 15, the last picture.
        streak(40, 22, daysAgo = 0)
        Launcher.update(StreakWidgetProvider::class.java, id)
        assertEquals(listOf("image: widget_streak15", "text: 40", "text: day streak"), shows(id))
    }

    @Test
    fun midnightAlarmRedrawsTheDailyWidgetsWithTheNewDaysData() {
        progress(2, daysAgo = 0)
        val word = Launcher.place(WordWidgetProvider::class.java)
        val bao = Launcher.place(BaoWidgetProvider::class.java)
        val streak = Launcher.place(StreakWidgetProvider::class.java)
        // Three placements each schedule the refresh, yet a single alarm is expected.
        val alarm = alarms.scheduledAlarms.single()
        // The alarm is RTC, not a wakeup type.
        assertEquals(AlarmManager.RTC, alarm.type)

        progress(2, daysAgo = 1)
        streak(3, 2, daysAgo = 0)
        alarm.operation!!.send()
        Launcher.idle()
        assertEquals("image: widget_s_bao1", shows(bao).first())
        assertEquals(listOf("image: widget_streak2", "text: 3", "text: day streak"), shows(streak))
        // At 300x120 dp the word widget's layout includes the medium bao, which also resets to
        // bao1.
        assertTrue(Launcher.describe(Launcher.viewAt(word, 300f, 120f)).contains("image: widget_m_bao1"))
        // Rescheduling from the receiver still leaves one alarm.
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun midnightRefreshIsSetForFiveSecondsAfterTheNextMidnight() {
        WidgetUpdater.scheduleMidnightRefresh(app)
        val at = Calendar.getInstance().apply { timeInMillis = alarms.scheduledAlarms.single().triggerAtTime }
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        assertEquals(tomorrow.get(Calendar.YEAR), at.get(Calendar.YEAR))
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR))
        // The trigger is 00:00:05.000 local time on the next calendar day.
        assertEquals(listOf(0, 0, 5, 0), listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).map { at.get(it) })
    }
}
