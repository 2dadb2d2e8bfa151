/*
 * Drives PartnerNetwork.sync, request, schedule and initialize against the StandIn server and
 * checks what reaches the server and what PartnerVault keeps. The server logs each request as one
 * line of method and path followed by the body or the Bearer token, and several assertions compare
 * those lines verbatim. Sync is called both directly through runBlocking and through WorkManager
 * and PartnerTokenWorker, so both entry points are covered.
 */
package ru.lorromex

import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.lorromex.partner.PartnerNetwork
import ru.lorromex.partner.PartnerTokenWorker
import ru.lorromex.partner.PartnerVault

class PartnerTest : StandInTest() {
    /**
     * These are the push settings the server hands back for tenant 7, and after a sync the vault
     * is expected to hold an equal copy under firebase.
     */
    private val config = JSONObject()
        .put("application_id", "1:42:android:partner")
        .put("api_key", "key")
        .put("project_id", "partner")
        .put("sender_id", "42")
    private val offPending get() = PartnerVault.read(app).getBoolean("off_pending")

    /**
     * Token "login" and tenant 7 match the account that the tests give the server.
     */
    private fun login() = PartnerVault.update(app) { it.put("token", "login").put("tenant", 7) }

    private fun sync() = runBlocking { PartnerNetwork.sync(app) }

    @Test
    fun syncRegistersDeviceAsWorkManagerRunsIt() {
        // unread = 3 is expected to reach the vault as unread after one sync.
        server.account("login", 7, config, unread = 3)
        login()
        PartnerNetwork.schedule(app)
        assertEquals(WorkInfo.State.SUCCEEDED, runQueued(works("partner-push-sync").single().id))
        val record = PartnerVault.read(app)
        val device = server.devices.getValue(record.getString("device"))
        assertEquals(FirebaseMessaging.getInstance().token.result, device.getString("token"))
        assertEquals(record.getString("device_secret"), device.getString("secret"))
        assertEquals(config.toString(), record.getJSONObject("firebase").toString())
        assertEquals(device.getString("subscription"), record.getString("subscription"))
        assertEquals(3, record.getInt("unread"))

        // A second sync must reuse the stored device id and secret: the server still knows one
        // device and the secret is unchanged.
        sync()
        assertEquals(listOf(record.getString("device")), server.devices.keys.toList())
        assertEquals(record.getString("device_secret"), PartnerVault.read(app).getString("device_secret"))
    }

    @Test
    fun pendingUnregisterGoesFirstAndStaysUntilSent() {
        // Without a login, sync is expected to clear off_pending and send nothing, because no
        // device exists to unregister.
        PartnerVault.update(app) { it.put("off_pending", true) }
        sync()
        assertFalse(offPending)
        assertTrue(server.requests.isEmpty())

        server.account("login", 7, config)
        login()
        sync()
        // Once a device is registered, a pending unregister makes the next sync send POST
        // unregister before any other request.
        PartnerVault.update(app) { it.put("off_pending", true) }
        server.requests.clear()
        sync()
        assertTrue(server.requests.first().startsWith("POST /api/v1/partners/push/unregister "))
        assertFalse(offPending)

        // The server doesn't know the secret "stale", so the unregister fails; the worker answers
        // retry and off_pending stays set for a later run.
        PartnerVault.update(app) { it.put("off_pending", true).put("device_secret", "stale") }
        val worker = TestListenableWorkerBuilder<PartnerTokenWorker>(app).build()
        assertEquals(Result.retry(), runBlocking { worker.doWork() })
        assertTrue(offPending)
    }

    @Test
    fun nothingIsRegisteredWithoutLoginOrPushConfig() {
        // Passing null as config gives an account without push settings, so after the config
        // request no device gets registered.
        server.account("login", 7, null)
        sync()
        assertTrue(server.requests.isEmpty())
        login()
        sync()
        // The tenant travels as a query parameter and the login as a Bearer token.
        assertEquals(listOf("GET /api/v1/partners/push/config?tenant=7 Bearer login"), server.requests)
        assertFalse(PartnerVault.read(app).has("device"))
    }

    @Test
    fun requestSendsMethodTenantAndTokenAndNamesErrors() {
        // The server rejects the unknown device id, and request turns that refusal into an
        // IllegalStateException whose message is user-facing text.
        val body = JSONObject().put("device_id", "unknown").put("secret", "s")
        val failed = assertThrows(IllegalStateException::class.java) {
            runBlocking { PartnerNetwork.request("partners/push/unregister", body = body) }
        }
        assertEquals("POST /api/v1/partners/push/unregister $body", server.requests.last())
        assertEquals("Не удалось подключить уведомления", failed.message)

        // Called with a token and no tenant, the path carries no tenant query, and this refusal
        // gets a different message, one asking the user to sign in again.
        server.account("login", 7, null)
        val denied = assertThrows(IllegalStateException::class.java) {
            runBlocking { PartnerNetwork.request("partners/push/config", "login") }
        }
        assertEquals("GET /api/v1/partners/push/config Bearer login", server.requests.last())
        assertEquals("Войдите в кабинет заново", denied.message)
    }

    @Test
    fun scheduleReplacesSyncAndKeepsPeriodicWork() {
        // schedule queues the one-time partner-push-sync and the periodic partner-push-periodic
        // work, both tagged with the worker's class name; the period is 15 minutes, the shortest
        // that WorkManager allows.
        PartnerNetwork.schedule(app)
        val sync = works("partner-push-sync").single()
        val periodic = works("partner-push-periodic").single()
        assertTrue(PartnerTokenWorker::class.java.name in sync.tags.intersect(periodic.tags))
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodic.periodicityInfo!!.repeatIntervalMillis)
        // A second schedule must swap the unfinished one-time work for a new id but keep the
        // periodic work's id, so calling schedule again doesn't restart the period.
        PartnerNetwork.schedule(app)
        assertNotEquals(sync.id, works("partner-push-sync").single { !it.state.isFinished }.id)
        assertEquals(listOf(periodic.id), works("partner-push-periodic").map { it.id })
    }

    @Test
    fun firebaseStartsOnceWithAutoInitWhileLoggedIn() {
        // Before login, initialize is expected to start one FirebaseApp with auto-init off.
        PartnerNetwork.initialize(app, config)
        assertEquals(1, FirebaseApp.getApps(app).size)
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled)
        login()
        // Different project settings on a second call still leave one FirebaseApp, while auto-init
        // turns on now that a token is stored.
        PartnerNetwork.initialize(app, JSONObject(config.toString()).put("project_id", "other"))
        assertEquals(1, FirebaseApp.getApps(app).size)
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled)
    }

    @Test
    fun vaultKeepsTheRecordOnDisk() {
        // With no file yet, read gives an empty JSONObject.
        assertEquals(0, PartnerVault.read(app).length())
        login()
        // update returns the whole merged record, so the token stored by login survives the added
        // unread.
        assertEquals("login", PartnerVault.update(app) { it.put("unread", 2) }.getString("token"))
        // The raw file is JSON text at partner-vault.json in filesDir, equal to what read returns.
        val stored = JSONObject(File(app.filesDir, "partner-vault.json").readText())
        assertEquals(PartnerVault.read(app).toString(), stored.toString())
        assertEquals(2, stored.getInt("unread"))
    }
}
