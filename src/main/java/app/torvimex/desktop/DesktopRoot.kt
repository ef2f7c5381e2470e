/*
 * Draws the desktop window in Compose from one shared DeskState. The root picks a screen in a
 * fixed order (device limit, sign-in, consent, reader, library), puts the settings or memory
 * overlay above it and keeps a status line at the foot. Screens read and write DeskState fields
 * directly, and long work is launched on the state's scope, with failures turned into banner text
 * by friendly. Small shared composables keep buttons tagged and text styles uniform. The reader
 * shows either text pages from DeskState.pages or rendered PDF pages, and the discuss rail streams
 * answers into state.chat slot by slot.
 */
package app.torvimex.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.torvimex.android.core.L
import app.torvimex.android.core.discuss.DiscussAnchor
import app.torvimex.android.core.discuss.DiscussHistoryTurn
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Light is a warm paper tone for long reading. Switches take secondaryVariant, hence the blues.
private val LightPalette = lightColors(
    primary = Color(0xFF2F5D8A), primaryVariant = Color(0xFF234A70), secondary = Color(0xFF8A5A2F),
    secondaryVariant = Color(0xFF2F5D8A), background = Color(0xFFF8F7F2), surface = Color.White,
)
/**
 * The same roles as the light palette, with lighter blues and a near-black background.
 * secondaryVariant again equals primary so that switches stay blue.
 */
private val DarkPalette = darkColors(
    primary = Color(0xFF8DB4E2), primaryVariant = Color(0xFF5F8DBF), secondary = Color(0xFFE2B58D),
    secondaryVariant = Color(0xFF8DB4E2), background = Color(0xFF141414), surface = Color(0xFF1F1F1F),
)

/** One state for the window, on the composition's scope (the Swing UI dispatcher). */
@Composable
fun rememberDeskState(): DeskState {
    // This scope is cancelled when the composable leaves the composition, and with it every job
    // that DeskState has launched on it.
    val scope = rememberCoroutineScope()
    // It is remembered without keys, so one DeskState lives for the whole window and survives
    // every recomposition.
    return remember { DeskState(scope) }
}

/** Whether the screenshot tour was started; it runs once a launch, whatever the sessions do. */
private var tourLaunched = false

/**
 * Runs on each session change (the caller's LaunchedEffect is keyed on the session). The tour is
 * started first and in the state's own scope: it signs in by itself, which changes the session
 * and cancels this effect, and that must not cancel the tour.
 */
suspend fun savedSessionEffect(state: DeskState) {
    // tourLaunched is a top-level var, so the tour starts at most once per process, however often
    // the session changes.
    if (ShotTour.armed && !tourLaunched) {
        tourLaunched = true
        // The tour is not awaited, so the consent check below runs at once.
        state.scope.launch { startShotTour(state) }
    }
    // This runs in the effect's own scope, so a newer session change cancels a check that is still
    // running.
    checkConsentOnLaunch(state)
}

/** Runs [block] in the state's scope; any failure but a cancellation goes to the banner. */
private fun DeskState.attempt(block: suspend () -> Unit) {
    // attempt returns at once and the block runs later on the UI scope. A caller must not count on
    // the block's effects having happened when attempt returns.
    scope.launch {
        // Cancellation is rethrown so that leaving the composition ends the job quietly instead of
        // showing a banner.
        try { block() } catch (e: CancellationException) { throw e } catch (t: Throwable) { banner = friendly(t) }
    }
}

/** Enter runs [action]; Shift+Enter stays a new line in multi-line fields. */
private fun Modifier.onEnter(action: () -> Unit) = onPreviewKeyEvent {
    // Both the main Enter key and the keypad Enter count.
    val enter = it.key == Key.Enter || it.key == Key.NumPadEnter
    // Returning true consumes the key, so a field does not also insert a line break. Key-up events
    // and Shift+Enter return false and pass through.
    if (enter && it.type == KeyEventType.KeyDown && !it.isShiftPressed) { action(); true } else false
}

/** The window content: the current screen, an overlay above it, the banner and the busy line. */
@Composable
fun DesktopRoot(state: DeskState, onAttach: () -> Unit, onExit: () -> Unit, modifier: Modifier) {
    // Any appearance other than "dark" or "light" (for example "system") follows the operating
    // system.
    val dark = when (state.appearance) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // The shell's shortcut handler (in [modifier]) only sees keys whose focused node lies inside
    // it. So the root takes focus at the start and again whenever focus left it, e.g. because the
    // focused field or button went away with its screen, the find bar or the banner.
    val rootFocus = remember { FocusRequester() }
    // rootHasFocus starts false, so the effect below asks for focus on the first composition.
    var rootHasFocus by remember { mutableStateOf(false) }
    // The effect is keyed on the flag, so it runs again each time focus leaves the root.
    // runCatching absorbs the exception that requestFocus throws when the node is not yet
    // attached.
    LaunchedEffect(rootHasFocus) { if (!rootHasFocus) runCatching { rootFocus.requestFocus() } }
    // The palette is picked on every composition, so switching the appearance in Settings
    // recolours the window at once.
    MaterialTheme(colors = if (dark) DarkPalette else LightPalette) {
        // focusable() after focusRequester and onFocusChanged makes the Surface a focus target
        // itself. hasFocus stays true while any node inside it holds focus.
        Surface(
            modifier.fillMaxSize().focusRequester(rootFocus).onFocusChanged { rootHasFocus = it.hasFocus }.focusable(),
            color = MaterialTheme.colors.background,
        ) {
            // Keyed on the epoch so every L(...) call below runs again after a language change.
            key(state.languageEpoch) {
                Column(Modifier.fillMaxSize()) {
                    // The screen area takes all the height that the status line leaves.
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        // These are copied into locals so that the when below can smart-cast them.
                        // limit is then passed on as non-null.
                        val limit = state.deviceLimit
                        val book = state.opened
                        // The device limit comes before the session check because it arises during
                        // a sign-in, while no session exists yet. Consent is asked before any book
                        // or library is shown.
                        when {
                            limit != null -> DeviceLimitScreen(state, limit)
                            state.session == null -> SignInScreen(state)
                            state.needsConsent -> ConsentScreen(state)
                            book != null -> ReaderScreen(state, book)
                            else -> LibraryScreen(state, onAttach)
                        }
                        // The overlay is drawn after the screen in the same Box, so it sits on
                        // top. A null or unknown overlay draws nothing.
                        when (state.overlay) {
                            "settings" -> OverlayCard(state) { SettingsPanel(state, onExit) }
                            "memory" -> OverlayCard(state) { MemoryPanel(state) }
                        }
                    }
                    // The status line lies outside the weighted box, so it stays visible on every
                    // screen.
                    StatusLine(state)
                }
            }
        }
    }
}

