/*
 * Renders a privacy screen inside Pagina: a header, a fixed list of titled text blocks, then a
 * column of action buttons. Screen state lives in two remembered values and one collected value: a
 * consent flag seeded from Consentimiento.vigente on the shared preferences, an optional notice
 * string, and the last trip from Motor.ultimo. The button handlers are top-level functions that
 * receive setter lambdas, so they update the flag and notice without holding Compose state
 * themselves. Server and local erasure run in the screen's coroutine scope, while the two link
 * buttons only hand a fixed URI to onNavigate.
 */
package dev.lordavo.paradar.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import dev.lordavo.paradar.captura.Motor
import dev.lordavo.paradar.datos.Favoritos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

@Composable
fun Privacidad(onBack: () -> Unit, onNavigate: (String) -> Unit){
    Pagina {
        privacyContent(onBack, onNavigate)
    }
}

@Composable
private fun privacyContent(onBack: () -> Unit, onNavigate: (String) -> Unit){
    val context: Context = LocalContext.current
    // Remembered so the preferences lookup runs once for this composition instead of on every
    // recomposition; eraseLocalData clears this same "paradar" file.
    val preferences: SharedPreferences = remember{context.getSharedPreferences("paradar", Context.MODE_PRIVATE)}
    val scope: CoroutineScope = rememberCoroutineScope()
    // Read from storage only once; after that it changes only through revokeConsent or
    // eraseLocalData via their setter lambdas, never by rereading the preferences.
    var acepto: Boolean by remember{mutableStateOf(Consentimiento.vigente(preferences))}
    var aviso: String? by remember{mutableStateOf<String?>(null)}
    // Starting from the flow's current value means the first frame already shows the delete button
    // if a trip exists.
    val viaje: JSONObject? by Motor.ultimo.collectAsState(initial = Motor.ultimo.value)

    Cabecera(onBack, false, true)
    Text("Privacidad y datos", fontSize = 21.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 2.dp, bottom = 10.dp))

    Punto("Quién", "Los integrantes del Grupo 42 de Sistemas Multimedia (Universidad de Alicante), como corresponsables. Contacto: rgpd@app.example.")
    Punto("Para qué", "Calcular a qué hora pasan los autobuses y mostrar dónde van en el mapa. Proyecto docente, sin ánimo de lucro.")
    Punto("Consultar horarios y el mapa", "No necesita cuenta ni datos tuyos. «Lo que tengo cerca» usa tu ubicación solo dentro del móvil: no se envía. El mapa se descarga de nuestro servidor, no de terceros.")
    Punto("Compartir ubicación del bus", "Solo si lo activas y aceptas: GPS a menos de 400 m del recorrido, con un código aleatorio nuevo en cada viaje. Base: tu consentimiento. Se borra a los 30 días; después quedan horas de paso sin código ni coordenadas.")
    Punto("Qué publicamos", "Horas de paso por parada y la posición del autobús en el mapa, ajustada al recorrido y redondeada, sin códigos ni número de viajeros. Nunca tu posición fuera del bus.")
    Punto("En este móvil", "Favoritos, tu localidad de destino, el consentimiento y la cola del viaje en curso. No hay copias en la nube, publicidad, analítica ni cookies.")
    Punto("Tus derechos", "Acceso, rectificación, supresión, oposición, limitación y portabilidad, y reclamar ante la AEPD (aepd.es). Con el botón de abajo borras tu último viaje al momento; para lo demás, escribe indicando línea, sentido, salida y fecha.")

    // One notice is shared by every action, so each new result replaces the previous message;
    // nothing is drawn while it is null.
    aviso?.let{ Text(it, color = Tinta, fontWeight = FontWeight.Normal, modifier = Modifier.padding(vertical = 6.dp)) }
    Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)){
        // Only offered while there is a last trip to delete
        if(viaje != null){
            Button(onClick = { deleteLastTrip(scope){ aviso = it } }, modifier = Modifier.fillMaxWidth(), shape = ButtonDefaults.shape){
                Text("Borrar mi último viaje del servidor", fontWeight = FontWeight.Normal)
            }
        }
        // Disabled once consent is false, so revoking cannot be triggered twice, and
        // consentButtonText switches the label to match.
        OutlinedButton(onClick = { revokeConsent(preferences, { acepto = it }, { aviso = it }) }, modifier = Modifier.fillMaxWidth(), enabled = acepto, shape = ButtonDefaults.shape){
            Text(consentButtonText(acepto), fontWeight = FontWeight.Normal)
        }
        // Launched in the scope because eraseLocalData suspends on Motor.olvidaLocal.
        OutlinedButton(onClick = { scope.launch{ eraseLocalData(preferences, { acepto = it }, { aviso = it }, context) } }, modifier = Modifier.fillMaxWidth(), shape = ButtonDefaults.shape){
            Text("Borrar los datos de este móvil", fontWeight = FontWeight.Normal)
        }
        OutlinedButton(onClick = { openPrivacyPolicy(onNavigate) }, modifier = Modifier.fillMaxWidth(), shape = ButtonDefaults.shape){
            Text("Política de privacidad completa", fontWeight = FontWeight.Normal)
        }
        OutlinedButton(onClick = { openPrivacyEmail(onNavigate) }, modifier = Modifier.fillMaxWidth(), shape = ButtonDefaults.shape){
            Text("Escribir sobre protección de datos", fontWeight = FontWeight.Normal)
        }
    }
    Spacer(Modifier.height(16.dp))
}

