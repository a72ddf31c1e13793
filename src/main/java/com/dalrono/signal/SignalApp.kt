package com.dalrono.signal

import android.app.Application
import com.dalrono.signal.data.SignalDb
import com.dalrono.signal.flipper.FlipperHub
import com.dalrono.signal.lock.AppLock
import com.dalrono.signal.lock.KeystoreLockStore
import com.dalrono.signal.online.Online
import com.dalrono.signal.oui.OuiDb
import com.dalrono.signal.rec.RecorderBus
import com.dalrono.signal.scan.ScanEngine
import com.dalrono.signal.scan.Settings

// Process-wide singletons.
class SignalApp : Application() {

    lateinit var engine: ScanEngine
        private set

    lateinit var lock: AppLock
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned before any other step here, so everything created below can already reach the
        // process instance.
        instance = this
        // Install the online layer before anything else is set up.
        Online.init(this)
        // The engine is started here, so scanning begins as soon as the process is created, before
        // any screen is shown.
        engine = ScanEngine(this, SignalDb.get(this), OuiDb(this), Settings(this)).also { it.start() }
        FlipperHub.init(this)
        lock = AppLock(KeystoreLockStore(this))
        // Recover any recording the process was killed during; failures are ignored.
        runCatching { RecorderBus.store(this).recoverInterrupted(null, System.currentTimeMillis()) }
    }

    companion object {
        /**
         * Set only in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: SignalApp
            private set
    }
}
