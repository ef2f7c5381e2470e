package app.torvimex.android.core.library

import kotlinx.serialization.Serializable

/** A book's text as its bundle holds it: the book, its chapters and its units in reading order. */
@Serializable
data class BookContent(
    val book: BookInfo,
    val chapters: List<Chapter> = emptyList(),
    val units: List<Unit> = emptyList(),
)

/**
 * Only id is required; missing fields decode to empty strings and false.
 */
@Serializable
data class BookInfo(
    val id: String,
    val title: String = "",
    val author: String = "",
    val format: String = "",
    val isPdf: Boolean = false,
)

/**
 * A chapter may have a blank title; the contents list then shows its id.
 */
@Serializable
data class Chapter(val id: String, val title: String = "")

/** One passage: a paragraph, a heading, or a PDF page's text. */
@Serializable
data class Unit(val uid: String? = null, val chapterId: String? = null, val text: String = "")
