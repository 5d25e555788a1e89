package net.soldaren.vpn.core

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The one setting for every server address in the app: when the system property "noodle.server"
 * holds a base URL (such as http://127.0.0.1:8080), each request goes to that server with its own
 * path and query, so runs and tests reach a server on this machine. Unset, the code's own
 * addresses stay.
 */
object ServerOverride : Interceptor {
    const val PROPERTY = "noodle.server"

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val base = System.getProperty(PROPERTY)?.toHttpUrlOrNull() ?: return chain.proceed(request)
        val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
