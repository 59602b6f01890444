/*
 * Fired by the alarm that WidgetUpdater.scheduleMidnightRefresh sets shortly after midnight:
 * redraws the widgets that show daily data and sets the alarm for the next midnight.
 */
package com.cyvetor.cards.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WidgetMidnightReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        WidgetUpdater.refreshDailyWidgets(context)
        WidgetUpdater.scheduleMidnightRefresh(context)
    }
}
