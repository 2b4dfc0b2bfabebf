package com.syrorex.tracker

import android.app.Application
import androidx.work.Configuration

/** Gives WorkManager its configuration, as nothing merges its own initializer into the manifest. */
class App : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
