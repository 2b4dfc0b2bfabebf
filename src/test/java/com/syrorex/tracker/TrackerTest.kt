package com.syrorex.tracker

import android.Manifest.permission.*
import android.bluetooth.BluetoothAdapter
import android.content.*
import android.database.sqlite.SQLiteDatabase
import android.location.*
import android.os.Looper
import android.widget.*
import androidx.work.*
import androidx.work.WorkInfo.State.*
import androidx.work.impl.WorkManagerImpl
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

const val ADDR = "00:11:22:33:44:55"
val app get() = RuntimeEnvironment.getApplication()
val prefs get() = Prefs(app)
fun rows() = runBlocking { Db.get(app).fixes().oldest(99) }

fun waitFor(done: () -> Boolean) {
    repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(20) }
    throw AssertionError("timed out")
}

/** stubs/TelemetryServer.java, started as the README starts it; reads what it prints. */
val standIn by lazy {
    val port = ServerSocket(0).use { it.localPort }
    val server = ProcessBuilder("java", "stubs/TelemetryServer.java", "$port", "ABC=Van 7").start()
    Runtime.getRuntime().addShutdownHook(Thread(server::destroy))
    System.setProperty("tracker.base", "http://127.0.0.1:$port")
    server.inputStream.bufferedReader().apply { readLine() } // once it listens
}

@RunWith(RobolectricTestRunner::class)
class TrackerTest {
    private val service = ComponentName(app, TrackerService::class.java)

