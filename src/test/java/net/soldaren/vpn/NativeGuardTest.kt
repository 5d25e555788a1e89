/*
 * Checks the shape of NativeGuard's auth token and that both environment checks refuse the
 * Robolectric test app.
 */
package net.soldaren.vpn

import android.app.Application
import net.soldaren.vpn.security.NativeGuard
import net.soldaren.vpn.security.SecurityGuard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class NativeGuardTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Test
    fun tokenIsTheHashOfPackageDeviceAndTimeWindow() {
        assertTrue(NativeGuard.isNativeReady())
        val token = NativeGuard.generateAuthToken(app, "device-a")!!
        // The token is window.hash, where hash is the hex SHA-256 of package|device|window.
        val (window, hash) = token.split(".")
        val expected = MessageDigest.getInstance("SHA-256").digest("${app.packageName}|device-a|$window".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(expected, hash)
        // The window counts 300-second periods, so window times 300 can't be later than now in
        // seconds; for now = 1,000,000,000 s the window is at most 3,333,333.
        assertTrue(window.toLong() * 300 <= System.currentTimeMillis() / 1000)
        assertNotEquals(token, NativeGuard.generateAuthToken(app, "device-b"))
    }

    @Test
    fun integrityCheckFailsForAnAppNotSignedWithTheReleaseCertificate() {
        // The test app is not signed with the release certificate, so both checks return false.
        assertFalse(NativeGuard.verifyEnvironment(app))
        assertFalse(SecurityGuard.verifyEnvironment(app))
    }
}
