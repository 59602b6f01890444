/*
 * Lets React Native code refresh widgets through a module named CyvetorWidget. Each method
 * forwards to WidgetUpdater with the application context.
 */
package com.cyvetor.cards.widget

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** React Native module that lets the app ask its home-screen widgets to refresh. */
class CyvetorWidgetModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "CyvetorWidget"

    @ReactMethod
    fun reloadTimelines(kind: String) {
        WidgetUpdater.reload(reactApplicationContext, kind)
    }

    @ReactMethod
    fun reloadAllTimelines() {
        WidgetUpdater.reloadAll(reactApplicationContext)
    }
}