    @Before fun setUp() {
        // Robolectric keeps its class loader across tests: these would hold an earlier test's files.
        for ((c, f) in listOf(Db::class to "inst", WorkManagerImpl::class to "sDefaultInstance",
            WorkManagerImpl::class to "sDelegatedInstance")) c.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT, POST_NOTIFICATIONS)
        standIn
    }

    // Pairs "GNSS"; its socket is the one that the app connects.
    private fun pairReceiver() = ShadowBluetoothDevice.newInstance(ADDR).let { device ->
        shadowOf(device).setName("GNSS")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).run { setEnabled(true); setBondedDevices(setOf(device)) }
        device.createRfcommSocketToServiceRecord(UUID.randomUUID())
    }

    // Runs SyncWorker through WorkManager until it ends or retries.
    private fun sync(vararg times: Long): WorkInfo.State {
        runBlocking { times.forEach { Db.get(app).fixes().add(Fix(0, it, 1.0, 2.0, null, null, null, 3f, 50)) } }
        val request = OneTimeWorkRequest.from(SyncWorker::class.java)
        WorkManager.getInstance(app).enqueue(request)
        val info = { WorkManager.getInstance(app).getWorkInfoById(request.id).get()!! }
        waitFor { info().state.isFinished || info().runAttemptCount > 0 && info().state == ENQUEUED }
        return info().state
    }

    @Test fun syncWorkerMovesRowsToServer() {
        Enroll.redeem("ABC", prefs)
        assertEquals(SUCCEEDED, sync(1000, 2000, 3000))
        assertTrue(rows().isEmpty() && prefs.lastSync > 0)
        assertTrue(standIn.readLine().endsWith(": 3 fixes, t 1000..3000"))
    }

    @Test fun unknownTokenKeepsRowsAndRetries() {
        prefs.token = "stale"
        assertEquals(ENQUEUED, sync(1000))
        assertEquals(1 to "unknown token", rows().size to prefs.lastError)
    }

    private fun gps(time: Long, accuracy: Float) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.time = time
            it.elapsedRealtimeNanos = time * 4_000_000 // spaced beyond the shadow's own interval check
            it.accuracy = accuracy
        })

    @Test fun phoneFixesAreFilteredLoggedAndSynced() {
        buildService(TrackerService::class.java).create()
        gps(90_000, 80f) // above the 50 m limit
        gps(100_000, 5f)
        gps(105_000, 5f) // under the 10 s interval
        gps(110_000, 5f)
        waitFor { rows().size == 2 }
        Thread.sleep(300)
        assertEquals(listOf(100_000L, 110_000L), rows().map { it.t }.sorted())
        assertEquals("phone" to 1, rows()[0].src to WorkManager.getInstance(app).getWorkInfosForUniqueWork(TrackerService.SYNC).get().size)
    }

    @Test fun receiverSentencesAreParsedAndLogged() {
        prefs.apply { gnssSource = "bt"; btAddress = ADDR }
        val feeder = shadowOf(pairReceiver()).inputStreamFeeder
        buildService(TrackerService::class.java).create()
        feeder.write(("\$GPGGA,123510,4807.038,N,01131.000,E,0,8,0.9,5,M,0,M,,\n" + // no fix
            "\$GPRMC,123519,A,4807.038,N,01131.000,E,10.0,84.4,010120,3.1,W\n" +
            "\$GPGGA,123520,4807.038,S,01131.000,W,4,8,2.0,5,M,0,M,,\n\$GPRMC,123521,V,,,,,,,230394\n" +
            "\$GPGGA,123530,4807.038,N,01131.000,E,1,7,1.2,5,M,0,M,,\n").toByteArray())
        waitFor { rows().size == 2 }
        val (rtk, plain) = rows().sortedByDescending { it.fixq }
        assertEquals(listOf("bt", 8, 2.0, 4), listOf(rtk.src, rtk.sats, rtk.hdop, rtk.fixq))
        assertEquals(listOf(-48.1173, -11.5167, 5.1444, 0.3), listOf(rtk.lat, rtk.lon, rtk.spd!!, rtk.acc!!).map { Math.round(it.toDouble() * 1e4) / 1e4 })
        assertEquals(null to 3f, plain.spd to plain.acc) // the void RMC cleared speed
    }

    @Test fun bootStartsServiceOnlyWhenRunningAndAutoStart() {
        val boot = { BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED)); shadowOf(app).nextStartedService?.component }
        assertNull(boot())
        prefs.running = true
        prefs.autoStart = false
        assertNull(boot())
        prefs.autoStart = true
        assertEquals(service, boot())
    }

    @Test fun migrationKeepsVersion1Rows() {
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("syrorex.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE fixes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, t INTEGER NOT NULL, " +
                "lat REAL NOT NULL, lon REAL NOT NULL, alt REAL, spd REAL, brg REAL, acc REAL, bat INTEGER)")
            it.execSQL("INSERT INTO fixes (t, lat, lon, bat) VALUES (?, ?, ?, ?)", arrayOf(5, 1.5, 2.5, 80))
            it.version = 1
        }
        assertEquals(listOf(Fix(1, 5, 1.5, 2.5, null, null, null, null, 80)), rows())
    }

    private val activity by lazy { buildActivity(MainActivity::class.java).setup().get() }
    private fun view(id: Int) = activity.findViewById<TextView>(id)!!
    private fun showing(text: String) = waitFor { text in view(R.id.status).text }

    @Test fun screenEnrolsAndForgets() {
        view(R.id.code).text = "XYZ"
        view(R.id.enrol).performClick()
        showing("Last error: unknown code")
        view(R.id.code).text = "ABC"
        view(R.id.enrol).performClick()
        showing("Enrolled: Van 7 (d-")
        view(R.id.forget).performClick()
        showing("Not enrolled")
        assertFalse(prefs.enrolled())
    }

    @Test fun screenSavesSettingsWithinTheirLimits() {
        view(R.id.logSeconds).text = "0"
        view(R.id.syncMinutes).text = "30"
        (view(R.id.wifiOnly) as CheckBox).isChecked = true
        view(R.id.save).performClick()
        assertEquals(listOf(1, 30, true), listOf(prefs.logSeconds, prefs.syncMinutes, prefs.wifiOnly))
        assertEquals("1", view(R.id.logSeconds).text.toString())
    }

    @Test fun screenPicksPairedReceiver() {
        pairReceiver()
        view(R.id.receiver).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(listOf("bt", ADDR, "GNSS"), listOf(prefs.gnssSource, prefs.btAddress, prefs.btName))
        showing("Source: GNSS ($ADDR)")
    }

    @Test fun screenStartsAndStopsTracking() {
        view(R.id.toggle).performClick()
        assertEquals(true to service, prefs.running to shadowOf(app).nextStartedService.component)
        view(R.id.toggle).performClick()
        assertEquals(false to service, prefs.running to shadowOf(app).nextStoppedService.component)
    }
}
