/*
 * Exercises the VPN service and the boot receiver under Robolectric. One test connects this build
 * and expects the integrity check to block it, with a disconnected status broadcast. Another skips
 * the connect command and drives the core directly with the config fetched from the local server,
 * recording the TUN the service builds. The last replays boot broadcasts against the saved
 * connected flag.
 */
package net.soldaren.vpn

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import kotlinx.coroutines.runBlocking
import net.soldaren.vpn.core.SyncManager
import net.soldaren.vpn.core.TunnelFlightRecorder
import net.soldaren.vpn.service.BootReceiver
import net.soldaren.vpn.service.NoodleVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    @get:Rule val local = LocalServer()
    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun logs() = TunnelFlightRecorder.getRecentLogs(app)

    @Test
    fun connectStopsAtTheIntegrityCheckOfThisUnsignedBuild() {
        Robolectric.buildService(NoodleVpnService::class.java, Intent(NoodleVpnService.ACTION_CONNECT))
            .create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(NoodleVpnService.isRunning)
        assertTrue(logs().any { it.contains("SECURITY_BLOCKED") })
        val status = shadowOf(app).broadcastIntents.last { it.action == NoodleVpnService.BROADCAST_STATUS }
        // The default of true makes a missing extra fail the assertion as well as a true one.
        assertFalse(status.getBooleanExtra(NoodleVpnService.EXTRA_IS_CONNECTED, true))
    }

    @Test
    @Config(shadows = [ShadowTunBuilder::class, ShadowTunFd::class])
    fun behindTheCheckTheCoreOpensTheTunOfTheFetchedConfigWithTheBypassApps() {
        // Only create() is called, so no connect command runs and the check in that path is not
        // reached.
        val service = Robolectric.buildService(NoodleVpnService::class.java).create().get()
        val config = runBlocking { SyncManager.fetchNodes(app) }.singboxConfigJson
        Libbox.checkConfig(config)
        // The service is passed as both handler and platform, so the core's openTun call lands in
        // the service, whose builder calls the shadows record.
        val server = Libbox.newCommandServer(service, service)
        server.start()
        server.startOrReloadService(config, OverrideOptions())
        assertTrue(logs().any { it.contains("TUN дескриптор передан ядру") })
        // The single TUN address comes from the tun inbound of the fetched config.
        assertEquals(listOf("172.19.0.1/30"), ShadowTunBuilder.addresses)
        // The app's own package and a bypass app must both be excluded from the tunnel.
        assertTrue(ShadowTunBuilder.disallowed.containsAll(listOf(app.packageName, "ru.sberbankmobile")))
    }

    @Test
    fun bootReconnectsOnlyWhenTheTunnelWasUp() {
        val prefs = app.getSharedPreferences(BootReceiver.PREFS_NAME, Context.MODE_PRIVATE)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // nextStartedService pops the next started service; null means none was started.
        assertNull(shadowOf(app).nextStartedService)

        // commit writes synchronously, so the flag is stored before the next onReceive reads it.
        prefs.edit().putBoolean(BootReceiver.KEY_WAS_CONNECTED, true).commit()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_PACKAGE_ADDED))
        // With the flag set, an unrelated action still starts nothing.
        assertNull(shadowOf(app).nextStartedService)
        BootReceiver().onReceive(app, Intent("android.intent.action.LOCKED_BOOT_COMPLETED"))
        // The locked boot action counts as boot and restarts the service with ACTION_CONNECT.
        assertEquals(NoodleVpnService.ACTION_CONNECT, shadowOf(app).nextStartedService.action)
    }
}
