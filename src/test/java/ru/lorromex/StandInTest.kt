/*
 * Base for the Robolectric tests. Each test gets a synchronous test WorkManager, a new StandIn
 * server and shadowed package manager, activity manager and network state. The helpers publish a
 * release to the server and register its metadata with the package parser, run queued work by
 * meeting its constraints, and poll the main looper until work finished on other threads has
 * landed.
 */
package ru.lorromex

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.Process
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import ru.lorromex.ui.AppUpdates
import stubs.StandIn

/**
 * Each test starts from a fresh WorkManager and stand-in server, with the app installed under
 * signer, in the background, on Wi-Fi, allowed to install packages and to post notices.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * These are the SharedPreferences that the update code uses, so tests can seed and inspect
     * status, ready, session and the switches through them.
     */
    val prefs = AppUpdates.prefs(app)
    val work get() = WorkManager.getInstance(app)
    val signer = Signature("installed signer".toByteArray())
    /**
     * The release body is 5000 bytes, each equal to its index modulo 251. That length is above the
     * 1023-byte size that validateFeed must reject.
     */
    val apk = ByteArray(5000) { (it % 251).toByte() }
    lateinit var server: StandIn

    @Before
    fun fresh() {
        // SynchronousExecutor runs each worker on the calling thread once its constraints are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // Clears a WeakReference that an UpdateActivity from an earlier test may have left, so the
        // receiver finds no live screen unless a test opens one.
        AppUpdates.activity = WeakReference(null)
        server = StandIn()
        // The installed package gets signer, which verify compares with the release's signer.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            signed(signer)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
            listOf(ActivityManager.RunningAppProcessInfo().apply {
                pid = Process.myPid()
                // IMPORTANCE_CACHED reports the app's own process as running in the background.
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
            }),
        )
        // Wi-Fi is the default; tests call network with TYPE_MOBILE to test metered networks.
        network(ConnectivityManager.TYPE_WIFI)
    }

    @After
    fun close() = server.close()

    fun network(type: Int) = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        .setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED,
            ),
        )

    fun signed(signature: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }

    /**
     * Publishes apk as release code, signed by apkSigner, and tells the package parser so for both
     * files the worker checks.
     */
    fun publish(code: Long = 2, apkSigner: Signature = signer): JSONObject {
        val info = PackageInfo().apply {
            packageName = app.packageName
            longVersionCode = code
            signingInfo = signed(apkSigner)
        }
        // The parser's answer is keyed by path, so both the partial and the finished file are
        // registered, since the update code may inspect either one.
        for (name in listOf("verified-update.part", "verified-update.apk")) {
            shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, name).path, info)
        }
        // The advertised certificate hash always comes from signer, even when apkSigner differs,
        // so publishing with another apkSigner creates a mismatch.
        return server.publish(apk, app.packageName, code, "$code.0", StandIn.sha256(signer.toByteArray()))
    }

    fun works(name: String) = work.getWorkInfosForUniqueWork(name).get()

    /** Meets the constraints of queued work, waits until WorkManager has run it and gives its end. */
    fun runQueued(id: UUID): WorkInfo.State {
        // The test driver marks the work's constraints as met; until the driver does so,
        // constrained work never starts.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        until { work.getWorkInfoById(id).get()!!.state.isFinished }
        return work.getWorkInfoById(id).get()!!.state
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until done holds, for work that other threads finish. */
    fun until(done: () -> Boolean) {
        // The loop allows 800 rounds with a 25 ms sleep each, about 20 seconds, before the test
        // fails.
        repeat(800) {
            idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }
}
