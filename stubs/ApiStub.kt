// A stand-in for the Torvimex API server, for local runs and tests. It is NOT the real server:
// state lives in memory, files go under the data folder it is given, and it takes no payments.
package app.torvimex.stub

import app.torvimex.android.core.appJson
import app.torvimex.desktop.AuthResponse
import app.torvimex.desktop.DesktopVersion
import app.torvimex.desktop.WindowsUpdate
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.*

class HttpError(val status: Int, message: String) : Exception(message)
internal class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap())
private const val DEVICE_LIMIT = 3
private const val FREE_QUESTIONS = 50

internal class DeviceEntry(val id: String, var name: String, var platform: String, var lastSeenAt: String)
internal class Turn(val role: String, val text: String, val at: String)
internal class Session(val account: Account, val device: DeviceEntry, val pending: Boolean)
internal class Account(val id: String) {
    var plan = "free"
    var consent: JsonObject? = null
    var memory = true
    var asked = 0
    val devices = LinkedHashMap<String, DeviceEntry>()
    val books = LinkedHashMap<String, Book>()
}

class ApiStub(dataDir: File, private val port: Int = 0, private val fixedCode: String? = System.getenv("TORVIMEX_STUB_CODE")) {
    internal val lock = Any()
    internal val uploadDir = File(dataDir, "uploads")
    internal val fileDir = File(dataDir, "files")
    private lateinit var server: HttpServer
    private val pool = Executors.newCachedThreadPool()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private val accounts = HashMap<String, Account>() // by e-mail
    private val codes = HashMap<String, String>()
    private val tokens = HashMap<String, Session>()
    private val checkouts = HashMap<String, Pair<String, String>>()
    internal val uploads = HashMap<String, Upload>()
    internal val files = HashMap<String, StoredFile>() // those with signed URLs
    internal val toolCalls = ConcurrentHashMap<String, Pair<Account, CompletableFuture<JsonObject>>>()

