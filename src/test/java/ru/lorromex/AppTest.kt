/*
 * Starts the app from its manifest Application and checks that onCreate queues the three unique
 * works, that a debuggable build queues no update work at all, and that a manual check downloads,
 * verifies, caches and commits a release whose installer result reaches UpdateResultReceiver. Each
 * test inherits its fresh WorkManager, StandIn server and package setup from StandInTest.
 */
package ru.lorromex

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import androidx.work.WorkInfo
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.lorromex.ui.AppUpdates
import ru.lorromex.ui.UpdateResultReceiver

/** The app as it starts, and the update path it then runs against the stand-in release host. */
class AppTest : StandInTest() {
    /**
     * Uses single, so it fails if the unique name has no WorkInfo or more than one, for example a
     * replaced work left behind.
     */
    private fun state(name: String) = works(name).single().state

    @Test
    fun startsFromManifestAndSchedulesItsWork() {
        // Robolectric builds the Application that the manifest names, so this checks that the
        // manifest declares App.
        assertTrue(app is App)
        // The process-wide flag is left set by the app of an earlier test in this JVM.
        AppUpdates::class.java.getDeclaredField("callbacks").apply { isAccessible = true }.setBoolean(null, false)
        app.onCreate()
        for (name in listOf("app-updates", "partner-push-sync", "partner-push-periodic")) {
            assertEquals(name, WorkInfo.State.ENQUEUED, state(name))
        }
        // Starting any activity is expected to record last_active; the check allows up to 60 000
        // ms between that write and the assertion.
        Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(System.currentTimeMillis() - prefs.getLong("last_active", 0) < 60_000)
        // With automatic off, a second setup is expected to cancel the periodic app-updates work
        // rather than leave it queued.
        prefs.edit().putBoolean("automatic", false).apply()
        AppUpdates.setup(app)
        assertEquals(WorkInfo.State.CANCELLED, state("app-updates"))
    }

    @Test
    fun debuggableBuildSchedulesNothing() {
        // FLAG_DEBUGGABLE on the shared applicationInfo makes setup and check leave both unique
        // names without any work.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        AppUpdates.setup(app)
        AppUpdates.check(app)
        assertTrue(works("app-updates").isEmpty())
        assertTrue(works("app-update-check").isEmpty())
    }

    @Test
    fun manualCheckDownloadsVerifiesAndInstalls() {
        val feed = publish()
        AppUpdates.check(app)
        assertEquals("Проверяем наличие обновления", prefs.getString("status", null))
        // The test WorkManager holds constrained work until told otherwise, so runQueued has to
        // meet the check's constraints before it runs.
        assertEquals(WorkInfo.State.SUCCEEDED, runQueued(works("app-update-check").single().id))
        assertEquals(feed.toString(), prefs.getString("ready", null))
        assertArrayEquals(apk, File(app.cacheDir, "verified-update.apk").readBytes())

        // In the background the release goes to a committed session, whose result the installer
        // sends through the session's PendingIntent.
        val session = app.packageManager.packageInstaller.mySessions.single().sessionId
        // FLAG_NO_CREATE only looks up a PendingIntent that already exists with this session id as
        // request code and this action; it returns null otherwise, so send fails unless install
        // created it, and the status extra can only be filled in because that intent is mutable.
        PendingIntent.getBroadcast(
            app,
            session,
            Intent(app, UpdateResultReceiver::class.java).setAction("ru.lorromex.UPDATE_RESULT"),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        ).send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // The receiver writes prefs with apply, which is asynchronous, so the test polls instead
        // of reading once.
        until { prefs.getString("status", null) == "Обновление установлено" }
        assertFalse(prefs.contains("session"))
    }
}
