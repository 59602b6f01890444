/*
 * Checks that the React Native package exposes exactly one module named "CyvetorWidget", and that
 * its reload calls, like WidgetUpdater.reload with a kind name, redraw exactly the expected
 * widgets. View recreation is forced on, so after every update a widget's drawn view is a new
 * object. redrawn() compares view identities against the previous snapshot to find the ids that
 * were updated. According to the assertions, "CyvetorQuizWidget" redraws the quiz and word
 * widgets, "CyvetorWidget" only the word widget, "CyvetorStreakWidget" only the streak widget, an
 * unknown kind nothing, and reloadAllTimelines all three.
 */
package com.cyvetor.cards.widget

import android.view.View
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReactModuleTest {
    private var quiz = 0
    private var word = 0
    private var streak = 0
    private lateinit var shown: Map<Int, View>

    @Before
    fun placeWidgets() {
        quiz = Launcher.place(QuizWidgetProvider::class.java)
        word = Launcher.place(WordWidgetProvider::class.java)
        streak = Launcher.place(StreakWidgetProvider::class.java)
        // Every update now builds new views, so a redraw shows as a new view object.
        shadowOf(Launcher.manager).setAlwaysRecreateViewsDuringUpdate(true)
        shown = views()
    }

    /**
     * associateWith keeps the order quiz, word, streak, so redrawn() lists ids in that order, and
     * the list assertions depend on it.
     */
    private fun views() = listOf(quiz, word, streak).associateWith { Launcher.view(it) }

    /** The widgets whose views were drawn again since the last call. */
    private fun redrawn(): List<Int> {
        val now = views()
        // !== tests identity, not equality. Replacing the snapshot makes each call report only the
        // redraws since the previous call.
        return now.keys.filter { now[it] !== shown[it] }.also { shown = now }
    }

    @Test
    fun hostLoadsTheModuleFromThePackageAndItsCallsRedrawTheWidgets() {
        val context = BridgeReactContext(Launcher.app)
        // single throws unless exactly one created module has this name.
        val module = CyvetorWidgetPackage().createNativeModules(context).single { it.name == "CyvetorWidget" }
            as CyvetorWidgetModule
        module.reloadTimelines("CyvetorQuizWidget")
        assertEquals(listOf(quiz, word), redrawn())
        module.reloadAllTimelines()
        assertEquals(listOf(quiz, word, streak), redrawn())
    }

    @Test
    fun kindsRedrawTheirOwnWidgetsAndUnknownKindsNothing() {
        WidgetUpdater.reload(Launcher.app, "Unknown")
        assertEquals(emptyList<Int>(), redrawn())
        WidgetUpdater.reload(Launcher.app, "CyvetorStreakWidget")
        assertEquals(listOf(streak), redrawn())
        WidgetUpdater.reload(Launcher.app, "CyvetorWidget")
        assertEquals(listOf(word), redrawn())
    }
}
