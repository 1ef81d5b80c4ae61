/*
 * Runs Robolectric tests that drive MainActivity's Compose screen through the launcher intent,
 * just as a user would. They check the scanned box-id list, the found marks, the success dialog,
 * tones, speech and the saved list. The test clock advances only when step() is called, and tap()
 * follows every click with a step(), so dialog timeouts can be checked to the millisecond. Helper
 * methods hide the settings dialog and the scan field, and shadows record the tones played and the
 * text spoken.
 */
package org.obnodex.findpkgid

import android.content.Context
import android.media.ToneGenerator
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import java.util.Locale

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // The app starts as a user starts it: Robolectric resolves the manifest's launcher intent.
    private val launcher = ApplicationProvider.getApplicationContext<Context>()
        .let { it.packageManager.getLaunchIntentForPackage(it.packageName)!! }
    /**
     * The lambda gives the rule its activity; ActivityScenario's onActivity runs the block before
     * it returns, so the lateinit is set by the time it is read.
     */
    private val rule = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(launcher), StandardTestDispatcher()) {
        lateinit var activity: MainActivity
        it.scenario.onActivity { started -> activity = started }
        activity
    }

    // Robolectric drops the main looper's pending messages between tests, and one that Compose
    // left there would stall the next test: they run before a test ends.
    @get:Rule
    val idleAfterEachTest: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
        }
    }.around(rule)

    // The test clock moves only by step(): the success dialog closes itself after 2 s of it.
    @Before
    fun firstFrame() {
        rule.mainClock.autoAdvance = false
        step()
    }

    // A state that an effect sets is applied when the main looper idles and drawn on the next frame.
    private fun step(ms: Long = 300) {
        rule.mainClock.advanceTimeBy(ms)
        rule.waitForIdle()
        rule.mainClock.advanceTimeByFrame()
    }
    /**
     * Waiting for idle before stepping lets click handlers post their state first, so the next
     * frame shows it.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performClick().also { rule.waitForIdle(); step() }
    private fun scanField() = rule.onNodeWithText("扫码或输入箱号")
    /**
     * The dialog's only editable node is the box-list text field.
     */
    private fun settingsField() = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }
    private fun gone(text: String) = rule.onNodeWithText(text).assertDoesNotExist()
    /**
     * This reads the shadow of the most recently created TextToSpeech, so after a recreate it
     * reads the new activity's engine.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
    private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.type() }

    private fun saveList(text: String) {
        tap("⚙")
        settingsField().performTextReplacement(text)
        tap("保存")
    }

    private fun scan(text: String) {
        scanField().performTextReplacement(text)
        tap("扫码")
    }

    @Test
    fun startShowsTheEmptyScanScreenWithTheFieldFocused() {
        shows("查找箱号", "重置", "⚙", "共 0 个箱号", "已找到 0 / 0", "暂无箱号列表", "扫码")
        scanField().assertIsFocused()
    }

    @Test
    fun savedListDropsBlankLinesIsStoredAndIsBackAfterRestart() {
        // Blank and whitespace-only lines are dropped and the padding around ids is not shown, yet
        // the check below expects the raw text to be stored as typed.
        saveList(" A1 \n\n   \nB2")
        shows("共 2 个箱号", "A1", "B2")
        val prefs = rule.activity.getSharedPreferences("findpkgid_prefs", Context.MODE_PRIVATE)
        assertEquals(" A1 \n\n   \nB2", prefs.getString("box_list", null))
        // Recreating the activity proves the list is read back from preferences, not held in
        // memory.
        rule.activityRule.scenario.recreate()
        step()
        shows("共 2 个箱号", "A1", "B2")
    }

    @Test
    fun scanOfAListedIdMarksItShowsTheDialogPlaysAndSpeaks() {
        saveList("A1\nb2")
        // The scan is trimmed and matched without regard to case; the speech echoes the trimmed
        // input "a1", while the dialog names the listed "A1".
        scan("  a1 ")
        shows("✓ 已找到", "已找到 1 / 2", "成功", "已找到箱号：\nA1")
        assertEquals(listOf(ToneGenerator.TONE_PROP_ACK), tones())
        assertEquals(listOf("找到，a1"), spoken())
        // The field keeps the trimmed scan fully selected, from 0 to 2, so the next scan replaces
        // it.
        scanField()
            .assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("a1")))
            .assert(SemanticsMatcher.expectValue(SemanticsProperties.TextSelectionRange, TextRange(0, 2)))
        // A listed id in lower case shows as found too.
        step(2500)
        scan("B2")
        shows("已找到 2 / 2", "已找到箱号：\nB2")
        rule.onAllNodesWithText("✓ 已找到").assertCountEquals(2)
    }

    @Test
    fun scanOfAnUnlistedIdPlaysTheErrorAndABlankScanDoesNothing() {
        saveList("A1")
        // A whitespace-only scan gives neither a tone nor speech.
        scan("   ")
        assertEquals(emptyList<Int>(), tones())
        assertEquals(emptyList<String>(), spoken())
        scan("Z9")
        assertEquals(listOf(ToneGenerator.TONE_SUP_ERROR), tones())
        assertEquals(listOf("错误，未找到"), spoken())
        shows("已找到 0 / 1")
        gone("✓ 已找到")
        gone("成功")
    }

    @Test
    fun successDialogClosesOnOkAndByItselfTwoSecondsAfterTheLastSuccess() {
        saveList("A1\nB2")
        scan("A1")
        tap("确定")
        gone("成功")

        // The timer restarts on each success. B2's tap adds 300 ms, and 1200 more brings it to
        // 1500 ms, so the dialog is still open, while A1 is already 2500 ms old. A further 700 ms
        // brings it to 2200 ms, past 2 s.
        scan("A1")
        step(700)
        scan("B2")
        step(1200)
        shows("已找到箱号：\nB2")
        step(700)
        gone("成功")
    }

    @Test
    fun resetClearsEveryFoundMark() {
        saveList("A1\nB2")
        scan("A1")
        scan("B2")
        step(2500)
        tap("重置")
        shows("已找到 0 / 2")
        gone("✓ 已找到")
    }

    @Test
    fun activitySpeaksChineseAndShutsTheSpeechDownWhenDestroyed() {
        // The shadow does not call onInit itself, so the test fires it to make the activity set
        // the language.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(Locale.SIMPLIFIED_CHINESE, tts.currentLanguage)
        // After the recreate, `tts` still holds the destroyed activity's engine.
        rule.activityRule.scenario.recreate()
        step()
        assertTrue(tts.isShutdown)
    }

    @Test
    fun scanRulesRepeatDoneKeyAndScrollToTheMatch() {
        saveList((1..40).joinToString("\n") { "ID$it" })
        // With 40 rows the last one is not composed until the list scrolls to it.
        gone("ID40")
        scanField().performTextReplacement("id40")
        // The keyboard's action key triggers the same scan as the button.
        scanField().performImeAction()
        step()
        shows("ID40", "已找到 1 / 40")
        scan("ID40")
        // Scanning an id already found keeps the count at 1 but still speaks.
        shows("已找到 1 / 40")
        assertEquals(listOf("找到，id40", "找到，ID40"), spoken())
    }

    @Test
    fun settingsPrefillCancelAndSaveClearingTheFoundMarks() {
        saveList("A1\nB2")
        scan("A1")
        step(2500)
        tap("⚙")
        // The dialog opens prefilled with the stored text.
        settingsField().assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("A1\nB2")))
        settingsField().performTextReplacement("C3")
        // Cancel discards the edit, and the existing found mark stays.
        tap("取消")
        shows("共 2 个箱号", "已找到 1 / 2")
        saveList("A1\nB2\nC3")
        // Saving a list clears every found mark, even the marks of ids that are kept.
        shows("共 3 个箱号", "已找到 0 / 3")
    }
}
