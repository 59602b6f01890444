/*
 * Draws the five-item Explore widget from whatever ExploreRepository has cached, then syncs in the
 * background when needed and draws again. updateWidgets renders at once, and only spawns a thread
 * if the repository reports missing data or images. It calls onDone exactly once on either path,
 * which onUpdate uses to end its async broadcast.
 */
package com.cyvetor.cards.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import com.cyvetor.cards.R
import kotlin.concurrent.thread

internal class ExploreWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Keep the broadcast alive until the background sync has finished.
        val pending = goAsync()
        // The application context outlives this receiver call, so that is what the background
        // thread keeps.
        updateWidgets(context.applicationContext, appWidgetManager, appWidgetIds) { pending.finish() }
    }

    companion object {
        /**
         * These three id arrays are indexed by item position and have ITEM_COUNT entries each,
         * matching the five items the repository always returns.
         */
        private val ITEM_IDS = intArrayOf(
            R.id.explore_item_0,
            R.id.explore_item_1,
            R.id.explore_item_2,
            R.id.explore_item_3,
            R.id.explore_item_4
        )
        private val IMAGE_IDS = intArrayOf(
            R.id.explore_image_0,
            R.id.explore_image_1,
            R.id.explore_image_2,
            R.id.explore_image_3,
            R.id.explore_image_4
        )
        private val TITLE_IDS = intArrayOf(
            R.id.explore_title_0,
            R.id.explore_title_1,
            R.id.explore_title_2,
            R.id.explore_title_3,
            R.id.explore_title_4
        )

        fun updateWidgets(
            context: Context,
            manager: AppWidgetManager,
            appWidgetIds: IntArray,
            onDone: () -> Unit = {}
        ) {
            // Shows cached or default content immediately, so the widget is never blank while a
            // sync runs.
            render(context, manager, appWidgetIds)
            if (!ExploreRepository.needsSync(context)) {
                onDone()
                return
            }

            thread(name = "CyvetorExploreWidget") {
                try {
                    if (ExploreRepository.sync(context)) {
                        // Asks the manager for the current ids instead of reusing the ones passed
                        // in, so instances added while syncing are also refreshed.
                        val freshIds = manager.getAppWidgetIds(
                            ComponentName(context, ExploreWidgetProvider::class.java)
                        )
                        render(context, manager, freshIds)
                    }
                } finally {
                    onDone()
                }
            }
        }

        /**
         * Builds one RemoteViews and applies it to every id given, so all instances show the same
         * content. An empty id array skips loading items and decoding bitmaps.
         */
        private fun render(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
            if (appWidgetIds.isEmpty()) return
            val items = ExploreRepository.items(context)
            val thumbnails = items.map { item -> ExploreRepository.thumbnail(context, item) }

            val views = RemoteViews(context.packageName, R.layout.widget_explore)
            views.setOnClickPendingIntent(
                android.R.id.background,
                WidgetIntents.openUrl(context, "cyvetor://explore")
            )
            items.forEachIndexed { index, item ->
                views.setTextViewText(TITLE_IDS[index], item.title)
                val thumbnail = thumbnails[index]
                if (thumbnail != null) {
                    views.setImageViewBitmap(IMAGE_IDS[index], thumbnail)
                } else {
                    // Used until the thumbnail file for this item has been saved.
                    views.setImageViewResource(IMAGE_IDS[index], R.drawable.widget_explore_placeholder)
                }
                views.setOnClickPendingIntent(
                    ITEM_IDS[index],
                    WidgetIntents.openUrl(context, item.url)
                )
            }
            manager.updateAppWidget(appWidgetIds, views)
        }
    }
}
