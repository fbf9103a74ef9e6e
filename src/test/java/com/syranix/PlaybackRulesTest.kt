/*
 * Unit tests of PlaybackPolicy's URL rules and of PlaybackSession's forwarding to a StreamEngine.
 */
package com.syranix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRulesTest {
    @Test fun originRefusesUserInfoQueryFragmentAndOtherSchemes() {
        // origin keeps scheme, host and port and drops the path; each refused input below doubles
        // as the assertion message.
        assertEquals("https://edge.hotel:8443", PlaybackPolicy.origin("https://edge.hotel:8443/x"))
        listOf("http://user:pw@edge.hotel", "http://edge.hotel/?a=1", "http://edge.hotel/#top", "ftp://edge.hotel", "not a url")
            .forEach { assertNull(it, PlaybackPolicy.origin(it)) }
    }

    @Test fun allowedNeedsTheEdgesOriginAndAStreamPath() {
        assertTrue(PlaybackPolicy.allowed("http://edge.hotel", "http://edge.hotel/stream/1.m3u8"))
        assertFalse(PlaybackPolicy.allowed("http://edge.hotel", "http://other.hotel/stream/1.m3u8"))
        assertFalse(PlaybackPolicy.allowed("http://edge.hotel", "http://edge.hotel/vod/1.m3u8"))
        assertFalse(PlaybackPolicy.allowed("ftp://edge.hotel", "ftp://edge.hotel/stream/1.m3u8"))
        // Dot segments are resolved before the /stream/ check. ../vod leaves the stream folder and
        // is refused, even when percent-encoded, while hd/../1.m3u8 stays inside and passes.
        assertFalse(PlaybackPolicy.allowed("http://edge.hotel", "http://edge.hotel/stream/../vod/1.m3u8"))
        assertFalse(PlaybackPolicy.allowed("http://edge.hotel", "http://edge.hotel/stream/%2e%2e/vod/1.m3u8"))
        assertTrue(PlaybackPolicy.allowed("http://edge.hotel", "http://edge.hotel/stream/hd/../1.m3u8"))
    }

    @Test fun sessionForwardsUntilClosedAndReleasesOnce() {
        val calls = mutableListOf<String>()
        val session = PlaybackSession(object : StreamEngine {
            override fun start() { calls += "start" }
            override fun stop() { calls += "stop" }
            override fun release() { calls += "release" }
        })
        // background forwards stop, foreground forwards start and close forwards release. After
        // close nothing reaches the engine, so the second close releases nothing.
        session.background(); session.foreground(); session.close()
        session.close(); session.foreground(); session.background()
        assertEquals(listOf("stop", "start", "release"), calls)
    }
}
