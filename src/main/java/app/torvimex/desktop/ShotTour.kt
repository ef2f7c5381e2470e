package app.torvimex.desktop

import app.torvimex.android.core.L10n
import app.torvimex.android.core.discuss.DiscussAnchor
import kotlinx.coroutines.delay
import java.io.File
import java.util.Properties

/**
 * Drives the desktop app through a fixed tour for screenshots: it signs in, opens a book, asks a
 * question, shows the memory and settings overlays, and imports a file. At every stage it writes
 * the stage name to `stage.txt` and waits until the harness echoes it back in `ack.txt`.
 *
 * It is dormant unless `TORVIMEX_SHOT_DIR` is set or `shot.properties` exists in the app root.
 */
object ShotTour {

  /** Whether a tour was requested, through the environment or a staged `shot.properties`. */
  val armed: Boolean =
    System.getenv("TORVIMEX_SHOT_DIR")?.isNotBlank() == true ||
      File(Paths.root, "shot.properties").isFile

  /** Set once the tour has ended, whether it succeeded or failed. */
  @Volatile
  var finished: Boolean = false

  suspend fun run(state: DeskState) {
    val creds = load() ?: return
    val dir = File(creds.getValue("dir"))
    val email = creds.getValue("email")
    val code = creds.getValue("code")
    val import = creds["import"]
    dir.mkdirs()
    // Removes any ack left by an earlier run, so that a stale "library" or other stage name cannot
    // satisfy hold before the harness has seen the new stage.
    File(dir, "ack.txt").delete()
    File(dir, "fail.txt").delete()
    File(dir, "stage.txt").writeText("booting")
    try {
      drive(state, dir, email, code, import)
      File(dir, "stage.txt").writeText("done")
    } catch (error: Exception) {
      // A failure is recorded in fail.txt before the stage becomes "failed", so the harness can
      // read the cause as soon as it sees that stage.
      File(dir, "fail.txt").writeText("${error.javaClass.simpleName}: ${error.message ?: ""}")
      File(dir, "stage.txt").writeText("failed")
    } finally {
      // Set on success and on failure, so anything waiting on finished is released either way.
      finished = true
    }
  }

  private suspend fun drive(state: DeskState, dir: File, email: String, code: String, import: String?) {
    // ---- sign in -------------------------------------------------------------------------------
    signIn(state, email, code)

    // ---- library -------------------------------------------------------------------------------
    state.update = null
    // Clears any overlay, open book and discuss panel left by the previous run so the library shot
    // shows only the grid.
    state.overlay = null
    state.opened = null
    state.discussOpen = false
    state.grid = true
    state.books = state.library.refresh()
    if (state.books.isEmpty()) error("library empty")
    delay(1_200)
    hold(dir, "library")

    // ---- reader --------------------------------------------------------------------------------
    val book = state.books.firstOrNull { it.format.equals("epub", ignoreCase = true) } ?: state.books.first()
    state.openBook(book)
    awaitOpen(state, book.id)
    // Turn past front matter so the reading stage shows prose.
    skipFront(state)
    state.discussOpen = false
    delay(900)
    hold(dir, "reading")

    // ---- discuss -------------------------------------------------------------------------------
    ask(state)
    delay(700)
    hold(dir, "discuss")

    // ---- memory --------------------------------------------------------------------------------
    state.overlay = "memory"
    delay(800)
    hold(dir, "memory")

    // ---- settings ------------------------------------------------------------------------------
    state.overlay = "settings"
    delay(1_200)
    hold(dir, "settings")

    // ---- import --------------------------------------------------------------------------------
    val path = import ?: error("import path missing")
    val file = File(path)
    if (!file.isFile) error("import file missing")

    // The overlay and book are closed before the import so that waitImported sees the library
    // state.
    state.overlay = null
    state.closeBook()
    // Ids taken before the import. Any id outside this set is treated as the imported book.
    val before = state.books.map { it.id }.toSet()
    // Clear the banner so that an error shown there afterwards comes from this import.
    state.banner = null
    state.importFiles(listOf(file))
    val imported = try {
      waitImported(state, before)
    } catch (error: IllegalStateException) {
      // Fall back to a book titled "Window Note" if the wait did not find the new book.
      state.books.firstOrNull { it.title.startsWith("Window Note") } ?: throw error
    } ?: error("import failed")
    state.banner = null
    state.openBook(imported)
    awaitOpen(state, imported.id)
    // The imported book must carry some text, unless it is a PDF.
    val loaded = state.opened?.content?.units?.any { it.text.isNotBlank() } ?: false
    // A PDF may legitimately have no text units, so only other formats must show text.
    if (!loaded && state.opened?.format != "pdf") error("imported book has no text")
    state.discussOpen = false
    delay(800)
    hold(dir, "imported")
  }