@Composable
private fun Punto(titulo: String, cuerpo: String){
    Column(Modifier.fillMaxWidth().padding(bottom = 10.dp)){
        Text(titulo, color = Tinta, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        Text(cuerpo, color = Gris, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Writes false through Consentimiento.guarda before updating the screen, then disables the revoke
 * button via setAcepto and shows a confirmation notice.
 */
private fun revokeConsent(preferences: SharedPreferences, setAcepto: (Boolean) -> Unit, setAviso: (String?) -> Unit){
    Consentimiento.guarda(preferences, false)
    setAcepto(false)
    setAviso("Consentimiento retirado. No se enviará nada hasta que vuelvas a aceptarlo.")
}

@Composable
private fun consentButtonText(acepto: Boolean): String{
    return when(acepto){
        true -> "Retirar mi consentimiento"
        false -> "Consentimiento no dado"
    }
}

private fun deleteLastTrip(scope: CoroutineScope, setAviso: (String?) -> Unit){
    // Runs in the remembered scope, so the request is cancelled if the screen leaves composition;
    // the boolean from Motor.borrarUltimo picks either the success message or the
    // retry-with-connection message.
    scope.launch{ val ok = Motor.borrarUltimo(); setAviso(if(ok) "Último viaje borrado del servidor." else "No se pudo borrar ahora; vuelve a intentarlo con conexión.") }
}

private suspend fun eraseLocalData(preferences: SharedPreferences, setAcepto: (Boolean) -> Unit, setAviso: (String?) -> Unit, context: Context){
    // Motor.olvidaLocal decides whether erasure may go ahead. Only when it returns true are
    // favourites, preferences and cached map files removed.
    val borrado = Motor.olvidaLocal()
    when(borrado){
        true -> {
            Favoritos.borraTodo()
            // clear removes every key in the "paradar" preferences, including the stored consent,
            // which is why setAcepto(false) follows.
            preferences.edit().clear().apply()
            setAcepto(false)
            // Deletes the "osm" folder under the cache directory; runCatching keeps a failed
            // deletion from aborting the branch, so the notice is still shown.
            runCatching{ File(context.cacheDir, "osm").deleteRecursively() }
            setAviso("Datos de este móvil borrados (favoritos, preferencias, mapa guardado y cola sin enviar).")
        }
        // Nothing is erased while a trip is still in progress
        false -> setAviso("Termina antes el viaje en curso.")
    }
}

/**
 * Hands a fixed policy address to onNavigate and leaves it to the caller to decide how to open it.
 */
private fun openPrivacyPolicy(onNavigate: (String) -> Unit){
    onNavigate("https://ingesta.app.example/privacidad")
}

/**
 * Hands onNavigate a mailto URI whose subject is percent-encoded so the spaces and accented letter
 * survive as URI text.
 */
private fun openPrivacyEmail(onNavigate: (String) -> Unit){
    onNavigate("mailto:rgpd@app.example?subject=Paradar%20-%20protecci%C3%B3n%20de%20datos")
}
