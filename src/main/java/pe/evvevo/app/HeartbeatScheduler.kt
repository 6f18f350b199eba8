package pe.evvevo.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Programa el heartbeat periódico del celular (cada 15 min, solo con red).
 * Es un trabajo único: con UPDATE se actualiza sin duplicarse.
 */
object HeartbeatScheduler {

    private const val NAME = "evvevo-heartbeat"

    fun schedule(ctx: Context) {
        // 15 minutes is the shortest period WorkManager allows for periodic work.
        val req = PeriodicWorkRequest.Builder(HeartbeatWorker::class.java, 15L, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()

        // UPDATE changes the existing work's spec instead of adding a second entry, so calling
        // this on every start is harmless.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            req
        )
    }

    /**
     * Cancels by the same unique name used when scheduling.
     */
    fun cancel(ctx: Context) {
        WorkManager.getInstance(ctx).cancelUniqueWork(NAME)
    }
}
