/*
 * Keeps the app updating itself from a JSON feed. setup registers lifecycle callbacks that stamp
 * the last-use time, then schedules a periodic AppUpdateWorker or cancels it when automatic
 * updates are off, while check enqueues a single run. verify checks a downloaded APK against the
 * feed and the installed app, comparing size, SHA-256, signing certificate and version code.
 * install then either notifies the user or commits a PackageInstaller session. All steps share one
 * SharedPreferences file holding the toggles, a status text, last_active, the open session id and
 * pending_action.
 */
package ru.lorromex.ui

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.io.File
import java.lang.ref.WeakReference
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

internal object AppUpdates {
    /**
     * Serves both as the notification id and as the request code of the default PendingIntent, so
     * each new notice replaces the previous one.
     */
    const val NOTICE = 970041
    /**
     * Makes sure repeated setup calls register the lifecycle callbacks only once per process.
     */
    private var callbacks = false
    internal val lock = Mutex()
    /**
     * Held weakly so a finished UpdateActivity can be collected; install uses it to show a dialog
     * or start the confirmation screen, and does nothing when it is empty.
     */
    internal var activity = WeakReference<UpdateActivity?>(null)

    internal fun prefs(c: Context) =
        c.getSharedPreferences("app-updates-v1", Context.MODE_PRIVATE)

    /**
     * On debuggable builds, setup and check return at once, so no work is ever scheduled.
     */
    private fun debug(c: Context) =
        c.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /**
     * Automatic updates count as on until the user switches them off.
     */
    fun enabled(c: Context) = prefs(c).getBoolean("automatic", true)