// ── shared pieces ────────────────────────────────────────────────────────────

private enum class Look { Plain, Outlined, Filled }

/** A button with a test tag, in one of the three Material looks. */
@Composable
private fun Btn(
    label: String, tag: String, look: Look = Look.Plain, enabled: Boolean = true,
    modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    // The tag is added to the caller's modifier, so padding or width passed in is kept.
    val m = modifier.testTag(tag)
    // All three looks take the same click handler, modifier and enabled flag, and only the
    // Material button type differs.
    when (look) {
        Look.Plain -> TextButton(onClick, m, enabled) { Text(label) }
        Look.Outlined -> OutlinedButton(onClick, m, enabled) { Text(label) }
        Look.Filled -> Button(onClick, m, enabled) { Text(label) }
    }
}

/** Secondary text: body2, or caption when [small]. */
@Composable
private fun Note(text: String, modifier: Modifier = Modifier, small: Boolean = false) {
    // type is read from the current theme, so notes follow the chosen palette and typography.
    val type = MaterialTheme.typography
    Text(text, modifier, style = if (small) type.caption else type.body2)
}

/**
 * The foot of the window: what is busy, and the banner with its close button. It keeps its height
 * whether empty or not, so nothing above it moves (under the pointer) when a message comes or goes.
 */
@Composable
private fun StatusLine(state: DeskState) {
    Divider()
    // The tint is drawn only while a banner shows. The busy text alone leaves the line
    // transparent.
    val tint = if (state.banner != null) MaterialTheme.colors.secondary.copy(alpha = 0.18f) else Color.Transparent
    // The fixed 40 dp height is what keeps the line the same size whether it is empty or not.
    Row(Modifier.fillMaxWidth().height(40.dp).background(tint).padding(start = 20.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The busy text is capped at 400 dp and one line, so a long label cannot push the banner
        // out.
        state.busy?.let { text ->
            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
            Text(
                text, Modifier.padding(start = 10.dp, end = 24.dp).widthIn(max = 400.dp).testTag("busy"),
                style = MaterialTheme.typography.body2, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // With weight(1f), the banner takes whatever width the busy part leaves.
        state.banner?.let { text ->
            Row(Modifier.weight(1f).testTag("banner").semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.CenterVertically) {
                // A long message is cut to two lines with an ellipsis so it fits the fixed height.
                Text(text, Modifier.weight(1f), style = MaterialTheme.typography.body2, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Closing clears only the banner. A busy label stays until its job clears it.
                Btn(L("Close"), "bannerClose") { state.banner = null }
            }
        }
    }
}

/**
 * Centred, dimmed text that fills the free space, used for empty or unavailable states.
 */
@Composable
private fun Hint(text: String) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, textAlign = TextAlign.Center, color = MaterialTheme.colors.onBackground.copy(alpha = 0.6f))
    }
}

@Composable
private fun Heading(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, style = MaterialTheme.typography.h5)

@Composable
private fun SectionTitle(text: String) = Text(
    text, Modifier.padding(top = 18.dp, bottom = 6.dp),
    style = MaterialTheme.typography.subtitle2, color = MaterialTheme.colors.primary,
)

/**
 * A vertical hairline that fills the row's height, used between the reader's side panels and the
 * page.
 */
@Composable
private fun VRule() =
    Box(Modifier.fillMaxHeight().width(1.dp).background(MaterialTheme.colors.onSurface.copy(alpha = 0.12f)))

/** A card in the middle of the screen for the account screens; it scrolls when the window is low. */
@Composable
private fun CenteredCard(width: Dp = 440.dp, content: @Composable ColumnScope.() -> Unit) {
    // The outer padding keeps the card off the window edges when the window is small.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Card(Modifier.width(width), elevation = 4.dp) {
            // Scrolling sits inside the card, so the card's width stays fixed while its content
            // scrolls.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(28.dp), content = content)
        }
    }
}

/** A row of buttons of which the selected one is filled; each is tagged "prefix:value". */
@Composable
private fun Choices(options: List<Pair<String, String>>, selected: String, tagPrefix: String, onPick: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((value, label) in options) {
            // For example, the tag for "dark" under the prefix "appearance" is "appearance:dark".
            Btn(label, "$tagPrefix:$value", if (value == selected) Look.Filled else Look.Outlined) { onPick(value) }
        }
    }
}

// ── account screens ──────────────────────────────────────────────────────────

