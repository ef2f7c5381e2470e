package app.torvimex.desktop

import app.torvimex.android.core.net.setDeviceStamp
import java.net.InetAddress
import java.util.UUID

/**
 * Device id and name are read once, on first access to this object, and reused by every request
 * stamp afterwards.
 */
object Device {
    // Stable per-install id, persisted in the desktop store.
    val id: String = Prefs.get("deviceId")
        ?: UUID.randomUUID().toString().lowercase()
            .also { Prefs.set("deviceId", it) }

    // OS-derived name: computer name, then local host name, then a fixed fallback.
    val name: String = (System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }
        ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.takeIf { it.isNotBlank() }
        ?: "Windows")

    fun installStamp() {
        // Every stamped request carries the same four headers; the platform value is a fixed
        // string here.
        setDeviceStamp { rb ->
            rb.header("X-Device-Id", id)
            rb.header("X-App-Version", DesktopVersion.name)
            rb.header("X-Device-Name", name)
            rb.header("X-Device-Platform", "windows")
        }
    }
}
