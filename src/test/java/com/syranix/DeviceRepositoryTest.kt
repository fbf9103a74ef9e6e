/*
 * Checks DeviceRepository's refresh and cachedConfig against TestHotel. The Store is backed by the
 * values map, so each test reads exactly what the repository kept or removed. enrolled seeds the
 * PIN, the server origin and the token that refresh needs.
 */
package com.syranix

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceRepositoryTest {
    private val hotel = TestHotel()
    private val values = mutableMapOf<String, String>()
    private val store = object : Store {
        override fun get(key: String) = values[key]
        override fun put(key: String, value: String) { values[key] = value }
        override fun clear() = values.clear()
    }
    private val repository = DeviceRepository(store)

    @After fun stop() = hotel.server.shutdown()

    private fun enrolled() {
        values += mapOf("admin_pin" to "246810", "base_url" to hotel.origin, "token" to "token-1")
    }

    @Test fun configsThatParseConfigRejectsAreNotSaved() {
        val good = hotel.config()
        val origin = hotel.origin
        // Each body breaks one thing the good config has: the edge URL gains a path and query, a
        // channel plays from another host, a content title is only a space, and an app package
        // name loses its dots.
        val broken = listOf(
            good.replace("\"edge_url\":\"$origin\"", "\"edge_url\":\"$origin/edge?x=1\""),
            good.replace("$origin/stream/2.m3u8", "http://elsewhere.example/stream/2.m3u8"),
            good.replace("\"title\":\"Breakfast\"", "\"title\":\" \""),
            good.replace("com.example.gone", "gone"),
        )
        enrolled()
        // The queue replaces TestHotel's own dispatch, so each refresh gets the next enqueued body
        // in order.
        hotel.server.dispatcher = QueueDispatcher()
        for (body in broken) {
            hotel.server.enqueue(MockResponse().setBody(body))
            assertTrue(runCatching { repository.refresh() }.isFailure)
            assertNull(values["config"])
        }
    }

    @Test fun unauthorizedRefreshKeepsOnlyTheAdminPin() {
        enrolled()
        values["config"] = hotel.config()
        hotel.configCode = 401
        val error = runCatching { repository.refresh() }.exceptionOrNull()
        assertEquals("Enrollment revoked. Contact reception to pair this TV again.", error?.message)
        // A 401 clears the token, base_url and saved config alike, leaving only admin_pin.
        assertEquals(mapOf("admin_pin" to "246810"), values.toMap())
    }

    @Test fun corruptSavedConfigReadsAsNull() {
        values["config"] = "{not json"
        assertNull(repository.cachedConfig())
        // Valid JSON with a blank room number reads as null too, so bad JSON is not the only thing
        // cachedConfig refuses.
        values["config"] = hotel.config().replace("\"number\":\"214\"", "\"number\":\"\"")
        assertNull(repository.cachedConfig())
    }
}