@Composable
private fun SignInScreen(state: DeskState) {
    // The email starts from pendingEmail, so it is filled again after a trip to the device-limit
    // page. The state is remembered without keys, so the initial value applies only when the
    // screen first appears.
    var email by remember { mutableStateOf(state.pendingEmail.orEmpty()) }
    var code by remember { mutableStateOf("") }
    // working blocks a second submission while one is running and disables the buttons.
    var working by remember { mutableStateOf(false) }
    var sentTo by remember { mutableStateOf<String?>(null) }
    // The mode lives in pendingSignup because the device-limit page continues the same sign-up.
    val signup = state.pendingSignup

    // submit does nothing while busy or with a blank email. It clears an old banner before
    // starting.
    fun submit(block: suspend () -> Unit) {
        if (working || email.isBlank()) return
        working = true
        state.banner = null
        state.scope.launch {
            // A device limit is not an error for the banner: setting deviceLimit makes the root
            // show DeviceLimitScreen instead.
            try { block() } catch (e: DeviceLimitException) {
                state.deviceLimit = e.state
            } catch (e: CancellationException) { throw e } catch (t: Throwable) { state.banner = friendly(t) }
            // working is reset after success and after every caught failure, so the buttons come
            // back.
            working = false
        }
    }
    // The purpose sent follows the switch. sentTo is set only after requestCode returns, so the
    // note appears only for a code that was sent.
    val sendCode: () -> Unit = {
        submit { email.trim().let { state.sessionStore.requestCode(it, if (signup) "signup" else "login"); sentTo = it } }
    }
    // A blank code does nothing, so Enter in an empty code field sends no request.
    val signIn: () -> Unit = {
        if (code.isNotBlank()) submit {
            // pendingEmail is saved before verify, because verify may throw DeviceLimitException
            // and the device-limit flow continues with this address.
            state.pendingEmail = email.trim()
            // A sign-up accepts the agreements, and a sign-in is limited to existing accounts.
            state.sessionStore.verify(email.trim(), code.trim(), acceptAgreements = signup, existingOnly = !signup)
            // afterLogin runs only when verify returned without throwing.
            state.afterLogin()
        }
    }

    CenteredCard {
        Text("Torvimex", style = MaterialTheme.typography.h4)
        Text(
            if (signup) L("Create an account") else L("Sign in to your library"),
            Modifier.padding(top = 4.dp, bottom = 16.dp), style = MaterialTheme.typography.subtitle1,
        )
        // The switch writes pendingSignup, not local state, so the mode survives a visit to the
        // device-limit page.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Note(L("New to Torvimex? Create an account"), Modifier.weight(1f))
            Switch(signup, { state.pendingSignup = it }, Modifier.testTag("signupSwitch"))
        }
        // Enter in the email field sends a code, and Enter in the code field signs in.
        OutlinedTextField(
            email, { email = it }, Modifier.fillMaxWidth().testTag("email").onEnter(sendCode),
            label = { Text(L("E-mail")) }, singleLine = true,
        )
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                code, { code = it }, Modifier.weight(1f).testTag("code").onEnter(signIn),
                label = { Text(L("Code")) }, singleLine = true,
            )
            Spacer(Modifier.width(12.dp))
            // Send code stays disabled while a request runs or the email is blank.
            Btn(L("Send code"), "sendCode", Look.Outlined, !working && email.isNotBlank(), onClick = sendCode)
        }
        // %s is replaced by the trimmed address the code went to.
        sentTo?.let { Note(L("A code was sent to %s.").format(it), Modifier.padding(top = 6.dp), small = true) }
        if (signup) Note(
            L("By creating an account you accept the terms of service and the AI processing of the passages you discuss."),
            Modifier.padding(top = 10.dp), small = true,
        )
        // Sign in needs both an email and a code, and nothing running.
        Btn(
            if (signup) L("Sign up") else L("Sign in"), "signIn", Look.Filled,
            !working && email.isNotBlank() && code.isNotBlank(), Modifier.fillMaxWidth().padding(top = 16.dp), signIn,
        )
    }
}

@Composable
private fun DeviceLimitScreen(state: DeskState, limit: DeviceLimitState) {
    var working by remember { mutableStateOf(false) }
    // pendingToken is the held sign-in's token. Without it, no action on this page can proceed.
    val pending = limit.pendingToken

    /** Runs [block] with the held sign-in's token, one action at a time. */
    fun act(block: suspend (String) -> Unit) {
        // A second click while an action runs is ignored.
        if (working) return
        // A missing token shows a banner and sends nothing.
        if (pending == null) { state.banner = L("This sign-in has expired. Go back and sign in again."); return }
        working = true
        // finally resets working even when the block throws. The thrown failure itself is not
        // caught here.
        state.scope.launch { try { block(pending) } finally { working = false } }
    }

    CenteredCard(width = 580.dp) {
        Heading(L("Too many devices"))
        Text(
            L("Your %s plan allows %d devices. Remove one to sign in on this computer.").format(limit.plan, limit.limit),
            Modifier.padding(top = 6.dp, bottom = 10.dp),
        )
        // The count shows only when it is positive. A null or zero count shows nothing.
        limit.mustRemove?.takeIf { it > 0 }?.let { Note(L("Devices still to remove: %d").format(it)) }
        for (device in limit.devices.sortedWith(LastSeenComparator())) {
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        if (device.isCurrent) device.name + " · " + L("This device") else device.name,
                        fontWeight = if (device.isCurrent) FontWeight.Bold else FontWeight.Normal,
                    )
                    // For a timestamp of the form date, "T", time, this keeps its first 16
                    // characters (up to the minutes) and puts a space between date and time.
                    val seen = device.lastSeenAt.take(16).replace('T', ' ')
                    Note(device.platform + " · " + L("Last seen %s").format(seen), small = true)
                }
                // The current device gets no Remove button, so it can never be removed from here.
                if (!device.isCurrent) Btn(L("Remove"), "remove:${device.id}", Look.Outlined, !working) {
                    act { token ->
                        // removeDeviceFromLimit reports a failure only through the banner.
                        state.banner = null
                        removeDeviceFromLimit(state, device, token)
                        // Only if the banner stayed empty is the device dropped from the shown
                        // list and the number still to remove lowered by one, for example from 2
                        // to 1. A null count stays null. The state is re-read here because it may
                        // have changed while the call ran.
                        if (state.banner == null) state.deviceLimit = state.deviceLimit?.let {
                            it.copy(devices = it.devices - device, mustRemove = it.mustRemove?.minus(1))
                        }
                    }
                }
            }
            Divider()
        }
        Row(Modifier.fillMaxWidth().padding(top = 16.dp)) {
            // Clearing deviceLimit lets the root fall through to the next screen in its order.
            Btn(L("Back"), "back") { state.deviceLimit = null }
            Spacer(Modifier.weight(1f))
            // Continue goes through act, so it shares the token check and the one-at-a-time rule
            // with Remove.
            Btn(L("Continue"), "continue", Look.Filled, !working) { act { continueDeviceLogin(state, it) } }
        }
    }
}

