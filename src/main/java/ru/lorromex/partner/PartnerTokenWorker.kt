/*
 * Runs PartnerNetwork.sync for the one-time and periodic work that PartnerNetwork.schedule queues.
 * Any failure asks for a retry, with the backoff that schedule sets; cancellation is rethrown.
 */
package ru.lorromex.partner

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class PartnerTokenWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = try {
        PartnerNetwork.sync(applicationContext)
        Result.success()
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        Result.retry()
    }
}
