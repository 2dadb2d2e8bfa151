/*
 * Receives the status of the PackageInstaller session that AppUpdates.install commits. When Android
 * asks the user to confirm, the confirmation intent is saved as pending_action and shown at once,
 * through the open UpdateActivity or else through a notice. Success and failure end the session and
 * leave a status text for the settings dialog.
 */
package ru.lorromex.ui

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

class UpdateResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = AppUpdates.prefs(context)
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val action = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            // install reads it back with parseUri to reopen the confirmation screen.
            prefs.edit().putString("pending_action", action.toUri(Intent.URI_INTENT_SCHEME)).apply()
            val activity = AppUpdates.activity.get()?.takeUnless { it.isFinishing }
            if (activity != null) {
                activity.runOnUiThread {
                    activity.startActivity(action)
                    activity.finish()
                }
            } else {
                AppUpdates.notify(
                    context,
                    "Подтвердите установку обновления",
                    PendingIntent.getActivity(
                        context,
                        AppUpdates.NOTICE,
                        Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
            }
            return
        }
        prefs.edit()
            .remove("session")
            .remove("pending_action")
            .putString(
                "status",
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    "Обновление установлено"
                } else {
                    "Не удалось установить обновление"
                },
            )
            .apply()
    }
}