@Composable
private fun ConsentScreen(state: DeskState) {
    // working disables Accept while the request runs, so it is sent only once per click.
    var working by remember { mutableStateOf(false) }
    CenteredCard(width = 540.dp) {
        Heading(L("Updated terms"))
        // The version shown is the one the client asks the user to accept.
        Text(L("The terms of service have changed (version %s).").format(DesktopSession.TERMS_VERSION), Modifier.padding(top = 10.dp))
        Note(
            L("To answer your questions about a book, Torvimex sends the passages you discuss to AI providers. Accept to continue to your library."),
            Modifier.padding(top = 8.dp),
        )
        Row(Modifier.fillMaxWidth().padding(top = 20.dp)) {
            Spacer(Modifier.weight(1f))
            Btn(L("Accept"), "accept", Look.Filled, !working) {
                working = true
                // acceptConsent is run on the state's scope. Its failures are not caught here.
                state.scope.launch { try { acceptConsent(state) } finally { working = false } }
            }
        }
    }
}

// ── library ──────────────────────────────────────────────────────────────────

@Composable
private fun LibraryScreen(state: DeskState, onAttach: () -> Unit) {
    // Ctrl+F in the library bumps searchFocus too; only a bump after arriving here takes focus.
    val focus = remember { FocusRequester() }
    // seen is captured once, when the library first appears, and is not keyed.
    val seen = remember { state.searchFocus }
    // The effect also runs on arrival, but it then compares equal to seen and takes no focus.
    LaunchedEffect(state.searchFocus) { if (state.searchFocus != seen) runCatching { focus.requestFocus() } }

    Column(Modifier.fillMaxSize().padding(24.dp, 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading(L("Library"), Modifier.padding(end = 20.dp))
            OutlinedTextField(
                state.search, { state.search = it }, Modifier.weight(1f).focusRequester(focus).testTag("search"),
                placeholder = { Text(L("Search by title or author")) }, singleLine = true,
            )
            Spacer(Modifier.width(16.dp))
            Note(L("Grid"))
            // The grid choice is saved as "1" or "0" at once, besides changing the state.
            Switch(state.grid, { state.grid = it; Prefs.set("libraryGrid", if (it) "1" else "0") }, Modifier.testTag("gridSwitch"))
            Btn(L("Import"), "import", onClick = onAttach)
            // Refresh runs the library reload in DeskState.
            Btn(L("Refresh"), "refresh") { state.refreshLibrary() }
            Btn(L("Memory"), "memory") { state.overlay = "memory" }
            Btn(L("Settings"), "settings") { state.overlay = "settings" }
        }
        Spacer(Modifier.height(12.dp))
        // books is the list to show and state.books the whole library. This is why the two hints
        // below can differ: an empty library versus no match.
        val books = state.visibleBooks()
        when {
            state.books.isEmpty() -> Hint(
                L("Your library is empty. Import an EPUB, PDF, TXT, Markdown or Word file with Import or Ctrl+O, or drop it on this window.")
            )
            books.isEmpty() -> Hint(L("No books match the search."))
            // Columns are at least 210 dp wide, and their number follows the window width.
            state.grid -> LazyVerticalGrid(GridCells.Adaptive(210.dp), Modifier.fillMaxSize()) {
                // Keying items by book id keeps each item's state attached to its book when the
                // list changes.
                items(books, key = { it.id }) { BookItem(it, grid = true) { state.openBook(it) } }
            }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(books, key = { it.id }) { BookItem(it, grid = false) { state.openBook(it) } }
            }
        }
    }
}

