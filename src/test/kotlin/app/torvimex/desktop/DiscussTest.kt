/*
 * Runs a book discussion end to end against the test API server. A signed-in state imports and
 * opens a Markdown book. askBook streams an answer into a buffer, and the test checks that
 * reopening the book brings the exchange back as stored chat. A second test checks that a question
 * about a book id the server never saw fails with a message.
 */
package app.torvimex.desktop

import app.torvimex.android.core.discuss.DiscussAnchor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DiscussTest {

    @Test
    fun questionStreamsAnAnswerFromTheBookAndTheDiscussionComesBack() {
        val state = TestCloud.signedIn()
        val book = state.importAndWait(TestCloud.markdown("Keeper.md"))
        state.openAndWait(book)
        val opened = state.opened!!
        val answer = StringBuilder()
        runBlocking {
            askBook(state.sessionStore.token, opened, "What does the lighthouse keeper watch?",
                DiscussAnchor(passageUid = listOfNotNull(state.anchorUid)), chapterText(opened.content, state.anchorChapter),
                emptyList()) { answer.append(it) }
        }
        // The stand-in answers from the hits that the app's local search sent back.
        assertTrue(answer.toString(), answer.contains("lighthouse keeper"))
        // Closing and opening again makes the chat come from what was stored rather than from the
        // text just streamed: the first turn must be the user's and the second the assistant's,
        // holding the same answer.
        state.closeBook()
        state.openAndWait(book)
        assertEquals(listOf("user", "assistant"), state.chat.map { it.first })
        assertEquals(answer.toString().trim(), state.chat[1].second.trim())
    }

    @Test
    fun errorEventEndsTheQuestionWithItsMessage() {
        val state = TestCloud.signedIn()
        val book = state.importAndWait(TestCloud.markdown("Gone.md", 1, 2))
        state.openAndWait(book)
        // The copy keeps the opened content but takes an id the server has no book for, so askBook
        // is expected to throw IllegalStateException with a non-blank message.
        val missing = state.opened!!.copy(id = "no-such-book")
        val failure = runCatching {
            runBlocking { askBook(state.sessionStore.token, missing, "Why?", DiscussAnchor(), null, emptyList()) {} }
        }.exceptionOrNull()
        assertTrue(failure is IllegalStateException && failure.message!!.isNotBlank())
    }
}
