/*
 * Drives the in-app updater end to end against the local HTTP rule: serve() scripts the version
 * endpoint and the APK body, checkUpdate reads the offer, and startDownload works asynchronously
 * while waitFor polls InAppUpdater.downloadState and pumps the main looper. The tests observe
 * progress only through that one state value on the InAppUpdater object. One test follows a
 * verified APK into a PackageInstaller session and on to InstallReceiver. One feeds the receiver
 * each installer status directly, one expects a hash mismatch to be refused, and one answers a
 * resumed range with 416 so the whole file is fetched again.
 */
package net.soldaren.vpn

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import kotlinx.coroutines.runBlocking
import net.soldaren.vpn.updater.InAppUpdater
import net.soldaren.vpn.updater.InstallReceiver
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule val local = LocalServer()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val apk = "not really an apk".toByteArray()
    /**
     * Lowercase hex SHA-256 of the fake APK: each of the 32 digest bytes is formatted as two
     * digits, which gives the 64-character string that the version reply advertises.
     */
    private val apkSha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    private fun serve(sha256: String) {
        // Routes by path. Any request that starts with the version path gets an offer for
        // version_code 96 with the given hash, the APK path gets the 17 raw bytes, and anything
        // else gets a 404.
        local.reply = { request ->
            when {
                request.path!!.startsWith("/api/v1/update/version") ->
                    local.json("""{"version_code":96,"latest_version":"1.0.96","apk_url":"http://dl.example/noodle.apk","sha256":"$sha256"}""")
                request.path == "/noodle.apk" -> MockResponse().setBody(Buffer().write(apk))
                else -> local.json("", 404)
            }
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls for at most 20 seconds. On timeout, check throws IllegalStateException naming the
        // current download state, which shows where the updater stopped.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out in state ${InAppUpdater.downloadState.value}" }
            // Robolectric holds queued main-looper work until the looper is idled, so posted state
            // changes run only here. The 20 ms sleep gives work on other threads time to progress
            // between rounds.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun verifiedDownloadIsInstalledThroughASessionThatReachesInstallReceiver() {
        serve(apkSha)
        // Makes the package manager report that install requests are allowed, so a check on that
        // permission reads true.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val info = runBlocking { InAppUpdater.checkUpdate(app) }
        assertTrue(info.hasUpdate)
        assertEquals("1.0.96", info.latestVersion)

        InAppUpdater.startDownload(app, info)
        val installer = shadowOf(app.packageManager.packageInstaller)
        // Both conditions are needed, because ReadyToInstall alone does not show that the
        // installer session has been created.
        waitFor { app.packageManager.packageInstaller.allSessions.isNotEmpty() && InAppUpdater.downloadState.value is InAppUpdater.DownloadState.ReadyToInstall }
        // Robolectric's installer sends the bare intent, with no status: the receiver reports it.
        val session = app.packageManager.packageInstaller.allSessions.single().sessionId
        // setSessionSucceeds throws until the session can report, so runCatching turns each
        // failure into another round of waitFor.
        waitFor { runCatching { installer.setSessionSucceeds(session) }.isSuccess } // once committed
        // The receiver's report then moves the state off ReadyToInstall. The test checks only that
        // the state leaves it, not which state it lands in.
        waitFor { InAppUpdater.downloadState.value !is InAppUpdater.DownloadState.ReadyToInstall }
    }

    @Test
    fun installReceiverActsOnEachInstallerStatus() {
        val receiver = InstallReceiver()
        // Builds the installer's completion broadcast with only a status code; each case adds its
        // own extras.
        fun status(code: Int) = Intent(InstallReceiver.ACTION_INSTALL_COMPLETE).putExtra(PackageInstaller.EXTRA_STATUS, code)

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending user action must start the confirmation intent carried in EXTRA_INTENT.
        receiver.onReceive(app, status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)

        receiver.onReceive(app, status(PackageInstaller.STATUS_FAILURE_CONFLICT).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"))
        // A failure becomes Error, with the installer's status message appended to a fixed prefix.
        assertEquals(InAppUpdater.DownloadState.Error("Ошибка установки: conflict"), InAppUpdater.downloadState.value)

        // Success after that error returns the state to Idle.
        receiver.onReceive(app, status(PackageInstaller.STATUS_SUCCESS))
        assertEquals(InAppUpdater.DownloadState.Idle, InAppUpdater.downloadState.value)
    }

    @Test
    fun downloadWithAnotherHashIsRefused() {
        // 64 hex digits, the length of a SHA-256, that are not the APK's hash, so only the hash
        // comparison can fail.
        serve("00".repeat(32))
        val info = runBlocking { InAppUpdater.checkUpdate(app) }
        InAppUpdater.startDownload(app, info)
        waitFor { InAppUpdater.downloadState.value is InAppUpdater.DownloadState.Error }
        // The mismatch must end in Error with this exact message rather than in ReadyToInstall.
        assertEquals("Хеш файла не совпадает", (InAppUpdater.downloadState.value as InAppUpdater.DownloadState.Error).message)
    }

    @Test
    fun resumeRefusedWith416DownloadsTheWholeFileAgain() {
        InAppUpdater.cancelDownload(app)
        serve(apkSha)
        val whole = local.reply
        // Any request carrying a Range header gets 416, and every other request falls through to
        // the normal replies.
        local.reply = { if (it.getHeader("Range") != null) local.json("range not satisfiable", 416) else whole(it) }
        // A 32-byte part file, longer than the 17-byte APK, under the name the updater resumes
        // from. A resume from it would ask for a range past the end.
        File(app.cacheDir, "noodle-update.apk.part").writeText("stale part, longer than the file")
        InAppUpdater.startDownload(app, runBlocking { InAppUpdater.checkUpdate(app) })
        // Also stops on Error, so a failed download fails fast at the cast below instead of timing
        // out.
        waitFor { InAppUpdater.downloadState.value.let { it is InAppUpdater.DownloadState.ReadyToInstall || it is InAppUpdater.DownloadState.Error } }
        // The result must be exactly the served bytes, with nothing of the stale part left in
        // front of them.
        assertArrayEquals(apk, (InAppUpdater.downloadState.value as InAppUpdater.DownloadState.ReadyToInstall).apkFile.readBytes())
    }
}
