package dev.lordavo.paradar.ui

import dev.lordavo.paradar.datos.Favoritos
import dev.lordavo.paradar.datos.Parada
import dev.lordavo.paradar.datos.Red
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.material3.ToggleButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/* ───────── Detalle de línea: ida/vuelta, paradas y cada salida ───────── */

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun DetalleLinea(foto: Red.Foto?, linea: String, dirInicial: String, gd: () -> Unit, rd: (Pant) -> Unit) {
    Pagina {
        Cabecera(gd, false, true)
        if (foto == null) { LoadingIndicator(); return@Pagina }
        val l = foto.linea(linea) ?: run { Text("Esta línea ya no existe.", color = Gris); return@Pagina }
        // rememberSaveable keeps the chosen direction across configuration changes.
        var dir by rememberSaveable { mutableStateOf(dirInicial) }
        // Ida comes first, so index 0 gets the leading button shape.
        val dirs = listOf("Ida","Vuelta").filter { foto.recorridos.containsKey(linea to it) }
        // A saved direction this line no longer runs falls back to the first available one, or to
        // dirInicial if the line has no routes. Writing state here triggers one more
        // recomposition.
        if (dir !in dirs) dir = dirs.firstOrNull() ?: dirInicial
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            ChapaLinea(l.etiqueta, l.color, 54)
            Text(Red.trayecto(foto, linea, dir), Modifier.padding(start = 12.dp), fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge)
        }
        Text("Lunes a viernes lectivos", Modifier.padding(top = 6.dp), color = Gris, style = MaterialTheme.typography.bodySmall)
        // The selector shows only when both directions exist.
        if (dirs.size > 1) Row(Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween, Alignment.CenterHorizontally)) {
            dirs.forEachIndexed { i, d ->
                val on = dir == d
                ToggleButton(
                    checked = on,
                    onCheckedChange = { dir = d },
                    modifier = Modifier.weight(1f),
                    shapes = if (i == 0) ButtonGroupDefaults.connectedLeadingButtonShapes()
                        else ButtonGroupDefaults.connectedTrailingButtonShapes(),
                    colors = ToggleButtonDefaults.toggleButtonColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                        checkedContainerColor = Tinta, checkedContentColor = Papel)
                ) {
                    Text(if (d == "Ida") "Hacia la UA" else "Vuelta a casa", fontWeight = FontWeight.Medium)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        SinServicio(foto)
        // Paradas con sus horas; solo se consultan cuando hay aviso de sin servicio
        var horario by remember(linea, dir) { mutableStateOf<List<Parada>?>(null) }
        // Keyed on sinServicio so the stop list is reloaded whenever the notice changes. Until
        // this runs, horario is null and no timetable hours show.
        LaunchedEffect(linea, dir, foto.sinServicio) {
            horario = foto.recorridos[linea to dir]
        }
        val paradas = foto.recorridos[linea to dir] ?: emptyList()
        val color = color(l.color)
        Column(Modifier.padding(top = 12.dp)) {
            paradas.forEachIndexed { i, p ->
                val prox = Red.proximas(foto, linea, dir, p.id, ahoraMin(), 3)
                val ultima = i == paradas.lastIndex
                // IntrinsicSize.Min gives the row the text column's height, so the track's
                // fillMaxHeight matches it rather than the screen.
                Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min).clickable { rd(Pant.Parada(p.id)) }) {
                    // Trazo de la línea y punto de la parada
                    Box(Modifier.width(22.dp).fillMaxHeight()) {
                        // The last stop's segment fills only half the row and ends at its centred
                        // dot. The first stop's padding comes before background, so its segment
                        // starts 20dp down, below its dot.
                        Box(Modifier.align(Alignment.TopCenter).width(4.dp).fillMaxHeight(if (ultima) 0.5f else 1f)
                            .padding(top = if (i == 0) 20.dp else 0.dp).background(color))
                        // End stops get a 14dp filled dot and middle stops a 10dp hollow dot,
                        // filled with Papel and ringed in the line colour.
                        Box(Modifier.align(if (ultima) Alignment.Center else Alignment.TopCenter)
                            .padding(top = if (ultima) 0.dp else 14.dp)
                            .size(if (i != 0 && !ultima) 10.dp else 14.dp).clip(CircleShape)
                            .background(if (i != 0 && !ultima) Papel else color).border(2.5.dp, color, CircleShape))
                    }
                    Column(Modifier.weight(1f).padding(start = 10.dp, top = 8.dp, bottom = 8.dp)) {
                        Text(p.nombre, fontWeight = if (i != 0 && !ultima) FontWeight.Medium else FontWeight.Bold)
                        p.zona?.let { Text(it, color = Gris, style = MaterialTheme.typography.bodySmall) }
                        // Timetable hours appear only while a no-service notice is active.
                        // Otherwise every stop gets an empty list.
                        val horas = if (foto.sinServicio != null) horario?.firstOrNull { it.id == p.id }?.horas ?: emptyList() else emptyList()
                        // Live or estimated arrivals take priority, so the timetable shows only
                        // when proximas returns nothing.
                        if (prox.isNotEmpty()) Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            prox.forEachIndexed { j, a -> Box(Modifier.padding(end = 12.dp)) { Minutos(a.minutos, a.hora, j == 0, a.fuente) } }
                        } else if (horas.isNotEmpty()) Text(horas.joinToString("  "), Modifier.padding(top = 3.dp), color = Tinta,
                            fontWeight = FontWeight.Normal, style = MaterialTheme.typography.bodySmall)
                    }
                    // The final stop gets no favourite star.
                    if (!ultima) Estrella(Favoritos.Fav(linea, dir, p.id))
                }
            }
        }
        Text("• medida con viajes reales   • en directo. El resto, horario oficial o estimado.", Modifier.padding(top = 14.dp),
            color = Gris, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(12.dp))
    }
}

/* ───────── Detalle de parada ───────── */

@Composable
private fun DetalleParada(foto: Red.Foto, pid: Int, gd: () -> Unit, rd: (Pant) -> Unit) = Pagina { ContenidoParada(gd, foto, pid, rd, this) }
