/*
 * Shows the login streak from AppGroupData.streak: the start state when nothing is stored, the
 * streak with its picture after a login today, the keep state after a login yesterday and the
 * missed state after an older one. Days are counted with daysAgo, so each update schedules the
 * midnight refresh.
 */
package com.cyvetor.cards.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.cyvetor.cards.R

class StreakWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    companion object {
        /** widget_streak1 to widget_streak15, indexed by imageNumber - 1. */
        private val STREAK_IMAGES = intArrayOf(
            R.drawable.widget_streak1, R.drawable.widget_streak2, R.drawable.widget_streak3,
            R.drawable.widget_streak4, R.drawable.widget_streak5, R.drawable.widget_streak6,
            R.drawable.widget_streak7, R.drawable.widget_streak8, R.drawable.widget_streak9,
            R.drawable.widget_streak10, R.drawable.widget_streak11, R.drawable.widget_streak12,
            R.drawable.widget_streak13, R.drawable.widget_streak14, R.drawable.widget_streak15,
        )

        fun updateWidgets(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
            val streak = AppGroupData.streak(context)
            appWidgetIds.forEach { appWidgetId ->
                val views = RemoteViews(context.packageName, R.layout.widget_streak)
                bind(context, views, streak)
                views.setOnClickPendingIntent(android.R.id.background, WidgetIntents.openApp(context))
                manager.updateAppWidget(appWidgetId, views)
            }
            WidgetUpdater.scheduleMidnightRefresh(context)
        }

        private fun bind(context: Context, views: RemoteViews, streak: StreakData?) {
            val days = streak?.let { daysAgo(it.lastDate) }
            // The number and day label show while the streak is alive: logged in today or yesterday.
            val alive = days != null && days <= 1
            val number = if (alive) View.VISIBLE else View.GONE
            views.setViewVisibility(R.id.streak_number, number)
            views.setViewVisibility(R.id.streak_day, number)
            if (streak != null && alive) {
                views.setTextViewText(R.id.streak_number, streak.number.toString())
                views.setTextViewText(R.id.streak_day, context.getString(R.string.widget_streak_day))
            }
            val (image, message) = when {
                streak == null || days == null -> R.drawable.widget_streak_start to R.string.widget_streak_start
                days <= 0 -> STREAK_IMAGES[streak.imageNumber.coerceIn(1, STREAK_IMAGES.size) - 1] to null
                days == 1L -> R.drawable.widget_streak_keep to R.string.widget_streak_keep
                else -> R.drawable.widget_streak_miss to R.string.widget_streak_missed
            }
            views.setImageViewResource(R.id.streak_bg, image)
            views.setViewVisibility(R.id.streak_message, if (message == null) View.GONE else View.VISIBLE)
            message?.let { views.setTextViewText(R.id.streak_message, context.getString(it)) }
        }
    }
}
