/*
 * Connects to a Bluetooth RFCOMM device by address and turns its NMEA text stream into Fix values
 * passed to a callback. start() launches one IO coroutine that connects, reads lines until EOF or
 * an error, then waits with a growing delay before reconnecting. stop() cancels that coroutine and
 * closes the shared socket to unblock a pending read. Each RMC replaces the remembered speed,
 * bearing and date, which later GGA fixes borrow.
 */
package com.syrorex.tracker

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Reads NMEA sentences from a paired Bluetooth SPP receiver and turns
 * GGA fixes (enriched with speed, bearing and date from the last RMC)
 * into [Fix] values. Reconnects with exponential backoff.
 */
class NmeaSource(private val ctx: Context) {

    data class Fix(
        val timeMs: Long,
        val lat: Double,
        val lon: Double,
        val alt: Double?,
        val speedMs: Float?,
        val bearing: Float?,
        val accuracy: Float?,   // approximate metres = HDOP * UERE for the fix quality
        val sats: Int?,
        val hdop: Double?,
        val quality: Int,
    )

    /**
     * Volatile because the IO coroutine writes these while other threads poll them; the private
     * setters keep writes inside this class.
     */
    @Volatile
    var connected = false
        private set
    @Volatile
    var lastQuality = 0
        private set
    @Volatile
    var lastSats = 0
        private set
    @Volatile
    var lastError: String = ""
        private set
    /**
     * Shared by the reader coroutine and stop(), which closes it from another thread so a blocked
     * readLine() fails.
     */
    private var socket: BluetoothSocket? = null
    private var job: Job? = null

    /**
     * Returns bonded devices as (name, address) pairs sorted by name, with a null name becoming
     * empty. The list is empty when there is no adapter or permission is denied, and a denied
     * permission is also recorded in lastError.
     */
    fun paired(): List<Pair<String, String>> = run {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return@run emptyList()
        try {
            adapter.bondedDevices.map { it.name.orEmpty() to it.address }.sortedBy { it.first }
        } catch (e: SecurityException) {
            lastError = "Bluetooth permission missing"
            emptyList()
        }
    }

    fun start(address: String, scope: CoroutineScope, onFix: (Fix) -> Unit) {
        // Cancels any earlier loop first, so one instance runs at most one reader at a time.
        stop()
        job = scope.launch(Dispatchers.IO) {
            // Waits between attempts are 2 s, 4 s, 8 s and so on, capped at 60 s, and reset to 2 s
            // after each successful connect.
            var backoff = 2_000L
            while (isActive) {
                var s: BluetoothSocket? = null
                try {
                    try {
                        val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IllegalStateException("No Bluetooth adapter")
                        if (!adapter.isEnabled) throw IllegalStateException("Bluetooth is off")
                        val dev = adapter.getRemoteDevice(address)
                        adapter.cancelDiscovery()
                        s = dev.createRfcommSocketToServiceRecord(SPP)
                        socket = s                     // stop() closes this to interrupt read()
                        s.connect()
                        connected = true
                        lastError = ""; backoff = 2_000L
                        Log.i(TAG, "connected to $address")
                        read(s, onFix)                 // returns on EOF, throws on I/O errors
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Exception) {
                        lastError = e.message ?: "Bluetooth error"
                        Log.w(TAG, "connect/read failed: $lastError")
                    }
                } finally {
                    // Closes this loop's socket on every exit path, so a failed connect or an EOF
                    // never leaks it; stop() or a newer start() may already have replaced it.
                    runCatching { s?.close() }
                    if (socket === s) { socket = null; connected = false }
                }
                if (!isActive) break
                delay(backoff)
                backoff = (backoff * 2).coerceAtMost(60_000L)
            }
        }
    }

    fun stop() {
        job?.cancel(); job = null
        runCatching { socket?.close() }; socket = null
        connected = false
    }

