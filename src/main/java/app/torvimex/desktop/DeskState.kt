/*
 * Holds the desktop window's observable Compose state and the actions that change it, covering the
 * session, the cloud library, the reader position, find, zoom and the discussion chat. Cloud
 * actions run as coroutines on the given scope, show a label in busy while they work, send
 * failures to banner through friendly, and then clear busy. Opening a book splits its units into
 * page ranges using the budget for the current font scale, then restores the saved position. Text
 * page turns, jumps, find and zoom all go through showPage, which clamps the index and refreshes
 * the anchors. PDFs use pdfPage and pdfCount instead of the page ranges.
 */
package app.torvimex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.torvimex.android.core.L
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Observable UI state of the desktop window: account, library, reader and discussion. */
class DeskState(val scope: CoroutineScope) {

    // ── account + cloud ──────────────────────────────────────────────────────
    val sessionStore = DesktopSession().also { it.load() }
    /**
     * Copied from the store once; afterLogin and signOut keep it in step with sessionStore.
     */
    var session by mutableStateOf(sessionStore.current)
    /**
     * The token is passed as a lambda, so each cloud call reads the token current at call time,
     * not the one present at construction.
     */
    val library = LibraryCloud { sessionStore.token }
    val account = AccountCloud { sessionStore.token }
    var needsConsent by mutableStateOf(false)
    var deviceLimit by mutableStateOf<DeviceLimitState?>(null)
    var pendingEmail by mutableStateOf<String?>(null)
    var pendingSignup by mutableStateOf(false)

    // ── library ──────────────────────────────────────────────────────────────
    var books by mutableStateOf<List<ShelfBook>>(emptyList())
    var opened by mutableStateOf<OpenBook?>(null)
    var busy by mutableStateOf<String?>(null)
    var banner by mutableStateOf<String?>(null)

    // discussion rail expanded; reset to expanded whenever a book is opened.
    var discussOpen by mutableStateOf(true)

    // ── overlay: null while reading / in the library ─────────────────────────
    var overlay by mutableStateOf<String?>(null)

    // ── appearance, "system" by default ──────────────────────────────────────
    var appearance by mutableStateOf(Prefs.get("appearance") ?: "system")
    /** Counter bumped on language change so dependent UI can rebuild. */
    var languageEpoch by mutableIntStateOf(0)
    var usage by mutableStateOf<UsageSnapshot?>(null)
    var prices by mutableStateOf<PaddlePrices?>(null)   // Paddle prices
    var memoryOn by mutableStateOf(true)                // reading memory
    var update by mutableStateOf<WindowsUpdate?>(null)
    var pdfPage by mutableIntStateOf(0)                 // current/target PDF page (0-based)
    var pdfCount by mutableIntStateOf(1)
    var anchorUid by mutableStateOf<String?>(null)      // paragraph anchor (sync)
    var anchorChapter by mutableStateOf<String?>(null)  // section anchor

    // ── library view: shelf | grid ───────────────────────────────────────────
    var grid by mutableStateOf(Prefs.get("libraryGrid") == "1")

    // ── reader state ─────────────────────────────────────────────────────────
    var tocOpen by mutableStateOf(false)
    var pageIndex by mutableIntStateOf(0)               // paginated page
    /**
     * Each range holds indices into the open book's units for one page; pageIndex selects a range,
     * and its first index is the page's anchor unit.
     */
    var pages by mutableStateOf<List<IntRange>>(emptyList())
    var search by mutableStateOf("")
    var searchFocus by mutableIntStateOf(0)
    var findOpen by mutableStateOf(false)
    var fontScale by mutableStateOf(Prefs.get("fontScale")?.toFloatOrNull() ?: 1f)

    // ── discussion ───────────────────────────────────────────────────────────
    var focusDiscuss by mutableIntStateOf(0)
    /**
     * Replaced from library.discussion whenever a book opens, and cleared by closeBook.
     */
    val chat = mutableStateListOf<Pair<String, String>>()