/** A book as a card in the grid or as a row on the shelf: title, author, format, progress, digest. */
@Composable
private fun BookItem(book: ShelfBook, grid: Boolean, onOpen: () -> Unit) {
    val type = MaterialTheme.typography
    // This progress block is shared by both layouts and placed by the modifier passed in.
    val progress: @Composable (Modifier) -> Unit = { m ->
        Column(m) {
            // The value is clamped to 0..1, so out-of-range progress still draws a valid bar.
            LinearProgressIndicator(book.progress.toFloat().coerceIn(0f, 1f), Modifier.fillMaxWidth())
            Row(Modifier.padding(top = 4.dp)) {
                // For example, progress 0.456 shows "46%" and progress 1.2 shows "100%".
                Note("${(book.progress.coerceIn(0.0, 1.0) * 100).roundToInt()}%", small = true)
                Spacer(Modifier.weight(1f))
                Text(
                    if (book.digestReady) L("Ready for discussion") else L("Preparing for discussion"), style = type.caption,
                    color = if (book.digestReady) MaterialTheme.colors.primary else MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                )
            }
        }
    }
    // The lambda's argument is the title's line limit: 3 in a grid card and 1 in a shelf row.
    val title: @Composable ColumnScope.(Int) -> Unit = { lines ->
        Text(book.title, style = type.subtitle1, fontWeight = FontWeight.Bold.takeIf { grid }, maxLines = lines, overflow = TextOverflow.Ellipsis)
        if (book.author.isNotBlank()) Text(book.author, style = type.body2, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // Because clickable comes first, the whole tagged area opens the book.
    val open = Modifier.clickable(onClick = onOpen).testTag("book:${book.id}")
    // The fixed 200 dp height keeps grid rows even, and the weighted spacer pushes progress to the
    // card's foot.
    if (grid) Card(Modifier.padding(6.dp).fillMaxWidth().height(200.dp).then(open), elevation = 2.dp) {
        Column(Modifier.padding(14.dp)) {
            Text(book.format.uppercase(), style = type.overline, color = MaterialTheme.colors.primary)
            title(3)
            Spacer(Modifier.weight(1f))
            progress(Modifier.fillMaxWidth())
        }
    } else {
        // then(open) comes before the padding, so the padded edges of the row are clickable too.
        Row(Modifier.fillMaxWidth().then(open).padding(8.dp, 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { title(1) }
            Note(book.format.uppercase(), Modifier.width(70.dp), small = true)
            progress(Modifier.width(320.dp))
        }
        // Rows are separated by dividers, while cards keep their own elevation instead.
        Divider()
    }
}

// ── reader ───────────────────────────────────────────────────────────────────

@Composable
private fun ReaderScreen(state: DeskState, book: OpenBook) {
    // A book counts as a PDF by either its format string or the content's own flag.
    val isPdf = book.format == "pdf" || book.content.book.isPdf
    // The original file is used only for a PDF. A PDF without it falls back to its text.
    val pdfFile = book.original.takeIf { isPdf }
    // Kept here rather than in the rail, so hiding the rail neither forgets a running answer nor
    // takes focus again for a Ctrl+L that was already handled.
    val streaming = remember(book) { mutableStateOf(false) }
    // The counter starts at the current focusDiscuss, so a Ctrl+L pressed before the book opened
    // does not focus the rail.
    val discussSeen = remember(book) { mutableIntStateOf(state.focusDiscuss) }
    // Pages are shown from one. For example, pdfPage 0 of 12 reads "Page 1 / 12".
    val label = if (isPdf) L("Page %d / %d").format(state.pdfPage + 1, state.pdfCount)
    else L("Page %d / %d").format(state.pageIndex + 1, state.pages.size)

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp, 2.dp), verticalAlignment = Alignment.CenterVertically) {
            Btn("← " + L("Library"), "closeBook") { state.closeBook() }
            Toggle(L("Contents"), state.tocOpen, "toc") { state.tocOpen = !state.tocOpen }
            Text(
                book.title, Modifier.weight(1f).padding(horizontal = 12.dp),
                style = MaterialTheme.typography.subtitle1, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Note(label, Modifier.testTag("pageLabel").padding(horizontal = 8.dp))
            // Find always opens the bar (it never closes it) and bumps searchFocus, so the field
            // takes focus even when the bar is already open.
            Toggle(L("Find"), state.findOpen, "find") { state.findOpen = true; state.searchFocus++ }
            // Each step changes the zoom by 0.1. The middle button shows the scale in percent and
            // resets it.
            Btn("A−", "zoomOut") { state.zoom(-0.1f) }
            Btn("${(state.fontScale * 100).roundToInt()}%", "zoomReset") { state.resetZoom() }
            Btn("A+", "zoomIn") { state.zoom(0.1f) }
            Toggle(L("Discuss"), state.discussOpen, "discuss") { state.discussOpen = !state.discussOpen }
        }
        Divider()
        Row(Modifier.weight(1f).fillMaxWidth()) {
            // The contents drawer and its rule come first, so they sit at the left of the page.
            if (state.tocOpen) { TocDrawer(state, book); VRule() }
            Column(Modifier.weight(1f).fillMaxHeight()) {
                if (state.findOpen) FindBar(state)
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when {
                        pdfFile != null -> PdfPage(state, pdfFile)
                        isPdf -> {
                            // A PDF without its file: turn() walks pdfPage, so pdfPage walks the
                            // text pages and the saved "page:N" progress stays a page number.
                            LaunchedEffect(state.pages.size) { state.pdfCount = state.pages.size.coerceAtLeast(1) }
                            // The text page follows pdfPage here, not pageIndex, to match the
                            // turning described above.
                            TextPage(state, book, state.pdfPage)
                        }
                        else -> TextPage(state, book, state.pageIndex)
                    }
                }
                Divider()
                Row(Modifier.fillMaxWidth().padding(16.dp, 4.dp)) {
                    Btn(L("Previous"), "prev") { state.turn(-1) }
                    Spacer(Modifier.weight(1f))
                    Btn(L("Next"), "next") { state.turn(1) }
                }
            }
            // The rail sits to the right of the page and is drawn only while open. Its state is
            // kept above, in ReaderScreen.
            if (state.discussOpen) { VRule(); DiscussRail(state, book, isPdf, streaming, discussSeen) }
        }
    }
}

