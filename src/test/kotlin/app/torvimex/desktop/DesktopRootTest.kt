/*
 * UI tests that run DesktopRoot in a Compose test host against TestCloud. They drive the screens
 * by test tag and check what is shown and also what DeskState, Prefs or the server then hold. Each
 * test builds its own DeskState, either signed out or through TestCloud.signedIn, and calls show
 * before it interacts. The helpers wait up to 30 s for a condition instead of assuming one frame
 * is enough.
 */
package app.torvimex.desktop

import app.torvimex.android.core.L
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The screens, driven through DesktopRoot with the shell's session effect, as the window runs them. */
@OptIn(ExperimentalTestApi::class)
class DesktopRootTest {

    /** Sets up the strings as main does, then the window's content with its session effect. */
    private fun ComposeUiTest.show(state: DeskState) = installL10n().also { setContent {
        // Keyed on session, so the effect restarts each time signing in or out changes it.
        LaunchedEffect(state.session) { savedSessionEffect(state) }
        DesktopRoot(state, {}, {}, Modifier)
    } }

    /** Waits up to 30 s on what the window shows or the server holds, pumping frames meanwhile. */
    private fun ComposeUiTest.await(condition: () -> Boolean) = waitUntil(timeoutMillis = 30_000, condition = condition)

    /**
     * Passes as soon as any node with the tag exists; it checks neither visibility nor count.
     */
    private fun ComposeUiTest.shows(tag: String) = await { onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, and the Swing
     * dispatcher runs the state's work on the UI thread.
     */
    private fun signedOut() = DeskState(CoroutineScope(SupervisorJob() + Dispatchers.Swing)).also {
        // Clears the stored session as well as the one in memory, so no session from an earlier
        // test carries over.
        runBlocking { it.sessionStore.signOut() }
        it.session = null
    }

    private fun ComposeUiTest.signIn(email: String, signup: Boolean) {
        onNodeWithTag("email").performTextInput(email)
        if (signup) onNodeWithTag("signupSwitch").performClick()
        onNodeWithTag("sendCode").performClick()
        // Waits for the English confirmation text, so this helper depends on English strings being
        // installed.
        await { onAllNodes(hasText("A code was sent to", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("code").performTextInput(TestCloud.CODE)
        onNodeWithTag("signIn").performClick()
    }

    @Test
    fun signUpByCodeOpensTheLibraryAndTheSessionIsKept() = runComposeUiTest {
        TestCloud.stub
        val state = signedOut()
        show(state)
        val email = TestCloud.newEmail()
        signIn(email, signup = true)
        shows("search")
        // A new DeskState on the same scope must report the email, which shows the session was
        // stored and not only kept in memory.
        assertEquals(email, DeskState(state.scope).session?.email)
    }

    @Test
    fun deviceLimitScreenRemovesADeviceAndContinues() = runComposeUiTest {
        val email = TestCloud.newEmail()
        // With three existing devices on the account, the test expects sign-in to stop on the
        // device-limit screen with other-0 listed.
        TestCloud.fillDevices(email, 3)
        val state = signedOut()
        show(state)
        signIn(email, signup = false)
        shows("remove:other-0")
        onNodeWithTag("remove:other-0").performClick()
        // Waits first for the state's device list to drop other-0 and then for Continue to be
        // enabled before clicking it.
        await { state.deviceLimit?.devices?.none { it.id == "other-0" } == true }
        await { onAllNodes(hasTestTag("continue") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("continue").performClick()
        await { state.session?.email == email && state.deviceLimit == null }
    }

    @Test
    fun outdatedConsentIsAcceptedBeforeTheLibrary() = runComposeUiTest {
        val email = TestCloud.newEmail()
        // With one device, the test expects sign-in to stop at the consent screen instead.
        TestCloud.fillDevices(email, 1)
        val state = signedOut()
        show(state)
        signIn(email, signup = false)
        shows("accept")
        onNodeWithTag("accept").performClick()
        shows("search")
        // needsConsent must be false afterwards, so the acceptance reached the store and not only
        // the screen.
        assertFalse(runBlocking { state.sessionStore.needsConsent() })
    }

    @Test
    fun librarySearchFiltersAndGridIsRemembered() = runComposeUiTest {
        val state = TestCloud.signedIn()
        val harbour = state.importAndWait(TestCloud.markdown("Harbour.md", 1, 2))
        val tides = state.importAndWait(TestCloud.markdown("Tides.md", 1, 2))
        show(state)
        shows("book:${tides.id}")
        onNodeWithTag("search").performTextInput("harb")
        // Typing harb must hide Tides while Harbour stays shown.
        await { onAllNodes(hasTestTag("book:${tides.id}")).fetchSemanticsNodes().isEmpty() }
        shows("book:${harbour.id}")
        val grid = state.grid
        onNodeWithTag("gridSwitch").performClick()
        await { state.grid != grid }
        // The pref records the new mode: leaving grid (true) stores "0", and leaving list stores
        // "1".
        assertEquals(if (grid) "0" else "1", Prefs.get("libraryGrid"))
    }

    @Test
    fun pdfPagesTurnAndProgressIsSaved() = runComposeUiTest {
        val state = TestCloud.signedIn()
        val book = state.importAndWait(TestCloud.pdf("Charts.pdf", 3))
        state.openAndWait(book)
        show(state)
        // Pages are indexed from 0, so after next the page is 1 and the saved progress uid is
        // page:2.
        await { state.pdfCount == 3 }
        onNodeWithTag("next").performClick()
        await { state.pdfPage == 1 }
        // Progress is saved in the background, so the server value is polled rather than read
        // once.
        await { runBlocking { state.library.progressUid(book.id) } == "page:2" }
    }

    @Test
    fun settingsChangeAppearanceAndLanguageAndSignOut() = runComposeUiTest {
        val state = TestCloud.signedIn()
        show(state)
        shows("search")
        // The card grows and re-centres when usage and the update arrive; click once they are in.
        await { state.usage != null && state.update != null }
        // Opens the settings overlay by setting state directly, without going through the UI.
        state.overlay = "settings"
        onNodeWithTag("appearance:dark").performClick()
        assertEquals("dark", Prefs.get("appearance"))
        onNodeWithTag("language:zh").performClick()
        // The Chinese sign-out label proves the screen re-rendered in the new language. finally
        // restores English and system appearance for later tests.
        try {
            shows("signOut")
            await { onAllNodes(hasText("退出登录")).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            onNodeWithTag("language:en").performClick()
            onNodeWithTag("appearance:system").performClick()
        }
        onNodeWithTag("signOut").performClick()
        shows("email")
        assertEquals(null, state.session)
    }

    @Test
    fun discussionRailAnswersAndMemoryIsSwitchedOffAndCleared() = runComposeUiTest {
        val state = TestCloud.signedIn()
        val book = state.importAndWait(TestCloud.markdown("Beacon.md", 1, 4))
        state.openAndWait(book)
        show(state)
        onNodeWithTag("discussInput").performTextInput("Who keeps the lighthouse?")
        onNodeWithTag("send").performClick()
        // Waits until the second chat entry's text mentions the lighthouse.
        await { state.chat.getOrNull(1)?.second?.contains("lighthouse") == true }
        state.overlay = "memory"
        onNodeWithTag("memorySwitch").performClick()
        await { !state.memoryOn }
        // Switching memory off must also turn it off on the account, not only in state.
        assertFalse(runBlocking { state.account.memoryEnabled() })
        onNodeWithTag("clearMemory").performClick()
        await { state.banner == L("Memory cleared") }
        // Clearing memory is expected to empty the book's stored discussion as well.
        assertTrue(runBlocking { state.library.discussion(book.id) }.isEmpty())
    }
}