    /** Books matching the search query by title or author (all books when the query is blank). */
    fun visibleBooks(): List<ShelfBook> {
        val q = search.trim()
        // The query is trimmed and matching ignores case, so "  tolstoy " finds an author stored
        // as "Tolstoy".
        return if (q.isEmpty()) books else books.filter {
            it.title.contains(q, true) || it.author.contains(q, true)
        }
    }

    fun refreshLibrary() {
        scope.launch {
            busy = L("Library")
            // Any failure, including a cancellation, goes to the banner, so busy is always cleared
            // after it.
            try { books = library.refresh() } catch (t: Throwable) { banner = friendly(t) }
            busy = null
        }
    }

    fun importFiles(files: List<File>) {
        val allowed = setOf("epub", "pdf", "txt", "md", "docx")
        // busy shows the name of the first importable file and is left untouched when none match;
        // the loop still receives the whole list. Extensions are lowercased, so "Book.EPUB"
        // counts.
        if (files.any { it.extension.lowercase() in allowed })
            busy = files.first { it.extension.lowercase() in allowed }.name
        scope.launch { importFilesLoop(files, allowed, this@DeskState) }
    }

    fun openBook(book: ShelfBook) {
        // Set before the launch so the title shows at once, even while library.open is still
        // suspended.
        busy = book.title
        scope.launch {
            try {
                val content = library.open(book)
                opened = content
                overlay = null; tocOpen = false; findOpen = false
                // Pages are built before pageOf runs, so the saved progress uid is mapped onto the
                // new layout.
                pages = paginate(content.content.units, pageBudget(fontScale))
                pageIndex = pageOf(content, pages, library.progressUid(book.id))
                val unit = unitAt(content, pageIndex)
                anchorUid = unit?.uid; anchorChapter = unit?.chapterId
                // Every open starts a PDF at its first page; pdfCount is not reset here.
                pdfPage = 0
                chat.clear(); library.discussion(book.id).forEach { chat.add(it) }
                discussOpen = true
            } catch (t: Throwable) { banner = friendly(t) }
            busy = null
        }
    }

    fun closeBook() { opened = null; tocOpen = false; findOpen = false; chat.clear() }

    // ── position: page ↑↓ ────────────────────────────────────────────────────
    fun turn(delta: Int) {
        val content = opened ?: return
        // A book counts as PDF when either the format string or the book's isPdf flag says so.
        if (content.format == "pdf" || content.content.book.isPdf) {
            // With pdfCount 10 and pdfPage 9, a delta of +1 clamps to 9 and returns without
            // saving. Otherwise page 4 of 9 saves "page:5" at 4/8 = 0.5, and a single-page PDF
            // saves 1.0.
            val next = (pdfPage + delta).coerceIn(0, (pdfCount - 1).coerceAtLeast(0))
            if (next == pdfPage) return
            pdfPage = next
            rememberSpot("page:" + (next + 1), if (pdfCount <= 1) 1.0 else next.toDouble() / (pdfCount - 1))
        } else {
            val p = (pageIndex + delta).coerceIn(0, (pages.size - 1).coerceAtLeast(0))
            showPage(p, save = true)
        }
    }

    // ── position: drawers jump by uid / chapter → page ───────────────────────
    fun jumpUid(uid: String) {
        val content = opened ?: return
        val paraIdx = content.content.units.indexOfFirst { it.uid == uid }
        if (paraIdx < 0) return
        // If no page range contains the unit, the reader falls back to page 0.
        val page = pages.indexOfFirst { paraIdx in it.first..it.last }.coerceAtLeast(0)
        showPage(page, save = true)
    }

    fun jumpChapter(chapterId: String) {
        val content = opened ?: return
        val unit = content.content.units.firstOrNull { it.chapterId == chapterId } ?: return
        // When the chapter's first unit has no uid, nothing happens and the contents drawer stays
        // open.
        unit.uid?.let { tocOpen = false; jumpUid(it) }
    }

