/*
 * Serializable record of modelId, dim and chunkerVersion; decoding input that lacks chunkerVersion
 * gives 0.
 */
package app.torvimex.desktop

import kotlinx.serialization.Serializable

@Serializable
data class ManifestVectors(val modelId: String, val dim: Int, val chunkerVersion: Int = 0)
