/*
 * Tests the update path piece by piece: AppUpdateWorker runs, the feed and APK checks, the
 * settings dialog, UpdateActivity, install, UpdateResultReceiver and notices. The worker is built
 * with TestListenableWorkerBuilder and doWork is called directly, so WorkManager only comes into
 * it where a test inspects queued unique work. Status texts are read back from the shared prefs,
 * and notices from the shadow NotificationManager under the id AppUpdates.NOTICE.
 */
package ru.lorromex

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.lorromex.ui.AppUpdateWorker
import ru.lorromex.ui.AppUpdates
import ru.lorromex.ui.UpdateActivity
import ru.lorromex.ui.UpdateResultReceiver

class UpdateTest : StandInTest() {
    private val status get() = prefs.getString("status", null)
    /**
     * This is the finished download that verify and install read, and that ready writes directly.
     */
    private val apkFile = File(app.cacheDir, "verified-update.apk")
    private val installer get() = app.packageManager.packageInstaller
    /**
     * A bare confirmation action that serves both as the broadcast's EXTRA_INTENT and as an intent
     * the package manager resolves.
     */
    private val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")

    /**
     * Returns the worker's own Result, so tests can tell success, retry and failure apart without
     * any scheduling.
     */
    private fun run() = runBlocking { TestListenableWorkerBuilder<AppUpdateWorker>(app).build().doWork() }

    private fun notice() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(AppUpdates.NOTICE)

    /**
     * Reads the message of the newest dialog, which is the one UpdateActivity shows last.
     */
    private fun message() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /** A release downloaded and stored under "ready", as the worker leaves it. */
    private fun ready() = publish().also {
        apkFile.writeBytes(apk)
        prefs.edit().putString("ready", it.toString()).apply()
    }