    // ── find: next/prev match within the loaded text ─────────────────────────
    fun findInBook(forward: Boolean) {
        val content = opened ?: return
        val q = search.trim()
        // A blank query only opens the find bar; incrementing searchFocus signals the UI to move
        // focus there again.
        if (q.isEmpty()) { findOpen = true; searchFocus++; return }
        val matches = content.content.units.mapIndexedNotNull { i, u ->
            if (u.text.contains(q, ignoreCase = true)) i else null
        }
        if (matches.isEmpty()) { banner = L("No matches"); return }
        // cur is the first unit index on the current page. With matches at 3, 10 and 25 and cur at
        // 10, forward goes to 25 and backward to 3. From cur 25, forward wraps to 3.
        val cur = pages.getOrNull(pageIndex)?.first ?: 0
        val target = if (forward) matches.firstOrNull { it > cur } ?: matches.first()
        else matches.lastOrNull { it < cur } ?: matches.last()
        val page = pages.indexOfFirst { target in it.first..it.last }.coerceAtLeast(0)
        // Passing save = false means stepping through matches never records reading progress.
        showPage(page, save = false)
    }

    fun zoom(delta: Float) {
        // The scale stays within 0.85 to 1.45 and is saved even when no book is open.
        fontScale = (fontScale + delta).coerceIn(0.85f, 1.45f)
        Prefs.set("fontScale", fontScale.toString())
        val content = opened ?: return
        if (content.format == "pdf" || content.content.book.isPdf) return
        // Re-layout into the new measure, keeping the reader on the same passage.
        val uid = anchorUid
        pages = paginate(content.content.units, pageBudget(fontScale))
        showPage(pageOf(content, pages, uid), save = false)
    }
    /**
     * Calling zoom(0f) repaginates at the reset scale without changing it.
     */
    fun resetZoom() { fontScale = 1f; Prefs.set("fontScale", "1"); zoom(0f) }

    fun signOut() {
        scope.launch {
            sessionStore.signOut()
            // Local state is cleared only after sessionStore.signOut returns inside the coroutine.
            session = null; opened = null; books = emptyList(); overlay = null
        }
    }

    fun afterLogin() { session = sessionStore.current }

    fun enterLibrary() {
        refreshLibrary()
        scope.launch {
            // The three account calls run one after another in a single coroutine, separate from
            // the library refresh.
            usage = account.usage(); memoryOn = account.memoryEnabled(); update = account.checkUpdate()
        }
    }

    // ── internals ────────────────────────────────────────────────────────────
    private fun showPage(index: Int, save: Boolean) {
        val content = opened ?: return
        // An empty page list clamps the index to 0.
        pageIndex = index.coerceIn(0, (pages.size - 1).coerceAtLeast(0))
        // With no unit for the page, the anchors and progress stay as they were.
        val unit = unitAt(content, pageIndex) ?: return
        anchorUid = unit.uid; anchorChapter = unit.chapterId
        if (save) {
            // Five pages at index 2 give 2/4 = 0.5; a single-page book always reports 1.0.
            val pct = if (pages.size <= 1) 1.0 else pageIndex.toDouble() / (pages.size - 1)
            rememberSpot(unit.uid, pct)
        }
    }

    private fun rememberSpot(uid: String?, pct: Double) {
        val id = opened?.id ?: return
        // The shelf copy is updated at once so progress shows immediately; any failure of the
        // remote save is swallowed by runCatching.
        books = books.map { if (it.id == id) it.copy(progress = pct) else it }
        scope.launch { runCatching { library.saveProgress(id, uid, pct) } }
    }

    private fun unitAt(content: OpenBook, page: Int): app.torvimex.android.core.library.Unit? {
        // A page index outside pages, including when pages is empty, falls back to the book's
        // first unit.
        val range = pages.getOrNull(page) ?: return content.content.units.firstOrNull()
        return content.content.units.getOrNull(range.first)
    }
}
