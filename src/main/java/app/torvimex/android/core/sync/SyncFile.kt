package app.torvimex.android.core.sync

import kotlinx.serialization.Serializable

/** A stored file: its id, its size and its SHA-256 in lower-case hex. */
@Serializable
data class SyncFile(val id: String, val byteSize: Long, val sha256: String)
