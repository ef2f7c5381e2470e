/*
 * Loads the properties file on first access, starting empty if it is absent, and rewrites the
 * whole file after every set.
 */
package app.torvimex.desktop

import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Настройки поверх properties-файла [Paths.prefsFile]; пустые значения
 * считаются отсутствующими.
 */
object Prefs {
    private val props = Properties().apply {
        if (Paths.prefsFile.isFile) FileInputStream(Paths.prefsFile).use { load(it) }
    }

    operator fun get(key: String): String? = props.getProperty(key)?.takeIf { it.isNotBlank() }

    operator fun set(key: String, value: String?) {
        // Null or blank removes the key instead of storing an empty value.
        if (value.isNullOrBlank()) props.remove(key) else props.setProperty(key, value)
        FileOutputStream(Paths.prefsFile).use { props.store(it, "torvimex desktop") }
    }
}
