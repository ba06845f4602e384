/*
 * Runs one notification poll as periodic background work. It reports success when the poll returns
 * true, and asks WorkManager to retry when the poll returns false or throws anything other than
 * cancellation.
 */
package jp.pelveno.caramel

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

internal class DriveNotificationWorker @JvmOverloads constructor(
    context: Context,
    parameters: WorkerParameters,
    private val notifications: DriveNotifications = DriveNotifications(context),
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        return try {
            if (notifications.poll()) Result.success() else Result.retry()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