    fun start(): ApiStub {
        uploadDir.mkdirs(); fileDir.mkdirs()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.executor = pool
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    private fun handle(x: HttpExchange) {
        try {
            if (x.requestMethod == "POST" && x.requestURI.path == "/api/discuss") return discuss(x)
            send(x, synchronized(lock) { route(x, x.requestMethod, x.requestURI.path) })
        } catch (e: Exception) {
            val status = (e as? HttpError)?.status ?: if (e is IllegalArgumentException) 400 else 500
            runCatching { send(x, error(status, e.message ?: e.toString())) }
        } finally {
            x.close()
        }
    }

    private fun route(x: HttpExchange, m: String, path: String): Reply {
        val seg = path.trim('/').split('/')
        fun account() = auth(x).account
        val key = when {
            path.startsWith("/api/sync/v1/") -> "sync"
            seg.size == 3 && path.startsWith("/api/devices/") -> "/api/devices/*"
            seg.size == 2 && seg[0] in listOf("checkout", "signed") || seg.size == 3 && seg[0] == "parts" -> "/${seg[0]}/*"
            else -> path
        }
        return when ("$m $key") {
            "POST /api/auth/email/request" -> {
                val email = body(x).str("email")?.trim()?.lowercase()
                if (email.isNullOrEmpty()) throw HttpError(400, "e-mail is blank")
                val code = fixedCode ?: "%06d".format(rnd.nextInt(1_000_000))
                codes[email] = code
                println("[stub] sign-in code for $email: $code")
                ok()
            }
            "POST /api/auth/email/verify" -> {
                val b = body(x)
                val email = b.str("email")?.trim()?.lowercase() ?: ""
                if (codes[email] == null || codes[email] != b.str("code")?.trim()) throw HttpError(401, "wrong code")
                val deviceId = b.str("deviceId")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "deviceId missing")
                if (accounts[email] == null && b.str("existingOnly") == "true") throw HttpError(404, "no account for this e-mail")
                codes.remove(email)
                val a = accounts.getOrPut(email) { Account(newId("usr")) }
                login(a, DeviceEntry(deviceId, b.str("deviceName") ?: "", b.str("platform") ?: "", now()))
            }
            "POST /api/auth/device-limit/continue" -> {
                val s = auth(x, pendingOk = true)
                if (!s.pending) throw HttpError(400, "not a pending sign-in")
                login(s.account, s.device, bearer(x))
            }
            "DELETE /api/devices/*" -> {
                val a = auth(x, pendingOk = true).account
                a.devices.remove(seg[2]) ?: throw HttpError(404, "no such device")
                tokens.values.removeIf { !it.pending && it.account === a && it.device.id == seg[2] }
                Reply(204, ByteArray(0))
            }
            "POST /api/auth/signout" -> { account(); tokens.remove(bearer(x)); ok() }
            "GET /api/account/consent" -> json(account().consent ?: JsonObject(emptyMap()))
            "POST /api/account/consent" -> {
                val a = account()
                val b = body(x)
                a.consent = obj("termsVersion" to (b.str("termsVersion") ?: throw HttpError(400, "termsVersion missing")),
                    "aiVersion" to b.str("aiVersion"), "aiAllowed" to (b.str("aiAllowed") == "true"))
                ok()
            }
            "GET /api/usage" -> account().let { a ->
                json(obj("percentRemaining" to maxOf(0, 100 - a.asked * 100 / FREE_QUESTIONS), "plan" to a.plan,
                    "expiresAt" to null, "activeProviders" to listOf("stub")))
            }
            "GET /api/paddle/prices" -> json(obj("monthly" to price("plus", false), "yearly" to price("plus", true),
                "tiers" to PRICES.keys.associateWith { t -> obj("monthly" to price(t, false), "yearly" to price(t, true)) }))
            "POST /api/paddle/checkout" -> {
                account()
                val b = body(x)
                val plan = b.str("plan") ?: ""
                val tier = b.str("tier") ?: ""
                if (plan !in listOf("monthly", "annual", "yearly") || tier !in PRICES) throw HttpError(400, "unknown plan or tier")
                val id = newId("co")
                checkouts[id] = plan to tier
                json(obj("url" to "$url/checkout/$id"))
            }
            "GET /checkout/*" -> {
                val (plan, tier) = checkouts[seg[1]] ?: throw HttpError(404, "no such checkout")
                val p = price(tier, plan != "monthly")["formatted"]!!.jsonPrimitive.content
                Reply(200, ("<!doctype html><html><head><meta charset=\"utf-8\"><title>Torvimex checkout (stand-in)</title></head><body>" +
                    "<h1>Torvimex ${esc(tier)}, ${esc(plan)}: ${esc(p)}</h1><p>This is the local stand-in for the Torvimex API. " +
                    "It takes no payment, and your plan stays as it is.</p></body></html>").toByteArray(), "text/html; charset=utf-8")
            }
            "GET /api/memory/enabled", "PUT /api/memory/enabled" -> {
                val a = account()
                if (m == "PUT") a.memory = body(x).str("enabled")?.toBooleanStrictOrNull() ?: throw HttpError(400, "enabled missing")
                json(obj("enabled" to a.memory))
            }
            "POST /api/memory/clear-all" -> { account().books.values.forEach { it.discussion.clear() }; ok() }
            "POST /api/discuss/tool-result" -> {
                val a = account()
                val b = body(x)
                val call = toolCalls[b.str("callId") ?: ""]?.takeIf { it.first === a } ?: throw HttpError(404, "no such tool call")
                call.second.complete(b)
                ok()
            }
            "GET /updates/latest.json" -> json(appJson.encodeToJsonElement(WindowsUpdate.serializer(),
                WindowsUpdate(updateName(), DesktopVersion.code + 1, "$url/updates/Torvimex-${updateName()}.msi",
                    "Stand-in update ${updateName()}: a placeholder from the local Torvimex API stand-in.")))
            "GET /updates/Torvimex-${updateName()}.msi" -> Reply(200,
                "placeholder MSI ${updateName()} from the Torvimex API stand-in; not an installer\n".toByteArray(), "application/octet-stream")
            "GET sync", "POST sync", "PUT sync" -> syncRoute(x, m, seg.drop(3), account())
            "PUT /parts/*" -> putPart(x, seg[1], seg[2])
            "GET /signed/*" -> {
                val f = files[seg[1]]?.takeIf { query(x)["sig"] in it.sigs } ?: throw HttpError(403, "bad signature")
                Reply(200, f.file.readBytes(), "application/octet-stream")
            }
            else -> { if (path.startsWith("/api/")) account(); throw HttpError(404, "no such call: $m $path") }
        }
    }

