/*
 * Covers rule code outside the activity: the merged bypass list, the proxy config builder, the
 * payment registry, the flight recorder, the network diagnosis and the update banner's text. Tests
 * that touch the network reach only LocalServer, with a reply set for the case; the others read
 * bundled data or build config JSON and inspect it through the outbounds helper.
 */
package net.soldaren.vpn

import android.app.Application
import android.net.Uri
import android.view.View
import kotlinx.coroutines.runBlocking
import net.soldaren.vpn.billing.PaymentProviderRegistry
import net.soldaren.vpn.billing.SubscriptionPlan
import net.soldaren.vpn.core.NetworkState
import net.soldaren.vpn.core.SingBoxConfigBuilder
import net.soldaren.vpn.core.TunnelFlightRecorder
import net.soldaren.vpn.core.WhitelistDetector
import net.soldaren.vpn.service.AppBypassRegistry
import net.soldaren.vpn.ui.MainActivity
import net.soldaren.vpn.ui.UpdateStateCollector
import net.soldaren.vpn.updater.InAppUpdater
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule val local = LocalServer()
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Lists the objects of the config's outbounds array in order.
     */
    private fun outbounds(config: String) =
        JSONObject(config).getJSONArray("outbounds").let { a -> List(a.length()) { a.getJSONObject(it) } }

    @Test
    fun bypassListMergesTheBundledRegistryWithTheCacheWithoutDuplicates() {
        assertTrue(AppBypassRegistry.loadBundledPackages(app).contains("ru.sberbankmobile"))
        // The cache repeats a bundled package, pads one name with spaces, and adds a name without
        // a dot and an empty one; the merge keeps one copy of the repeat, keeps the trimmed name
        // and drops the dotless entry.
        AppBypassRegistry.saveRemoteBypassCache(app, """{"packages":["ru.sberbankmobile"," ru.extra.app ","nodot",""]}""")
        val effective = AppBypassRegistry.getEffectivePackages(app)
        assertEquals(1, effective.count { it == "ru.sberbankmobile" })
        assertTrue(effective.contains("ru.extra.app"))
        assertFalse(effective.contains("nodot"))
    }

    @Test
    fun configBuilderKeepsAltaiDevicesOffSpbAndFragmentsOnlyWhenAsked() {
        // The leading space must not stop this id from being kept off tactic-spb-helsinki under
        // auto; selecting that tactic with another id leaves out-msk-stealth as the only out-
        // outbound.
        val altai = SingBoxConfigBuilder.build(selectedNodeId = "auto", deviceId = " A81C9357-rest")
        assertTrue(outbounds(altai).none { it.optString("tag") == "tactic-spb-helsinki" })
        val spb = SingBoxConfigBuilder.build(selectedNodeId = "tactic-spb-helsinki", deviceId = "95878a13")
        assertEquals(listOf("out-msk-stealth"), outbounds(spb).map { it.getString("tag") }.filter { it.startsWith("out-") })

        // Fragmentation is chosen per build: true adds fragment to the stealth outbound's tls
        // object, false leaves the key out.
        fun tls(fragment: Boolean) = outbounds(SingBoxConfigBuilder.build(selectedNodeId = "tactic-vk", useFragmentation = fragment))
            .single { it.optString("tag") == "out-msk-stealth" }.getJSONObject("tls")
        assertTrue(tls(true).getBoolean("fragment"))
        assertFalse(tls(false).has("fragment"))
    }

    @Test
    fun relayConfigSniffsTheHostnameBeforeItsDomainRules() {
        val rules = JSONObject(SingBoxConfigBuilder.build(selectedNodeId = "auto")).getJSONObject("route").getJSONArray("rules")
        // The first route rule must sniff, so the domain rules after it can match the sniffed
        // hostname.
        assertEquals("sniff", rules.getJSONObject(0).optString("action"))
    }

    @Test
    fun paymentRegistryKeepsAKnownDefaultAndEncodesThePlanTitle() {
        assertEquals("crystalpay", PaymentProviderRegistry.getActiveProvider().id)
        // An unknown id leaves the known default in place.
        PaymentProviderRegistry.setDefaultProvider("nope")
        assertEquals("crystalpay", PaymentProviderRegistry.getActiveProvider().id)
        val url = PaymentProviderRegistry.getProvider("aaio")!!.createPaymentUrl("o1", SubscriptionPlan.PLAN_1_YEAR, "dev")
        // The plan title arrives decoded from the desc parameter, and the amount is the 1-year
        // price as a Double's text, 1990.0.
        assertEquals("Noodle VPN: 1 год (VIP)", Uri.parse(url).getQueryParameter("desc"))
        assertEquals("1990.0", Uri.parse(url).getQueryParameter("amount"))
    }

    @Test
    fun flightRecorderWarnsOnceAfterASessionWithoutCleanStop() {
        TunnelFlightRecorder.recordSessionStart(app, "Relay", "STEALTH_RU_RELAY")
        // The first check after a start without a clean stop names the source; a second check
        // returns null, so the warning shows only once.
        assertTrue(TunnelFlightRecorder.checkUncleanShutdown(app)!!.contains("Relay"))
        assertNull(TunnelFlightRecorder.checkUncleanShutdown(app))
        TunnelFlightRecorder.recordSessionStart(app, "Relay", "STEALTH_RU_RELAY")
        // A clean stop after the start leaves nothing to warn about.
        TunnelFlightRecorder.recordCleanStop(app, "USER_DISCONNECT", "test")
        assertNull(TunnelFlightRecorder.checkUncleanShutdown(app))
    }

    @Test
    fun diagnosisSeesWhitelistModeWhenOnlyRussianHostsAnswer() = runBlocking {
        var probes = 0
        // Probe order: 1.1.1.1, google's generate_204, then the Russian hosts.
        local.reply = { local.json("", if (++probes <= 2) 503 else 200) }
        // The first two probes fail and the later ones answer, which the diagnosis reads as
        // WHITELIST_SHUTDOWN.
        val diagnosis = WhitelistDetector.diagnose(app, false)
        assertEquals(NetworkState.WHITELIST_SHUTDOWN, diagnosis.state)
        local.reply = { local.json("", 200) }
        // With every probe answering and the tunnel flagged as running, the state is VPN_ACTIVE.
        assertEquals(NetworkState.VPN_ACTIVE, WhitelistDetector.diagnose(app, true).state)
    }

    @Test
    fun updateBannerShowsProgressInMegabytesAndHidesWithoutAnUpdate() = runBlocking {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val collector = UpdateStateCollector(activity)
        // 5,242,880 bytes divided by 1,048,576 is 5.0 MB; a total of 0 prints as ?, and the update
        // button is disabled during the download.
        collector.emit(InAppUpdater.DownloadState.Downloading(50, 5_242_880, 0))
        ShadowLooper.idleMainLooper()
        assertEquals("Скачивание... 5.0 / ? MB (50%)", activity.tvUpdateBannerSubtitle.text.toString())
        assertFalse(activity.btnBannerUpdate.isEnabled)
        // With no update info, Idle hides the banner.
        activity.currentUpdateInfo = null
        collector.emit(InAppUpdater.DownloadState.Idle)
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, activity.layoutUpdateBanner.visibility)
    }
}