  // ------------------------------------------------------------------------------------------------

  private suspend fun signIn(state: DeskState, email: String, code: String) {
    if (state.session?.email != email) {
      // Switching accounts drops the old session's books and open book so the tour does not show
      // them under the new login.
      if (state.session != null) {
        state.sessionStore.signOut()
        state.session = null
        state.books = emptyList()
        state.opened = null
      }
      state.sessionStore.requestCode(email, "login")
      try {
        state.sessionStore.verify(email, code, acceptAgreements = true, existingOnly = true)
      } catch (limit: DeviceLimitException) {
        clearDeviceLimit(state, limit.state, email)
      }
      state.session = state.sessionStore.current
    }
    if (state.session?.email != email) error("login failed")
    // Consent is accepted here as well, since an existing matching session skips verify.
    if (state.sessionStore.needsConsent()) {
      state.sessionStore.acceptConsent()
    }
    state.needsConsent = false
    state.deviceLimit = null
  }

  /**
   * Clears a device limit hit during sign-in: removes as many of the other signed-in devices as the
   * server asks for, then continues the pending login. Gives up after six attempts.
   */
  private suspend fun clearDeviceLimit(state: DeskState, initial: DeviceLimitState, email: String) {
    var limit = initial
    repeat(6) {
      val pending = limit.pendingToken ?: error("device limit")
      // A null or non-positive mustRemove still removes one device, so each attempt frees at least
      // one slot.
      val need = (limit.mustRemove ?: 1).coerceAtLeast(1)
      // Removes the least recently active devices first and never the current one.
      val disposable = limit.devices
        .filterNot { it.isCurrent }
        .sortedWith(LastSeenComparator())
        .take(need)
      if (disposable.isEmpty()) error("device limit")
      for (device in disposable) {
        state.sessionStore.removeDevice(device.id, pending)
      }
      try {
        // A new DeviceLimitException means the server still wants devices removed. The next
        // attempt uses its state and pending token.
        state.sessionStore.continueDeviceLogin(pending, email, acceptAgreements = false)
        return
      } catch (again: DeviceLimitException) {
        limit = again.state
      }
    }
    error("device limit")
  }

  /**
   * Move past Gutenberg title/license pages and other short pages, up to eight turns, so the
   * reading shot shows prose.
   */
  private fun skipFront(state: DeskState) {
    val book = state.opened ?: return
    repeat(8) {
      val range = state.pages.getOrNull(state.pageIndex) ?: return
      // Page bounds are clamped to the unit list. The end is exclusive, so a range of 3..5 takes
      // units 3, 4 and 5.
      val start = range.first.coerceIn(0, book.content.units.size)
      val end = if (range.isEmpty()) start
                else (range.last + 1).coerceIn(start, book.content.units.size)
      val text = book.content.units.subList(start, end).joinToString("\n") { it.text }
      val frontMatter = text.contains("Project Gutenberg") ||
        text.contains("Release date") ||
        text.length < 280
      if (!frontMatter) return
      // Stops on the last page instead of turning beyond it.
      if (state.pageIndex >= state.pages.lastIndex) return
      state.turn(1)
    }
  }

  private suspend fun awaitOpen(state: DeskState, id: String) {
    val deadline = System.currentTimeMillis() + 180_000
    while (System.currentTimeMillis() < deadline) {
      if (state.opened?.id == id && state.busy == null) return
      // A banner is treated as an open error only when nothing is busy and the requested book is
      // not open.
      if (state.busy == null && state.opened?.id != id && state.banner.isNullOrBlank().not()) {
        error(state.banner!!)
      }
      delay(300)
    }
    error("open timeout")
  }

