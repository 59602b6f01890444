/*
 * The start: does the launcher's part for the six widgets (placed through the manifest, updated,
 * drawn) and then the React Native host's part for the module, printing what each widget shows.
 * Run it with the README's start command; it starts the Explore feed stand-in first.
 */
package com.cyvetor.cards.widget

import android.appwidget.AppWidgetProvider
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetStartExample {

    private fun print(title: String, widgets: Map<Class<out AppWidgetProvider>, Int>) {
        println("== $title")
        widgets.forEach { (provider, id) ->
            println("${provider.simpleName} #$id")
            Launcher.describe(Launcher.view(id)).forEach { println("    $it") }
        }
    }

    @Test
    fun start() = ExploreFeed().use { feed ->
        println("Explore feed stand-in: ${feed.url}")
        val widgets = listOf(
            WordWidgetProvider::class.java,
            BaoWidgetProvider::class.java,
            QuizWidgetProvider::class.java,
            FunFactWidgetProvider::class.java,
            ExploreWidgetProvider::class.java,
            StreakWidgetProvider::class.java,
        ).associateWith { Launcher.place(it) }
        // The Explore widget syncs in the background; its thumbnails replace the placeholders.
        Launcher.waitForExploreSync()
        print("Placed widgets", widgets)

        val module = CyvetorWidgetPackage().createNativeModules(BridgeReactContext(Launcher.app))
            .single { it.name == "CyvetorWidget" } as CyvetorWidgetModule
        module.reloadTimelines("CyvetorQuizWidget")
        print(
            "After reloadTimelines(\"CyvetorQuizWidget\")",
            widgets.filterKeys { it == QuizWidgetProvider::class.java || it == WordWidgetProvider::class.java },
        )
        module.reloadAllTimelines()
        print("After reloadAllTimelines()", widgets)
    }
}
