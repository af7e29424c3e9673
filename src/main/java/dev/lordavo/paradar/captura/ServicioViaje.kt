package dev.lordavo.paradar.captura

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import dev.lordavo.paradar.R
import kotlinx.coroutines.launch

/**
 * Servicio en primer plano mientras hay un viaje: lleva cada lectura de posición al [Motor],
 * muestra el viaje y la parada siguiente en una notificación y mantiene programado el [Vigia].
 * Se para solo cuando el motor ya no tiene viaje.
 */
class ServicioViaje : LifecycleService(), LocationListenerCompat {

    override fun onCreate() {
        super.onCreate()
        vivo = true
        Motor.init(this)
        Avisos.init(this)
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CANAL, "Viaje compartido", NotificationManager.IMPORTANCE_LOW))
        try {
            ServiceCompat.startForeground(this, ID, aviso(Motor.estado.value), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            val lm = getSystemService(LocationManager::class.java)
            for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER))
                if (lm.allProviders.contains(p)) lm.requestLocationUpdates(p, 1000L, 0f, this, mainLooper)
        } catch (e: Exception) { // sin permiso de ubicación o sin permiso para el primer plano
            stopSelf(); return
        }
        Vigia.programa(this)
        lifecycleScope.launch {
            Motor.estado.collect { e ->
                if (e == null) {
                    // Lo que quede en cola se envía en cuanto haya red.
                    if (Motor.pendientes() > 0) Vigia.vacia(this@ServicioViaje)
                    stopSelf()
                } else nm.notify(ID, aviso(e))
            }
        }
    }

    override fun onLocationChanged(location: Location) {
        Motor.posicion(location)
    }

    override fun onDestroy() {
        vivo = false
        getSystemService(LocationManager::class.java).removeUpdates(this)
        super.onDestroy()
    }

    private fun aviso(e: Estado?) = NotificationCompat.Builder(this, CANAL)
        .setSmallIcon(R.drawable.ic_noti)
        .setContentTitle(e?.let { "${it.etiqueta} → ${it.destino} (${it.salida})" } ?: "Compartiendo el viaje")
        .setContentText(e?.siguiente?.let { "Siguiente: ${it.nombre}" })
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .build()

    companion object {
        private const val ID = 1
        private const val CANAL = "viaje"

        /** true mientras el servicio existe. */
        @Volatile var vivo = false
            private set

        /** Arranca el servicio; false si el sistema no deja arrancarlo ahora. */
        fun arranca(ctx: Context): Boolean = try {
            ContextCompat.startForegroundService(ctx, Intent(ctx, ServicioViaje::class.java))
            true
        } catch (e: Exception) {
            false
        }
    }
}
