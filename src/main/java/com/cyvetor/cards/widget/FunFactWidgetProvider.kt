/*
 * Fills each fun-fact widget with text from WidgetContent.randomFunFact and a tap target that
 * opens the app.
 */
package com.cyvetor.cards.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews
import com.cyvetor.cards.R

internal class FunFactWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    companion object {
        fun updateWidgets(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
            // Builds a separate RemoteViews and calls randomFunFact for each id, so instances can
            // show different facts.
            appWidgetIds.forEach { appWidgetId ->
                val views = RemoteViews(context.packageName, R.layout.widget_funfact)
                views.setTextViewText(R.id.funfact_text, WidgetContent.randomFunFact(context))
                views.setOnClickPendingIntent(android.R.id.background, WidgetIntents.openApp(context))
                manager.updateAppWidget(appWidgetId, views)
            }
        }
    }
}
