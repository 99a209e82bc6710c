/*
 * Base for the UI tests. Each test launches MainActivity under Robolectric on a fixed 480×1000 dp
 * screen against a FakePanel. FreshApp runs before the compose rule, so stored app state is reset
 * before the activity starts. The helpers find nodes by text or content description and wait up to
 * 10 s for text to appear. signIn fills the login form with the panel's URL, which most tests call
 * first.
 */
package com.jalmeto.xtreamiptv

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.jalmeto.xtreamiptv.ui.AppViewModel
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity with its view model and screens, against a [FakePanel]. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1000dp")
abstract class UiTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so its reset happens before the activity is
     * created.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /** The panel's port; 0 picks a free one. */
    protected open val port: Int get() = 0
    /**
     * The panel is built while UiTest is constructed, which reads port before the subclass has set
     * any fields. An override must therefore be a plain getter like UpdateTest's, not a stored
     * value.
     */
    val panel = FakePanel(port)
    /**
     * Resolves the activity's own AppViewModel, the same instance the screens use.
     */
    val vm: AppViewModel get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    @After fun closePanel() = panel.close()

    fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Runs the node's click action where it stands, even scrolled out of view. */
    fun tap(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick)

    fun clickIcon(description: String) = rule.onNodeWithContentDescription(description).performClick()

    /**
     * A trailing slash is added to the panel URL. The wait for the channel list runs only for the
     * right password, so a test with a wrong password can inspect the error instead.
     */
    fun signIn(password: String = panel.password) {
        rule.onNodeWithText("Profile name").performTextInput("Ann")
        rule.onNodeWithText("Server URL").performTextInput(panel.url + "/")
        rule.onNodeWithText("Username").performTextInput("ann")
        rule.onNodeWithText("Password").performTextInput(password)
        click("Sign in")
        if (password == panel.password) waitText("Harbour News")
    }
}
