/*
 * Opened by the launcher when a word or quiz widget is placed (android:configure in widget_info_word
 * and widget_info_quiz). Lists the word sources, stores the pick for the widget, renders it and
 * reports RESULT_OK; backing out leaves RESULT_CANCELED, so the launcher drops the widget.
 */
package com.cyvetor.cards.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.cyvetor.cards.R

class WidgetConfigureActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID,
        )
        val result = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_CANCELED, result)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        setTitle(R.string.widget_config_title)
        val sources = WordSource.entries
        val list = ListView(this)
        list.adapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_1, sources.map { getString(it.labelRes) },
        )
        list.setOnItemClickListener { _, _, position, _ ->
            WidgetStore.setSource(this, appWidgetId, sources[position])
            WidgetUpdater.updateWidget(this, appWidgetId)
            setResult(RESULT_OK, result)
            finish()
        }
        setContentView(list)
    }
}
