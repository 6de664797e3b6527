/*
 * Robolectric tests that put the login and registration screens in a bare activity, fill their
 * fields as a user would and check which navigation callback fires against a test backend. show
 * replaces the activity for each screen, the screen callbacks append names to reached, and waitFor
 * and waitForText poll that list or the semantics tree through settle until the network replies
 * have run. Outcomes are then checked against the server itself, for example by asking it whose
 * token the app stored.
 */
package com.example.chatty.ui.auth

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.chatty.R
import com.example.chatty.TestBackend
import com.example.chatty.container
import com.example.chatty.settle
import com.example.chatty.ui.theme.ChattyTheme
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    /**
     * Order 0 makes the backend rule the outer one, so it is set up before the Compose rule it
     * creates and torn down after it.
     */
    @get:Rule(order = 0) val backend = TestBackend()
    @get:Rule(order = 1) val compose = backend.composeRule()

    /**
     * Names of the callbacks the screens have called, in call order; the tests only ask whether a
     * name is in it.
     */
    private val reached = mutableListOf<String>()

    private var shown: ActivityController<ComponentActivity>? = null

    /** Shows [content] in a new activity, closing the one shown before. */
    private fun show(content: @Composable () -> Unit) {
        // A test can show several screens; the earlier activity is taken down first so only one is
        // live.
        shown?.pause()?.stop()?.destroy()
        shown = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // setup() has already run the activity to resumed, so content can be set right away; the
        // theme wraps it as in the app.
        shown!!.get().setContent { ChattyTheme { content() } }
        compose.waitForIdle()
    }

    @org.junit.After
    fun close() {
        shown?.pause()?.stop()?.destroy()
        // Runs what the teardown posted to the main looper before the next test starts.
        ShadowLooper.idleMainLooper()
    }

    private fun showLogin(vm: AuthViewModel = AuthViewModel()) = show {
        LoginScreen(onLoggedIn = { reached += "loggedIn" }, onNeedApproval = { reached += "pending" }, onGoRegister = { reached += "register" }, vm = vm)
    }

    /**
     * Text fields are found by their label text; requiring a set-text action keeps labels or
     * buttons with the same words out.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Expected error texts come from the app's resources, so the checks follow the strings the
     * screens use.
     */
    private fun string(id: Int) = backend.app.getString(id)

    private fun typeLogin(username: String, password: String) {
        field("Username").performTextInput(username)
        field("Password").performTextInput(password)
        // The click action tells the button apart from any other text reading "Log in".
        compose.onNode(hasText("Log in") and hasClickAction()).performClick()
    }

    /** Waits for [condition] while the main looper runs what the network replies posted to it. */
    private fun waitUntil(condition: () -> Boolean) = compose.settle(condition)
    private fun waitFor(what: String) = waitUntil { what in reached }
    private fun waitForText(text: String) = waitUntil { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun goodLoginReachesTheChatsAndStoresTheToken() {
        backend.createUser("alice")
        showLogin()
        typeLogin("alice", "secret1")
        waitFor("loggedIn")
        // The token the app stored after login; asking the server's me endpoint with it proves
        // that it belongs to alice.
        val token = runBlocking { container.authManager.current() }
        assertEquals("alice", (backend.call("GET", "api/auth/me", token) as JsonObject).getValue("username").jsonPrimitive.content)
    }

    @Test
    fun badCredentialsShowTheInvalidTextWithAndWithoutARequest() {
        backend.createUser("bob")
        showLogin()
        // Clicking with both fields empty must already show the invalid-credentials text; the
        // wrong password below shows it again after the server refuses.
        compose.onNode(hasText("Log in") and hasClickAction()).performClick()
        waitForText(string(R.string.err_invalid_credentials))
        typeLogin("bob", "wrong-password")
        waitForText(string(R.string.err_invalid_credentials))
        assertFalse("loggedIn" in reached)
    }

    @Test
    fun pendingAccountReachesTheApprovalScreen() {
        // approve = false leaves the account unapproved, so login leads to onNeedApproval instead
        // of onLoggedIn.
        backend.createUser("carol", approve = false)
        showLogin()
        typeLogin("carol", "secret1")
        waitFor("pending")
    }

    @Test
    fun registerATakenNameShowsTheTakenTextAndANewNameReachesPending() {
        backend.createUser("taken")
        show { RegisterScreen(onRegistered = { reached += "registered" }, onGoLogin = { reached += "login" }) }
        field("Username").performTextInput("taken")
        field("Display name").performTextInput("Dave")
        field("Password").performTextInput("secret1")
        compose.onNode(hasText("Register") and hasClickAction()).performClick()
        waitForText(string(R.string.err_username_taken))
        assertFalse("registered" in reached)

        // Only the username is replaced; display name and password keep what was typed, so the
        // second attempt differs in the name alone.
        field("Username").performTextReplacement("dave")
        compose.onNode(hasText("Register") and hasClickAction()).performClick()
        waitFor("registered")
    }

    @Test
    fun rememberedCredentialsRefillTheFormForANewViewModel() {
        backend.createUser("erin")
        showLogin()
        // The box is ticked before logging in, which is what makes the app keep the credentials.
        compose.onNodeWithText("Remember me").performClick()
        typeLogin("erin", "secret1")
        waitFor("loggedIn")

        // A fresh view model reads the remembered credentials on its own and asynchronously, so
        // the test waits for its state before checking the field.
        val next = AuthViewModel()
        showLogin(next)
        waitUntil { next.state.value.username == "erin" }
        field("Username").assert(hasText("erin"))
        // The password is checked in the state rather than on screen.
        assertEquals("secret1", next.state.value.password)
    }

    @Test
    fun passwordResetWithTheSpecialIdLetsTheNewPasswordLogIn() {
        // createUser returns the new account as JSON, including the special ID the reset form asks
        // for.
        val specialId = backend.createUser("frank").getValue("special_id").jsonPrimitive.content
        showLogin()
        compose.onNodeWithText("Forgot password?").performClick()
        field("Account username").performTextInput("frank")
        field("Special ID").performTextInput(specialId)
        field("New password").performTextInput("brand-new")
        compose.onNodeWithText("Reset").performClick()
        waitForText("Password changed. You can log in with it now.")
        // Closes the reset form so the login fields are reachable again.
        compose.onNodeWithText(string(R.string.cancel)).performClick()
        typeLogin("frank", "brand-new")
        waitFor("loggedIn")
    }
}
