/*
 * Runs SyncManager's server calls against LocalServer and checks both their return values and what
 * they save or send in request bodies. Each test sets the reply for the case it needs, and several
 * switch it between calls to cover refusals, rate limits and server errors. Where no request
 * should go out, the request count is compared before and after.
 */
package net.soldaren.vpn

import android.content.Context
import kotlinx.coroutines.runBlocking
import net.soldaren.vpn.core.SyncManager
import net.soldaren.vpn.service.AppBypassRegistry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    @get:Rule val local = LocalServer()
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun knockSavesUuidAndExpiryAndSendsADeviceToken() = runBlocking {
        local.reply = { local.json("""{"status":"ok","authenticated":true,"user_uuid":"u-42","active_until":1900000000}""") }
        assertEquals("u-42", SyncManager.performKnock(context))
        assertEquals("u-42", SyncManager.getSavedPersonalUuid(context))
        assertEquals(1900000000L, SyncManager.getSavedActiveUntil(context))
        // takeRequest gives the first request the server received in this test.
        val sent = JSONObject(local.server.takeRequest().body.readUtf8())
        assertEquals(SyncManager.getDeviceId(context), sent.getString("device_id"))
        // The token has the same digits.hex64 shape that NativeGuardTest checks.
        assertTrue(sent.getString("auth_token").matches(Regex("\\d+\\.[0-9a-f]{64}")))
    }

    @Test
    fun knockRefusedKeepsTheSavedUuid() = runBlocking {
        SyncManager.savePersonalUuid(context, "saved")
        // A 503 refusal returns the saved uuid instead of failing.
        local.reply = { local.json("", 503) }
        assertEquals("saved", SyncManager.performKnock(context))
    }

    @Test
    fun fetchNodesBuildsAndSavesTheConfigForTheSelectedNodeAndMode() = runBlocking {
        SyncManager.setSelectedNode(context, "tactic-vk")
        // No reply is set, so the server answers 404, and fetchNodes still succeeds and saves the
        // config it built for the selected node.
        val relay = SyncManager.fetchNodes(context)
        assertTrue(relay.isSuccess)
        assertEquals(relay.singboxConfigJson, SyncManager.getSavedSingboxConfig(context))
        val outbounds = JSONObject(relay.singboxConfigJson).getJSONArray("outbounds").let { a -> List(a.length()) { a.getJSONObject(it) } }
        val proxy = outbounds.single { it.optString("tag") == "out-msk-stealth" }
        // The selected tactic decides the stealth outbound's TLS server name.
        assertEquals("vk.com", proxy.getJSONObject("tls").getString("server_name"))

        // Switching to DIRECT_FOREIGN with a personal uuid changes the source label and puts the
        // uuid into the config.
        SyncManager.setRoutingMode(context, SyncManager.RoutingMode.DIRECT_FOREIGN)
        SyncManager.savePersonalUuid(context, "personal-uuid")
        val direct = SyncManager.fetchNodes(context)
        assertEquals("🇸🇪 Швеция (Прямой)", direct.source)
        assertTrue(direct.singboxConfigJson.contains("personal-uuid"))
    }

    @Test
    fun voucherActivationHandlesOkEachRefusalRateLimitAndEmptyCode() = runBlocking {
        local.reply = { local.json("""{"status":"ok","days":90,"expires_at":1800000000}""") }
        // The code is trimmed and upper-cased, so " noodle-1 " is saved and sent as NOODLE-1;
        // expires_at becomes the saved active-until time and days is returned.
        val ok = SyncManager.activateVoucherRemote(context, " noodle-1 ")
        assertTrue(ok.success)
        assertEquals(90, ok.days)
        assertEquals("NOODLE-1", SyncManager.getSavedVoucher(context))
        assertEquals(1800000000L, SyncManager.getSavedActiveUntil(context))
        assertEquals("NOODLE-1", JSONObject(local.server.takeRequest().body.readUtf8()).getString("code"))

        // Each known reason maps to its own text; an unknown one such as odd is appended to a
        // generic prefix.
        mapOf(
            "already_used" to "Ваучер уже активирован на другом аппарате",
            "banned" to "Ваучер заблокирован",
            "device_banned" to "Устройство заблокировано в системе",
            "not_found" to "Ваучер не найден или не существует",
            "odd" to "Ошибка активации: odd",
        ).forEach { (reason, text) ->
            local.reply = { local.json("""{"status":"error","reason":"$reason"}""") }
            val refused = SyncManager.activateVoucherRemote(context, "X")
            assertFalse(refused.success)
            assertEquals(text, refused.message)
        }

        // A 429 gets the fixed wait message, whatever the body.
        local.reply = { local.json("", 429) }
        assertEquals("Слишком много попыток. Подождите 1 минуту.", SyncManager.activateVoucherRemote(context, "X").message)

        // A blank code is refused before any request, so the request count stays the same.
        val before = local.server.requestCount
        assertEquals("Код ваучера не может быть пустым", SyncManager.activateVoucherRemote(context, "  ").message)
        assertEquals(before, local.server.requestCount)
    }

    @Test
    fun paymentOrderReturnsThePayUrlOrTheErrorText() = runBlocking {
        // A pay_url in the reply comes back paired with true, and the request carries the plan id.
        local.reply = { local.json("""{"pay_url":"https://pay.example/o/1"}""") }
        assertEquals(true to "https://pay.example/o/1", SyncManager.createPaymentOrder(context, "plan_1m"))
        assertEquals("plan_1m", JSONObject(local.server.takeRequest().body.readUtf8()).getString("plan_id"))

        // On a 500 the server's own error text is not passed on; a fixed message comes back with
        // false.
        local.reply = { local.json("""{"error":"closed"}""", 500) }
        assertEquals(false to "Не удалось связаться с сервером оплаты", SyncManager.createPaymentOrder(context, "plan_1m"))
    }

    @Test
    fun bypassSyncSavesTheCacheAndReportAddsThePackageLocally() = runBlocking {
        local.reply = { local.json("""{"packages":["ru.remote.bank"]}""") }
        // Returns how many packages arrived, here 1, and they join the effective list.
        assertEquals(1, SyncManager.syncBypassRegistry(context))
        assertTrue(AppBypassRegistry.getEffectivePackages(context).contains("ru.remote.bank"))

        // With the report call failing, the package is still added locally and ok is true.
        local.reply = { local.json("", 500) }
        val (ok, message) = SyncManager.submitBypassReport(context, "com.example.game", "Game", "user_report")
        assertTrue(ok)
        assertEquals("Приложение добавлено в локальный обход VPN на вашем устройстве!", message)
        assertTrue(AppBypassRegistry.getEffectivePackages(context).contains("com.example.game"))
    }

    @Test
    fun serverNoticeHonoursTheDismissedId() = runBlocking {
        local.reply = { local.json("""{"has_message":true,"id":7,"title":"Работы","message":"Ночью","severity":"warning"}""") }
        val notice = SyncManager.checkServerNotice(context)
        assertEquals("Работы", notice?.title)
        // Once id 7 is dismissed, the same notice is no longer returned.
        SyncManager.setDismissedNoticeId(context, 7)
        assertNull(SyncManager.checkServerNotice(context))
    }

    @Test
    fun revalidationReportsActiveExpiredAndUnreachable() = runBlocking {
        // Active when server_time is before subscription_active_until: 1000 against 2000 is
        // active, 3000 against 2000 is not.
        local.reply = { local.json("""{"status":"ok","server_time":1000,"subscription_active_until":2000}""") }
        assertTrue(SyncManager.fetchNodesForRevalidation(context)!!.isSubscriptionActive)
        local.reply = { local.json("""{"status":"ok","server_time":3000,"subscription_active_until":2000}""") }
        assertFalse(SyncManager.fetchNodesForRevalidation(context)!!.isSubscriptionActive)
        // An expired status gives a dash as the expiry text, and an unreachable server (502) gives
        // null.
        local.reply = { local.json("""{"status":"expired"}""") }
        assertEquals("—", SyncManager.fetchNodesForRevalidation(context)!!.expiryDateStr)
        local.reply = { local.json("", 502) }
        assertNull(SyncManager.fetchNodesForRevalidation(context))
    }
}