    private fun read(s: BluetoothSocket, onFix: (Fix) -> Unit) {
        val reader = BufferedReader(InputStreamReader(s.inputStream), 4096)
        var lastRmc: Rmc? = null
        while (true) {
            val line = reader.readLine() ?: return
            // The type comes after the two-character talker id, so "$GPGGA" and "$GNGGA" both give
            // "GGA". A parse exception drops only that line.
            if (line.length < 6 || line[0] != '$') continue
            val kind = line.substring(3, 6)
            try {
                // An RMC that is not status "A" sets lastRmc to null, so later fixes lack speed,
                // bearing and date until a valid RMC arrives.
                when (kind) {
                    "RMC" -> lastRmc = parseRmc(line)
                    "GGA" -> parseGga(line, lastRmc)?.let { fix ->
                        lastQuality = fix.quality; lastSats = fix.sats ?: 0; onFix(fix)
                    }
                }
            } catch (_: Exception) {}
        }
    }

    private data class Rmc(val speedMs: Float?, val bearing: Float?, val dateDdMmYy: String?)

    private fun parseRmc(line: String): Rmc? {
        val f = line.split(',')
        if (f.size < 10 || f[2] != "A") return null
        /**
         * Field 7 is in knots: 10 knots becomes about 5.14 m/s.
         */
        return Rmc(f[7].toFloatOrNull()?.times(0.514444f), f[8].toFloatOrNull(),
            f[9].takeIf { it.length == 6 })
    }

    private fun parseGga(line: String, rmc: Rmc?): Fix? {
        val f = line.split(',')
        if (f.size < 15) return null
        val quality = f[6].toIntOrNull() ?: 0
        if (quality == 0) return null
        val lat = dm(f[2], f[3]) ?: return null
        val lon = dm(f[4], f[5]) ?: return null
        val hdop = f[8].toDoubleOrNull()
        // Accuracy is HDOP times this factor, e.g. HDOP 0.8 gives 0.12 m at quality 4 and 2.0 m at
        // quality 1.
        val uere = when (quality) {
            2 -> 1.2   // DGPS
            5 -> 0.6   // Float RTK
            4 -> 0.15  // Fixed RTK
            else -> 2.5
        }
        // A GGA seen before any valid RMC gets null speed and bearing and is stamped with today's
        // date.
        return Fix(utc(f[1], rmc?.dateDdMmYy), lat, lon, f[9].toDoubleOrNull(),
            rmc?.speedMs, rmc?.bearing, hdop?.let { (it * uere).toFloat() },
            f[7].toIntOrNull(), hdop, quality)
    }

    private fun dm(value: String, hemi: String): Double? {
        if (value.length < 4) return null
        // The two digits before the dot are minutes and the rest are degrees. "4807.038" gives 48
        // + 7.038/60 ≈ 48.1173, and "01131.000" gives 11 + 31/60 ≈ 11.5167; S or W negates the
        // result.
        val dot = value.indexOf('.'); if (dot < 3) return null
        val deg = value.substring(0, dot - 2).toDoubleOrNull() ?: return null
        val min = value.substring(dot - 2).toDoubleOrNull() ?: return null
        val v = deg + min / 60.0
        return if (hemi == "S" || hemi == "W") -v else v
    }

    private fun utc(hhmmss: String, ddmmyy: String?): Long {
        // Starts from the current UTC instant, so without an RMC date the fix keeps today's date.
        // Non-digit fields throw NumberFormatException, which read() swallows, and two-digit years
        // map to 2000–2099.
        if (hhmmss.length < 6) return System.currentTimeMillis()
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal.timeInMillis = System.currentTimeMillis()
        if (ddmmyy != null && ddmmyy.length == 6) {
            cal.set(Calendar.DAY_OF_MONTH, ddmmyy.substring(0, 2).toInt())
            cal.set(Calendar.MONTH, ddmmyy.substring(2, 4).toInt() - 1)
            cal.set(Calendar.YEAR, 2000 + ddmmyy.substring(4, 6).toInt())
        }
        cal.set(Calendar.HOUR_OF_DAY, hhmmss.substring(0, 2).toInt())
        cal.set(Calendar.MINUTE, hhmmss.substring(2, 4).toInt())
        cal.set(Calendar.SECOND, hhmmss.substring(4, 6).toInt())
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    companion object {
        private const val TAG = "NmeaSource"
        private val SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
