package dev.lordavo.paradar

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import dev.lordavo.paradar.captura.Avisos
import dev.lordavo.paradar.captura.Motor
import dev.lordavo.paradar.captura.ServicioViaje
import dev.lordavo.paradar.datos.Actualizador
import dev.lordavo.paradar.ui.App
import dev.lordavo.paradar.ui.Permisos
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * La única Activity. Pide los permisos —primero el de ubicación, luego el de segundo plano—,
 * pone en marcha el motor y arranca el servicio si hay un viaje activo.
 */
class MainActivity : ComponentActivity() {

    private val permisos = MutableStateFlow(Permisos())

    /**
     * Registered as a field so it exists before the activity starts. The pending action runs only
     * if location was granted, even when notifications were refused. It is cleared either way, so
     * a later grant never runs a stale action.
     */
    private val pideUbicacion = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        refresca()
        if (permisos.value.ubicacion) {
            alConceder?.invoke()
        }
        alConceder = null
    }

    private val pideFondo = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        refresca()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        // Si hay viaje activo y el servicio no está vivo, se arranca.
        Motor.init(this)
        Avisos.init(this)
        if (Motor.hayViaje && !ServicioViaje.vivo) {
            ServicioViaje.arranca(this)
        }

        lifecycleScope.launch {
            // Runs on every resume, so permissions changed in system settings while away are
            // picked up.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                refresca()
                Actualizador.comprueba(this@MainActivity)
            }
        }

        setContent {
            App(
                permisos,
                { alConceder -> conUbicacion(alConceder) },
                ::pidePermisoFondo,
                ::pideSinOptimizar,
                { url -> runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } },
                { ServicioViaje.arranca(this) },
            )
        }
    }

    /** Lo que queda por hacer cuando se conceda la ubicación. */
    private var alConceder: (() -> Unit)? = null

    /**
     * Ejecuta [alConceder] si ya hay permiso de ubicación y de avisos; si no, los pide
     * y lo ejecuta cuando se concede la ubicación.
     */
    private fun conUbicacion(alConceder: () -> Unit) {
        refresca()
        // Both must be granted to skip the request. After the dialog, only location is checked.
        if (permisos.value.ubicacion && permisos.value.avisos) {
            alConceder()
            return
        }
        // A second call before the result arrives replaces the earlier pending action.
        this.alConceder = alConceder

        val solicitados = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.toTypedArray()

        pideUbicacion.launch(solicitados)
    }

    /** En Android 10 pide el permiso de segundo plano; a partir de 11 abre los ajustes de la app. */
    fun pidePermisoFondo() {
        // Below API 29 there is no separate background permission; refresca treats it as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        if (!ok(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Background access requires fine location first. The request is retried once location
            // is granted.
            conUbicacion { pidePermisoFondo() }
            return
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            pideFondo.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            )
        }
    }

    fun pideSinOptimizar() {
        // If no activity handles the direct exemption request, this falls back to the general
        // battery-optimization list.
        runCatching {
            startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName"),
                )
            )
        }.onFailure { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
    }

    fun refresca() {
        permisos.value = Permisos(
            ok(Manifest.permission.ACCESS_FINE_LOCATION),
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ok(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName),
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ok(Manifest.permission.POST_NOTIFICATIONS),
        )
    }

    private fun ok(permiso: String): Boolean =
        ContextCompat.checkSelfPermission(this, permiso) == PackageManager.PERMISSION_GRANTED
}
