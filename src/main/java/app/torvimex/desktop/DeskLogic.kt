package app.torvimex.desktop

import app.torvimex.android.core.L
import app.torvimex.android.core.appJson
import app.torvimex.android.core.library.Unit
import app.torvimex.android.core.net.ApiException
import kotlinx.serialization.Serializable
import java.io.IOException
import kotlin.math.roundToInt

/** The memory flag as the server sends it. */
@Serializable
data class EnabledFlag(val enabled: Boolean)

/** A short message for the banner: the server's own error text where it gave one. */
fun friendly(t: Throwable): String = when (t) {
    is DeviceLimitException -> L("This account is signed in on too many devices.")
    is ApiException -> runCatching { appJson.parseToJsonElement(t.body).asObj()["error"]?.asStr() }.getOrNull()
        ?: (L("The server answered with an error") + " (${t.status})")
    is IOException -> L("Cannot reach the server. Check your connection.")
    else -> t.message ?: t.javaClass.simpleName
}

/** An import stage in words. */
fun stageLabel(stage: String): String = when (stage) {
    "hashing" -> L("Checking file")
    "uploading" -> L("Uploading")
    "processing" -> L("Preparing book")
    else -> stage
}

/** Pages as ranges of unit indices, each about [budget] characters and at least one unit. */
fun paginate(units: List<Unit>, budget: Int): List<IntRange> {
    // Example: with a budget of 100 and unit lengths 60, 50 and 30, the pages are 0..0 and 1..2,
    // because 60 + 50 is 110.
    val pages = mutableListOf<IntRange>()
    var start = 0
    var chars = 0
    units.forEachIndexed { i, unit ->
        if (i > start && chars + unit.text.length > budget) {
            // A unit longer than the budget ends up on a page of its own.
            pages += start until i
            start = i
            chars = 0
        }
        chars += unit.text.length
    }
    // Closes the last page. An empty unit list gives no pages.
    if (start < units.size) pages += start until units.size
    return pages
}

/** Characters a page holds at [fontScale]: larger type fills the page with fewer in both directions. */
fun pageBudget(fontScale: Float): Int = (2200 / (fontScale * fontScale)).roundToInt()

/** The page that holds the unit with [uid], else 0. */
fun pageOf(book: OpenBook, pages: List<IntRange>, uid: String?): Int {
    // A null or unknown uid gives index -1, which no range holds, so page 0 is returned.
    val index = book.content.units.indexOfFirst { uid != null && it.uid == uid }
    return pages.indexOfFirst { index in it }.coerceAtLeast(0)
}
