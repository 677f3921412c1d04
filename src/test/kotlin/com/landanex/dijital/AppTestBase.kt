/*
 * Shared base for the Robolectric UI tests. Every test gets a fresh ShopStubServer: it is started
 * in @Before with the "api_base_url" preference pointed at its baseUrl, and stopped in @After once
 * any launched activity is closed. Tests that need a user log in through ApiClient before calling
 * launch(), so MainActivity starts with the stored token. The helpers then find nodes by text or
 * content description, wait up to 10 seconds for them, act on them and let compose settle. Store
 * reads go through inStore, which holds the store's lock.
 */
package com.landanex.dijital

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.landanex.dijital.network.ApiClient
import com.landanex.dijital.stub.ShopStubServer
import com.landanex.dijital.stub.ShopStubStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Runs the real MainActivity against the stand-in from stubs/, started on 127.0.0.1 with the
 * "api_base_url" preference pointed at it before the activity starts.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTestBase {
    /**
     * The rule is empty because ActivityScenario launches the activity inside the test, which lets
     * a test prepare preferences and the store first.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit builds one instance per test method, so every test starts from the stub's freshly
     * seeded data.
     */
    protected val server = ShopStubServer()
    protected val store get() = server.store
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The tests read "api_token" and "app_theme" from this file after the app acts, so it is the
     * file the app writes.
     */
    protected val prefs get() = context.getSharedPreferences("landanex_prefs", Context.MODE_PRIVATE)
    /**
     * Kept so stopAll can close the activity; it stays null when a test never launches.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startServer() {
        server.start()
        // Committed before any ApiClient or activity is built, so both read the stub's address.
        prefs.edit().putString("api_base_url", server.baseUrl).commit()
    }

    @After
    fun stopAll() {
        // Closes the activity first, while the server is still answering.
        scenario?.close()
        server.stop()
    }

    /**
     * Runs the block with the store as receiver while holding its monitor and returns the result,
     * e.g. inStore { orders.size } gives an Int.
     */
    protected fun <T> inStore(read: ShopStubStore.() -> T) = synchronized(store) { store.read() }

    /** A clickable node without text, description or field text, e.g. an icon button without a label. */
    protected val unlabeled = hasClickAction() and SemanticsMatcher("has no label") {
        // All three checks must hold. A missing or empty Text, a missing or empty description, and
        // no EditableText at all. Any text field, even an empty one, therefore fails the match.
        it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
            it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty() &&
            it.config.getOrNull(SemanticsProperties.EditableText) == null
    }

    /** Logs in through the real login call, stored as the app stores it. */
    protected fun loginAs(email: String, password: String) = runBlocking { ApiClient(context).login(email, password) }

    protected fun loginCustomer() = loginAs(ShopStubServer.CUSTOMER_EMAIL, ShopStubServer.CUSTOMER_PASSWORD)

    protected fun loginAdmin() = loginAs(ShopStubServer.ADMIN_EMAIL, ShopStubServer.ADMIN_PASSWORD)

    /**
     * Records the scenario so stopAll closes it.
     */
    protected fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /**
     * Polls for up to 10 000 ms until at least one node has the text, and throws on timeout; with
     * substring false the whole text must match.
     */
    protected fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    protected fun waitGone(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

    /**
     * Polls an arbitrary condition with the same 10 000 ms limit.
     */
    protected fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    protected fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // Waits first, then takes the first of possibly several matches, so repeated texts do not
        // fail as a single-node lookup would.
        waitFor(text, substring)
        return compose.onAllNodesWithText(text, substring).onFirst()
    }

    protected fun tap(text: String, substring: Boolean = false) {
        node(text, substring).performClick()
        // waitForIdle lets the recomposition and main-looper work that follow the click finish
        // before the next step.
        compose.waitForIdle()
    }

    protected fun tapIcon(description: String) {
        // The same wait as waitFor, but by content description, for icon-only buttons.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(description).onFirst().performClick()
        compose.waitForIdle()
    }

    /** The text field whose label (or current text) is [label]. */
    protected fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** Types into the text field whose label (or current text) is [label]. */
    protected fun type(label: String, value: String) {
        // waitFor matches on text alone; field then needs a node that also accepts text input, so
        // a plain label with the same words is not picked.
        waitFor(label)
        field(label).performTextInput(value)
    }
}
