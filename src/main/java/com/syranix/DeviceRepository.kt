/*
 * Enrolls a room device with a pairing code, then downloads, validates and caches its hotel
 * configuration, which guide and defaultLiveChannel read back. Base URL, token and config live in
 * the shared Store. A generation counter guarded by stateLock lets enroll and reset invalidate
 * refreshes already in flight. Enrollment must come first, because the other network calls need
 * the stored base_url or token.
 */
package com.syranix

import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Room-device client. A newer enrollment generation prevents old responses from committing. */
class DeviceRepository(private val store: Store) {
    private val stateLock = Any()
    /**
     * Enroll and reset increment this; refresh compares it with the value it started with.
     */
    private var generation = 0
    private val gson = Gson()
    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful and request reports the
     * service as unavailable.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()

    fun enroll(base: String, code: String, name: String): DeviceConfig {
        require(code.isNotBlank() && name.isNotBlank()) { "Enter pairing code and device name" }
        val address = PlaybackPolicy.origin(base)
            ?: throw IllegalArgumentException("Enter a valid HTTP(S) management origin without credentials")
        // Pairing is sent unauthenticated because no token exists yet.
        val data = gson.fromJson(request("$address/api/v1/devices/pair", gson.toJson(mapOf("code" to code, "name" to name)), authenticated = false), Pairing::class.java)
        require(data.token.isNotBlank()) { "Management returned an invalid enrollment" }
        synchronized(stateLock) {
            // Incrementing here makes any refresh started under the old enrollment fail its epoch
            // check.
            generation++
            store.put("base_url", address)
            store.put("token", data.token)
        }
        return refresh()
    }

    fun refresh(): DeviceConfig {
        // The address and generation are read together under the lock, so the epoch matches the
        // address used.
        val (address, epoch) = synchronized(stateLock) { (store.get("base_url") ?: throw IllegalStateException("Enroll this TV first")) to generation }
        val body = request("$address/api/v1/device/config")
        val data = parseConfig(body)
        synchronized(stateLock) {
            // If enroll or reset ran during the download, the body is dropped rather than
            // overwriting newer state.
            if (epoch != generation) throw IllegalStateException("Enrollment changed during configuration refresh")
            store.put("config", body)
        }
        return data
    }

    /**
     * Returns null when nothing is stored or the stored body fails parseConfig.
     */
    fun cachedConfig() = store.get("config")?.let { runCatching { parseConfig(it) }.getOrNull() }

    private fun parseConfig(body: String): DeviceConfig {
        val data = gson.fromJson(body, DeviceConfig::class.java)
        require(data.hotel.name.isNotBlank() && data.room.number.isNotBlank()) { "Invalid hotel configuration" }
        require(PlaybackPolicy.origin(data.edge_url) != null) { "Invalid hotel edge" }
        // Each channel's playback_url is checked against edge_url; an empty channel list passes.
        require(data.channels.all { PlaybackPolicy.allowed(data.edge_url, it.playback_url) }) { "Channel source must use this hotel's edge" }
        // Package names need two or more dot-separated runs of letters, digits or underscores:
        // com.example passes, example fails.
        require(data.contents.all { it.title.isNotBlank() } && data.apps.all { it.package_name.matches(Regex("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+")) }) { "Invalid hotel content or application" }
        return data
    }

    /** The first channel in Live TV's order (by id) of the saved config, or null. */
    fun defaultLiveChannel(): Channel? = cachedConfig()?.channels?.minByOrNull { it.id }

    fun guide(): List<GuideEntry> {
        val hotelConfig = cachedConfig() ?: throw IllegalStateException("Hotel configuration unavailable")
        // The guide comes from the hotel edge; as a non-authoritative call, a 401 there keeps the
        // enrollment.
        val body = request("${hotelConfig.edge_url.trimEnd('/')}/guide", authoritative = false)
        val parsed = gson.fromJson(body, Array<GuideEntry>::class.java).toList()
        store.put("guide", body)
        return parsed
    }

    /**
     * Does nothing when no base_url is stored.
     */
    fun heartbeat() { store.get("base_url")?.let { request("$it/api/v1/device/heartbeat", "{\"app_version\":\"0.1.0\"}") } }

    private fun request(url: String, json: String? = null, authenticated: Boolean = true, authoritative: Boolean = true): String {
        val builder = Request.Builder().url(url)
        if (authenticated) builder.header("Authorization", "Bearer ${store.get("token") ?: throw IllegalStateException("Enroll this TV first")}")
        json?.let { builder.post(it.toRequestBody("application/json".toMediaType())) }
        client.newCall(builder.build()).execute().use {
            // A 401 from an authoritative call is treated as revocation. All state is wiped except
            // admin_pin, which is read first and written back.
            if (it.code == 401 && authenticated) {
                if (!authoritative) throw IllegalStateException("Hotel server access is pending or unavailable. Try again shortly; room enrollment is retained.")
                val pin = store.get("admin_pin")
                reset(); pin?.let { saved -> store.put("admin_pin", saved) }
                throw IllegalStateException("Enrollment revoked. Contact reception to pair this TV again.")
            }
            if (!it.isSuccessful) throw IllegalStateException("Service unavailable (HTTP ${it.code}). Saved hotel settings are retained.")
            return it.body?.string() ?: throw IllegalStateException("Empty service response")
        }
    }

    /**
     * Wipes the whole store and increments generation, so in-flight refreshes cannot commit.
     */
    fun reset() { synchronized(stateLock) { generation++; store.clear() } }
    private data class Pairing(val token: String)
}
