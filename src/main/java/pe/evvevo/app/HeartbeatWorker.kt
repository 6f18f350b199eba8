package pe.evvevo.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONObject

/**
 * Pulso periódico del celular vinculado hacia el servidor, con la versión de la app.
 * Sin vínculo no hace nada.
 */
class HeartbeatWorker(ctx: Context, p: WorkerParameters) : Worker(ctx, p) {

    override fun doWork(): Result {
        val ctx = applicationContext
        // Success rather than failure, so an unlinked phone just idles without retry backoff.
        if (!Store.isLinked(ctx)) return Result.success()

        return try {
            val body = JSONObject().put("app_version", BuildConfig.VERSION_NAME).toString()
            // The reply is ignored. Only a thrown exception leads to a retry.
            Net.postJson(Store.baseUrl(ctx) + "/api/device/heartbeat", body, Store.token(ctx))
            Result.success()
        } catch (e: Exception) {
            Result.retry() // reintento si falla el envío
        }
    }
}
