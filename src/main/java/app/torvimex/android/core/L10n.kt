package app.torvimex.android.core

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** The text in the current language: the English text itself, or its translation from l10n.json. */
fun L(text: String): String = L10n.translate(text)

/** The strings of l10n.json (English keys, Chinese values) and the chosen language. */
object L10n {
    private var strings: Map<String, String> = emptyMap()
    private var language = "en"

    // The whole table is replaced. Malformed JSON throws before the assignment, so the previous
    // table stays.
    fun install(json: String) {
        strings = appJson.decodeFromString(MapSerializer(String.serializer(), String.serializer()), json)
    }

    fun select(pref: String?, systemTag: String) {
        language = AppLanguage.choose(pref, systemTag)
    }

    fun isChinese(): Boolean = language == "zh"

    /** The language code sent with discuss requests. */
    fun apiLanguage(): String = language

    // The table is consulted only for Chinese. A text with no entry falls back to the English text
    // itself.
    internal fun translate(text: String): String = if (isChinese()) strings[text] ?: text else text
}

object AppLanguage {
    private val supported = setOf("en", "zh")

    /** The saved choice when supported, else the system's language when supported, else English. */
    fun choose(pref: String?, systemTag: String): String =
        pref?.lowercase()?.takeIf { it in supported }
            ?: systemTag.substringBefore('-').lowercase().takeIf { it in supported }
            ?: "en"
}
