/*
 * Draws a word card in every home-screen widget instance, using a character taken from that
 * widget's configured source. updateWidgets redraws each id and then schedules the midnight
 * refresh. update builds the small and medium RemoteViews for one character. It hands the platform
 * either a size map on Android 12+ or one layout chosen by the widget's current width. Each
 * widget's pick is saved as JSON under "word_card_<id>" in WidgetStore, so redraws keep showing
 * the same card until it rotates. onDeleted passes deleted ids to WidgetStore.remove.
 */
package com.cyvetor.cards.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import com.cyvetor.cards.R
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Shows a word card (illustration, caption, audio button) in a small and a
 * medium layout. On Android 12+ the two are combined into one RemoteViews
 * via size-mapped layouts; older launchers get the medium layout only when
 * the widget is wide enough.
 */
class WordWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // Before Android 12 the layout is picked by width, so redraw this
        // widget when its size changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // On Android 12+ the size-mapped RemoteViews already cover resizing, so nothing is
            // redrawn there. A resize within the rotation window usually redraws the same saved
            // card.
            update(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Passes the removed ids to WidgetStore, which holds each widget's source and saved card.
        WidgetStore.remove(context, appWidgetIds)
    }

    companion object {
        /**
         * On Android 12+ these are the size-map keys. Before that only the medium width matters:
         * at 200dp wide the small layout is used, and at 260dp the medium one.
         */
        private const val SMALL_MIN_SIZE_DP = 110f
        private const val MEDIUM_MIN_WIDTH_DP = 250f
        /**
         * 55 minutes, which is 3,300,000 ms.
         */
        private val ROTATE_AFTER_MS = TimeUnit.MINUTES.toMillis(55)

        fun updateWidgets(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
            for (id in appWidgetIds) update(context, manager, id)
            WidgetUpdater.scheduleMidnightRefresh(context)
        }

        private fun update(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
            // Both layouts are built for the same character even when only one is sent, so small
            // and medium never show different words.
            val character = pickCharacter(context, appWidgetId)
            val small = smallViews(context, character)
            val medium = mediumViews(context, character, AppGroupData.todayProgress(context))
            val views = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> RemoteViews(
                    mapOf(
                        SizeF(SMALL_MIN_SIZE_DP, SMALL_MIN_SIZE_DP) to small,
                        SizeF(MEDIUM_MIN_WIDTH_DP, SMALL_MIN_SIZE_DP) to medium,
                    ),
                )
                // Pre-Android 12 path, which is the reason onAppWidgetOptionsChanged redraws on
                // resize.
                widgetWidthDp(manager, appWidgetId) >= MEDIUM_MIN_WIDTH_DP -> medium
                else -> small
            }
            manager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Keeps the saved card for [ROTATE_AFTER_MS] while the source is
         * unchanged, then picks a different one at random.
         */
        private fun pickCharacter(context: Context, appWidgetId: Int): WidgetCharacter {
            val source = WidgetStore.source(context, appWidgetId)
            val characters = AppGroupData.characters(context, source)
            // An empty source falls back to the word of the day without writing or clearing the
            // saved state.
            if (characters.isEmpty()) return WidgetContent.wordOfTheDay(context)

            val stateKey = "word_card_$appWidgetId"
            val saved = WidgetStore.readJson(context, stateKey)
            val savedWord = saved?.optJSONObject("character")?.let { WidgetCharacter.fromJson(it) }
            val now = System.currentTimeMillis()
            // The saved card is reused only when the source key is unchanged and fewer than 55
            // minutes have passed since pickedAt. A missing pickedAt reads as 0, which makes the
            // card expired.
            if (savedWord != null && saved != null &&
                saved.optString("source") == source.key &&
                now - saved.optLong("pickedAt") < ROTATE_AFTER_MS
            ) {
                // If the saved card is no longer in the source list, control falls through to a
                // fresh pick.
                characters.firstOrNull { it.id == savedWord.id }?.let { return it }
            }

            val freshCandidates = characters.filter { it.id != savedWord?.id }
            // The previous card is excluded so rotation shows a different word. With [A, B] and A
            // saved, B is always picked. With only [A], the filter is empty and A is reused.
            val picked = freshCandidates.ifEmpty { characters }.random()
            // Writing pickedAt here restarts the 55-minute window, including after a source
            // change.
            WidgetStore.writeJson(
                context,
                stateKey,
                JSONObject()
                    .put("source", source.key)
                    .put("pickedAt", now)
                    .put("character", picked.toJson()),
            )
            return picked
        }

        private fun bindCard(views: RemoteViews, context: Context, character: WidgetCharacter) {
            views.setCardColor(context, R.id.word_card_bg, character.color)
            views.setImageViewResource(R.id.word_illustration, illustrationRes(context, character))
        }

        private fun smallViews(context: Context, character: WidgetCharacter): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_word_small)
            bindCard(views, context, character)
            // The small layout shows only pinyin; the spoken description also carries the
            // characters and English.
            views.setTextViewText(R.id.word_caption, character.pinyin)
            val description = "${character.chinese} ${character.englishName} (${character.pinyin})"
            views.setContentDescription(android.R.id.background, description)
            views.setOnClickPendingIntent(
                android.R.id.background,
                WidgetIntents.openUrl(context, "cyvetor://wotd/show"),
            )
            // An audioId of zero or less means the card has no audio, so the button is hidden.
            if (character.audioId <= 0) {
                views.setViewVisibility(R.id.word_audio, View.GONE)
            } else {
                views.setViewVisibility(R.id.word_audio, View.VISIBLE)
                views.setOnClickPendingIntent(
                    R.id.word_audio,
                    WidgetAudio.playIntent(context, character.audioId),
                )
            }
            return views
        }

        private fun mediumViews(context: Context, character: WidgetCharacter, progress: Int): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_word_medium)
            bindCard(views, context, character)
            views.setTextViewText(R.id.word_caption, "${character.englishName} (${character.pinyin})")
            views.setContentDescription(
                R.id.word_card,
                "${character.chinese} ${character.englishName} (${character.pinyin})",
            )
            views.setOnClickPendingIntent(
                R.id.word_card,
                WidgetIntents.openUrl(context, "cyvetor://wotd/show"),
            )
            BaoViews.bind(views, progress, true)
            // Taps on the card open the word-of-the-day link. Taps elsewhere on the medium widget
            // open the app.
            views.setOnClickPendingIntent(android.R.id.background, WidgetIntents.openApp(context))
            return views
        }
    }
}
