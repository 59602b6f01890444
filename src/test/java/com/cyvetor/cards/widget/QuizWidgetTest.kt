/*
 * Drives the quiz widget through Robolectric from placement to deletion, checking both the saved
 * QuizState and the views that are actually drawn. Each text element exists twice, with suffixes
 * _0 and _1, one on each page of a ViewFlipper, so shown() reads whichever copy is on the
 * displayed page. An answer goes through these steps: after the tap, feedback appears in a colour
 * for right or wrong and the buttons are hidden. At 2 s the question shows the character's true
 * English name. At 6 s a new quiz is rolled from the same source. Delayed steps only run when
 * advance() moves the main looper's clock.
 */
package com.cyvetor.cards.widget

import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import com.cyvetor.cards.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class QuizWidgetTest {
    private val app get() = Launcher.app

    /**
     * Launcher.place already draws the widget once. Storing the source and then updating again
     * makes the quiz come from that source, since a source change rolls a new quiz (see the last
     * test).
     */
    private fun placeQuiz(source: WordSource): Int {
        val id = Launcher.place(QuizWidgetProvider::class.java)
        WidgetStore.setSource(app, id, source)
        Launcher.update(QuizWidgetProvider::class.java, id)
        return id
    }

    /** The view with one of the two ids that sits in the text flipper's displayed page. */
    private fun shown(id: Int, page0: Int, page1: Int): View {
        val root = Launcher.view(id)
        // displayedChild is 0 for the first page; any other index reads the _1 copies.
        val page = root.findViewById<ViewFlipper>(R.id.quiz_text_flipper)!!.displayedChild
        return root.findViewById(if (page == 0) page0 else page1)!!
    }

    private fun question(id: Int) = (shown(id, R.id.quiz_question_0, R.id.quiz_question_1) as TextView).text.toString()
    private fun feedback(id: Int) = shown(id, R.id.quiz_feedback_0, R.id.quiz_feedback_1) as TextView
    private fun buttons(id: Int) = shown(id, R.id.quiz_buttons_0, R.id.quiz_buttons_1)

    /**
     * Runs every task posted to the main looper whose delay ends within the given milliseconds, so
     * the timed feedback, true-text and new-quiz steps fire.
     */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun answeringShowsFeedbackThenTheTrueTextThenANewQuiz() {
        Launcher.putQuizData(
            listOf(
                Launcher.character(62, "水", "water"),
                Launcher.character(63, "木", "wood"),
                Launcher.character(64, "林", "forest"),
            ),
        )
        val id = placeQuiz(WordSource.FAVORITES)
        val quiz = QuizWidgetProvider.QuizState.load(app, id)!!
        // The question text is the string resource filled with quiz.question, the English name
        // being offered for the character.
        assertEquals(app.getString(R.string.widget_quiz_question, quiz.question), question(id))
        assertEquals(View.VISIBLE, buttons(id).visibility)

        // Tap the button whose answer is right; its PendingIntent reaches the provider.
        val right = if (quiz.answer == "correct") {
            shown(id, R.id.quiz_answer_correct_0, R.id.quiz_answer_correct_1)
        } else {
            shown(id, R.id.quiz_answer_wrong_0, R.id.quiz_answer_wrong_1)
        }
        right.performClick()
        // Runs the pending work so the provider has handled the tap before the views are read.
        Launcher.idle()
        assertEquals("Excellent!", feedback(id).text.toString())
        assertEquals(app.getColor(R.color.widget_quiz_correct), feedback(id).currentTextColor)
        assertEquals(View.GONE, buttons(id).visibility)

        // A second tap is ignored, and an update keeps the answered quiz.
        QuizWidgetProvider.updateWidgets(app, Launcher.manager, intArrayOf(id))
        assertEquals("Excellent!", feedback(id).text.toString())

        // 2000 ms after the answer, the feedback is hidden and the question shows the character's
        // real English name.
        advance(2_000)
        assertEquals(app.getString(R.string.widget_quiz_question, quiz.character!!.englishName), question(id))
        assertEquals(View.GONE, feedback(id).visibility)

        // Another 4000 ms brings the total to 6000 ms. A new quiz is then saved with no selection
        // and the same source.
        advance(4_000)
        val next = QuizWidgetProvider.QuizState.load(app, id)!!
        assertNull(next.selection)
        assertEquals(WordSource.FAVORITES, next.source)
        assertEquals(app.getString(R.string.widget_quiz_question, next.question), question(id))
        assertEquals(View.VISIBLE, buttons(id).visibility)

        Launcher.delete(QuizWidgetProvider::class.java, id)
        assertNull(QuizWidgetProvider.QuizState.load(app, id))
        // Deletion clears both the quiz state and the separate "quiz_view_" record for this id.
        assertNull(WidgetStore.readJson(app, "quiz_view_$id"))
    }

    @Test
    fun aWrongTapSaysNiceTryInTheWrongColourAndASecondTapIsIgnored() {
        Launcher.putQuizData(listOf(Launcher.character(62, "水", "water")))
        val id = placeQuiz(WordSource.FAVORITES)
        // One character: the question must match it, so "No" is the wrong answer.
        val quiz = QuizWidgetProvider.QuizState.load(app, id)!!
        // With only one character, the offered name can only be its own, so the answer is always
        // "correct".
        assertEquals("correct", quiz.answer)
        assertEquals("water", quiz.question)
        val wrong = shown(id, R.id.quiz_answer_wrong_0, R.id.quiz_answer_wrong_1)
        val correct = shown(id, R.id.quiz_answer_correct_0, R.id.quiz_answer_correct_1)
        wrong.performClick()
        Launcher.idle()
        // The right button is pressed after a wrong one. Because the selection stays "wrong", the
        // first answer holds.
        correct.performClick()
        Launcher.idle()
        assertEquals("Nice try!", feedback(id).text.toString())
        assertEquals(app.getColor(R.color.widget_quiz_wrong), feedback(id).currentTextColor)
        assertEquals("wrong", QuizWidgetProvider.QuizState.load(app, id)!!.selection)
        // Lets the delayed steps after the answer run to the end of their 6 s cycle.
        advance(6_000)
    }

    @Test
    fun emptySourceShowsTheEmptyLayoutThatOpensTheCards() {
        // With no characters, the widget draws the layout asking for levels, and a tap opens the
        // cards deep link.
        Launcher.putQuizData(emptyList())
        val id = placeQuiz(WordSource.FAVORITES)
        assertTrue(Launcher.describe(Launcher.view(id)).contains("text: ${app.getString(R.string.widget_quiz_need_levels)}"))
        assertEquals("cyvetor://cards", Launcher.tap(Launcher.view(id))?.dataString)
    }

    @Test
    fun wordOfTheDaySourceAsksAboutTheWordsOfWotdJson() {
        // No quiz data is put, so the WOTD source draws its characters from the words of
        // wotd.json.
        val id = placeQuiz(WordSource.WOTD)
        val quiz = QuizWidgetProvider.QuizState.load(app, id)!!
        val words = WidgetContent.allWordsOfTheDay(app)
        assertTrue(quiz.character in words)
        assertTrue(words.any { it.englishName == quiz.question })
        // Comparing the two booleans checks both directions: "correct" if and only if the offered
        // name matches the character.
        assertEquals(quiz.answer == "correct", quiz.question == quiz.character!!.englishName)
    }

    @Test
    fun aSourceChangeOrAnAnswerOlderThanSixSecondsRollsANewQuiz() {
        // The second list is the last-learned data; the LAST_LEARNED source later picks 林 from it.
        Launcher.putQuizData(listOf(Launcher.character(62, "水", "water")), listOf(Launcher.character(64, "林", "forest")))
        val id = placeQuiz(WordSource.FAVORITES)
        // Changing the source and updating rolls a new quiz from the new source, even though the
        // old one was unanswered.
        WidgetStore.setSource(app, id, WordSource.LAST_LEARNED)
        Launcher.update(QuizWidgetProvider::class.java, id)
        assertEquals("林", QuizWidgetProvider.QuizState.load(app, id)!!.character!!.chinese)

        val answered = QuizWidgetProvider.QuizState.load(app, id)!!
            .copy(selection = "correct", answeredAt = System.currentTimeMillis() - 7_000)
        answered.save(app, id)
        Launcher.update(QuizWidgetProvider::class.java, id)
        val fresh = QuizWidgetProvider.QuizState.load(app, id)!!
        assertNull(fresh.selection)
        assertNotEquals(answered.answeredAt, fresh.answeredAt)
    }
}
