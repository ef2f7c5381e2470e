package app.torvimex.desktop

import java.io.File

/** Где живёт состояние на этом ПК: сессия, настройки, каталоги книг и обновлений. */
object Paths {
    /**
     * Resolved once, when Paths is first touched; every other path below hangs off this directory.
     */
    val root: File = run {
        val os = System.getProperty("os.name").lowercase()
        val base = when {
            // If APPDATA is unset, the Windows folder falls back to the user's home directory.
            os.contains("win") -> File(
                System.getenv("APPDATA") ?: System.getProperty("user.home"),
                "Torvimex",
            )
            os.contains("mac") -> File(System.getProperty("user.home"), "Library/Application Support/Torvimex")
            else -> File(System.getProperty("user.home"), ".torvimex")
        }
        // Creates the directory tree up front so later file writes don't need to create parents.
        base.apply { mkdirs() }
    }

    /**
     * These folders are created as a side effect of object initialisation, not on first use.
     */
    val books: File = File(root, "books").apply { mkdirs() }
    val updates: File = File(root, "updates").apply { mkdirs() }
    val scratch: File = File(root, "scratch").apply { mkdirs() }

    /** Простые настройки в формате properties. */
    val prefsFile: File = File(root, "prefs.properties")

    /** Сохранённая сессия пользователя. */
    val sessionFile: File = File(root, "session.json")

    /**
     * Каталог одной книги. В имени остаются только буквы, цифры, `_` и `-`,
     * поэтому id вида `../../x` не выведет путь за пределы [books].
     */
    fun bookDir(id: String): File =
        File(books, id.replace(Regex("[^A-Za-z0-9_-]"), "_")).apply { mkdirs() }
}
