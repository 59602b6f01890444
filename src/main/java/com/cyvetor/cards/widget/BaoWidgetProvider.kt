/*
 * Shows today's level progress as a bao image and a five-dumpling strip, filled by BaoViews from
 * AppGroupData.todayProgress. Progress resets at midnight, so each update schedules the midnight
 * refresh.
 */
package com.cyvetor.cards.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews
import com.cyvetor.cards.R

class BaoWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    companion object {
        fun updateWidgets(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
            val progress = AppGroupData.todayProgress(context)
            appWidgetIds.forEach { appWidgetId ->
                val views = RemoteViews(context.packageName, R.layout.widget_bao)
                BaoViews.bind(views, progress, medium = false)
                views.setOnClickPendingIntent(android.R.id.background, WidgetIntents.openApp(context))
                manager.updateAppWidget(appWidgetId, views)
            }
            WidgetUpdater.scheduleMidnightRefresh(context)
        }
    }
}
