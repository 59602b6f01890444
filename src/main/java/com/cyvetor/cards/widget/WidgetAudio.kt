/*
 * Plays a card's sound when its audio button is tapped. The button's PendingIntent is a broadcast
 * to this receiver carrying the audio id; the sound is res/raw/app_data_sounds_cards_female_<id>.
 */
package com.cyvetor.cards.widget

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer

class WidgetAudio : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val audioId = intent.getIntExtra(EXTRA_AUDIO_ID, 0)
        val res = context.resources.getIdentifier(
            "app_data_sounds_cards_female_$audioId", "raw", context.packageName,
        )
        // An id with no sound plays nothing.
        if (res == 0) return
        val player = MediaPlayer.create(context, res) ?: return
        player.setOnCompletionListener { it.release() }
        player.start()
    }

    companion object {
        private const val EXTRA_AUDIO_ID = "com.cyvetor.cards.widget.AUDIO_ID"

        /** The audio id is also the request code, so each card's button keeps its own intent. */
        fun playIntent(context: Context, audioId: Int): PendingIntent {
            val intent = Intent(context, WidgetAudio::class.java).putExtra(EXTRA_AUDIO_ID, audioId)
            return PendingIntent.getBroadcast(context, audioId, intent, PENDING_INTENT_FLAGS)
        }
    }
}
