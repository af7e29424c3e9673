package dev.lordavo.paradar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.lordavo.paradar.datos.Red

@Composable
private fun MapaLineas(
    foto: Red.Foto?, mapaAdapt: Map<Pair<String, String>, List<DoubleArray>>,
    liveBuses: List<Red.Bus>?, gps: DoubleArray?, userLoc: () -> Unit,
    rd: (Pant) -> Unit
) {
    // The selected line filter survives configuration changes and recreation; the selected bus
    // below only lasts for this composition.
    var linSel by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the selected bus as "code|direction" plus departure time, because a bus has no single
    // id and the same line and direction repeats through the day.
    var sentSel by remember { mutableStateOf<Pair<String, String>?>(null) }
    Box(Modifier.fillMaxSize()) {
        // Read once per recomposition and passed to the map. The bus lookup below takes its own
        // reading.
        val ahora = ahoraMinD()
        val oscuro = LocalOscuro.current
        MapaOsm(
            Modifier.fillMaxSize(), foto, mapaAdapt, gps,
            true, ahora, oscuro, linSel, liveBuses,
            { rd(Pant.Parada(it)) },
            { b -> sentSel = Pair(b.linea.codigo + "|" + b.sentido, b.salida) })
        Column(Modifier.statusBarsPadding().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This square button runs userLoc.
                Box(
                    Modifier.size(44.dp).tarjeta().clickable(onClick = userLoc),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás", tint = Tinta)
                }
                Text(
                    "Mapa de líneas",
                    Modifier.padding(start = 10.dp).tarjeta().padding(horizontal = 12.dp, vertical = 8.dp),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            if (foto != null) {
                FlowRow(
                    Modifier.padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Solo las líneas con recorrido dibujable; null es la opción "Todas"
                    val lineas = foto.lineas
                        .filter { linea -> foto.recorridos.keys.any { it.first == linea.codigo } }
                        .distinctBy { it.codigo }
                    (listOf(null) + lineas).forEach { linea ->
                        val sel = linSel == linea?.codigo
                        // The "Todas" chip has no line colour, so it uses Tinta for its border and
                        // its selected fill.
                        val c = linea?.let { color(it.color) } ?: Tinta
                        // "9AP" gets a longer label here, and every other line shows its etiqueta.
                        val texto = linea?.let { if (it.codigo == "9AP") "9A Petrer" else it.etiqueta } ?: "Todas"
                        Text(
                            text = texto,
                            fontWeight = FontWeight.Bold,
                            color = if (sel) {
                                // Selected chips are filled with the line colour, so a light fill
                                // (luz above 0.6) gets Led text and any darker fill gets white
                                // text.
                                if (luz(c.toArgb()) > 0.6) Led else Color.White
                            } else Tinta,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (sel) c else MaterialTheme.colorScheme.surface)
                                .border(1.5.dp, if (sel) c else Tinta, RoundedCornerShape(8.dp))
                                .clickable { linSel = linea?.codigo }
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                        )
                    }
                }
            }
        }
        // El bus seleccionado se identifica por "código|sentido" y la hora de salida
        val bus = sentSel?.let { (key, salida) ->
            (liveBuses ?: (if (foto != null) Red.buses(foto, ahoraMinD()) else null))
                .orEmpty()
                .firstOrNull { it.linea.codigo + "|" + it.sentido == key && it.salida == salida }
        }
        Column(
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                .padding(start = 12.dp, end = 12.dp, bottom = 26.dp)
        ) {
            // The card only shows while the selected bus still exists in the current list. If the
            // bus drops out, the card vanishes but sentSel stays set.
            if (bus != null) {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp).tarjeta()
                        .clickable { rd(Pant.Linea(bus.linea.codigo, bus.sentido)) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ChapaLinea(bus.linea.etiqueta, bus.linea.color, 40)
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Salida " + bus.salida + " · " + bus.sentido,
                                color = Tinta,
                                fontWeight = FontWeight.SemiBold
                            )
                            // The live badge appears only for the "directo" source.
                            if (bus.fuente == "directo") Directo("EN DIRECTO", Modifier.padding(start = 8.dp))
                        }
                        val sig = bus.siguiente
                        // For a live bus with no next stop this text is empty. Otherwise the
                        // source note goes on its own line, e.g. "Próxima: X · 10:42\nPosición
                        // estimada por horario".
                        Text(
                            (if (sig != null)
                                "Próxima: " + sig + (bus.siguienteHora?.let { " · " + it } ?: "")
                            else "") + when (bus.fuente) {
                                "directo" -> ""
                                "medida" -> "\nPosición estimada con viajes reales"
                                else -> "\nPosición estimada por horario"
                            },
                            color = Gris,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Clearing the selection hides the card without touching the line filter.
                    Icon(
                        Icons.Default.Close, "Cerrar",
                        tint = Gris,
                        modifier = Modifier.size(36.dp).clip(CircleShape)
                            .clickable { sentSel = null }.padding(8.dp)
                    )
                }
            }
            // The legend stays visible whether or not a bus is selected, and sits below the card.
            Text(
                "Continua: hacia la UA · discontinua: vuelta. Aro rojo = en directo (GPS de viajeros); el resto, estimados con viajes reales u horario.",
                style = MaterialTheme.typography.labelSmall,
                color = Tinta,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.tarjeta().padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
    }
}
