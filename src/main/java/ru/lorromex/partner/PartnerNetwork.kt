/*
 * Keeps this device's partner push registration in sync between a partner HTTP API, Firebase Cloud
 * Messaging and the record stored in PartnerVault. request sends JSON calls, schedule queues
 * PartnerTokenWorker, and initialize sets up Firebase. sync runs under a single mutex: it first
 * sends any pending unregister, then fetches the Firebase settings, starts Firebase, gets the
 * messaging token and posts the device. Between steps, sync checks the stored login token again so
 * that work for an account that changed mid-sync is dropped.
 */
package ru.lorromex.partner

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PartnerNetwork {
    private val mutex = Mutex()

    suspend fun request(
        path: String,
        token: String = "",
        tenant: Int = 0,
        body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // A tenant of zero or below adds no query, while tenant 7 gives "?tenant=7".
        val query = if (tenant > 0) "?tenant=$tenant" else ""
        val connection = URL("https://partner-api.example/api/v1/$path$query")
            .openConnection() as HttpURLConnection
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        // Redirects are not followed, so a 3xx response counts as non-2xx below and throws.
        connection.instanceFollowRedirects = false
        if (token.isNotBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $token")
        }

        try {
            if (body != null) {
                // Only a non-null body makes the call a POST; without one it stays the default
                // GET.
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { stream ->
                    stream.write(body.toString().toByteArray())
                }
            }

            val code = connection.responseCode
            // A 401 produces the message asking the user to sign in again, and any other non-2xx
            // code gives the generic one; the response body is not read in either case.
            if (code !in 200..299) {
                throw IllegalStateException(
                    if (code == 401) {
                        "Войдите в кабинет заново"
                    } else {
                        "Не удалось подключить уведомления"
                    },
                )
            }

            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // The connection is released both on success and when a call throws.
            connection.disconnect()
        }
    }

    fun initialize(context: Context, config: JSONObject) {
        // A Firebase app is created only when none exists, so a later config with different values
        // does not replace it.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(
                context,
                FirebaseOptions.Builder()
                    .setApplicationId(config.getString("application_id"))
                    .setApiKey(config.getString("api_key"))
                    .setProjectId(config.getString("project_id"))
                    .setGcmSenderId(config.getString("sender_id"))
                    .build(),
            )
        }

        // Automatic FCM initialization is on only while a login token is stored.
        FirebaseMessaging.getInstance().isAutoInitEnabled =
            PartnerVault.read(context).optString("token").isNotEmpty()
    }

    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val work = WorkManager.getInstance(context)

        // REPLACE swaps out a queued one-time sync, so the latest call wins; retries back off
        // exponentially, starting at 30 seconds.
        work.enqueueUniqueWork(
            "partner-push-sync",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(PartnerTokenWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build(),
        )

        // KEEP leaves an existing periodic schedule and its timing untouched.
        work.enqueueUniquePeriodicWork(
            "partner-push-periodic",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(PartnerTokenWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build(),
        )
    }

    /**
     * The lock stops concurrent syncs from interleaving vault updates or each creating a device
     * id.
     */
    suspend fun sync(context: Context) = mutex.withLock {
        var stored = PartnerVault.read(context)
        // A pending unsubscribe with no stored device has nothing to send, so only the flag is
        // cleared.
        if (stored.optBoolean("off_pending") && !stored.has("device")) {
            stored = PartnerVault.update(context) { it.put("off_pending", false) }
        }

        // A pending unsubscribe is sent for a registered device before anything else
        if (stored.optBoolean("off_pending") && stored.has("device")) {
            request(
                "partners/push/unregister",
                body = JSONObject()
                    .put("device_id", stored.getString("device"))
                    .put("secret", stored.getString("device_secret")),
            )
            // The flag is cleared only after the request returns; if it throws, the flag stays set
            // and the next sync sends it again.
            stored = PartnerVault.update(context) { it.put("off_pending", false) }
        }

        val token = stored.optString("token")
        val tenant = stored.optInt("tenant")
        // Without a login token or a positive tenant, sync stops after the unregister step.
        if (token.isBlank() || tenant <= 0) return@withLock

        val config = request("partners/push/config", token, tenant)
        if (!config.optBoolean("configured")) return@withLock

        val firebaseConfig = config.getJSONObject("config")
        PartnerVault.update(context) {
            it.put("firebase", firebaseConfig)
        }
        initialize(context, firebaseConfig)

        val firebaseToken = FirebaseMessaging.getInstance().token.await()
        // The login may have changed while awaiting the Firebase token, and registering the device
        // then would tie it to the wrong account.
        if (PartnerVault.read(context).optString("token") != token) return@withLock

        val updated = PartnerVault.update(context) { data ->
            if (!data.has("device")) {
                data.put("device", UUID.randomUUID().toString())
                data.put("device_secret", "${UUID.randomUUID()}${UUID.randomUUID()}")
            }
        }

        val response = request(
            "partners/push/devices",
            token,
            tenant,
            JSONObject()
                .put("device_id", updated.getString("device"))
                .put("secret", updated.getString("device_secret"))
                .put("token", firebaseToken),
        )

        // This repeats the account check after the network call, so a subscription is saved only
        // for the same login.
        if (PartnerVault.read(context).optString("token") == token) {
            PartnerVault.update(context) {
                it.put("subscription", response.getString("subscription"))
                    .put("unread", response.optInt("unread"))
            }
        }
    }
}
