package net.soldaren.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

/**
 * The device's TUN interface, which Robolectric lacks (its VpnService.Builder needs Android's
 * InetAddress.parseNumericAddress): records what the service asks for and hands back a file.
 */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject lateinit var real: VpnService.Builder

    @Implementation fun addAddress(address: String, prefix: Int): VpnService.Builder = real.also { addresses += "$address/$prefix" }
    @Implementation fun addRoute(address: String, prefix: Int): VpnService.Builder = real.also { routes += "$address/$prefix" }
    @Implementation fun addDnsServer(address: String): VpnService.Builder = real.also { dns += address }
    @Implementation fun addDisallowedApplication(packageName: String): VpnService.Builder = real.also { disallowed += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE).also { tunFd = it.fd }

    companion object {
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val dns = mutableListOf<String>()
        val disallowed = mutableListOf<String>()
        var tunFd = -1
    }
}

/** Hands the core the established TUN descriptor: Robolectric can't detach a JDK descriptor. */
@Implements(ParcelFileDescriptor::class)
class ShadowTunFd : org.robolectric.shadows.ShadowParcelFileDescriptor() {
    @Implementation
    fun detachFd(): Int = ShadowTunBuilder.tunFd
}
