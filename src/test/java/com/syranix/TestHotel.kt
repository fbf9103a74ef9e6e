/*
 * One MockWebServer stands in for both the management and edge servers: dispatch logs each request
 * and answers by exact path. Tests set the volatile fields from the test thread while server
 * threads read them. config() builds the body anew on every request, so the next response follows
 * the new value.
 */
package com.syranix

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** A hotel's management and edge server for tests, on one MockWebServer. */
class TestHotel : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }
    /**
     * Reading hostName or port starts the server if it is not yet running.
     */
    val origin: String get() = "http://${server.hostName}:${server.port}"
    /**
     * A copy-on-write list, because dispatch appends from server threads while tests scan it.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    @Volatile var hotelName = "Hotel Aurora"
    @Volatile var configCode = 200
    @Volatile var guideCode = 200
    @Volatile var autoPlay = false

    /**
     * Channel id 2 is listed before id 1. logo_url points at /logo.png, which dispatch answers
     * with 404.
     */
    fun config(): String = """{"version":1,"hotel":{"id":1,"name":"$hotelName","logo_url":"$origin/logo.png","timezone":"Asia/Tokyo"},
        "room":{"number":"214"},"edge_url":"$origin","autoPlay":$autoPlay,
        "channels":[{"id":2,"name":"News","number":7,"playback_url":"$origin/stream/2.m3u8"},
                    {"id":1,"name":"Movies","number":5,"playback_url":"$origin/stream/1.m3u8"}],
        "contents":[{"id":1,"title":"Breakfast","body":"Served from seven."}],
        "apps":[{"package_name":"com.example.player","label":"Player"},{"package_name":"com.example.gone","label":"Gone"}]}"""

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request
        // Paths match exactly, query included. Both streams answer with a body that is not a
        // playlist, and the second guide entry has unparseable times.
        return when (request.path) {
            "/api/v1/devices/pair" -> MockResponse().setBody("""{"token":"token-1"}""")
            "/api/v1/device/config" -> MockResponse().setResponseCode(configCode).setBody(config())
            "/api/v1/device/heartbeat" -> MockResponse().setBody("{}")
            "/guide" -> MockResponse().setResponseCode(guideCode).setBody(
                """[{"channel_id":1,"title":"Evening film","start":"2026-12-16T09:00:00Z","end":"2026-12-16T11:00:00Z"},
                    {"channel_id":2,"title":"Late news","start":"soon","end":"later"}]""",
            )
            "/stream/1.m3u8", "/stream/2.m3u8" -> MockResponse().setBody("not a playlist")
            else -> MockResponse().setResponseCode(404)
        }
    }

    fun paths(): List<String?> = requests.map { it.path }
}