    fun setup(c: Context) {
        if (debug(c)) return
        if (!callbacks) {
            callbacks = true
            (c.applicationContext as Application).registerActivityLifecycleCallbacks(object :
                Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(a: Activity, s: Bundle?) {}
                override fun onActivityStarted(a: Activity) {}
                // Resume and stop both stamp last_active, so install treats the app as recently
                // used until 15 minutes after the user leaves it.
                override fun onActivityResumed(a: Activity) = markActive(a)
                override fun onActivityPaused(a: Activity) {}
                override fun onActivityStopped(a: Activity) = markActive(a)
                override fun onActivitySaveInstanceState(a: Activity, s: Bundle) {}
                override fun onActivityDestroyed(a: Activity) {}
            })
        }
        val work = WorkManager.getInstance(c)
        // Turning updates off cancels the periodic work instead of leaving it scheduled.
        if (!enabled(c)) {
            work.cancelUniqueWork("app-updates")
            return
        }
        // With UPDATE, an existing schedule takes the new constraints, for example after the Wi-Fi
        // toggle changes. It runs every 6 hours, with the first run 30 minutes after scheduling.
        work.enqueueUniquePeriodicWork(
            "app-updates",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<AppUpdateWorker>(6, TimeUnit.HOURS)
                .setInitialDelay(30, TimeUnit.MINUTES)
                .setConstraints(constraints(c))
                .build(),
        )
    }

    /**
     * Wi-Fi-only is the default and maps to an unmetered network; otherwise any connection will
     * do.
     */
    private fun constraints(c: Context) = Constraints.Builder()
        .setRequiredNetworkType(
            if (prefs(c).getBoolean("wifi", true)) NetworkType.UNMETERED else NetworkType.CONNECTED,
        )
        .setRequiresBatteryNotLow(true)
        .build()

    fun check(c: Context) {
        if (debug(c)) return
        // With KEEP, this request is dropped while a manual check is already queued or running; it
        // needs only connectivity, with no battery rule.
        WorkManager.getInstance(c).enqueueUniqueWork(
            "app-update-check",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<AppUpdateWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build(),
        )
        // The settings dialog shows this text in place of its default description.
        prefs(c).edit().putString("status", "Проверяем наличие обновления").apply()
    }

    fun markActive(c: Context) {
        prefs(c).edit().putLong("last_active", System.currentTimeMillis()).apply()
    }

    /**
     * Builds the settings dialog in code; returns silently when no Activity backs the given
     * context.
     */
    fun settings(context: Context) {
        // Unwrap context wrappers until the hosting activity is found
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>().firstOrNull() ?: return
        val p = prefs(activity)
        // Index 0 is the automatic toggle and index 1 the Wi-Fi toggle; the label order and the
        // key choice in the listener follow the same order.
        val values = booleanArrayOf(enabled(activity), p.getBoolean("wifi", true))
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(36, 20, 36, 8)
        }
        layout.addView(
            TextView(activity).apply {
                text = p.getString(
                    "status",
                    "Приложение проверяет новые версии автоматически. Android может запросить подтверждение установки.",
                )
            },
        )
        listOf("Автоматические обновления", "Загружать только по Wi-Fi").forEachIndexed { index, label ->
            layout.addView(
                Switch(activity).apply {
                    text = label
                    isChecked = values[index]
                    setPadding(0, 20, 0, 16)
                    // Each change is saved and then setup runs again, which cancels the work or
                    // reschedules it with the new network constraint.
                    setOnCheckedChangeListener { _, checked ->
                        p.edit().putBoolean(if (index == 0) "automatic" else "wifi", checked).apply()
                        setup(activity)
                    }
                },
            )
        }
        AlertDialog.Builder(activity)
            .setTitle("Обновления приложения")
            .setView(layout)
            .setPositiveButton("Проверить сейчас") { _, _ -> check(activity) }
            .setNeutralButton("Установить готовое") { _, _ ->
                activity.startActivity(Intent(activity, UpdateActivity::class.java))
            }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    /**
     * On API 28 and later this reads longVersionCode; older versions widen the int versionCode.
     */
    internal fun version(c: Context): Long = c.packageManager.getPackageInfo(c.packageName, 0).let {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else
            @Suppress("DEPRECATION") it.versionCode.toLong()
    }

    /**
     * Throws IllegalArgumentException at the first failed rule, and JSONException if a key is
     * missing; returns the same object unchanged.
     */
    fun validateFeed(data: JSONObject, pkg: String): JSONObject {
        require(data.getString("package_name") == pkg)
        require(data.getLong("version_code") > 0)
        // Allowed size is 1 KiB up to 600 MiB, since 600 × 1024 × 1024 = 629,145,600.
        require(data.getLong("size_bytes") in 1024..629_145_600L)
        // Only lowercase hex is allowed, so it matches the lowercase output of sha and certificate
        // exactly.
        require(Regex("[a-f0-9]{64}").matches(data.getString("sha256")))
        require(Regex("[a-f0-9]{64}").matches(data.getString("certificate_sha256")))
        val url = URI(data.getString("url"))
        // A port of -1 means none was written, so the URL must use https, the one fixed host and
        // the default port; an explicit port such as 8443 fails.
        require(url.scheme == "https" && url.host == "updates.example" && url.port in listOf(-1, 443))
        require(url.userInfo == null && url.query == null && url.fragment == null)
        // The path must be exactly /apps/<name>.apk; slashes and percent-escapes fall outside the
        // character class, so subfolders and encoded names fail.
        require(Regex("/apps/[A-Za-z0-9._-]+\\.apk").matches(url.rawPath))
        return data
    }

    /**
     * Reads the file in 128 KiB chunks so a large APK is never held in memory whole; returns 64
     * lowercase hex characters.
     */
    internal fun sha(file: File): String = file.inputStream().use { input ->
        MessageDigest.getInstance("SHA-256").also { digest ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Without a path it reads the installed package; with a path it parses that archive and throws
     * if it is not a readable APK.
     */
    private fun Context.certificate(path: String? = null): String {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val packageInfo = path?.let {
            packageManager.getPackageArchiveInfo(it, flags)
                ?: error("Неверный APK")
        } ?: packageManager.getPackageInfo(packageName, flags)
        val signatures =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION") packageInfo.signatures
            }
        // Exactly one signer is required, so the single digest below stands for the whole package;
        // unsigned or multi-signer packages throw here.
        require(signatures?.size == 1)
        return MessageDigest.getInstance("SHA-256").digest(signatures!![0].toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Every failure throws rather than returning false; the feed rules are checked again here
     * before the file is examined.
     */
    internal fun verify(c: Context, file: File, data: JSONObject) {
        validateFeed(data, c.packageName)
        require(file.length() == data.getLong("size_bytes"))
        require(sha(file) == data.getString("sha256"))
        // The feed must name the installed app's certificate, and the next check requires the
        // downloaded APK to carry the same one.
        require(c.certificate() == data.getString("certificate_sha256"))
        require(c.certificate(file.path) == c.certificate())
        val archive = c.packageManager.getPackageArchiveInfo(file.path, 0)
            ?: error("Не удалось проверить APK")
        val code =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode else
                @Suppress("DEPRECATION") archive.versionCode.toLong()
        require(archive.packageName == c.packageName)
        require(code == data.getLong("version_code"))
        // Only a strictly higher version passes; reinstalling the same version code is rejected.
        require(code > version(c))
    }

    /**
     * On API 33 and later, the notice is silently dropped if notification permission is missing.
     */
    internal fun notify(c: Context, text: String, pending: PendingIntent? = null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val manager = c.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists leaves its importance as it was, so this can run
        // on every call.
        manager.createNotificationChannel(
            NotificationChannel("app_updates_v1", "Обновления приложений", NotificationManager.IMPORTANCE_LOW),
        )
        // Without a caller's intent, tapping the notice opens UpdateActivity.
        val target = pending ?: PendingIntent.getActivity(
            c,
            NOTICE,
            Intent(c, UpdateActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        manager.notify(
            NOTICE,
            NotificationCompat.Builder(c, "app_updates_v1")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Доступно обновление")
                .setContentText(text)
                .setContentIntent(target)
                .setAutoCancel(true)
                .build(),
        )
    }

    /**
     * user is true for a request from the user. The cached file is always verified first, so a bad
     * or stale file throws before any session is opened.
     */
    internal fun install(c: Context, data: JSONObject, user: Boolean) {
        val file = File(c.cacheDir, "verified-update.apk")
        verify(c, file, data)
        // Without install permission, the user is only notified so they can grant it.
        if (!c.packageManager.canRequestPackageInstalls()) {
            notify(c, "Обновление готово. Нажмите, чтобы разрешить установку.")
            return
        }
        val p = prefs(c)
        // If the saved session id still belongs to one of this app's sessions, an install is
        // already running and no new session is made; the default of -1 matches no session.
        c.packageManager.packageInstaller.mySessions.any {
            it.sessionId == p.getInt("session", -1)
        }.let {
            if (it) {
                if (user) {
                    // pending_action holds an intent in URI form, saved outside this object.
                    val action = p.getString("pending_action", null)
                    val activityIntent =
                        action?.let { Intent.parseUri(it, Intent.URI_INTENT_SCHEME) }
                    // Reopen the pending confirmation screen only if a system app handles it
                    if (activityIntent != null &&
                        (c.packageManager.resolveActivity(activityIntent, 0)
                            ?.activityInfo
                            ?.applicationInfo
                            ?.flags
                            ?.and(ApplicationInfo.FLAG_SYSTEM) ?: 0) != 0
                    ) activity.get()?.apply {
                        // runOnUiThread lets install be called from a thread other than the main
                        // one.
                        runOnUiThread {
                            startActivity(activityIntent)
                            finish()
                        }
                    }
                    else activity.get()?.apply {
                        runOnUiThread {
                            AlertDialog.Builder(this)
                                .setMessage("Установка уже запущена. Подтвердите её в уведомлениях Android.")
                                .setPositiveButton("Закрыть") { _, _ -> finish() }
                                .show()
                        }
                    }
                }
                // Whether or not the user asked, an open session ends the call here.
                return
            }
        }
        // Background installs wait while the app is visible or was used recently
        val foreground = ActivityManager.RunningAppProcessInfo().also {
            ActivityManager.getMyMemoryState(it)
        }.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE
        // 15 × 60,000 = 900,000 ms; a missing last_active of 0 counts as not recent.
        val recentlyUsed = System.currentTimeMillis() - p.getLong("last_active", 0) < 15 * 60_000
        if (!user && (foreground || recentlyUsed)) {
            notify(c, "Обновление загружено. Установите, когда будет удобно.")
            return
        }
        val installer = c.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(c.packageName); params.setSize(file.length())
        // On API 31 and later a background install asks to skip the confirmation prompt; the
        // system still decides whether that is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(
                if (user) PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                else PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED,
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
        }
        val id = installer.createSession(params)
        // The id is saved before writing, so a later call sees it through the open-session check
        // above.
        p.edit().putInt("session", id).apply()
        try {
            installer.openSession(id).use { session ->
                file.inputStream().use { input ->
                    session.openWrite("base.apk", 0, file.length()).use { output ->
                        input.copyTo(output); session.fsync(output)
                    }
                }
                var flags = PendingIntent.FLAG_UPDATE_CURRENT
                // Mutable on API 31 and later so the installer can add its status extras to the
                // result intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = flags or PendingIntent.FLAG_MUTABLE
                // The result arrives as a broadcast to UpdateResultReceiver; using the session id
                // as the request code gives each session its own PendingIntent.
                session.commit(
                    PendingIntent.getBroadcast(
                        c,
                        id,
                        Intent(c, UpdateResultReceiver::class.java)
                            .setAction("${c.packageName}.UPDATE_RESULT"),
                        flags,
                    ).intentSender,
                )
            }
        } catch (error: Exception) {
            // Errors from abandoning are swallowed so the original error is the one rethrown;
            // removing the session key stops later calls from treating it as still in progress.
            runCatching { installer.abandonSession(id) }
            p.edit().remove("session").apply()
            throw error
        }
    }
}
