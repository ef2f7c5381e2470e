package app.torvimex.desktop

import app.torvimex.android.core.AppLanguage
import app.torvimex.android.core.L10n
import java.awt.Desktop
import java.net.URI
import java.util.Locale

/** Различия ОС и выбор языка интерфейса. */
fun isWindows(): Boolean =
    System.getProperty("os.name").lowercase().contains("windows")

fun systemLanguageTag(): String =
    Locale.getDefault().toLanguageTag()

/** Выбирает язык L10n по сохранённой настройке и языку системы. */
fun applyLanguage() {
    // Same inputs as resolvedLanguage, so both must keep agreeing on the "language" key.
    L10n.select(Prefs.get("language"), systemLanguageTag())
}

/**
 * Поднимает L10n из бандленного JSON, затем применяет сохранённый выбор языка.
 * Без `l10n.json` на classpath бандл повреждён, поэтому чтение строгое.
 */
fun installL10n() {
    // Looks the resource up through the thread's context class loader.
    val json = Thread.currentThread().contextClassLoader.getResourceAsStream("l10n.json")
        ?.bufferedReader()?.use { it.readText() }
        ?: error("l10n.json missing")
    L10n.install(json)
    applyLanguage()
}

/**
 * Код языка, под который собраны строки — тот же резолв,
 * что и у [applyLanguage].
 */
fun resolvedLanguage(): String =
    AppLanguage.choose(
        Prefs.get("language"),
        systemLanguageTag(),
    )

/** Открыть ссылку во внешнем браузере. */
fun openBrowser(url: String) {
    val uri = URI(url)
    // When browsing is unavailable this throws rather than silently ignoring the link.
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(uri)
    } else {
        error("no browser")
    }
}
