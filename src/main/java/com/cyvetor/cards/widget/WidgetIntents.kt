/*
 * PendingIntents sent by widget taps. Both address the app by package only, so they do not depend
 * on the app's activities being declared in this package.
 */
package com.cyvetor.cards.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

internal object WidgetIntents {

    /** Opens the app's main screen. */
    fun openApp(context: Context): PendingIntent {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(context, 0, intent, PENDING_INTENT_FLAGS)
    }

    /** Opens a cyvetor:// link inside the app; each link gets its own PendingIntent. */
    fun openUrl(context: Context, url: String): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .setPackage(context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(context, 0, intent, PENDING_INTENT_FLAGS)
    }
}
