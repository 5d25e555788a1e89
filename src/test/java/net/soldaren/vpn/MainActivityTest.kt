package net.soldaren.vpn

import android.view.View
import net.soldaren.vpn.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithTheRealLayout() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val logs = activity.findViewById<View>(R.id.svLogs)!!
        assertEquals(View.GONE, logs.visibility)
        activity.findViewById<View>(R.id.btnToggleLogs)!!.performClick()
        assertEquals(View.VISIBLE, logs.visibility)
    }
}
