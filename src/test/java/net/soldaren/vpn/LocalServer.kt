package net.soldaren.vpn

import net.soldaren.vpn.core.ServerOverride
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource

/**
 * A server on this machine that every fixed address of the app reaches through noodle.server.
 * Afterwards the setting goes back to the build's closed local port (pom.xml), so that calls still
 * running after a test reach no outside address either.
 */
class LocalServer : ExternalResource() {
    val server = MockWebServer()
    private var previous: String? = null
    var reply: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(404) }

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = reply(request)
        }
        server.start()
        previous = System.getProperty(ServerOverride.PROPERTY)
        System.setProperty(ServerOverride.PROPERTY, server.url("/").toString())
    }

    override fun after() {
        previous?.let { System.setProperty(ServerOverride.PROPERTY, it) } ?: System.clearProperty(ServerOverride.PROPERTY)
        server.shutdown()
    }

    fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    fun requests(): List<RecordedRequest> = List(server.requestCount) { server.takeRequest() }
}
