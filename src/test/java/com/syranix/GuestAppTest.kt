/*
 * Drives MainActivity under Robolectric on a landscape 1280x720 dp screen, finding Compose nodes
 * by their visible text, with TestHotel serving both management and edge requests. start fills
 * SecureStore before launching, so most tests open on the enrolled home screen with a saved config
 * and skip pairing. Every helper waits up to 15 seconds for a text before acting, because network
 * replies and recomposition land after the click returns. Tests change TestHotel's codes and names
 * between steps, and the next request sees the new value; this is how the tests reach the refresh,
 * outage and revocation paths.
 */
package com.syranix

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class GuestAppTest {
    /**
     * An empty rule launches no activity itself, which lets start seed the store before
     * ActivityScenario launches MainActivity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val hotel = TestHotel()
    private val store = SecureStore(ApplicationProvider.getApplicationContext<Context>())
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * scenario is unset when a test fails before start; the activity closes before the server
     * shuts down.
     */
    @After fun stop() {
        if (::scenario.isInitialized) scenario.close()
        hotel.server.shutdown()
    }

    private fun start(enrolled: Boolean = true) {
        if (enrolled) {
            // Seeds the keys an enrolled device holds, including a saved config, which the offline
            // test relies on when the server refuses.
            store.put("admin_pin", "246810"); store.put("base_url", hotel.origin)
            store.put("token", "token-1"); store.put("config", hotel.config())
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * fetchSemanticsNodes gives an empty list rather than failing when nothing matches, so shows
     * can poll inside waitUntil and also assert absence.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws once 15 seconds pass without the text appearing, failing the test at that
     * step.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(15_000) { shows(text, substring) }

    /**
     * index chooses among nodes with the same text; the home screen shows "Hotel Information" more
     * than once, and the home test clicks index 1.
     */
    private fun click(text: String, index: Int = 0) {
        waitFor(text)
        compose.onAllNodesWithText(text)[index].performClick()
        compose.waitForIdle()
    }

    /**
     * Finds the editable node whose text includes the label and clears it first, so retyping a
     * field replaces the earlier value instead of appending to it; enrollment does this with
     * Management URL.
     */
    private fun type(label: String, value: String) {
        compose.onNode(hasSetTextAction() and hasText(label)).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
    }

    /**
     * button is "Save PIN" when the PIN is first set and "Unlock" at the gate afterwards.
     */
    private fun enterPin(pin: String, button: String = "Unlock") {
        type("Administrator PIN", pin)
        click(button)
    }

    private fun back() {
        // Goes through the activity's back dispatcher, so registered back handlers run as they
        // would for the remote's back key.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test fun startWithoutConfigShowsEnrollmentAndTheGate() {
        start(enrolled = false)
        waitFor("Room TV enrollment")
        waitFor("Set administrator PIN")
    }

    @Test fun firstPinNeedsSixDigitsThenUnlocks() {
        start(enrolled = false)
        // Five digits are refused; six are accepted and saved under admin_pin as typed.
        enterPin("12345", "Save PIN")
        waitFor("Use at least six digits.")
        enterPin("246810", "Save PIN")
        waitFor("Enroll this TV")
        assertEquals("246810", store.get("admin_pin"))
    }

    @Test fun wrongPinsAreRefusedAndFiveBlockTheGate() {
        start()
        click("Settings")
        waitFor("Administrator settings")
        enterPin("111111")
        waitFor("Incorrect PIN.")
        // One wrong PIN above plus four here makes five. The correct PIN after them is still
        // refused with the lockout message, and settings stay hidden.
        repeat(4) { enterPin("111111") }
        enterPin("246810")
        waitFor("Too many attempts. Wait 30 seconds.")
        assertTrue(!shows("Device settings"))
    }

    /**
     * Three attempts: with no code the form asks for one, an ftp origin is refused, and the HTTP
     * origin then pairs and opens the home screen.
     */
    @Test fun enrollmentPairsAndOpensTheHotelsHome() {
        start(enrolled = false)
        enterPin("246810", "Save PIN")
        type("Management URL", hotel.origin)
        click("Enroll")
        waitFor("Enter pairing code and device name")
        type("Management URL", "ftp://${hotel.server.hostName}")
        type("Enrollment code", "4711")
        click("Enroll")
        waitFor("Enter a valid HTTP(S) management origin without credentials")
        type("Management URL", hotel.origin)
        click("Enroll")
        waitFor("Welcome")
        waitFor("Hotel Aurora  ·  Room 214")
        assertEquals("token-1", store.get("token"))
        // readUtf8 drains the recorded body, so it can be checked only once per request.
        assertTrue(hotel.requests.first { it.path == "/api/v1/devices/pair" }.body.readUtf8().contains("\"code\":\"4711\""))
    }

    @Test fun homeShowsTheHotelAndItsTabsAndBackReturnsHome() {
        start()
        waitFor("Welcome")
        waitFor("Hotel Aurora")
        compose.onNodeWithContentDescription("Hotel logo").assertExists()
        click("Hotel Information", 1)
        waitFor("Served from seven.")
        click("Apps")
        waitFor("Gone")
        back()
        waitFor("Welcome")
    }

    @Test fun liveTvListsChannelsByIdAndPlaysTheChosenOne() {
        start()
        click("Live TV")
        waitFor("7 · News")
        // TestHotel lists News (id 2, number 7) before Movies (id 1, number 5); Movies must still
        // be drawn higher, with the smaller top.
        val tops = listOf("5 · Movies", "7 · News").map { compose.onAllNodesWithText(it)[0].fetchSemanticsNode().boundsInRoot.top }
        assertTrue(tops[0] < tops[1])
        click("5 · Movies")
        // The stream body is not a playlist, so only the starting message is checked.
        waitFor("Starting local channel…")
    }

    @Test fun playbackAsksTheEdgeWithTheTokenAndRetriesAfterAnError() {
        start()
        click("Live TV")
        click("7 · News")
        compose.waitUntil(15_000) { hotel.paths().contains("/stream/2.m3u8") }
        assertEquals("Bearer token-1", hotel.requests.first { it.path == "/stream/2.m3u8" }.getHeader("Authorization"))
        // The fake stream cannot play, which brings up Retry; a second request for the same stream
        // shows the retry reached the edge.
        click("Retry playback")
        compose.waitUntil(15_000) { hotel.paths().count { it == "/stream/2.m3u8" } >= 2 }
        click("Back")
        waitFor("5 · Movies")
    }

    @Test fun guideShowsHotelTimesAndPlaysTheEntrysChannel() {
        start()
        click("Guide")
        // Starts of 09:00Z and 11:00Z read as 18:00 and 20:00 in the config's Asia/Tokyo zone,
        // UTC+9; the unparseable "soon" and "later" are shown as given.
        waitFor("Wed 18:00 – Wed 20:00  Evening film")
        waitFor("soon – later  Late news")
        click("Wed 18:00 – Wed 20:00  Evening film")
        waitFor("Starting local channel…")
        // The film's channel_id is 1, so choosing it starts Movies.
        waitFor("5 · Movies")
    }

    @Test fun guideThatTheEdgeRefusesSaysItIsUnavailable() {
        hotel.guideCode = 503
        start()
        click("Guide")
        // Substring match, because the shown text may carry more than this sentence.
        waitFor("Program guide is unavailable.", substring = true)
    }

    @Test fun hotelInformationShowsTheContents() {
        start()
        click("Hotel Information")
        waitFor("Breakfast")
        waitFor("Served from seven.")
    }

    @Test fun appsStartsAnInstalledAppAndReportsAMissingOne() {
        val component = ComponentName("com.example.player", "com.example.player.Main")
        // Only com.example.player is registered as a launcher activity in Robolectric's package
        // manager, so Gone stays uninstalled.
        val packages = shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager)
        packages.addActivityIfNotPresent(component)
        packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        start()
        click("Apps")
        click("Player")
        // nextStartedActivity returns the intent the activity started, to check which package the
        // launch targeted.
        scenario.onActivity { assertEquals("com.example.player", shadowOf(it).nextStartedActivity.component?.packageName) }
        click("Gone")
        waitFor("Gone is not installed.")
    }

    @Test fun settingsRefreshAndResetBehindThePin() {
        start()
        click("Settings")
        enterPin("246810")
        waitFor("Device settings")
        waitFor("Management: ${hotel.origin}")
        // The server-side rename shows only after an explicit refresh. The 500 that follows must
        // keep the renamed saved config on screen.
        hotel.hotelName = "Hotel Borealis"
        click("Refresh configuration")
        waitFor("Hotel Borealis  ·  Room 214")
        hotel.configCode = 500
        click("Refresh configuration")
        waitFor("Service unavailable (HTTP 500). Saved hotel settings are retained.")
        assertTrue(shows("Hotel Borealis  ·  Room 214"))
        click("Reset enrollment")
        // Reset needs a second confirmation and removes the PIN as well, returning to first-run
        // enrollment.
        click("Confirm: remove room enrollment and local PIN")
        waitFor("Room TV enrollment")
        waitFor("Set administrator PIN")
        assertNull(store.get("admin_pin"))
    }

    @Test fun offlineStartKeepsTheSavedLauncherAndRevocationKeepsThePin() {
        // A 503 on the start refresh leaves the saved config in use. The later 401 removes the
        // token, keeps the PIN and asks for enrollment again.
        hotel.configCode = 503
        start()
        waitFor("Offline. Showing the last saved playlist.", substring = true)
        waitFor("Welcome")
        hotel.configCode = 401
        click("Settings")
        enterPin("246810")
        click("Refresh configuration")
        waitFor("Enrollment revoked. Contact reception to pair this TV again.")
        waitFor("Enroll this TV")
        assertNull(store.get("token"))
        assertEquals("246810", store.get("admin_pin"))
    }

    @Test fun startRefreshSendsOneHeartbeatAndAutoPlayStartsTheFirstChannel() {
        hotel.autoPlay = true
        start()
        compose.waitUntil(15_000) { hotel.paths().contains("/api/v1/device/heartbeat") }
        // single fails if the start refresh sent more than one heartbeat, or none.
        val heartbeat = hotel.requests.single { it.path == "/api/v1/device/heartbeat" }
        assertEquals("Bearer token-1", heartbeat.getHeader("Authorization"))
        assertTrue(heartbeat.body.readUtf8().contains("app_version"))
        waitFor("Starting local channel…")
        // Movies, number 5, comes first in screen order even though TestHotel lists it second.
        waitFor("5 · Movies")
    }
}
