package app.torvimex.desktop

/** The version this desktop build reports to the server and updates check. */
object DesktopVersion {
    /**
     * Sent as appVersion on sign-in.
     */
    const val name = "2.0.8"
    /**
     * Numeric build code.
     */
    const val code = 6
    const val updateManifest = "https://downloads.example/windows/latest.json"
}
