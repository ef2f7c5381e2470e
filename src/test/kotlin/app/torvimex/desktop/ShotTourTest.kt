/*
 * Runs the screenshot tour end to end for an account that has reached its device limit. Setup
 * imports a book, removes this device and signs out, then signs other devices in. Writing
 * shot.properties arms the tour. A harness thread copies each stage the tour writes to stage.txt
 * into ack.txt until the stage is done or failed.
 */
package app.torvimex.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.io.File
import kotlin.concurrent.thread

class ShotTourTest {

    @Test
    fun tourClearsTheDeviceLimitAndRunsToDone() {
        // Read before shot.properties is staged, so the tour stays unarmed for the other tests.
        assertFalse(ShotTour.armed)
        val email = TestCloud.newEmail()
        val setup = TestCloud.signedIn(email)
        setup.importAndWait(TestCloud.markdown("Logbook.md"))
        runBlocking {
            setup.sessionStore.removeDevice(Device.id, setup.sessionStore.token!!)
            setup.sessionStore.signOut()
        }
        // Three other devices fill the account's limit, so the tour's sign-in gets the
        // device-limit reply and has to clear it before continuing.
        TestCloud.fillDevices(email, 3)

        val dir = File(TestCloud.dir, "shots")
        File(Paths.root, "shot.properties").writeText(
            "dir=${dir.path}\nemail=$email\ncode=${TestCloud.CODE}\nimport=${TestCloud.markdown("Window Note.md", 1, 3).path}\n")
        val harness = thread {
            val stage = File(dir, "stage.txt")
            while (true) {
                val now = if (stage.isFile) stage.readText() else ""
                if (now == "done" || now == "failed") break
                if (now.isNotEmpty()) File(dir, "ack.txt").writeText(now)
                Thread.sleep(100)
            }
        }
        val state = DeskState(CoroutineScope(SupervisorJob() + Dispatchers.Swing))
        runBlocking { ShotTour.run(state) }
        harness.join()
        // No fail.txt, or an empty one, means no stage of the tour failed.
        assertEquals("", File(dir, "fail.txt").takeIf { it.isFile }?.readText().orEmpty())
        assertEquals("done", File(dir, "stage.txt").readText())
        assertEquals(email, state.session?.email)
    }
}
