/*
 * Bundle manifest whose fields all default to null, so decoding accepts input with any field
 * missing.
 */
package app.torvimex.desktop

import kotlinx.serialization.Serializable

@Serializable data class BundleManifest(
    val formatVersion: Int? = null,
    val bookId: String? = null,
    val vectors: ManifestVectors? = null,
    val failed: Boolean? = null,
)
