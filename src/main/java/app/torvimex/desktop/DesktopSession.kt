/*
 * Signs a desktop user in with an emailed code and keeps the resulting session both in memory and
 * as JSON in a file. requestCode asks the server to send a code, and verify exchanges that code,
 * plus device details, for a token. If the server refuses with a device-limit body, the caller
 * gets a DeviceLimitException and can free a slot with removeDevice, then finish through
 * continueDeviceLogin with the pending token. Both sign-in paths can post consent before saving.
 * Call load at start so token reflects a previously saved session.
 */
package app.torvimex.desktop

import app.torvimex.android.core.appJson
import app.torvimex.android.core.net.ApiException
import app.torvimex.android.core.net.Http
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Desktop email sign-in and its saved session. */
class DesktopSession {
    /**
     * Only load and persist change it, and token reads through it, so authenticated calls here use
     * the last loaded or persisted session.
     */
    var current: SavedSession? = null
        private set
    val token: String? get() = current?.token

    fun load() {
        // A missing file or any read or decode failure leaves current null, meaning signed out.
        current = runCatching {
            if (Paths.sessionFile.isFile)
                appJson.decodeFromString(SavedSession.serializer(), Paths.sessionFile.readText())
            else null
        }.getOrNull()
    }

    private fun persist(session: SavedSession?) {
        // Memory is updated before the file is touched, so if the write throws, current still
        // holds the new session.
        current = session
        // A null session means sign-out, so the file is deleted rather than written empty.
        if (session == null) Paths.sessionFile.delete()
        else Paths.sessionFile.writeText(appJson.encodeToString(SavedSession.serializer(), session))
    }

    suspend fun requestCode(email: String, purpose: String) {
        Http.post("/api/auth/email/request", null, buildJsonObject {
            put("email", email); put("purpose", purpose)
        })
    }

    /**
     * @param acceptAgreements when true, records terms + AI consent against
     *        the signed-in account
     */
    suspend fun verify(email: String, code: String, acceptAgreements: Boolean, existingOnly: Boolean): SavedSession {
        val payload = buildJsonObject {
            put("email", email); put("code", code)
            put("deviceId", Device.id); put("deviceName", Device.name)
            put("platform", "windows"); put("appVersion", DesktopVersion.name)
            // The flag is sent only when true and omitted otherwise.
            if (existingOnly) put("existingOnly", true)
        }
        val request = Http.request("/api/auth/email/verify", null).post(Http.jsonBody(payload))
        val raw = try {
            Http.call(request, expectText = false)
        } catch (e: ApiException) {
            // A 409 becomes DeviceLimitException only when its body decodes as DeviceLimitState;
            // any other 409 or error is rethrown unchanged.
            if (e.status == 409) {
                val state = runCatching {
                    appJson.decodeFromString(DeviceLimitState.serializer(), e.body)
                }.getOrNull()
                if (state != null) throw DeviceLimitException(state)
            }
            throw e
        }
        val dto = appJson.decodeFromString(AuthResponse.serializer(), raw)
        // Consent is posted with the new token before saving, so if that call throws, no session
        // is persisted.
        if (acceptAgreements) acceptConsent(dto.token)
        val session = SavedSession(userId = dto.userId, token = dto.token, email = email)
        persist(session)
        return session
    }

    /** Whether the signed-in account's consent record is for other terms than the current ones. */
    suspend fun needsConsent(): Boolean {
        // With no session, there is nothing to check, so the result is false.
        val authToken = token ?: return false
        val consent = runCatching {
            appJson.decodeFromString(
                ConsentRecord.serializer(),
                Http.get("/api/account/consent", authToken)
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return false
        // Only the terms version is compared; the AI consent version is not checked.
        return consent.termsVersion != TERMS_VERSION
    }

    suspend fun acceptConsent(auth: String? = token) {
        Http.post("/api/account/consent", auth, buildJsonObject {
            put("termsVersion", TERMS_VERSION)
            put("aiVersion", AI_CONSENT_VERSION)
            put("aiAllowed", true)
        })
        Prefs.set("consent.terms", TERMS_VERSION)
    }

    suspend fun signOut() {
        val authToken = token
        // The local session is cleared first, so the user is signed out locally even when the
        // server call fails; that call's errors are discarded.
        persist(null)
        if (authToken != null) {
            runCatching {
                Http.call(
                    Http.request("/api/auth/signout", authToken).post(
                        Http.jsonBody(JsonObject(emptyMap()))
                    ), expectText = false
                )
            }
        }
    }

    suspend fun removeDevice(id: String, auth: String) {
        Http.delete("/api/devices/$id", auth)
    }

    /**
     * Completes a sign-in held back by the device limit, using its pending
     * token, and persists the resulting session.
     */
    suspend fun continueDeviceLogin(pendingToken: String, email: String?, acceptAgreements: Boolean): SavedSession {
        // Authenticated by the pending token from the device-limit response, not by a saved
        // session.
        val request = Http.request("/api/auth/device-limit/continue", pendingToken)
            .post(Http.jsonBody(JsonObject(emptyMap())))
        val raw = try {
            Http.call(request, expectText = false)
        } catch (e: ApiException) {
            if (e.status == 409) {
                val state = runCatching {
                    appJson.decodeFromString(DeviceLimitState.serializer(), e.body)
                }.getOrNull()
                if (state != null) throw DeviceLimitException(state)
            }
            throw e
        }
        val dto = appJson.decodeFromString(AuthResponse.serializer(), raw)
        if (acceptAgreements) acceptConsent(dto.token)
        val session = SavedSession(userId = dto.userId, token = dto.token, email = email)
        persist(session)
        return session
    }

    companion object {
        /**
         * It is sent by acceptConsent and compared in needsConsent, so changing it makes accounts
         * with an older record need consent again.
         */
        const val TERMS_VERSION = "2026-10-04"
        const val AI_CONSENT_VERSION = "2026-10-04"
    }
}
