package com.syrorex.tracker

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.*
import java.text.DateFormat
import kotlinx.coroutines.*

class MainActivity : Activity() {
    private val scope = MainScope()
    private lateinit var prefs: Prefs

    private fun <T : View> v(id: Int): T = findViewById(id)!!
    private fun number(id: Int) = v<EditText>(id).text.toString().toIntOrNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = Prefs(this)
        showSettings()
        v<View>(R.id.enrol).setOnClickListener {
            val code = v<EditText>(R.id.code).text.toString()
            scope.launch {
                try {
                    withContext(Dispatchers.IO) { Enroll.redeem(code, prefs) }
                } catch (e: Enroll.Failed) {
                    prefs.lastError = e.message.orEmpty()
                }
                refresh()
            }
        }
        v<View>(R.id.forget).setOnClickListener { prefs.forget(); refresh() }
        v<View>(R.id.save).setOnClickListener {
            number(R.id.logSeconds)?.let { prefs.logSeconds = it }
            number(R.id.syncMinutes)?.let { prefs.syncMinutes = it }
            number(R.id.maxAccuracy)?.let { prefs.maxAccuracy = it }
            prefs.wifiOnly = v<CheckBox>(R.id.wifiOnly).isChecked
            prefs.autoStart = v<CheckBox>(R.id.autoStart).isChecked
            showSettings()
            refresh()
        }
        v<View>(R.id.receiver).setOnClickListener {
            val devices = NmeaSource(this).paired()
            val names = listOf(getString(R.string.phone_gps)) + devices.map { "${it.first} (${it.second})" }
            AlertDialog.Builder(this).setItems(names.toTypedArray()) { _, i ->
                prefs.gnssSource = if (i == 0) "phone" else "bt"
                devices.getOrNull(i - 1)?.let { (name, address) -> prefs.btName = name; prefs.btAddress = address }
                refresh()
            }.show()
        }
        v<View>(R.id.toggle).setOnClickListener {
            if (prefs.running) {
                prefs.running = false
                stopService(Intent(this, TrackerService::class.java))
                refresh()
            } else {
                val missing = missingPermissions()
                if (missing.isEmpty()) startTracking() else requestPermissions(missing.toTypedArray(), 1)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun showSettings() {
        v<EditText>(R.id.logSeconds).setText("${prefs.logSeconds}")
        v<EditText>(R.id.syncMinutes).setText("${prefs.syncMinutes}")
        v<EditText>(R.id.maxAccuracy).setText("${prefs.maxAccuracy}")
        v<CheckBox>(R.id.wifiOnly).isChecked = prefs.wifiOnly
        v<CheckBox>(R.id.autoStart).isChecked = prefs.autoStart
    }

    private fun missingPermissions() = listOfNotNull(ACCESS_FINE_LOCATION,
        BLUETOOTH_CONNECT.takeIf { Build.VERSION.SDK_INT >= 31 && prefs.usingExternal() },
        POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= 33 },
    ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, results: IntArray) {
        // Tracking runs without notifications, not without location or Bluetooth.
        if (missingPermissions().all { it == POST_NOTIFICATIONS }) startTracking() else refresh()
    }

    private fun startTracking() {
        prefs.running = true
        startForegroundService(Intent(this, TrackerService::class.java))
        refresh()
    }

    private fun refresh() = scope.launch {
        val pending = withContext(Dispatchers.IO) { Db.get(this@MainActivity).fixes().pending() }
        val receiver = TrackerService.nmea?.takeIf { prefs.usingExternal() }
        v<TextView>(R.id.status).text = listOfNotNull(
            if (prefs.enrolled()) getString(R.string.enrolled, prefs.label, prefs.deviceId)
            else getString(R.string.not_enrolled),
            getString(if (prefs.running) R.string.running else R.string.stopped),
            getString(R.string.source, if (prefs.usingExternal()) "${prefs.btName} (${prefs.btAddress})"
                else getString(R.string.phone_gps)),
            getString(R.string.pending, pending),
            getString(R.string.last_sync, if (prefs.lastSync == 0L) getString(R.string.never)
                else DateFormat.getDateTimeInstance().format(prefs.lastSync)),
            prefs.lastError.takeIf { it.isNotEmpty() }?.let { getString(R.string.last_error, it) },
            receiver?.run { if (connected) getString(R.string.receiver_up, lastQuality, lastSats)
                else getString(R.string.receiver_down, lastError) },
        ).joinToString("\n")
        v<Button>(R.id.toggle).setText(if (prefs.running) R.string.stop else R.string.start)
    }
}
