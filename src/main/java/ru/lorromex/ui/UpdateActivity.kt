/*
 * Installs the release that AppUpdateWorker stored under "ready" when the user asks for it, from
 * the update notice or the settings dialog. It registers itself in AppUpdates.activity, so install
 * and UpdateResultReceiver can show dialogs and the confirmation screen through it. Without the
 * right to install packages it opens the system screen that grants it.
 */
package ru.lorromex.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class UpdateActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUpdates.activity = WeakReference(this)
        if (!packageManager.canRequestPackageInstalls()) {
            startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
            )
            finish()
            return
        }
        val ready = AppUpdates.prefs(this).getString("ready", null)
            ?: return show("Готовых обновлений нет")
        // install reads the cached APK, so it runs off the main thread and holds the lock that an
        // AppUpdateWorker run holds while it writes that file.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                AppUpdates.lock.withLock {
                    AppUpdates.install(this@UpdateActivity, JSONObject(ready), true)
                }
            } catch (_: Exception) {
                runOnUiThread { show("Обновление не прошло проверку") }
            }
        }
    }

    /**
     * Closing the dialog, by its button or otherwise, finishes the screen.
     */
    private fun show(text: String) {
        AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton("Закрыть", null)
            .setOnDismissListener { finish() }
            .show()
    }
}