    @Test
    fun runEndsUpToDateDeferredToWifiOrAnnounced() {
        // Version code 1 is expected not to count as newer than the installed app, so the run ends
        // as up to date without a download.
        publish(code = 1)
        assertEquals(Result.success(), run())
        assertEquals("Установлена актуальная версия", status)

        publish()
        // On a mobile network with the wifi switch never set, the run succeeds without downloading
        // and queues one app-update-wifi work for later.
        network(ConnectivityManager.TYPE_MOBILE)
        assertEquals(Result.success(), run())
        assertEquals("Новая версия загрузится по Wi-Fi", status)
        assertEquals(1, works("app-update-wifi").size)

        // With Wi-Fi only off, a metered network will do; the app was used just now, so a notice.
        prefs.edit().putBoolean("wifi", false).apply()
        AppUpdates.markActive(app)
        assertEquals(Result.success(), run())
        assertEquals("Готова версия 2.0", status)
        assertEquals(
            "Обновление загружено. Установите, когда будет удобно.",
            notice().extras.getString(Notification.EXTRA_TEXT),
        )
        // No installer session is opened, so the downloaded release waits for the user.
        assertTrue(installer.mySessions.isEmpty())

        // With automatic off, the same run posts the plain ready notice instead.
        prefs.edit().putBoolean("automatic", false).apply()
        assertEquals(Result.success(), run())
        assertEquals("Новая версия готова к установке", notice().extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun runResumesPartialDownloadAndChecksContentRange() {
        val feed = publish()
        val part = File(app.cacheDir, "verified-update.part")
        // download_sha has to match the feed's sha256 for the 1000-byte part file to be resumed;
        // the last request then asks for bytes=1000- and the joined file equals all 5000 bytes.
        prefs.edit().putString("download_sha", feed.getString("sha256")).apply()
        part.writeBytes(apk.copyOf(1000))
        assertEquals(Result.success(), run())
        assertTrue(server.requests.last().endsWith("bytes=1000-"))
        assertArrayEquals(apk, apkFile.readBytes())

        apkFile.delete()
        part.writeBytes(apk.copyOf(1000))
        // With size_bytes at 5001 the resumed total can't match, so the run fails as a
        // verification failure instead of retrying.
        feed.put("size_bytes", apk.size + 1)
        assertEquals(Result.failure(), run())
        assertEquals("Обновление не прошло проверку", status)
    }

    @Test
    fun runFailsOnBadFeedAndRetriesOnUnreachableHost() {
        // With nothing published yet the feed can't be fetched, and that is expected to give
        // retry, not failure.
        assertEquals(Result.retry(), run())
        // 20 000 characters of notes make the feed invalid, which gives failure and the
        // verification status.
        val feed = publish().put("notes", "x".repeat(20_000))
        assertEquals(Result.failure(), run())
        assertEquals("Обновление не прошло проверку", status)
        feed.remove("notes")
        // An explicit port 8443 is rejected, while :443 passes in feedRulesRejectEachBreach.
        feed.put("url", "https://updates.example:8443/apps/a.apk")
        // Removing status first shows that this second failure sets the verification text again.
        prefs.edit().remove("status").apply()
        assertEquals(Result.failure(), run())
        assertEquals("Обновление не прошло проверку", status)
        // With the server closed, the same run gives retry, so an unreachable host counts as a
        // passing problem.
        server.close()
        assertEquals(Result.retry(), run())
    }

    @Test
    fun feedRulesRejectEachBreach() {
        val feed = publish()
        // assertSame shows that validateFeed returns the very object it was given.
        assertSame(feed, AppUpdates.validateFeed(feed, app.packageName))
        val site = "https://updates.example"
        AppUpdates.validateFeed(JSONObject(feed.toString()).put("url", "$site:443/apps/a.apk"), app.packageName)
        // Each pair breaks one rule: another package, version 0, a size of 1023 or 629 145 601
        // bytes, an uppercase hash, a short certificate hash, plain http, another host, user info,
        // a query, a fragment, a nested path, an encoded slash, or a name not ending in .apk.
        for ((key, value) in listOf(
            "package_name" to "other.app",
            "version_code" to 0,
            "size_bytes" to 1023,
            "size_bytes" to 629_145_601L,
            "sha256" to feed.getString("sha256").uppercase(),
            "certificate_sha256" to "ab",
            "url" to "http://updates.example/apps/a.apk",
            "url" to "https://other.example/apps/a.apk",
            "url" to "https://user@updates.example/apps/a.apk",
            "url" to "$site/apps/a.apk?v=2",
            "url" to "$site/apps/a.apk#v2",
            "url" to "$site/apps/v2/a.apk",
            "url" to "$site/apps/a%2Fb.apk",
            "url" to "$site/apps/a.zip",
        )) {
            // Copying through toString starts each case from the untouched feed, so only one rule
            // is broken at a time.
            val changed = JSONObject(feed.toString()).put(key, value)
            // The message names the key and value, so a case that is accepted can be identified.
            assertThrows("$key $value", IllegalArgumentException::class.java) {
                AppUpdates.validateFeed(changed, app.packageName)
            }
        }
    }

    @Test
    fun verifyRejectsWrongSizeHashSignerOrVersion() {
        val feed = publish()
        apkFile.writeBytes(apk)
        AppUpdates.verify(app, apkFile, feed)
        val other = Signature("other signer".toByteArray())
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // Each change breaks one check: a file one byte short, an altered first byte, an APK from
        // another signer, an installed app from another signer, or version code 1.
        for (change in listOf<() -> JSONObject>(
            { apkFile.writeBytes(apk.copyOf(apk.size - 1)); feed },
            { apkFile.writeBytes(apk.copyOf().also { it[0] = 1 }); feed },
            { publish(apkSigner = other) },
            { installed.signingInfo = signed(other); feed },
            { publish(code = 1) },
        )) {
            // Restoring the file and the installed signer before each change keeps the earlier
            // cases from carrying over.
            apkFile.writeBytes(apk)
            installed.signingInfo = signed(signer)
            val release = change()
            assertThrows(IllegalArgumentException::class.java) { AppUpdates.verify(app, apkFile, release) }
        }
    }

    @Test
    fun settingsDialogSavesSwitchesAndActs() {
        prefs.edit().putString("status", "Готова версия 2.0").apply()
        AppUpdates.setup(app)
        val scheduled = works("app-updates").single()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppUpdates.settings(activity)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The layout's children by index: 0 is the status text, 1 the automatic switch and 2 the
        // Wi-Fi switch.
        val layout = shadowOf(dialog).view as LinearLayout
        assertEquals("Готова версия 2.0", (layout.getChildAt(0) as TextView).text)
        (layout.getChildAt(2) as Switch).performClick()
        assertEquals(listOf(true, false), listOf("automatic", "wifi").map { prefs.getBoolean(it, true) })
        val updates = works("app-updates").single()
        assertEquals(scheduled.id, updates.id)
        assertEquals(NetworkType.UNMETERED, scheduled.constraints.requiredNetworkType)
        assertEquals(NetworkType.CONNECTED, updates.constraints.requiredNetworkType)
        (layout.getChildAt(1) as Switch).performClick()
        assertEquals(false, prefs.getBoolean("automatic", true))
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfoById(updates.id).get()!!.state)

        // The positive button queues app-update-check and sets the checking status, while the
        // neutral button opens UpdateActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(1, works("app-update-check").size)
        assertEquals("Проверяем наличие обновления", status)
        AppUpdates.settings(activity)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(
            UpdateActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className,
        )
    }

    @Test
    fun updateScreenInstallsReadyRelease() {
        ready()
        Robolectric.buildActivity(UpdateActivity::class.java).setup()
        // install runs on Dispatchers.IO, so the test polls until the session shows up.
        until { installer.mySessions.isNotEmpty() }
        assertEquals(app.packageName, installer.mySessions.single().appPackageName)
    }

    @Test
    fun updateScreenSaysWhatStopsIt() {
        // With nothing stored under ready the screen shows a dialog, and dismissing it finishes
        // the activity.
        val empty = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        assertEquals("Готовых обновлений нет", message())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        idle()
        assertTrue(empty.isFinishing)

        ready()
        // With the APK deleted, install throws in the background and the screen reports it through
        // a dialog posted to the UI thread.
        apkFile.delete()
        Robolectric.buildActivity(UpdateActivity::class.java).setup()
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Обновление не прошло проверку", message())

        // Without the right to install packages, the screen opens the unknown-sources settings for
        // this package and finishes.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val denied = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(denied).nextStartedActivity.action)
        assertTrue(denied.isFinishing)
    }

    @Test
    fun installWaitsForPermissionOrTheOpenSession() {
        val feed = ready()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // Without the permission, install posts a notice asking the user to allow installs instead
        // of opening a session.
        AppUpdates.install(app, feed, true)
        assertEquals(
            "Обновление готово. Нажмите, чтобы разрешить установку.",
            notice().extras.getString(Notification.EXTRA_TEXT),
        )
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // An open session recorded under session stands for an install already under way.
        val session = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        prefs.edit().putInt("session", session).apply()

        // A confirmation that a system app handles is reopened, and the screen finishes.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            confirm,
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply {
                    packageName = "android"
                    name = "Confirm"
                    applicationInfo = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_SYSTEM }
                }
            },
        )
        // pending_action holds the same URI form that UpdateResultReceiver writes and install
        // parses back.
        prefs.edit().putString("pending_action", confirm.toUri(Intent.URI_INTENT_SCHEME)).apply()
        val screen = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        until { screen.isFinishing }
        assertEquals(confirm.action, shadowOf(screen).nextStartedActivity.action)

        // With the session recorded but no pending action, install shows a dialog instead of
        // opening a second session, so the installer still lists just the one.
        prefs.edit().remove("pending_action").apply()
        Robolectric.buildActivity(UpdateActivity::class.java).setup()
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Установка уже запущена. Подтвердите её в уведомлениях Android.", message())
        assertEquals(listOf(session), installer.mySessions.map { it.sessionId })
    }

    @Test
    fun resultReceiverShowsConfirmationAndEndsSession() {
        // Sends an explicit broadcast carrying the status and the confirmation intent, then idles
        // the looper so it is delivered.
        fun result(status: Int) {
            app.sendBroadcast(
                Intent(app, UpdateResultReceiver::class.java)
                    .putExtra(PackageInstaller.EXTRA_STATUS, status)
                    .putExtra(Intent.EXTRA_INTENT, confirm),
            )
            idle()
        }
        // With no screen open, a pending user action is saved and goes into a notice whose content
        // intent carries the confirmation action.
        result(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals(confirm.toUri(Intent.URI_INTENT_SCHEME), prefs.getString("pending_action", null))
        assertEquals(confirm.action, shadowOf(notice().contentIntent).savedIntent.action)

        // With UpdateActivity open, the same status starts the confirmation from that screen and
        // finishes it.
        val screen = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        result(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals(confirm.action, shadowOf(screen).nextStartedActivity.action)
        assertTrue(screen.isFinishing)

        // A failure removes both session and pending_action and leaves the failure text under
        // status.
        prefs.edit().putInt("session", 7).apply()
        result(PackageInstaller.STATUS_FAILURE)
        assertEquals("Не удалось установить обновление", status)
        assertTrue(listOf("session", "pending_action").none { prefs.contains(it) })
    }

    @Test
    fun noticeNeedsPermissionAndOpensUpdateScreen() {
        // Without POST_NOTIFICATIONS, notify posts nothing.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppUpdates.notify(app, "Новая версия готова к установке")
        assertNull(notice())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppUpdates.notify(app, "Новая версия готова к установке")
        // The notice uses the app_updates_v1 channel, and tapping it opens UpdateActivity.
        assertEquals("app_updates_v1", notice().channelId)
        assertEquals(
            UpdateActivity::class.java.name,
            shadowOf(notice().contentIntent).savedIntent.component!!.className,
        )
    }
}