    private fun updateName() = DesktopVersion.name.substringBeforeLast('.') + "." + (DesktopVersion.name.substringAfterLast('.').toInt() + 1)

    /** Signs the device in when it is known or there is room, else answers 409 with a pending token. */
    private fun login(a: Account, d: DeviceEntry, pendingToken: String? = null): Reply {
        val known = a.devices[d.id]
        if (known == null && a.devices.size >= DEVICE_LIMIT) {
            val pending = pendingToken ?: newId("pnd")
            tokens[pending] = Session(a, d, pending = true)
            return json(obj("error" to "device limit reached", "reason" to "device_limit", "limit" to DEVICE_LIMIT, "plan" to a.plan,
                "devices" to a.devices.values.map { v ->
                    obj("id" to v.id, "name" to v.name, "platform" to v.platform, "lastSeenAt" to v.lastSeenAt, "isCurrent" to (v.id == d.id))
                }, "pendingToken" to pending, "mustRemove" to a.devices.size - DEVICE_LIMIT + 1), 409)
        }
        if (pendingToken != null) tokens.remove(pendingToken)
        val dev = known ?: d
        dev.name = d.name; dev.platform = d.platform; dev.lastSeenAt = now()
        a.devices[dev.id] = dev
        val token = newId("tok")
        tokens[token] = Session(a, dev, pending = false)
        return json(appJson.encodeToJsonElement(AuthResponse.serializer(), AuthResponse(a.id, token, true)))
    }

    private fun bearer(x: HttpExchange) = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

    internal fun auth(x: HttpExchange, pendingOk: Boolean = false): Session {
        val s = tokens[bearer(x) ?: throw HttpError(401, "sign-in required")] ?: throw HttpError(401, "unknown or expired token")
        if (s.pending && !pendingOk) throw HttpError(401, "sign-in not finished")
        return s
    }

    private fun send(x: HttpExchange, r: Reply) {
        x.responseHeaders.set("Content-Type", r.type)
        r.headers.forEach { (k, v) -> x.responseHeaders.set(k, v) }
        x.sendResponseHeaders(r.status, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        if (r.body.isNotEmpty()) x.responseBody.write(r.body)
    }
}

private val PRICES = mapOf("plus" to listOf(499, 4999), "pro" to listOf(999, 9999)) // minor units: monthly, yearly

private fun price(tier: String, yearly: Boolean) = PRICES.getValue(tier)[if (yearly) 1 else 0].let { minor ->
    obj("formatted" to "$%d.%02d".format(minor / 100, minor % 100), "amountMinor" to minor, "currency" to "USD")
}

private val rnd = SecureRandom()
private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
internal fun now(): String = iso.format(Instant.now()) // one fixed width, so the text sorts by time
internal fun newId(prefix: String): String = prefix + ByteArray(9).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
internal fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
internal fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
internal fun json(e: JsonElement, status: Int = 200) = Reply(status, e.toString().toByteArray())
internal fun ok() = json(JsonObject(emptyMap()))
internal fun error(status: Int, message: String) = json(obj("error" to message), status)
internal fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to js(it.second) })
internal fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map(::js))
    else -> JsonPrimitive(v.toString())
}
internal fun query(x: HttpExchange): Map<String, String> = (x.requestURI.query ?: "").split('&')
    .associate { it.substringBefore('=') to it.substringAfter('=', "") }
internal fun body(x: HttpExchange): JsonObject {
    val text = x.requestBody.readBytes().decodeToString()
    if (text.isBlank()) return JsonObject(emptyMap())
    return runCatching { appJson.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: throw HttpError(400, "a JSON object was expected")
}

fun main(args: Array<String>) {
    val dir = args.getOrNull(1)?.let(::File) ?: kotlin.io.path.createTempDirectory("torvimex-stub").toFile()
    val stub = ApiStub(dir, args.getOrNull(0)?.toInt() ?: 8787).start()
    println("Torvimex API stand-in (not the real server) at ${stub.url}, data in ${dir.absolutePath}")
    println("For the app: TORVIMEX_API=${stub.url} TORVIMEX_UPDATES=${stub.url}/updates/latest.json")
    Thread.currentThread().join()
}
