/*
 * Classifies the device's connectivity into a NetworkDiagnosis by combining the transport types of
 * non-VPN networks with HTTPS reachability probes. diagnose first looks for a Wi-Fi, cellular or
 * Ethernet network that is not a VPN, and returns a no-network result without probing if none
 * exists. Otherwise it probes two public endpoints with a client using the platform's default
 * trust, and two Russian endpoints with a client that trusts only the bundled CA certificates. It
 * then picks a state from those two results and whether the VPN is running. The Russian client is
 * built once and cached in a volatile field under double-checked locking.
 */
package net.soldaren.vpn.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.soldaren.vpn.R
import okhttp3.OkHttpClient
import okhttp3.Request

object WhitelistDetector {
    // Global probe client: Standard Android trusted CAs, short timeout (3s)
    private val globalClient: OkHttpClient = OkHttpClient.Builder().addInterceptor(ServerOverride)
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    // Lazily initialized probe client whose trust store holds only the bundled Russian CAs.
    @Volatile
    private var russianProbeClient: OkHttpClient? = null

    /**
     * Returns the cached client when present. Otherwise it builds the client inside a lock on the
     * object and re-checks the field first, so two concurrent first calls build only one client.
     * The key store starts empty (load with nulls), so the resulting trust manager accepts only
     * chains that end at whichever bundled certificates loaded.
     */
    private fun getRussianClient(context: Context): OkHttpClient {
        russianProbeClient?.let { return it }
        synchronized(this) {
            russianProbeClient?.let { return it }
            val ks = KeyStore.getInstance(KeyStore.getDefaultType())
            ks.load(null, null)
            val cf = CertificateFactory.getInstance("X.509")
            val ids = listOf(
                R.raw.russian_trusted_root_ca_pem,
                R.raw.russian_trusted_sub_ca_pem
            )
            // Each certificate gets an alias from its list index, russian_ca_0 or russian_ca_1. A
            // resource that fails to open or parse is skipped, which leaves the store with fewer
            // entries.
            ids.forEachIndexed { index, id ->
                try {
                    context.resources.openRawResource(id).use { stream ->
                        val cert = cf.generateCertificate(stream) as X509Certificate
                        ks.setCertificateEntry("russian_ca_$index", cert)
                    }
                } catch (e: Exception) {
                    // skip certificates that fail to load
                }
            }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(ks)
            val trustManagers = tmf.trustManagers
            // OkHttp's sslSocketFactory needs the matching X509TrustManager alongside the factory.
            // The same trustManagers array initializes the SSL context, so the factory and the
            // trust manager agree on the trusted roots.
            val trustManager = trustManagers.filterIsInstance<X509TrustManager>().first()
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, trustManagers, null)
            val sslSocketFactory = sslContext.socketFactory

            val client = OkHttpClient.Builder().addInterceptor(ServerOverride)
                .sslSocketFactory(sslSocketFactory, trustManager)
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build()
            // The field is assigned only after the client is fully built, so threads reading the
            // volatile field outside the lock see either null or a complete client.
            russianProbeClient = client
            return client
        }
    }

    /**
     * Returns true as soon as any network has Wi-Fi, cellular or Ethernet transport without VPN
     * transport. A network reporting both VPN and Wi-Fi is skipped, as are networks whose
     * capabilities are null. A missing ConnectivityManager yields false.
     */
    fun hasPhysicalNetwork(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            val isVpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            val isPhysicalTransport = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            if (!isVpn && isPhysicalTransport) {
                return true
            }
        }
        return false
    }

    /**
     * Runs on the IO dispatcher because the probes make blocking network calls. The transport
     * checks run first, so a device with no physical network never waits on probe timeouts.
     */
    suspend fun diagnose(context: Context, isVpnRunning: Boolean): NetworkDiagnosis = withContext(Dispatchers.IO) {
        val physNet = hasPhysicalNetwork(context)
        val networkType = getNetworkType(context)

        // With no physical network the result depends only on isVpnRunning: true gives
        // VPN_PAUSED_NO_NETWORK and false gives NO_PHYSICAL_NETWORK.
        if (!physNet) {
            return@withContext if (isVpnRunning) {
                NetworkDiagnosis(
                    isVpnActive = true,
                    networkName = "Нет сети",
                    isPhysicalNetworkAvailable = false,
                    isVpnChainHealthy = false,
                    state = NetworkState.VPN_PAUSED_NO_NETWORK,
                    recommendation = "⏸️ Туннель на паузе: Wi-Fi и сотовая выключены"
                )
            } else {
                NetworkDiagnosis(
                    isVpnActive = false,
                    networkName = "Нет сети",
                    isPhysicalNetworkAvailable = false,
                    isVpnChainHealthy = false,
                    state = NetworkState.NO_PHYSICAL_NETWORK,
                    recommendation = "❌ Нет сети: Wi-Fi и мобильный интернет отключены"
                )
            }
        }

        // Probe public and Russian endpoints
        val publicPing = checkUrl(globalClient, "https://1.1.1.1") || checkUrl(globalClient, "https://www.google.com/generate_204")
        // Because of ||, the second URL of each pair is tried only when the first fails. Each
        // failed probe can wait up to the 3 s connect and read timeouts. For example, if both
        // public probes fail and gosuslugi succeeds, the result is WHITELIST_SHUTDOWN.
        val russianPing = checkUrl(getRussianClient(context), "https://www.gosuslugi.ru") || checkUrl(getRussianClient(context), "https://gu-st.ru")

        // Public reachability decides first. If either public probe succeeds, the state is
        // VPN_ACTIVE or NORMAL_INTERNET, whatever the Russian probes returned.
        return@withContext if (isVpnRunning) {
            if (publicPing) {
                NetworkDiagnosis(
                    isVpnActive = true,
                    networkName = networkType,
                    isPhysicalNetworkAvailable = true,
                    isVpnChainHealthy = true,
                    state = NetworkState.VPN_ACTIVE,
                    recommendation = "Туннель защищен ($networkType)"
                )
            } else {
                // Reached only after the public probes failed. A Russian success gives
                // WHITELIST_SHUTDOWN with the chain marked healthy, and failure of all four probes
                // gives NO_INTERNET_ON_LINE.
                if (russianPing && !publicPing) {
                    NetworkDiagnosis(
                        isVpnActive = true,
                        networkName = networkType,
                        isPhysicalNetworkAvailable = false,
                        isVpnChainHealthy = true,
                        state = NetworkState.WHITELIST_SHUTDOWN,
                        recommendation = "⚠️ Шлюз заблокирован ТСПУ (Белые списки). Требуется мост РФ."
                    )
                } else {
                    NetworkDiagnosis(
                        isVpnActive = true,
                        networkName = networkType,
                        isPhysicalNetworkAvailable = false,
                        isVpnChainHealthy = false,
                        state = NetworkState.NO_INTERNET_ON_LINE,
                        recommendation = "⚠️ Ошибка туннеля: нет интернета на линии ($networkType)"
                    )
                }
            }
        } else {
            // This branch mirrors the VPN branch, with isVpnActive false and different
            // recommendation texts.
            if (publicPing) {
                NetworkDiagnosis(
                    isVpnActive = false,
                    networkName = networkType,
                    isPhysicalNetworkAvailable = true,
                    isVpnChainHealthy = true,
                    state = NetworkState.NORMAL_INTERNET,
                    recommendation = "Сеть: $networkType | Обычный интернет (без VPN)"
                )
            } else {
                if (russianPing && !publicPing) {
                    NetworkDiagnosis(
                        isVpnActive = false,
                        networkName = networkType,
                        isPhysicalNetworkAvailable = false,
                        isVpnChainHealthy = true,
                        state = NetworkState.WHITELIST_SHUTDOWN,
                        recommendation = "⚠️ Обнаружен режим «Белых списков» (Шатдаун). Доступны только ресурсы РФ."
                    )
                } else {
                    NetworkDiagnosis(
                        isVpnActive = false,
                        networkName = networkType,
                        isPhysicalNetworkAvailable = false,
                        isVpnChainHealthy = false,
                        state = NetworkState.NO_INTERNET_ON_LINE,
                        recommendation = "Сеть: $networkType | Подключено, но нет интернета"
                    )
                }
            }
        }
    }

    /**
     * Any final status from 200 to 399 counts as reachable. Any exception, such as a timeout, a
     * DNS failure, or a TLS handshake rejected by the client's trust manager, yields false. With
     * the Russian client, a site whose chain does not end at a bundled CA therefore reads as
     * unreachable.
     */
    private fun checkUrl(client: OkHttpClient, url: String): Boolean {
        return try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Android Network Probe)")
                .build()
            client.newCall(request).execute().use { response ->
                response.isSuccessful || response.code in 200..399
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Scans every non-VPN network and reports by fixed priority: Wi-Fi, then cellular, then
     * Ethernet. The default network is not considered. For example, with both Wi-Fi and cellular
     * up the result is "Wi-Fi".
     */
    fun getNetworkType(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "Нет сети"
        var hasWifi = false
        var hasCellular = false
        var hasEthernet = false

        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                continue // ignore VPN networks
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) hasWifi = true
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) hasCellular = true
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) hasEthernet = true
        }

        return when {
            hasWifi -> "Wi-Fi"
            hasCellular -> {
                // If the telephony service is unavailable or the operator name is null or blank,
                // the fallback label is used in its place.
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                val operatorName = tm?.networkOperatorName
                val displayOperator = if (operatorName.isNullOrBlank()) "Сотовая" else operatorName
                "Мобильная ($displayOperator)"
            }
            hasEthernet -> "Ethernet"
            else -> "Нет сети"
        }
    }
}
