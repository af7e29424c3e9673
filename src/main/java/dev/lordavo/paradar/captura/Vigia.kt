/*
 * A WorkManager worker that initialises Motor, restarts ServicioViaje when a trip exists but the
 * service is not alive, sends the pending queue and picks success or retry. The companion enqueues
 * it under three separate unique names: a 15-minute periodic run, an immediate expedited run and a
 * run that waits for network. When there is no trip and nothing pending, only the periodic "vigia"
 * work is cancelled; the other two names are left alone.
 */
package dev.lordavo.paradar.captura

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Reenvía la cola pendiente del [Motor] y, si no hay viaje en curso ni nada
 * pendiente, cancela su propia programación periódica.
 */
class Vigia(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * No foreground info is supplied; any call to this throws instead of returning one.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = throw UnsupportedOperationException()

    override suspend fun doWork(): Result {
        // Motor is initialised before any of its state is read below.
        Motor.init(applicationContext)
        if (Motor.hayViaje && !ServicioViaje.vivo) ServicioViaje.arranca(applicationContext)
        val envio = Motor.envia()
        // The live estado count is preferred; Motor.pendientes() is used only when estado has no
        // value.
        val pendientes = Motor.estado.value?.pendientes ?: Motor.pendientes()
        if (!Motor.hayViaje && pendientes == 0) {
            WorkManager.getInstance(applicationContext).cancelUniqueWork("vigia")
        }
        // For example, a failed send with 3 pending gives retry, while a failed send with 0
        // pending still gives success.
        return if (envio || pendientes == 0) Result.success() else Result.retry()
    }

    companion object {

        fun programa(context: Context) {
            // Latido periódico cada 15 min.
            val req = PeriodicWorkRequestBuilder<Vigia>(15, TimeUnit.MINUTES).build()
            // KEEP leaves an already scheduled "vigia" and its timing untouched on repeat calls.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("vigia", ExistingPeriodicWorkPolicy.KEEP, req)
        }

        /** Ejecución puntual inmediata, sin esperar al siguiente latido. */
        fun ahora(context: Context) {
            // When expedited quota is exhausted, this runs as ordinary work instead of failing.
            val r = OneTimeWorkRequestBuilder<Vigia>()
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            // REPLACE cancels any queued or running "vigia-ya" in favour of this request.
            WorkManager.getInstance(context)
                .beginUniqueWork("vigia-ya", ExistingWorkPolicy.REPLACE, r).enqueue()
        }

        /** Vacía la cola en cuanto haya red. */
        fun vacia(context: Context) {
            val r = OneTimeWorkRequestBuilder<Vigia>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP means that while one run is waiting for network, further calls add nothing.
            WorkManager.getInstance(context)
                .enqueueUniqueWork("vigia-cola", ExistingWorkPolicy.KEEP, r)
        }
    }
}
