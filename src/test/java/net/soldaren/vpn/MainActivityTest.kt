/*
 * Runs MainActivity under Robolectric against LocalServer, whose reply answers each request by
 * path with fixed JSON and records its path and body in sent. onCreate launches the server refresh
 * at once, so start sets the reply before building the activity. Asynchronous results are awaited
 * with waitUntil, which keeps draining the main looper so coroutines resumed there can go on. Each
 * test then clicks views and checks the text, visibility, started intents, toasts and saved state
 * that follow.
 */
package net.soldaren.vpn

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import net.soldaren.vpn.core.SyncManager
import net.soldaren.vpn.service.AppBypassRegistry
import net.soldaren.vpn.service.NoodleVpnService
import net.soldaren.vpn.ui.MainActivity
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A new LocalServer for each test; it answers 404 until start replaces its reply.
     */
    @get:Rule val local = LocalServer()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Path and body of every request in arrival order; the payment test reads the last entry for
     * one path.
     */
    private val sent = mutableListOf<Pair<String, String>>()

    /**
     * The body is read here once, which consumes it, so only sent keeps a copy; any path not
     * listed gets an empty 404.
     */
    private fun server(request: RecordedRequest) = request.path!!.let { path ->
        sent += path to request.body.readUtf8()
        when {
            path == "/api/v1/auth/knock" -> local.json("""{"status":"ok","authenticated":true,"user_uuid":"u-1","active_until":1900000000,"expires_at":1900000000}""")
            path.startsWith("/api/v1/messages") -> local.json("""{"has_message":true,"id":5,"title":"Профилактика","message":"Сегодня ночью","severity":"warning"}""")
            path.startsWith("/api/v1/update/version") -> local.json("""{"version_code":96,"latest_version":"1.0.96","apk_url":"http://dl.example/a.apk","sha256":"00"}""")
            path == "/api/v1/payment/create" -> local.json("""{"pay_url":"https://pay.example/o/9"}""")
            else -> local.json("", 404)
        }
    }

    private fun start(): MainActivity {
        local.reply = ::server
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Polls for up to 20 seconds. Each round idles the main looper so posted work and main-thread
     * coroutine steps run, then sleeps 20 ms, and it throws "timed out" when time is up.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /**
     * Throws a NullPointerException when the id is not in the activity's layout.
     */
    private fun <T : View> MainActivity.view(id: Int): T = findViewById<T>(id)!!

    @Test
    fun startShowsVersionLogsSubscriptionNoticeAndUpdateBanner() {
        val activity = start()
        // The expected text follows from BuildConfig.VERSION_NAME of the test build.
        assertEquals("v1.0.95-beta", activity.view<TextView>(R.id.tvAppVersion).text.toString())
        val logs = activity.view<View>(R.id.svLogs)
        // One click must leave the log view visible, so it is expected not to be visible before.
        activity.view<View>(R.id.btnToggleLogs).performClick()
        assertEquals(View.VISIBLE, logs.visibility)

        // The banner appears only after refreshFromServer has reached the update check, its last
        // step, so the subscription and notice asserted next are already in place.
        waitUntil { activity.layoutUpdateBanner.visibility == View.VISIBLE }
        assertEquals("Доступно обновление v1.0.96", activity.tvUpdateBannerTitle.text.toString())
        // The year comes from active_until in the knock reply, read as seconds.
        assertTrue(activity.tvExpiry.text.contains("2030"))
        assertEquals("Профилактика", activity.view<TextView>(R.id.tvNoticeTitle).text.toString())

        activity.view<View>(R.id.btnNoticeClose).performClick()
        assertEquals(View.GONE, activity.view<View>(R.id.layoutServerNotice).visibility)
        // Closing stores the notice id 5 from the messages reply.
        assertEquals(5L, SyncManager.getDismissedNoticeId(app))
    }

    @Test
    fun toggleStartsTheServiceWithConnect() {
        val activity = start()
        // Robolectric reports that consent is needed, so the click goes through
        // startActivityForResult instead of starting the service.
        activity.view<View>(R.id.btnToggleVpn).performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Feeding RESULT_OK back runs onActivityResult, which shows connecting and starts the
        // service with ACTION_CONNECT.
        shadowOf(activity).receiveResult(consent.intent, android.app.Activity.RESULT_OK, null)
        val started = shadowOf(app).nextStartedService
        assertEquals(NoodleVpnService.ACTION_CONNECT, started.action)
        assertEquals(app.getString(R.string.vpn_connecting), activity.view<TextView>(R.id.tvConnectionStatus).text.toString())

        // setPackage keeps the broadcast within this app, matching the not-exported registration
        // of the receivers.
        activity.sendBroadcast(Intent(NoodleVpnService.BROADCAST_STATUS).setPackage(app.packageName)
            .putExtra(NoodleVpnService.EXTRA_IS_CONNECTED, true).putExtra(NoodleVpnService.EXTRA_SOURCE, "Relay"))
        activity.sendBroadcast(Intent(NoodleVpnService.BROADCAST_LOG).setPackage(app.packageName)
            .putExtra(NoodleVpnService.EXTRA_LOG_MESSAGE, "[+] Туннель активен!"))
        // Broadcasts are delivered through the main looper, so it is idled before the checks.
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.vpn_connected), activity.view<TextView>(R.id.tvConnectionStatus).text.toString())
        assertTrue(activity.view<TextView>(R.id.tvLiveLogs).text.contains("Туннель активен"))
    }

    @Test
    fun accessSheetPaysForTheChosenPlanAndChecksTheVoucher() {
        val activity = start()
        activity.view<View>(R.id.btnGetAccess).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // Choosing 3 months must send plan_3m as plan_id to payment/create.
        sheet.findViewById<View>(R.id.rb3Months)!!.performClick()
        sheet.findViewById<View>(R.id.btnPay)!!.performClick()
        // The pay_url from the reply is expected as the data of a started activity.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("https://pay.example/o/9", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("plan_3m", JSONObject(sent.last { it.first == "/api/v1/payment/create" }.second).getString("plan_id"))

        // A second sheet opens; getLatestDialog returns the newest one.
        activity.view<View>(R.id.tvManageSubscription).performClick()
        val voucher = ShadowDialog.getLatestDialog()
        voucher.findViewById<View>(R.id.tvToggleVoucher)!!.performClick()
        assertEquals(View.VISIBLE, voucher.findViewById<View>(R.id.layoutVoucherInput)!!.visibility)
        // The code field is still empty, so the result is the empty-code message shown as a toast.
        voucher.findViewById<View>(R.id.btnApplyVoucher)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Код ваучера не может быть пустым", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reportBypassAddsTheNamedApp() {
        val activity = start()
        activity.view<View>(R.id.btnReportBypass).performClick()
        // The dialog's EditText is created without an id, so when android.R.id.edit finds nothing
        // the view tree is searched for it. The test then passes once the package shows in the
        // effective bypass list, whatever the server answered.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.findViewById<EditText>(android.R.id.edit) ?: findEditText(dialog.window!!.decorView)).setText("com.example.bank")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { AppBypassRegistry.getEffectivePackages(app).contains("com.example.bank") }
    }

    /**
     * Depth-first search that returns the first EditText found. A child without one throws,
     * runCatching turns that into null so the search moves on, and firstNotNullOf throws if no
     * child has one.
     */
    private fun findEditText(view: View): EditText = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOf { runCatching { findEditText(view.getChildAt(it)) }.getOrNull() }
        else -> error("no EditText")
    }
}
