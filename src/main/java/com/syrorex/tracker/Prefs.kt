/*
 * Typed accessors over one private SharedPreferences file for enrolment identity, tracking
 * settings, GNSS source and sync status. Each getter falls back to a default when its key is
 * missing, and each setter writes with apply(), which commits asynchronously. forget removes only
 * the enrolment and sync-status keys, so tracking settings are kept.
 */
package com.syrorex.tracker

import android.content.Context

class Prefs(ctx: Context) {
    private val p = ctx.getSharedPreferences("gp", Context.MODE_PRIVATE)

    companion object {
        // BASE is read on every access, so setting a tracker.base system property at runtime
        // redirects both UPLOAD_URL and ENROLL_URL.
        val BASE get() = System.getProperty("tracker.base") ?: "https://telemetry.example"
        val UPLOAD_URL get() = "$BASE/b"
        val ENROLL_URL get() = "$BASE/enroll"
    }

    /**
     * A missing key reads as an empty string. The ?: also covers the nullable String that
     * getString returns.
     */
    var token: String
        get() = p.getString("token", "") ?: ""
        set(v) = p.edit().putString("token", v).apply()
    var deviceId: String
        get() = p.getString("device", "") ?: ""
        set(v) = p.edit().putString("device", v).apply()
    var label: String
        get() = p.getString("label", "") ?: ""
        set(v) = p.edit().putString("label", v).apply()

    /**
     * The setter clamps to 1–600, so 0 is stored as 1 and 900 as 600. The getter returns the
     * stored value as is.
     */
    var logSeconds: Int
        get() = p.getInt("log", 10)              // time between logged fixes
        set(v) = p.edit().putInt("log", v.coerceIn(1, 600)).apply()
    /**
     * Clamped to 1–240 on write, so 300 is stored as 240.
     */
    var syncMinutes: Int
        get() = p.getInt("sync", 5)              // time between uploads
        set(v) = p.edit().putInt("sync", v.coerceIn(1, 240)).apply()
    var wifiOnly: Boolean
        get() = p.getBoolean("wifiOnly", false)
        set(v) = p.edit().putBoolean("wifiOnly", v).apply()
    // Which GNSS source is used.
    //   "phone" — the phone's own location.
    //   "bt"    — a paired Bluetooth receiver.
    var gnssSource: String
        get() = p.getString("gnss", "phone") ?: "phone"
        set(v) = p.edit().putString("gnss", v).apply()
    var btAddress: String
        get() = p.getString("btAddr", "") ?: ""
        set(v) = p.edit().putString("btAddr", v).apply()
    var btName: String
        get() = p.getString("btName", "") ?: ""
        set(v) = p.edit().putString("btName", v).apply()
    // Accuracy limit, clamped to 1–500.
    var maxAccuracy: Int
        get() = p.getInt("maxAcc", 50)
        set(v) = p.edit().putInt("maxAcc", v.coerceIn(1, 500)).apply()
    var autoStart: Boolean
        get() = p.getBoolean("autoStart", true)
        set(v) = p.edit().putBoolean("autoStart", v).apply()
    // Whether tracking should be running (user intent).
    var running: Boolean
        get() = p.getBoolean("running", false)
        set(v) = p.edit().putBoolean("running", v).apply()

    // True when "bt" is selected and a receiver address has been set.
    fun usingExternal(): Boolean = gnssSource == "bt" && btAddress.isNotBlank()
    var lastSync: Long
        get() = p.getLong("lastSync", 0)
        set(v) = p.edit().putLong("lastSync", v).apply()
    var lastError: String
        get() = p.getString("lastError", "") ?: ""
        set(v) = p.edit().putString("lastError", v).apply()

    fun enrolled() = token.isNotBlank()
    fun forget() = p.edit().remove("token").remove("device").remove("label")
        .remove("lastSync").remove("lastError").apply()
}
