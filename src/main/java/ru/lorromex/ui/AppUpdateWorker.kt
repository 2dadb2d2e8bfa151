/*
 * Checks a release feed for this package and, when it offers a newer version code, downloads the
 * APK into the cache, checks it, then installs it or posts a notification. The whole run holds
 * AppUpdates.lock, so two runs never work on the cache files at the same time, and it runs on the
 * IO dispatcher. The object returned by AppUpdates.validateFeed supplies version_code, size_bytes,
 * sha256, url and version_name for every later step. The result is failure for an
 * IllegalArgumentException, which also writes a status message, and retry for any other exception;
 * cancellation is rethrown.
 */
package ru.lorromex.ui

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppUpdateWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = AppUpdates.lock.withLock {
        withContext(Dispatchers.IO) {
            try {
                val connection = URL(
                    "https://releases.example/api/v1/mobile/releases/${applicationContext.packageName}",
                ).openConnection() as HttpURLConnection
                connection.connectTimeout = 15_000
                connection.readTimeout = 20_000
                connection.instanceFollowRedirects = false
                val release = try {
                    // Redirects are not followed, so a 3xx reply also counts as non-200 and gives
                    // retry; the finally block still disconnects.
                    if (connection.responseCode != 200) return@withContext Result.retry()
                    connection.inputStream.bufferedReader().use { reader ->
                        val text = StringBuilder()
                        val buffer = CharArray(2048)
                        while (true) {
                            val read = reader.read(buffer)
                            if (read < 0) break
                            // The feed body may hold at most 16384 chars. A 20000-char body throws
                            // on the read that would pass the cap, and the
                            // IllegalArgumentException ends in failure, not retry.
                            require(text.length + read <= 16 * 1024)
                            text.appendRange(buffer, 0, read)
                        }
                        text.toString()
                    }.let { AppUpdates.validateFeed(JSONObject(it), applicationContext.packageName) }
                } finally {
                    connection.disconnect()
                }

                // An equal version code counts as up to date, so only a strictly higher code is
                // downloaded.
                if (release.getLong("version_code") <= AppUpdates.version(applicationContext)) {
                    AppUpdates.prefs(applicationContext).edit().putString(
                        "status",
                        "Установлена актуальная версия",
                    ).apply()
                    return@withContext Result.success()
                }

                val preferences = AppUpdates.prefs(applicationContext)
                val manager = applicationContext.getSystemService(ConnectivityManager::class.java)
                // The wifi preference defaults to true. KEEP leaves an already pending unmetered
                // request in place, and this run reports success without downloading.
                if (preferences.getBoolean("wifi", true) && manager.isActiveNetworkMetered) {
                    WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                        "app-update-wifi",
                        ExistingWorkPolicy.KEEP,
                        OneTimeWorkRequest.Builder(AppUpdateWorker::class.java)
                            .setConstraints(
                                Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build(),
                            ).build(),
                    )
                    AppUpdates.prefs(applicationContext).edit().putString(
                        "status",
                        "Новая версия загрузится по Wi-Fi",
                    ).apply()
                    return@withContext Result.success()
                }

                val apk = File(applicationContext.cacheDir, "verified-update.apk")
                // A cached APK is reused only if both its length and its hash string match the
                // release.
                val verified = apk.isFile &&
                    apk.length() == release.getLong("size_bytes") &&
                    AppUpdates.sha(apk) == release.getString("sha256")
                if (!verified) {
                    val size = release.getLong("size_bytes")
                    // Free space must exceed three times the size plus 64 MiB. A 50 MiB release
                    // needs more than 214 MiB. The message contains Cyrillic letters, so it
                    // becomes the status text.
                    require(
                        applicationContext.cacheDir.usableSpace > size * 3 + 64 * 1024 * 1024,
                    ) { "Недостаточно места для обновления" }
                    val partial = File(applicationContext.cacheDir, "verified-update.part")
                    // A partial file is only resumed for the same release and while it is still incomplete.
                    if (
                        preferences.getString("download_sha", null) != release.getString("sha256") ||
                        partial.length() >= size
                    ) {
                        partial.delete()
                    }
                    // The hash is stored before downloading, so the next run can tell whether the
                    // partial file belongs to this release.
                    preferences.edit().putString("download_sha", release.getString("sha256")).apply()
                    var downloaded = if (partial.isFile) partial.length() else 0L

                    val downloadConnection = URL(release.getString("url")).openConnection() as HttpURLConnection
                    try {
                        downloadConnection.connectTimeout = 15_000
                        downloadConnection.readTimeout = 30_000
                        downloadConnection.instanceFollowRedirects = false
                        if (downloaded > 0) {
                            // Resumes from the bytes already on disk. With 1000000 bytes held, the
                            // header is bytes=1000000-.
                            downloadConnection.setRequestProperty("Range", "bytes=$downloaded-")
                        }
                        val response = downloadConnection.responseCode
                        // A 200 reply carries the whole file, so the count resets. The stream
                        // below then opens in overwrite mode, not append mode.
                        if (response == 200) {
                            downloaded = 0
                        } else {
                            require(response == 206)
                            // The Content-Range header must match exactly. With 1000 bytes held
                            // and a size of 5000, it must read bytes 1000-4999/5000.
                            require(
                                downloadConnection.getHeaderField("Content-Range") ==
                                    "bytes $downloaded-${size - 1}/$size",
                            )
                        }
                        downloadConnection.inputStream.use { input ->
                            FileOutputStream(partial, downloaded > 0).use { output ->
                                val buffer = ByteArray(128 * 1024)
                                while (true) {
                                    // Cancellation is checked before each 128 KiB chunk. The
                                    // partial file stays on disk so a later run can resume it.
                                    coroutineContext.ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    downloaded += read
                                    // More bytes than the announced size fail the run before they
                                    // are written.
                                    require(downloaded <= size)
                                    output.write(buffer, 0, read)
                                }
                            }
                        }
                        try {
                            AppUpdates.verify(applicationContext, partial, release)
                        } catch (exception: Exception) {
                            // The partial file is deleted when the check throws, so the next
                            // attempt starts from zero instead of resuming bad data.
                            partial.delete()
                            throw exception
                        }
                        // A failed rename throws IllegalArgumentException and ends in failure.
                        require(partial.renameTo(apk))
                    } finally {
                        downloadConnection.disconnect()
                    }
                }
                // The final file is checked again, whether it was just renamed or reused from the
                // cache.
                AppUpdates.verify(applicationContext, apk, release)
                // The release JSON is stored as a string under ready, next to the status text.
                AppUpdates.prefs(applicationContext).edit()
                    .putString("ready", release.toString())
                    .putString("status", "Готова версия " + release.getString("version_name"))
                    .apply()
                if (AppUpdates.enabled(applicationContext)) {
                    AppUpdates.install(applicationContext, release, false)
                } else {
                    AppUpdates.notify(applicationContext, "Новая версия готова к установке")
                }
                Result.success()
            } catch (exception: CancellationException) {
                // Rethrown so that WorkManager sees the cancellation instead of the generic retry
                // below.
                throw exception
            } catch (exception: IllegalArgumentException) {
                // Only messages containing Cyrillic letters are meant for the user.
                val message = exception.message
                    ?.takeIf { it.any { char -> char >= '\u0410' && char < '\u0450' } }
                    ?: "Обновление не прошло проверку"
                AppUpdates.prefs(applicationContext).edit()
                    .putString("status", message)
                    .apply()
                Result.failure()
            } catch (_: Exception) {
                // Network errors, JSON parsing errors and other non-argument exceptions all lead
                // to a later retry.
                Result.retry()
            }
        }
    }
}
