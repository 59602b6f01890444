/*
 * Runs a home-screen quiz widget that shows a character illustration beside an English text and
 * asks, through two buttons, whether they match. Each widget's quiz is kept as JSON, and onUpdate
 * renders the stored quiz or rolls a new one. Button taps come back as ACTION_ANSWER broadcasts.
 * After a tap the widget shows feedback, reveals the true text after two seconds and rolls a new
 * quiz after six, with goAsync keeping the broadcast open. Render caches per-widget tokens to
 * decide whether each ViewFlipper cross-fades or just refreshes both children.
 */
package com.cyvetor.cards.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import com.cyvetor.cards.R
import kotlin.random.Random
import org.json.JSONObject

/**
 * "Quiz" mini-game: the illustration shows the quoted character and the user
 * answers whether the text beside it matches it. Matching and random text are
 * rolled once when the quiz is created and persisted.
 */
class QuizWidgetProvider : AppWidgetProvider() {

    /** Persisted per widget through WidgetStore. */
    data class QuizState(
        val character: WidgetCharacter?,
        val question: String,
        val answer: String,
        val source: WordSource,
        val selection: String? = null,
        val answeredAt: Long = 0L,
        val showAnswer: Boolean = false,
    ) {
        /**
         * showAnswer is never written, so every loaded state has it false; the reveal exists only
         * in the rendered views.
         */
        fun save(context: Context, appWidgetId: Int) {
            val state = JSONObject()
                .put("question", question)
                .put("answer", answer)
                .put("source", source.key)
                .put("answeredAt", answeredAt)
            // A null character is left out, so load's optJSONObject gives null again.
            character?.let { state.put("character", it.toJson()) }
            // Omitted when null so that load's has("selection") check restores null rather than an
            // empty string.
            selection?.let { state.put("selection", it) }
            WidgetStore.writeJson(context, key(appWidgetId), state)
        }

        companion object {
            /**
             * One entry per widget, e.g. widget 7 uses "quiz_7".
             */
            private fun key(appWidgetId: Int) = "quiz_$appWidgetId"

            /**
             * Returns null when nothing is stored; absent strings read back as "" and absent
             * answeredAt as 0.
             */
            fun load(context: Context, appWidgetId: Int): QuizState? {
                val state = WidgetStore.readJson(context, key(appWidgetId)) ?: return null
                return QuizState(
                    character = state.optJSONObject("character")?.let { WidgetCharacter.fromJson(it) },
                    question = state.optString("question"),
                    answer = state.optString("answer"),
                    source = WordSource.fromKey(state.optString("source")),
                    selection = state.optString("selection").takeIf { state.has("selection") },
                    answeredAt = state.optLong("answeredAt"),
                )
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    /**
     * Answer taps are handled here and never reach super, which dispatches the standard widget
     * broadcasts such as update and delete.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_ANSWER) {
            onAnswer(context, intent)
            return
        }
        super.onReceive(context, intent)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetStore.remove(context, appWidgetIds)
    }

    private fun onAnswer(receiverContext: Context, intent: Intent) {
        // The delayed callbacks below capture this context and run after onReceive has returned,
        // so the application context is used instead of the receiver's.
        val context = receiverContext.applicationContext
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        val answer = intent.data?.lastPathSegment ?: return
        val current = QuizState.load(context, appWidgetId)
        // Taps are ignored when there is no quiz character or the quiz is already answered, so a
        // second tap inside the six-second window changes nothing.
        if (current?.character == null || current.selection != null) return

        val manager = AppWidgetManager.getInstance(context)
        // The answer timestamp also serves as this answered quiz's identity for isCurrentQuiz.
        val answered = current.copy(selection = answer, answeredAt = System.currentTimeMillis())
        // Saved before rendering so a concurrent onUpdate keeps showing the answered quiz instead
        // of rolling a new one.
        answered.save(context, appWidgetId)
        render(context, manager, appWidgetId, answered)

        // Keeps the broadcast active past onReceive until finish is called in the six-second
        // callback.
        val pendingResult = goAsync()
        // A newer quiz has answeredAt 0 or a later time, so once the widget was rerolled or
        // replaced the pending callbacks do nothing.
        fun isCurrentQuiz(): Boolean =
            QuizState.load(context, appWidgetId)?.answeredAt == answered.answeredAt

        // At two seconds the true English text replaces the question and the feedback is hidden.
        handler.postDelayed({
            if (isCurrentQuiz()) {
                render(context, manager, appWidgetId, answered.copy(showAnswer = true))
            }
        }, SHOW_ANSWER_DELAY_MS)
        // At six seconds a new quiz from the same source is saved and shown.
        handler.postDelayed({
            try {
                if (isCurrentQuiz()) {
                    val next = newQuiz(context, answered.source)
                    next.save(context, appWidgetId)
                    render(context, manager, appWidgetId, next)
                }
            } finally {
                // Runs even if loading or rolling throws, so the pending result is always
                // released.
                pendingResult.finish()
            }
        }, NEXT_QUESTION_DELAY_MS)
    }

    companion object {
        private const val ACTION_ANSWER = "com.cyvetor.cards.widget.QUIZ_ANSWER"
        private const val CORRECT = "correct"
        private const val WRONG = "wrong"
        private const val SHOW_ANSWER_DELAY_MS = 2_000L
        /**
         * Also bounds how long currentOrNewQuiz keeps an answered quiz on screen.
         */
        private const val NEXT_QUESTION_DELAY_MS = 6_000L

        /**
         * Lives in the companion so it is shared by all widgets and outlives the provider instance
         * that posted to it.
         */
        private val handler = Handler(Looper.getMainLooper())

        // The card and the text each live in a two-child ViewFlipper so a
        // change can cross-fade. Each *_0/*_1 pair holds the view ids of the
        // first and second child.
        private val CARD_BG = intArrayOf(R.id.quiz_card_bg_0, R.id.quiz_card_bg_1)
        private val ILLUSTRATION = intArrayOf(R.id.quiz_illustration_0, R.id.quiz_illustration_1)
        private val QUESTION = intArrayOf(R.id.quiz_question_0, R.id.quiz_question_1)
        private val FEEDBACK = intArrayOf(R.id.quiz_feedback_0, R.id.quiz_feedback_1)
        private val BUTTONS = intArrayOf(R.id.quiz_buttons_0, R.id.quiz_buttons_1)
        private val ANSWER_CORRECT = intArrayOf(R.id.quiz_answer_correct_0, R.id.quiz_answer_correct_1)
        private val ANSWER_WRONG = intArrayOf(R.id.quiz_answer_wrong_0, R.id.quiz_answer_wrong_1)

        fun updateWidgets(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
            appWidgetIds.forEach { appWidgetId ->
                render(context, manager, appWidgetId, currentOrNewQuiz(context, appWidgetId))
            }
        }

        /**
         * Keeps the stored quiz only when its source matches the widget's current source, it has a
         * character, and it is unanswered or was answered less than six seconds ago; otherwise a
         * fresh quiz is saved and returned.
         */
        private fun currentOrNewQuiz(context: Context, appWidgetId: Int): QuizState {
            val source = WidgetStore.source(context, appWidgetId)
            val current = QuizState.load(context, appWidgetId)
            // A selected answer is held for six seconds, then a fresh quiz
            // takes over.
            val answerStillShown = current?.let {
                // E.g. answered at t, an update at t+4000 keeps it and one at t+7000 replaces it.
                it.selection != null && System.currentTimeMillis() - it.answeredAt < NEXT_QUESTION_DELAY_MS
            } == true
            if (current?.source == source && current.character != null && (current.selection == null || answerStillShown)) return current
            // Saved before returning so that later taps and loads see the same quiz.
            return newQuiz(context, source).also { it.save(context, appWidgetId) }
        }

        private fun newQuiz(context: Context, source: WordSource): QuizState {
            val pool = when (source) {
                WordSource.WOTD -> WidgetContent.allWordsOfTheDay(context)
                else -> AppGroupData.characters(context, source)
            }
            // An empty pool yields a character-less state; render then shows the empty layout and
            // onAnswer ignores taps.
            if (pool.isEmpty()) return QuizState(null, "", "", source)
            val truth = pool.random()
            // Distractors are entries whose English text differs; with a one-entry pool the list
            // is empty, matching is forced, and the answer is "correct".
            val distractors = pool.filter { it.englishName != truth.englishName }
            val matching = distractors.isEmpty() || Random.nextBoolean()
            return QuizState(
                character = truth,
                question = if (matching) truth.englishName else distractors.random().englishName,
                answer = if (matching) CORRECT else WRONG,
                source = source,
            )
        }

        /**
         * Widget id and answer go into the data URI because PendingIntents with the same action,
         * data and request code are treated as one, which would merge both buttons and all
         * widgets.
         */
        private fun answerIntent(context: Context, appWidgetId: Int, answer: String): PendingIntent {
            val intent = Intent(context, QuizWidgetProvider::class.java)
                .setAction(ACTION_ANSWER)
                .setData(Uri.parse("cyvetor-widget://quiz/$appWidgetId/$answer"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            return PendingIntent.getBroadcast(
                context, 0, intent,
                PENDING_INTENT_FLAGS,
            )
        }

        /** Fills the hidden flipper child and shows it when the content changed; otherwise refreshes both children. */
        private fun crossFade(
            views: RemoteViews,
            flipper: Int,
            showingPage: Int,
            changed: Boolean,
            fill: (RemoteViews, Int) -> Unit,
        ): Int {
            if (!changed) {
                // Refresh both children so either one shows current content.
                fill(views, 0)
                fill(views, 1)
                return showingPage
            }
            // The hidden child is the other of the two: page 0 becomes 1, page 1 becomes 0.
            val next = 1 - showingPage
            fill(views, next)
            views.setDisplayedChild(flipper, next)
            // The caller caches this as the page now showing.
            return next
        }

        private fun render(context: Context, manager: AppWidgetManager, appWidgetId: Int, quiz: QuizState) {
            // Kept apart from the quiz state key and records what each flipper last showed.
            val cacheKey = "quiz_view_$appWidgetId"
            val character = quiz.character
            if (character == null) {
                val views = RemoteViews(context.packageName, R.layout.widget_quiz_empty)
                views.setOnClickPendingIntent(android.R.id.background, WidgetIntents.openUrl(context, "cyvetor://cards"))
                manager.updateAppWidget(appWidgetId, views)
                // Dropping the cache makes the next render with a character treat both tokens as
                // changed, starting from page 0.
                WidgetStore.prefs(context).edit().remove(cacheKey).apply()
                return
            }

            val shownText = if (quiz.showAnswer) character.englishName else quiz.question
            val answered = quiz.selection != null
            // E.g. answer "wrong" with selection "wrong" counts as correct.
            val correct = quiz.selection == quiz.answer
            // Feedback shows only between the tap and the reveal.
            val showResult = answered && !quiz.showAnswer
            val cardToken = "${character.id}:${character.color}"
            // E.g. unanswered "water" gives "water|false|", a correct answer "water|true|true",
            // and the reveal "<eng>|true|" so the reveal fades again.
            val textToken = "$shownText|$answered|${if (showResult) correct else ""}"
            val cached = WidgetStore.readJson(context, cacheKey)
            // Without a cache both flippers are taken to show page 0.
            val cardPage = cached?.optInt("cardPage") ?: 0
            val textPage = cached?.optInt("textPage") ?: 0

            val views = RemoteViews(context.packageName, R.layout.widget_quiz)
            val newCardPage = crossFade(
                views,
                R.id.quiz_card_flipper,
                cardPage,
                cached?.optString("card") != cardToken,
            ) { v, page ->
                v.setCardColor(context, CARD_BG[page], character.color)
                v.setImageViewResource(ILLUSTRATION[page], illustrationRes(context, character))
                v.setContentDescription(ILLUSTRATION[page], character.chinese)
            }
            val newTextPage = crossFade(
                views,
                R.id.quiz_text_flipper,
                textPage,
                cached?.optString("text") != textToken,
            ) { v, page ->
                v.setTextViewText(QUESTION[page], context.getString(R.string.widget_quiz_question, shownText))
                // Buttons disappear once an answer is chosen.
                v.setViewVisibility(BUTTONS[page], if (answered) View.GONE else View.VISIBLE)
                if (showResult) {
                    v.setTextViewText(
                        FEEDBACK[page],
                        context.getString(if (correct) R.string.widget_quiz_excellent else R.string.widget_quiz_nice_try),
                    )
                    v.setTextColor(
                        FEEDBACK[page],
                        context.getColor(if (correct) R.color.widget_quiz_correct else R.color.widget_quiz_wrong),
                    )
                    v.setViewVisibility(FEEDBACK[page], View.VISIBLE)
                } else {
                    v.setViewVisibility(FEEDBACK[page], View.GONE)
                }
                // Set on both pages because either may be the one displayed.
                v.setOnClickPendingIntent(ANSWER_CORRECT[page], answerIntent(context, appWidgetId, CORRECT))
                v.setOnClickPendingIntent(ANSWER_WRONG[page], answerIntent(context, appWidgetId, WRONG))
            }
            views.setOnClickPendingIntent(android.R.id.background, WidgetIntents.openApp(context))
            manager.updateAppWidget(appWidgetId, views)
            // Written after the update so the next render compares against what is actually
            // displayed.
            WidgetStore.writeJson(
                context,
                cacheKey,
                JSONObject()
                    .put("cardPage", newCardPage)
                    .put("card", cardToken)
                    .put("textPage", newTextPage)
                    .put("text", textToken),
            )
        }
    }
}
