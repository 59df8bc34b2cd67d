/*
 * Keeps a per-device trial or activation status in private SharedPreferences and turns it into a
 * LicenseState that says how much of a 30-day trial remains and whether the player is locked.
 * currentLocalState reads only what is stored, while refresh first asks the remote endpoint, saves
 * any accepted status and server timestamps with the monotonic clock reading at sync time, and
 * then builds the same state. Both call ensureTrialStarted first, so a local trial start always
 * exists. refresh does blocking HTTP, so Android requires it to run off the main thread.
 */
package com.talredor.player.license

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class PlayerLicenseManager(
    private val context: Context,
    private val endpointUrl: String
) {
    companion object {
        const val STATUS_TRIAL = "trial"
        const val STATUS_ACTIVE = "active"

        private const val PREF_NAME = "player_license"
        private const val KEY_STATUS = "status"
        private const val KEY_TRIAL_STARTED_AT = "trial_started_at"
        private const val KEY_REMOTE_FIRST_SEEN_MS = "remote_first_seen_ms"
        private const val KEY_REMOTE_SERVER_NOW_MS = "remote_server_now_ms"
        private const val KEY_REMOTE_SYNC_ELAPSED_MS = "remote_sync_elapsed_ms"
        /**
         * 30 days is 2,592,000,000 ms.
         */
        private val TRIAL_MS = TimeUnit.DAYS.toMillis(30)
        /**
         * Every "ANDROIDID" substring is replaced by the URL-encoded device id in paymentQrUrl.
         */
        private const val PAYMENT_QR_TEMPLATE =
            "https://api.vietqr.io/image/970436-0000000000-TEMPLATE_ID.jpg?accountName=JOHN%20DOE&amount=550000&addInfo=ANDROIDID"
    }

    /**
     * trialRemainingMs is clamped to zero or more, and locked is computed before that clamp.
     */
    data class LicenseState(
        val deviceId: String,
        val status: String,
        val trialRemainingMs: Long,
        val locked: Boolean,
        val paymentQrUrl: String,
        val message: String
    )

    private data class RemoteLicense(
        val status: String,
        val firstSeenMs: Long,
        val serverNowMs: Long
    )

    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    /**
     * If ANDROID_ID is null or blank, the fallback includes the current time, so it stays fixed
     * for one manager instance but differs between instances.
     */
    private val deviceId: String by lazy { readAndroidId() }

    fun currentLocalState(): LicenseState {
        ensureTrialStarted()
        val localStatus = prefs.getString(KEY_STATUS, STATUS_TRIAL) ?: STATUS_TRIAL
        return buildState(localStatus, "Dang kiem tra kich hoat...")
    }

    fun refresh(): LicenseState {
        ensureTrialStarted()
        val remote = fetchRemoteLicense()
        if (remote != null) {
            // Any other remote status is ignored, and earlier stored values are kept. A
            // firstSeenMs of 0 is still stored, which sends trialRemainingMs back to the local
            // clock.
            if (remote.status == STATUS_ACTIVE || remote.status == STATUS_TRIAL) {
                prefs.edit()
                    .putString(KEY_STATUS, remote.status)
                    .putLong(KEY_REMOTE_FIRST_SEEN_MS, remote.firstSeenMs)
                    .putLong(KEY_REMOTE_SERVER_NOW_MS, remote.serverNowMs)
                    .putLong(KEY_REMOTE_SYNC_ELAPSED_MS, SystemClock.elapsedRealtime())
                    .apply()
            }
        }
        val status = prefs.getString(KEY_STATUS, STATUS_TRIAL) ?: STATUS_TRIAL
        // The branches are checked in order: an active status wins even with no endpoint, and a
        // blank endpoint is reported before a failed fetch.
        val message = when {
            status == STATUS_ACTIVE -> "Thiet bi da kich hoat."
            endpointUrl.isBlank() -> "Chua cau hinh Google Apps Script URL."
            remote == null -> "Khong ket noi duoc may chu kich hoat."
            else -> "Dang dung thu."
        }
        return buildState(status, message)
    }

    private fun buildState(status: String, message: String): LicenseState {
        val remaining = trialRemainingMs()
        // An active device is never locked. A trial is locked at exactly 0 ms remaining or less.
        val locked = status != STATUS_ACTIVE && remaining <= 0L
        return LicenseState(
            deviceId = deviceId,
            status = status,
            trialRemainingMs = remaining.coerceAtLeast(0L),
            locked = locked,
            paymentQrUrl = paymentQrUrl(deviceId),
            message = message
        )
    }

    private fun ensureTrialStarted() {
        if (prefs.getLong(KEY_TRIAL_STARTED_AT, 0L) == 0L) {
            prefs.edit()
                .putLong(KEY_TRIAL_STARTED_AT, System.currentTimeMillis())
                .putString(KEY_STATUS, STATUS_TRIAL)
                .apply()
        }
    }

    private fun trialRemainingMs(): Long {
        val serverFirstSeen = prefs.getLong(KEY_REMOTE_FIRST_SEEN_MS, 0L)
        val serverNow = prefs.getLong(KEY_REMOTE_SERVER_NOW_MS, 0L)
        val syncElapsed = prefs.getLong(KEY_REMOTE_SYNC_ELAPSED_MS, 0L)
        // Prefer the server clock, advanced by the monotonic time since the last sync.
        if (serverFirstSeen > 0L && serverNow > 0L && syncElapsed > 0L) {
            // Example: first seen at day 0, server now at day 10 at sync, and 2 days since sync
            // give 30 - 12 = 18 days left.
            val elapsedSinceSync = (SystemClock.elapsedRealtime() - syncElapsed).coerceAtLeast(0L)
            val estimatedServerNow = serverNow + elapsedSinceSync
            return TRIAL_MS - (estimatedServerNow - serverFirstSeen)
        }
        // ensureTrialStarted has already stored this key, so the default is rarely used. This path
        // follows the device wall clock, so changing that clock moves the result.
        val start = prefs.getLong(KEY_TRIAL_STARTED_AT, System.currentTimeMillis())
        val elapsed = System.currentTimeMillis() - start
        return TRIAL_MS - elapsed
    }

    private fun fetchRemoteLicense(): RemoteLicense? {
        if (endpointUrl.isBlank()) {
            return null
        }
        // Timeouts, HTTP errors raised by inputStream, and malformed JSON all produce null.
        return runCatching {
            // Appending "?" assumes endpointUrl carries no query string of its own.
            val requestUrl = "$endpointUrl?action=register&deviceId=${urlEncode(deviceId)}"
            val connection = (URL(requestUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 7000
                readTimeout = 7000
                useCaches = false
            }
            connection.inputStream.use { input ->
                val text = InputStreamReader(input, Charsets.UTF_8).buffered().readText()
                val json = JSONObject(text)
                RemoteLicense(
                    status = json.optString("status", STATUS_TRIAL).lowercase(Locale.ROOT),
                    firstSeenMs = json.optLong("firstSeenMs", 0L),
                    serverNowMs = json.optLong("serverNowMs", System.currentTimeMillis())
                )
            }
        }.getOrNull()
    }

    private fun readAndroidId(): String {
        val value = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return value?.takeIf { it.isNotBlank() } ?: ("unknown_" + System.currentTimeMillis())
    }

    private fun paymentQrUrl(androidId: String): String {
        return PAYMENT_QR_TEMPLATE.replace("ANDROIDID", urlEncode(androidId))
    }

    private fun urlEncode(value: String): String {
        // This is form encoding, so spaces become "+".
        return URLEncoder.encode(value, "UTF-8")
    }
}
