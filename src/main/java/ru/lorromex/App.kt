/*
 * The manifest's Application. WorkManager is initialised on demand from the configuration given
 * here, then the app's two schedules are set up: self-updates and partner push registration.
 */
package ru.lorromex

import android.app.Application
import androidx.work.Configuration
import ru.lorromex.partner.PartnerNetwork
import ru.lorromex.ui.AppUpdates

class App : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AppUpdates.setup(this)
        PartnerNetwork.schedule(this)
    }
}
