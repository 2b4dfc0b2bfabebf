package com.syrorex.tracker

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Redeems an enrolment code for a device token.
 */
object Enroll {

    class Failed(msg: String) : Exception(msg)

    /**
     * Throws [Failed] carrying the server's own error message, or the
     * network error's message if the request itself fails.
     */
    fun redeem(code: String, prefs: Prefs) {
        val body = JSONObject().put("code", code.trim()).toString()

        val c = (URL(Prefs.ENROLL_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            c.outputStream.use { it.write(body.toByteArray()) }

            // Reading responseCode sends the request, so the body must be written first.
            val status = c.responseCode
            val ok = status in 200..299
            // Error responses are read from errorStream; either stream may be null, which yields
            // an empty text.
            val text = (if (ok) c.inputStream else c.errorStream)
                ?.bufferedReader()?.readText().orEmpty()

            if (!ok) {
                // Prefer the server's own {"error":…} message when there is one.
                val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()
                // A blank or unparsable error body falls back to a message with the status code,
                // e.g. "server returned 403".
                throw Failed(msg.orEmpty().ifBlank { "Could not enrol (server returned $status)" })
            }

            val j = JSONObject(text)
            // getString throws when "token" is absent, so a 2xx reply without a token becomes
            // Failed and no prefs are changed.
            prefs.token = j.getString("token")
            prefs.deviceId = j.optString("device")
            prefs.label = j.optString("label")
            prefs.lastError = ""
        } catch (e: Failed) {
            throw e
        } catch (e: Exception) {
            throw Failed(e.message ?: "Network error")
        } finally {
            // Runs on success and on every failure path.
            c.disconnect()
        }
    }
}