@Composable
private fun Toggle(label: String, on: Boolean, tag: String, onClick: () -> Unit) {
    // The label is bold and tinted while the toggle is on.
    TextButton(onClick, Modifier.testTag(tag)) {
        Text(
            label, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
            color = if (on) MaterialTheme.colors.primary else MaterialTheme.colors.onSurface.copy(alpha = 0.75f),
        )
    }
}

@Composable
private fun TextPage(state: DeskState, book: OpenBook, page: Int) {
    val units = book.content.units
    // A unit that is the first with its chapterId opens a chapter (usually its heading).
    val chapterStarts = remember(book.content) {
        // seen::add returns true only for the first index of each chapterId, and units without one
        // never count. For example, chapter ids a, a, b give starts at indices 0 and 2.
        val seen = HashSet<String>()
        units.indices.filterTo(HashSet()) { i -> units[i].chapterId?.let(seen::add) == true }
    }
    // A page index outside state.pages, as with a book with no units, shows a hint instead.
    val range = state.pages.getOrNull(page)
    if (range == null) { Hint(L("This book has no text to show.")); return }
    val size = 17.sp * state.fontScale
    // Keyed on the page so a turned page starts at its top.
    key(page) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(40.dp, 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // range holds the unit indices of this page as built by the pagination.
            for (i in range) {
                // An index past the end of the units is skipped instead of failing.
                val text = units.getOrNull(i)?.text ?: continue
                val start = i in chapterStarts
                // The column width grows with the zoom, up to 700 dp at 100 %.
                Text(
                    text,
                    Modifier.widthIn(max = (700 * state.fontScale).dp).fillMaxWidth().padding(bottom = 14.dp),
                    fontSize = if (start) size * 1.15f else size,
                    lineHeight = size * 1.55f,
                    fontWeight = if (start) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

@Composable
private fun PdfPage(state: DeskState, file: File) {
    // One document a file: opening parses the PDF, and it is closed when the book changes. The
    // lock keeps renders (PDFBox is not thread-safe) and the close one at a time.
    val session = remember(file) { runCatching { PdfSession(file) } }
    // The lock is remembered per file, like the session, so a new file gets a new lock.
    val lock = remember(file) { Mutex() }
    DisposableEffect(session) {
        // The page count comes from the opened document. A failure to open goes to the banner once
        // per session.
        session.onSuccess { state.pdfCount = it.pageCount }.onFailure { state.banner = friendly(it) }
        // onDispose cannot suspend, so the close is launched on the state's scope on the IO
        // dispatcher. Taking the lock makes it wait for a render that is still running.
        onDispose { session.getOrNull()?.let { s -> state.scope.launch(Dispatchers.IO) { lock.withLock { s.close() } } } }
    }
    val pdf = session.getOrNull()
    // A failed open shows a hint, and nothing below runs.
    if (pdf == null) { Hint(L("This PDF cannot be opened.")); return }
    val page = state.pdfPage
    val scale = state.fontScale
    // The previous page stays on screen until the next one is rendered.
    val image by produceState<ImageBitmap?>(null, pdf, page, scale) {
        // The producer restarts when the document, page or zoom changes. A failed render sets the
        // banner and null, which shows the rendering hint.
        value = try {
            // The second argument to render is 110 times the zoom, for example 165 at 150 %. The
            // render runs under the lock on the IO dispatcher.
            lock.withLock { withContext(Dispatchers.IO) { pdf.render(page, 110f * scale).toComposeImageBitmap() } }
        } catch (e: CancellationException) { throw e } catch (t: Throwable) { state.banner = friendly(t); null }
    }
    val bitmap = image
    if (bitmap == null) { Hint(L("Rendering…")); return }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The page fills the height at 100 % and grows with zoom; a taller page scrolls.
        val height = (maxHeight - 32.dp) * scale
        // The page is placed at the top centre, and the box scrolls once the zoomed page is taller
        // than the view.
        Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
            Image(
                bitmap, L("Page %d").format(page + 1),
                Modifier.padding(16.dp).height(height).aspectRatio(bitmap.width.toFloat() / bitmap.height).background(Color.White),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

@Composable
private fun TocDrawer(state: DeskState, book: OpenBook) {
    // The drawer has a fixed width of 280 dp. Its list takes the height below the heading.
    Column(Modifier.width(280.dp).fillMaxHeight()) {
        Text(L("Contents"), Modifier.padding(16.dp), style = MaterialTheme.typography.h6)
        // The note shows above an empty list, and no items are drawn.
        if (book.content.chapters.isEmpty()) Note(L("This book has no table of contents."), Modifier.padding(horizontal = 16.dp))
        LazyColumn(Modifier.fillMaxSize()) {
            items(book.content.chapters) { chapter ->
                val current = chapter.id == state.anchorChapter
                // A chapter without a title is listed by its id. The chapter holding the reading
                // anchor is bold.
                Text(
                    chapter.title.ifBlank { chapter.id },
                    Modifier.fillMaxWidth().clickable { state.jumpChapter(chapter.id) }
                        .testTag("chapter:${chapter.id}").padding(16.dp, 8.dp),
                    style = MaterialTheme.typography.body2,
                    fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                    color = if (current) MaterialTheme.colors.primary else MaterialTheme.colors.onSurface,
                )
            }
        }
    }
}

@Composable
private fun FindBar(state: DeskState) {
    val focus = remember { FocusRequester() }
    // Opening the bar bumps searchFocus, so this also runs for its first showing.
    LaunchedEffect(state.searchFocus) { runCatching { focus.requestFocus() } }
    // The bar edits state.search, the same text the library search uses.
    Row(Modifier.fillMaxWidth().padding(16.dp, 6.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            state.search, { state.search = it },
            Modifier.weight(1f).focusRequester(focus).onEnter { state.findInBook(true) }.testTag("findField"),
            placeholder = { Text(L("Find in book")) }, singleLine = true,
        )
        // Previous and Next search backward and forward. Enter in the field searches forward.
        Btn(L("Previous"), "findPrev") { state.findInBook(false) }
        Btn(L("Next"), "findNext") { state.findInBook(true) }
        // Closing only hides the bar. The search text stays in state.
        Btn(L("Close"), "findClose") { state.findOpen = false }
    }
}

@Composable
private fun DiscussRail(state: DeskState, book: OpenBook, isPdf: Boolean, streaming: MutableState<Boolean>, seen: MutableIntState) {
    // The draft question is remembered per book, so opening another book starts empty.
    var input by remember(book) { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Only a Ctrl+L after the book was opened takes focus, not the rail's first showing.
    LaunchedEffect(state.focusDiscuss) {
        // seen is updated in the shared counter, so hiding and showing the rail does not take
        // focus again for the same Ctrl+L.
        if (state.focusDiscuss != seen.intValue) { seen.intValue = state.focusDiscuss; runCatching { focus.requestFocus() } }
    }

    val send: () -> Unit = send@{
        val q = input.trim()
        // An empty question, or one sent while an answer streams, is ignored.
        if (q.isEmpty() || streaming.value) return@send
        // History is built before the new question is added, and blank entries (such as an empty
        // answer slot) are left out.
        val history = state.chat.filter { it.second.isNotBlank() }.map { DiscussHistoryTurn(it.first, it.second) }
        // A PDF is anchored by its page counted from one. Text is anchored by the current passage
        // uid, or by an empty list when there is none.
        val anchor = if (isPdf) DiscussAnchor(page = state.pdfPage + 1, pageIndices = listOf(state.pdfPage + 1))
        else DiscussAnchor(passageUid = listOfNotNull(state.anchorUid))
        state.chat.add("user" to q)
        // slot is the index of the empty answer added next. For example, with 4 entries the
        // question lands at 4 and the answer at 5.
        val slot = state.chat.size
        state.chat.add("assistant" to "")
        input = ""
        streaming.value = true
        // The answer runs on the state's scope, so hiding the rail does not stop it.
        state.scope.launch {
            try {
                // The history passed here excludes the new question, which goes separately as the
                // question. The chapter text is taken from the anchor's chapter.
                askBook(
                    token = state.sessionStore.token, book = book, question = q, anchor = anchor,
                    chapterText = chapterText(book.content, state.anchorChapter), history = history,
                    // Tokens arriving after the book was closed or replaced must not land in
                    // another book's discussion.
                    onToken = { delta ->
                        if (state.opened === book) state.chat.getOrNull(slot)?.let { state.chat[slot] = it.first to it.second + delta }
                    },
                )
            } catch (e: CancellationException) { throw e } catch (t: Throwable) {
                // The failure goes to the banner. A partly streamed answer is kept in the chat.
                state.banner = friendly(t)
                // Only an answer slot that is still empty, in the book that is still open, is
                // removed. This way a failed request leaves no empty slot behind.
                if (state.opened === book && state.chat.getOrNull(slot)?.second?.isEmpty() == true) state.chat.removeAt(slot)
            } finally {
                // streaming is released after success, failure or cancellation, so Send works
                // again.
                streaming.value = false
            }
        }
    }

    Column(Modifier.width(360.dp).fillMaxHeight()) {
        Text(L("Discuss this book"), Modifier.padding(16.dp), style = MaterialTheme.typography.h6)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The hint is drawn under the list, which is empty in this case.
            if (state.chat.isEmpty()) Hint(L("Ask about the page you are reading. Answers draw on the book's text."))
            // Reversed so the newest entry sits at the bottom and a growing answer stays in view.
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), reverseLayout = true) {
                // Indices go from newest to oldest, for example 2, 1, 0 for three entries. With
                // reverseLayout, entry 0 ends up at the top.
                items(state.chat.indices.reversed().toList()) { i ->
                    val (role, text) = state.chat[i]
                    val mine = role == "user"
                    val tone = if (mine) MaterialTheme.colors.primary.copy(alpha = 0.14f) else MaterialTheme.colors.onSurface.copy(alpha = 0.06f)
                    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
                        // An answer slot shows an ellipsis until its first token arrives.
                        Note(
                            text.ifEmpty { "…" },
                            Modifier.widthIn(max = 300.dp).testTag("chat:$i").background(tone, RoundedCornerShape(10.dp)).padding(10.dp),
                        )
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Up to five lines show. Enter sends, and Shift+Enter adds a line break.
            OutlinedTextField(
                input, { input = it }, Modifier.weight(1f).focusRequester(focus).onEnter(send).testTag("discussInput"),
                placeholder = { Text(L("Ask about this book")) }, maxLines = 5,
            )
            Spacer(Modifier.width(8.dp))
            // Send is disabled while an answer streams or the input is blank.
            Btn(L("Send"), "send", Look.Filled, !streaming.value && input.isNotBlank(), onClick = send)
        }
    }
}

// ── overlays ─────────────────────────────────────────────────────────────────

/** A dimmed layer over the screen with a card in the middle; a click outside the card closes it. */
@Composable
private fun OverlayCard(state: DeskState, content: @Composable ColumnScope.() -> Unit) {
    // A tap anywhere on the dimmed layer clears overlay, which closes either panel.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).pointerInput(Unit) { detectTapGestures { state.overlay = null } },
        contentAlignment = Alignment.Center,
    ) {
        // The card takes its own taps, so only taps on the dimmed layer reach the one above.
        Card(Modifier.width(560.dp).padding(vertical = 24.dp).pointerInput(Unit) { detectTapGestures { } }, elevation = 8.dp) {
            // The panel scrolls inside the card when it is taller than the window.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp), content = content)
        }
    }
}

@Composable
private fun SettingsPanel(state: DeskState, onExit: () -> Unit) {
    Heading(L("Settings"))

    SectionTitle(L("Appearance"))
    // The choice takes effect at once through state and is saved for the next launch.
    Choices(listOf("system" to L("System"), "light" to L("Light"), "dark" to L("Dark")), state.appearance, "appearance") { v ->
        state.appearance = v
        Prefs.set("appearance", v)
    }

    SectionTitle(L("Language"))
    // Language names are shown in their own language, so they are not translated.
    Choices(listOf("system" to L("System"), "en" to "English", "zh" to "中文"), Prefs.get("language") ?: "system", "language") { v ->
        Prefs.set("language", v.takeIf { it != "system" })
        // The language is applied first, so the epoch bump below recomposes the window with the
        // new strings.
        applyLanguage()
        // Bumping the epoch re-keys the root, so every L(...) call runs again in the new language.
        state.languageEpoch++
    }

    SectionTitle(L("Account"))
    Text(state.session?.email ?: L("Not signed in"))
    // Plan and allowance show only once usage has been loaded.
    state.usage?.let { u ->
        Note(L("Plan: %s").format(u.plan))
        // %% prints a literal percent sign, so 40 reads "40%".
        Note(L("AI allowance left: %d%%").format(u.percentRemaining))
    }

    SectionTitle(L("Plans and prices"))
    val prices = state.prices
    // Prices are loaded on request. A null answer becomes a banner and leaves the button in place.
    if (prices == null) Btn(L("Show prices"), "showPrices", Look.Outlined) {
        state.attempt {
            val loaded = state.account.prices()
            if (loaded == null) state.banner = L("Prices are not available right now.") else state.prices = loaded
        }
    } else {
        Note(L("Monthly %s · Yearly %s").format(prices.monthly.formatted, prices.yearly.formatted))
        // Each tier is paired with the pro flag that checkoutUrl receives.
        for ((tier, pro) in listOf("plus" to false, "pro" to true)) {
            val own = prices.tiers?.get(tier)
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(if (pro) L("Pro") else L("Plus"), Modifier.width(56.dp), fontWeight = FontWeight.Bold)
                for (yearly in listOf(false, true)) {
                    // A tier's own price is used when given, else the general monthly or yearly
                    // price.
                    val price = (if (yearly) own?.yearly ?: prices.yearly else own?.monthly ?: prices.monthly).formatted
                    Btn(
                        (if (yearly) L("Yearly %s") else L("Monthly %s")).format(price),
                        "checkout:$tier:" + if (yearly) "yearly" else "monthly", Look.Outlined, modifier = Modifier.padding(end = 8.dp),
                    ) { state.attempt { openBrowser(state.account.checkoutUrl(yearly, pro)) } }
                }
            }
        }
    }

    state.update?.let { update ->
        SectionTitle(L("Update"))
        Text(L("Version %s is available").format(update.versionName), fontWeight = FontWeight.Bold)
        if (update.notes.isNotBlank()) Note(update.notes)
        Btn(L("Download"), "downloadUpdate", Look.Filled, modifier = Modifier.padding(top = 6.dp)) {
            // The label is kept so the finally block can tell whether the busy line is still this
            // job's.
            val label = L("Downloading version %s").format(update.versionName)
            state.busy = label
            state.scope.launch {
                try {
                    // On success, the banner shows where the update file was saved.
                    state.banner = L("Update saved to %s").format(state.account.downloadUpdate(update).absolutePath)
                } catch (e: CancellationException) { throw e } catch (t: Throwable) {
                    state.banner = friendly(t)
                } finally {
                    // Another job may have taken the busy line meanwhile; leave it to that job.
                    if (state.busy == label) state.busy = null
                }
            }
        }
    }

    Row(Modifier.fillMaxWidth().padding(top = 24.dp), verticalAlignment = Alignment.CenterVertically) {
        // Sign out appears only while signed in. Quit and Close are always shown.
        if (state.session != null) Btn(L("Sign out"), "signOut") { state.signOut() }
        Btn(L("Quit"), "quit", onClick = onExit)
        Spacer(Modifier.weight(1f))
        Btn(L("Close"), "closeOverlay", Look.Filled) { state.overlay = null }
    }
}

@Composable
private fun MemoryPanel(state: DeskState) {
    Heading(L("Reading memory"))
    Note(
        L("With reading memory on, the assistant remembers what you read and discuss, so later answers can build on it."),
        Modifier.padding(top = 8.dp),
    )
    Row(Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Because the switch moves only after setMemory returns, a failure leaves it unchanged and
        // shows the banner through attempt.
        Text(L("Remember my reading"), Modifier.weight(1f))
        // The switch moves only once the server has taken the new setting.
        Switch(
            state.memoryOn, { on -> state.attempt { state.account.setMemory(on); state.memoryOn = on } },
            Modifier.testTag("memorySwitch"),
        )
    }
    Row(Modifier.fillMaxWidth().padding(top = 20.dp)) {
        Btn(L("Clear memory"), "clearMemory", Look.Outlined) {
            // The confirmation appears only after clearMemory returns, and a failure shows its own
            // banner instead.
            state.attempt { state.account.clearMemory(); state.banner = L("Memory cleared") }
        }
        Spacer(Modifier.weight(1f))
        // Close clears overlay, the same as a tap on the dimmed layer.
        Btn(L("Close"), "closeOverlay", Look.Filled) { state.overlay = null }
    }
}
