package app.torvimex.desktop

import app.torvimex.android.core.appJson
import app.torvimex.android.core.net.Http

import java.util.Locale

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Account-scoped cloud calls: usage, prices, checkout, memory settings and Windows updates. */
class AccountCloud(private val tokenProvider: () -> String?) {

    suspend fun usage(): UsageSnapshot? {
        val token = tokenProvider() ?: return null
        return runCatching { appJson.decodeFromString(UsageSnapshot.serializer(), Http.get("/api/usage", token)) }.getOrNull()
    }

    suspend fun prices(): PaddlePrices? =
        runCatching { appJson.decodeFromString(PaddlePrices.serializer(), Http.get("/api/paddle/prices", null)) }.getOrNull()

    /** Checkout URL for plan/tier; sends the locale's country when it is a two-letter code. */
    suspend fun checkoutUrl(yearly: Boolean, pro: Boolean): String {
        val body = buildJsonObject {
            put("plan", if (yearly) "annual" else "monthly")
            put("tier", if (pro) "pro" else "plus")
            val cc = Locale.getDefault().country
            // The country can be empty or a three-digit region code such as "419"; only two-letter
            // codes are sent.
            if (cc.length == 2) put("country", cc)
        }
        // Unlike the other calls, failures throw to the caller, and the token may be null.
        return appJson.decodeFromString(UrlResponse.serializer(), Http.post("/api/paddle/checkout", tokenProvider(), body)).url
    }

    suspend fun memoryEnabled(): Boolean {
        // No token, or any request or parse failure, counts as memory enabled.
        val token = tokenProvider() ?: return true
        return runCatching {
            appJson.decodeFromString(EnabledFlag.serializer(), Http.get("/api/memory/enabled", token)).enabled
        }.getOrDefault(true)
    }

    suspend fun setMemory(enabled: Boolean) {
        Http.put("/api/memory/enabled", tokenProvider(), buildJsonObject { put("enabled", enabled) })
    }

    suspend fun clearMemory() {
        Http.post("/api/memory/clear-all", tokenProvider(), JsonObject(emptyMap()))
    }

    /**
     * Fetch the Windows update manifest; returns it only when it is newer than
     * this build ([DesktopVersion.code]) or requires a higher minimum version. `TORVIMEX_UPDATES`
     * points it at another manifest.
     */
    suspend fun checkUpdate(): WindowsUpdate? =
        runCatching { appJson.decodeFromString(WindowsUpdate.serializer(), Http.get(System.getProperty("TORVIMEX_UPDATES") ?: System.getenv("TORVIMEX_UPDATES") ?: DesktopVersion.updateManifest, null)) }
            .getOrNull()
            ?.takeIf { it.versionCode > DesktopVersion.code || (it.minVersionCode ?: 0) > DesktopVersion.code }

    /** Download the MSI into the updates directory and return the file.
     *  Runs on the IO dispatcher. */
    suspend fun downloadUpdate(update: WindowsUpdate): java.io.File =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val name = "Torvimex-${update.versionName}.msi"
            // versionName comes from the manifest, so separators, drive colons and ".." are
            // rejected to keep the file inside the updates directory.
            if (name.any { it == '/' || it == '\\' || it == ':' } || name.contains("..")) error("invalid version name")
            val out = java.io.File(Paths.updates, name)
            // Bytes go to a ".partial" file first, so an interrupted or failed download never
            // leaves a file under the final MSI name.
            val tmp = java.io.File(out.parentFile, out.name + ".partial")
            Http.client.newCall(Http.request(update.url, null).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) error("download ${resp.code}")
                resp.body!!.byteStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
            }
            // renameTo fails on Windows when the target exists, so any earlier copy of this
            // version is removed first.
            if (out.exists()) out.delete()
            if (!tmp.renameTo(out)) error("rename failed")
            out
        }
}
