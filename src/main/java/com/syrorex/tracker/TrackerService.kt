package com.syrorex.tracker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import androidx.work.*
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.*

/** Logs fixes from the phone's GPS or the paired receiver into the database and schedules uploads. */
class TrackerService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var prefs: Prefs
    private var listener: LocationListener? = null
    @Volatile private var lastLogged = 0L

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        val external = prefs.usingExternal()
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.tracking), NotificationManager.IMPORTANCE_LOW))
        val note = Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.tracking)).build()
        if (Build.VERSION.SDK_INT < 29) startForeground(1, note)
        else startForeground(1, note, if (external) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)

        if (external) {
            nmea = NmeaSource(this).apply {
                start(prefs.btAddress, scope) {
                    log(Fix(0, it.timeMs, it.lat, it.lon, it.alt, it.speedMs, it.bearing, it.accuracy,
                        battery(), "bt", it.sats, it.hdop, it.quality))
                }
            }
        } else try {
            listener = LocationListener {
                log(Fix(0, it.time, it.latitude, it.longitude, if (it.hasAltitude()) it.altitude else null,
                    if (it.hasSpeed()) it.speed else null, if (it.hasBearing()) it.bearing else null,
                    if (it.hasAccuracy()) it.accuracy else null, battery(), "phone"))
            }
            getSystemService(LocationManager::class.java)!!.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, prefs.logSeconds * 1000L, 0f, listener!!, Looper.getMainLooper())
        } catch (e: SecurityException) {
            prefs.lastError = "Location permission missing"
        }
    }

    private fun log(fix: Fix) {
        if ((fix.acc ?: 0f) > prefs.maxAccuracy || fix.t - lastLogged < prefs.logSeconds * 1000L) return
        lastLogged = fix.t
        scope.launch {
            val dao = Db.get(this@TrackerService).fixes()
            dao.add(fix)
            dao.trimTo(MAX_ROWS)
            // One pending upload at a time: periodic work can't go below 15 minutes.
            val network = if (prefs.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
            val sync = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setInitialDelay(prefs.syncMinutes.toLong(), TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(network).build()).build()
            WorkManager.getInstance(this@TrackerService).enqueueUniqueWork(SYNC, ExistingWorkPolicy.KEEP, sync)
        }
    }

    private fun battery() = getSystemService(BatteryManager::class.java)!!
        .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).takeIf { it in 0..100 }

    override fun onDestroy() {
        nmea?.stop()
        nmea = null
        listener?.let { getSystemService(LocationManager::class.java)!!.removeUpdates(it) }
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val SYNC = "sync"
        const val MAX_ROWS = 50_000 // rows kept while offline, the newest
        private const val CHANNEL = "tracking"
        @Volatile var nmea: NmeaSource? = null // the running receiver, for the status
            private set
    }
}
