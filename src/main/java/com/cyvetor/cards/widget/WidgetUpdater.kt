/*
 * Maps widget kinds to provider classes and their static update functions. Every refresh goes
 * through the private update, which looks up the placed instance ids when none are given and
 * returns early when there are none. reload, reloadAll, updateWidget and refreshDailyWidgets
 * differ only in which types they pass. scheduleMidnightRefresh sets a one-shot alarm that
 * broadcasts to WidgetMidnightReceiver.
 */
package com.cyvetor.cards.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import java.util.Calendar

/**
 * Refreshes the home-screen widgets by kind, by instance or all at once, and
 * schedules the midnight refresh.
 */
object WidgetUpdater {

    /**
     * Pairs the provider class, used for id lookup and class-name matching, with the function that
     * renders its instances.
     */
    private class WidgetType(
        val provider: Class<out AppWidgetProvider>,
        val update: (Context, AppWidgetManager, IntArray) -> Unit,
    )

    private val WORD = WidgetType(WordWidgetProvider::class.java) { c, m, ids -> WordWidgetProvider.updateWidgets(c, m, ids) }
    private val BAO = WidgetType(BaoWidgetProvider::class.java) { c, m, ids -> BaoWidgetProvider.updateWidgets(c, m, ids) }
    private val QUIZ = WidgetType(QuizWidgetProvider::class.java) { c, m, ids -> QuizWidgetProvider.updateWidgets(c, m, ids) }
    private val FUN_FACT = WidgetType(FunFactWidgetProvider::class.java) { c, m, ids -> FunFactWidgetProvider.updateWidgets(c, m, ids) }
    private val EXPLORE = WidgetType(ExploreWidgetProvider::class.java) { c, m, ids -> ExploreWidgetProvider.updateWidgets(c, m, ids) }
    private val STREAK = WidgetType(StreakWidgetProvider::class.java) { c, m, ids -> StreakWidgetProvider.updateWidgets(c, m, ids) }

    /** Maps a widget kind to the widget types it refreshes. */
    private val TYPES_BY_KIND: Map<String, List<WidgetType>> = mapOf(
        "CyvetorWidget" to listOf(WORD),
        "ChineasyWidget2" to listOf(BAO),
        "CyvetorQuizWidget" to listOf(QUIZ, WORD),
        "CyvetorExploreGroupWidget" to listOf(FUN_FACT, EXPLORE),
        "CyvetorStreakWidget" to listOf(STREAK),
    )

    /** Re-renders every placed widget of one kind. Unknown kinds are ignored. */
    fun reload(context: Context, kind: String) {
        // For example, "CyvetorQuizWidget" refreshes both quiz and word widgets.
        TYPES_BY_KIND[kind]?.forEach { update(context, it) }
    }

    /** Re-renders every placed widget regardless of kind. */
    fun reloadAll(context: Context) {
        // WORD appears under two kinds, so distinct keeps it from rendering twice.
        TYPES_BY_KIND.values.flatten().distinct().forEach { update(context, it) }
    }

    /** Re-renders one widget instance, resolving its type from the launcher info. */
    fun updateWidget(context: Context, appWidgetId: Int) {
        val provider = AppWidgetManager.getInstance(context)
            .getAppWidgetInfo(appWidgetId)?.provider ?: return
        // The first type whose provider class name matches wins. Ids owned by unlisted providers
        // are ignored.
        val type = TYPES_BY_KIND.values.flatten()
            .firstOrNull { it.provider.name == provider.className }
            ?: return
        update(context, type, intArrayOf(appWidgetId))
    }

    internal fun refreshDailyWidgets(context: Context) {
        DAILY_TYPES.forEach { update(context, it) }
    }

    private val DAILY_TYPES = listOf(WORD, BAO, STREAK)

    private fun update(context: Context, type: WidgetType, appWidgetIds: IntArray? = null) {
        val manager = AppWidgetManager.getInstance(context)
        val ids = appWidgetIds ?: manager.getAppWidgetIds(ComponentName(context, type.provider))
        if (ids.isEmpty()) return
        // The application context is passed so update functions never keep a short-lived context.
        type.update(context.applicationContext, manager, ids)
    }

    /** Schedules a refresh a few seconds after the next local midnight. */
    fun scheduleMidnightRefresh(context: Context) {
        val alarm = context.getSystemService(AlarmManager::class.java) ?: return
        val next = Calendar.getInstance().apply {
            // Adding a day and then zeroing the time yields the next midnight plus 5 seconds. At
            // 23:50 on 3 May, it gives 00:00:05 on 4 May.
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 5)
            set(Calendar.MILLISECOND, 0)
        }
        // Fixed request code 0 with the same intent means rescheduling replaces the pending alarm
        // instead of adding another.
        val pending = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, WidgetMidnightReceiver::class.java),
            PENDING_INTENT_FLAGS,
        )
        // RTC does not wake a sleeping device, and set may fire late on newer Android versions.
        alarm.set(AlarmManager.RTC, next.timeInMillis, pending)
    }
}
