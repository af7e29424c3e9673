package dev.lordavo.paradar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lordavo.paradar.datos.Red

private val Petroleo = Color(0xFF1F6F78)

/** Búsqueda de líneas y paradas por texto, sin tener en cuenta las tildes. */
@Composable
private fun Buscar(foto: Red.Foto?, abrir: (Pant) -> Unit, enfocar: Boolean) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Cabecera(inicio = false, atras = true)
        // Declared before the loading check, so the typed query survives both the loading state
        // and configuration changes.
        var consulta by rememberSaveable { mutableStateOf("") }
        CampoBusqueda(consulta, { consulta = it }, "Buscar línea, parada o destino", enfocar)
        if (foto == null) {
            // Sin datos de la red todavía: solo el indicador de carga.
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // This leaves only the Column lambda. The header and search field stay on screen while
            // the data loads.
            return@Column
        }
        // Both the query and each candidate text go through sinTildes, and the query is trimmed,
        // so accents and surrounding spaces don't block a match. A blank query keeps everything.
        val filtro = sinTildes(consulta.trim())
        // Lines are ordered by code, then by direction. Any key whose code has no line in foto is
        // dropped.
        val lineas = foto.recorridos.keys
            .sortedWith(compareBy<Pair<String, String>>({ it.first }, { it.second }))
            .filter { (codigo, sentido) ->
                val linea = foto.linea(codigo) ?: return@filter false
                // The searchable text joins the label, the code and the route text for that
                // direction.
                filtro.isEmpty() ||
                    sinTildes("${linea.etiqueta} ${linea.codigo} ${Red.trayecto(foto, codigo, sentido)}").contains(filtro)
            }
        // Stops are ordered by zone, then by name. A missing zone is treated as "", so those stops
        // sort first.
        val paradas = foto.paradas
            .filter { parada ->
                filtro.isEmpty() || sinTildes("${parada.nombre} ${parada.zona ?: ""}").contains(filtro)
            }
            .sortedWith(compareBy({ it.zona ?: "" }, { it.nombre }))
        // The empty message appears only when neither list has a match. It is never reached
        // without data, because of the early return.
        if (lineas.isEmpty() && paradas.isEmpty()) {
            Text(
                "Nada con «$consulta».",
                Modifier.padding(top = 16.dp),
                color = gris,
                fontWeight = FontWeight.Medium,
            )
        }
        if (lineas.isNotEmpty()) {
            Titulo("Líneas", Modifier.padding(top = 18.dp, bottom = 4.dp))
            // Every pair here passed the foto.linea check in the filter above, so the non-null
            // assertion below holds.
            lineas.forEachIndexed { i, (codigo, sentido) ->
                val linea = foto.linea(codigo)!!
                // Próxima salida desde la primera parada del recorrido.
                val llegada = foto.recorridos[codigo to sentido]?.firstOrNull()?.let { primera ->
                    Red.proximas(foto, codigo, sentido, primera.id, ahoraMin(), 1).firstOrNull()
                }
                Column(Modifier.fillMaxWidth().clickable { abrir(Pant.Linea(codigo, sentido)) }) {
                    Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        ChapaLinea(linea.etiqueta, linea.color)
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text(
                                Red.trayecto(foto, codigo, sentido),
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            // With no upcoming departure, the subtitle falls back to the
                            // direction. Any direction other than "Ida" reads "Vuelta a casa".
                            Text(
                                if (llegada != null) "Sale a las ${llegada.hora}"
                                else if (sentido == "Ida") "Hacia la UA" else "Vuelta a casa",
                                color = gris,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = tinta)
                    }
                    // The divider goes only between rows, never after the last one.
                    if (i < lineas.size - 1) {
                        HorizontalDivider(thickness = 1.dp, color = raya)
                    }
                }
            }
        }
        if (paradas.isNotEmpty()) {
            Titulo("Paradas", Modifier.padding(top = 18.dp, bottom = 4.dp))
            paradas.forEachIndexed { i, parada ->
                // Líneas que pasan por la parada, una por etiqueta.
                val lineasParada = foto.recorridos
                    .filter { (_, lista) -> lista.distinct().any { it.id == parada.id } }
                    .keys
                    .mapNotNull { foto.linea(it.first) }
                    .distinctBy { it.etiqueta }
                Column(Modifier.fillMaxWidth().clickable { abrir(Pant.Parada(parada.id)) }) {
                    Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(34.dp).clip(RoundedCornerShape(6.dp)).background(Petroleo),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.Place, null, Modifier.size(18.dp), tint = Color.White)
                        }
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text(
                                parada.nombre,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            Text(
                                parada.zona ?: "",
                                color = gris,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // No more than three line chips are shown per stop. Any further lines are
                        // left out.
                        lineasParada.take(3).forEach { linea ->
                            Box(Modifier.padding(start = 4.dp)) {
                                ChapaLinea(linea.etiqueta, linea.color, 36)
                            }
                        }
                    }
                    if (i < paradas.size - 1) {
                        HorizontalDivider(thickness = 1.dp, color = raya)
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/** Tarjeta con icono de búsqueda y un texto; pulsable solo si se da [alPulsar]. */
@Composable
private fun Caja(texto: String, alPulsar: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().tarjeta()
            .then(if (alPulsar != null) Modifier.clickable(onClick = alPulsar) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = tinta)
        Text(texto, Modifier.padding(start = 10.dp), color = gris, fontSize = 13.sp)
    }
}
