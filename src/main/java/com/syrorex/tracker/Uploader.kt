package com.syrorex.tracker

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Sends the stored fixes to the telemetry server, oldest first, in batches. */
object Uploader {
    /** True when all is sent or the device isn't enrolled; false after a failed request. */
    suspend fun drain(ctx: Context): Boolean {
        val prefs = Prefs(ctx)
        if (!prefs.enrolled()) return true
        val dao = Db.get(ctx).fixes()
        while (true) {
            val batch = dao.oldest(500)
            if (batch.isEmpty()) break
            val error = send(batch, prefs.token)
            if (error != null) {
                prefs.lastError = error
                return false
            }
            dao.clearUpTo(batch.maxOf { it.id })
        }
        prefs.lastSync = System.currentTimeMillis()
        prefs.lastError = ""
        return true
    }

    // Null after a 2xx reply, else the message to show.
    private fun send(batch: List<Fix>, token: String): String? {
        val body = JSONArray(batch.map {
            JSONObject().put("t", it.t).put("lat", it.lat).put("lon", it.lon).put("alt", it.alt)
                .put("spd", it.spd).put("brg", it.brg).put("acc", it.acc).put("bat", it.bat)
                .put("src", it.src).put("sats", it.sats).put("hdop", it.hdop).put("fixq", it.fixq)
        }).toString()

        val c = (URL(Prefs.UPLOAD_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
        return try {
            c.outputStream.use { it.write(body.toByteArray()) }
            val status = c.responseCode
            if (status in 200..299) return null
            runCatching { JSONObject(c.errorStream.bufferedReader().readText()).optString("error") }
                .getOrNull().orEmpty().ifBlank { "Upload failed (server returned $status)" }
        } catch (e: Exception) {
            e.message ?: "Network error"
        } finally {
            c.disconnect()
        }
    }
}