  private suspend fun ask(state: DeskState) {
    val book = state.opened ?: error("no book")
    state.discussOpen = true
    val question = if (L10n.isChinese()) "用两三句话说说这一页在讲什么"
                   else "In two or three sentences, what is this page about?"
    state.chat.add("user" to question)
    // The index of the assistant entry added next, which is what onToken fills in as the answer
    // streams.
    val placeholder = state.chat.size
    state.chat.add("assistant" to "")
    // Non-PDF books are anchored by passage uid. PDFs are anchored by page, using state.pdfPage +
    // 1.
    val anchor = if (book.format != "pdf" && !book.content.book.isPdf) {
      DiscussAnchor(passageUid = listOfNotNull(state.anchorUid))
    } else {
      DiscussAnchor(page = state.pdfPage + 1, pageIndices = listOf(state.pdfPage + 1))
    }
    askBook(
      token = state.sessionStore.token,
      book = book,
      question = question,
      anchor = anchor,
      chapterText = chapterText(book.content, state.anchorChapter),
      history = emptyList(),
      onToken = { delta ->
        val current = state.chat.getOrNull(placeholder)?.second ?: ""
        if (placeholder < state.chat.size) state.chat[placeholder] = "assistant" to (current + delta)
      },
    )
    val answer = state.chat.getOrNull(placeholder)?.second?.trim().orEmpty()
    // An answer shorter than 8 characters after trimming counts as no answer.
    if (answer.length < 8) error("empty answer")
  }

  private suspend fun waitImported(state: DeskState, before: Set<String>): ShelfBook? {
    // Importing can take a while; allow up to twenty minutes.
    val deadline = System.currentTimeMillis() + 1_200_000
    while (System.currentTimeMillis() < deadline) {
      val added = state.books.firstOrNull { it.id !in before }
      // A new book only counts once busy is clear, so it is not opened while the import is still
      // running.
      if (added != null && state.busy == null) return added
      // A banner fails the wait only while no new book has appeared and nothing is busy, so a
      // banner left over from the import does not hide a book that did arrive.
      if (added == null && state.busy == null && state.banner.isNullOrBlank().not()) {
        error(state.banner!!)
      }
      delay(1_000)
    }
    error("import timeout")
  }

  private suspend fun hold(dir: File, name: String) {
    File(dir, "stage.txt").writeText(name)
    val ack = File(dir, "ack.txt")
    // The harness has three minutes to acknowledge each stage.
    val deadline = System.currentTimeMillis() + 180_000
    while (System.currentTimeMillis() < deadline) {
      if (ack.isFile && ack.readText().trim() == name) return
      delay(400)
    }
    error("ack timeout $name")
  }

  // ------------------------------------------------------------------------------------------------

  /**
   * Reads the tour settings from the environment, or else from `shot.properties` in the app root,
   * which is deleted once read.
   */
  private fun load(): Map<String, String>? {
    val envDir = System.getenv("TORVIMEX_SHOT_DIR")?.takeIf { it.isNotBlank() }
    val envEmail = System.getenv("TORVIMEX_EMAIL")?.takeIf { it.isNotBlank() }
    val envCode = System.getenv("TORVIMEX_CODE")?.takeIf { it.isNotBlank() }
    if (envDir != null && envEmail != null && envCode != null) {
      return mapOf(
        "dir" to envDir,
        "email" to envEmail,
        "code" to envCode,
        "import" to (System.getenv("TORVIMEX_IMPORT").orEmpty()),
      )
    }

    val f = File(Paths.root, "shot.properties")
    if (!f.isFile) return null
    val props = Properties().apply { f.inputStream().use { load(it) } }
    // The file is deleted even when a required key is missing, so a bad file arms the tour only
    // once.
    f.delete()
    val dir = props.getProperty("dir")?.takeIf { it.isNotBlank() } ?: return null
    val email = props.getProperty("email")?.takeIf { it.isNotBlank() } ?: return null
    val code = props.getProperty("code")?.takeIf { it.isNotBlank() } ?: return null
    return mapOf(
      "dir" to dir,
      "email" to email,
      "code" to code,
      "import" to props.getProperty("import").orEmpty(),
    )
  }
}
