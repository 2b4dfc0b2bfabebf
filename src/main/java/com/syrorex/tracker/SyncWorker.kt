/*
 * Runs Uploader.drain as a WorkManager job. It reports success when drain returns true, and
 * otherwise asks WorkManager to retry later.
 */
package com.syrorex.tracker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result =
        if (Uploader.drain(applicationContext)) Result.success() else Result.retry()
}
