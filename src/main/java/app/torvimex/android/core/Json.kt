package app.torvimex.android.core

import kotlinx.serialization.json.Json

/** The one Json of the app: unknown keys are ignored and defaults are written. */
val appJson: Json = Json {
    // Keys the data classes do not declare are skipped instead of failing the decode.
    ignoreUnknownKeys = true
    encodeDefaults = true
}
