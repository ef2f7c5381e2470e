/*
 * Tests ranking in the local book search, the choice of UI language, and how an HTTP error status
 * and its body reach the caller.
 */
package app.torvimex.android.core

import app.torvimex.android.core.discuss.LocalBookSearch
import app.torvimex.android.core.library.Unit as BookUnit
import app.torvimex.android.core.net.ApiException
import app.torvimex.android.core.net.Http
import app.torvimex.desktop.Prefs
import app.torvimex.desktop.TestCloud
import app.torvimex.desktop.applyLanguage
import app.torvimex.desktop.friendly
import app.torvimex.desktop.installL10n
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreTest {

    @Test
    fun searchRanksUnitsHoldingMoreQueryWordsFirstWithinTheLimit() {
        val units = listOf(
            BookUnit("u1", "c1", "The keeper lit the lamp."),
            BookUnit("u2", "c1", "A gull over the sea."),
            BookUnit("u3", "c2", "The keeper watched the sea, the sea, the sea."),
            BookUnit("u4", "c2", "Sea and more sea."),
        )
        // u3 holds both query words while u4, u1 and u2 hold one each. With a limit of 3, the
        // expected order puts u4 ahead of u1 and leaves u2 out.
        val hits = LocalBookSearch.retrieveUnitHits(units, "keeper sea", null, 3)
        assertEquals(listOf("u3", "u4", "u1"), hits.map { it.uid })
        assertTrue(hits[0].snippet.startsWith("The keeper"))
        // Passing c2 narrows the search to u3 and u4, and u4 now leads because it holds both
        // "more" and "sea".
        assertEquals(listOf("u4", "u3"), LocalBookSearch.retrieveUnitHits(units, "more sea", "c2", 8).map { it.uid })
        // A query made only of punctuation has no words, so it must give no hits.
        assertTrue(LocalBookSearch.retrieveUnitHits(units, "?!", null, 8).isEmpty())
    }

    @Test
    fun languageComesFromThePrefThenTheSystemThenEnglish() {
        // The preferred language wins when it is set. With no preference, the system tag
        // zh-Hans-CN comes down to zh, and an unsupported pair (fr, de-DE) falls back to en.
        assertEquals("zh", AppLanguage.choose("zh", "en-US"))
        assertEquals("zh", AppLanguage.choose(null, "zh-Hans-CN"))
        assertEquals("en", AppLanguage.choose("fr", "de-DE"))
        Prefs.set("language", "zh")
        try {
            installL10n()
            assertEquals("zh", L10n.apiLanguage())
            assertNotEquals("Library", L("Library"))
            // A string with no translation comes back unchanged.
            assertEquals("Not in the strings", L("Not in the strings"))
        } finally {
            // Restored in finally so that a failed assertion cannot leave later tests in Chinese.
            Prefs.set("language", "en")
            applyLanguage()
        }
        assertEquals("Library", L("Library"))
    }

    @Test
    fun errorStatusReachesTheCallerWithItsBody() {
        TestCloud.stub
        // If the call succeeds, exceptionOrNull is null and the cast throws, which also fails the
        // test.
        val e = runCatching { runBlocking { Http.get("/api/usage", null) } }.exceptionOrNull() as ApiException
        assertEquals(401, e.status)
        assertTrue(e.body.contains("\"error\""))
        // friendly must return exactly the body's error field; for {"error": "expired"} that is
        // "expired".
        assertEquals(Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(e.body)!!.groupValues[1], friendly(e))
    }
}
