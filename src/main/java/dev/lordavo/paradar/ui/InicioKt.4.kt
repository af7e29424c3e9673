package dev.lordavo.paradar.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lordavo.paradar.datos.Favoritos
import dev.lordavo.paradar.datos.Favoritos.Fav
import dev.lordavo.paradar.datos.Red

/** Detalle de una parada: los recorridos que salen de ella y sus próximas llegadas. */
@Composable
private fun DetalleParada(foto: Red.Foto?, id: Int, volver: () -> Unit, navegar: (Pant) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Cabecera(volver, false, true)
        // Until the snapshot arrives, only the header and a spinner show; returning from the
        // Column lambda skips the rest.
        if (foto == null) { CircularProgressIndicator(); return@Column }
        val parada = foto.paradas.find { it.id == id }
        // An id missing from the snapshot's stops shows a message instead of cards.
        if (parada == null) {
            Text("Parada no encontrada.", color = gris)
            return@Column
        }
        Text(
            parada.nombre, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(top = 4.dp)
        )
        parada.zona?.let { Text(it, color = gris, fontWeight = FontWeight.Light) }
        // The warning comes from the first entry for this stop, across all routes, that carries
        // one; warnings on other routes for the same stop are not shown.
        val aviso = foto.recorridos.values.flatten()
            .firstOrNull { it.id == id && it.aviso != null }?.aviso
        if (aviso != null) {
            Text(
                aviso, color = rojo, fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        Spacer(Modifier.height(12.dp))
        SinServicio(foto)

        // Solo recorridos que PASAN por esta parada sin terminar en ella
        // (desde la propia final no sale nada)
        val destinos = foto.recorridos
            .filter { (_, ps) -> ps.dropLast(1).any { it.id == id } }
            .keys.sortedWith(compareBy({ it.first }, { it.second }))

        // When no route passes through this stop, this message replaces the cards and the loop
        // below draws nothing.
        if (destinos.isEmpty()) {
            Text(
                "Aquí termina el recorrido: no sale ningún bus desde esta parada.",
                color = gris, fontWeight = FontWeight.Light, modifier = Modifier.padding(top = 12.dp)
            )
        }
        for ((codigo, destino) in destinos) {
            // Routes with no line entry get no card, so a non-empty list can still leave the
            // screen without cards.
            val linea = foto.linea(codigo) ?: continue
            // ahoraMin() is read during composition, so the listed arrivals only refresh when this
            // screen recomposes.
            val lleg = Red.proximas(foto, codigo, destino, id, ahoraMin(), 3)
            // Una tarjeta por servicio: [chapa de la línea] [destino] [estrella],
            // y debajo las próximas llegadas; al pulsarla se abre la línea
            Column(
                tarjeta(Modifier.padding(top = 12.dp).fillMaxWidth())
                    .clickable { navegar(Pant.Linea(codigo, destino)) }
                    .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ChapaLinea(linea.etiqueta, linea.color)
                    Text(
                        Red.trayecto(foto, codigo, destino), fontWeight = FontWeight.Medium,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f).padding(horizontal = 12.dp)
                    )
                    // Favorito para ESTA combinación línea+ruta+parada
                    Estrella(Fav(codigo, destino, id))
                }
                HorizontalDivider(
                    Modifier.padding(top = 8.dp, end = 8.dp, bottom = 6.dp),
                    thickness = 1.dp, color = tinta
                )
                Row(Modifier.padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // El título de las horas en dos líneas
                    Text("Próximas\nllegadas", Modifier.weight(1f), color = gris, fontSize = 10.sp, lineHeight = 12.sp)
                    // With no arrivals, this text sits next to the title and the loop below adds
                    // nothing.
                    if (lleg.isEmpty()) {
                        Text(
                            "Hoy no pasa ninguno más", color = gris, fontWeight = FontWeight.Light,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // La primera llegada se marca aparte
                    lleg.forEachIndexed { i, llegada ->
                        Box(Modifier.padding(start = 12.dp)) {
                            // Only the first arrival (index 0) is drawn as highlighted.
                            Minutos(llegada.minutos, llegada.hora, i == 0, llegada.fuente)
                        }
                    }
                }
                // Notes are labeled with their arrival time and shown in reverse order, so
                // arrivals 10:05 (A) and 10:20 (B) give "10:20 · B" above "10:05 · A".
                val notas = lleg.mapNotNull { l -> l.nota?.let { "${l.hora} · $it" } }.reversed()
                for (nota in notas) {
                    Text(
                        nota,
                        color = rojo, fontSize = 11.sp, fontWeight = FontWeight.Light, lineHeight = 14.sp,
                        modifier = Modifier.padding(top = 6.dp, end = 8.dp)
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Indicador de "en directo" (puntito que palpita suave entre apagado y encendido).
 */
@Composable
private fun Directo(texto: String, modifier: Modifier = Modifier) {
    // Parpadeo lento (opacidad 1 → 0.25)
    val parpadeo = rememberInfiniteTransition()
    // Opacity goes from 1 to 0.25 in 800 ms and back, so one full blink takes 1.6 s.
    val alfa by parpadeo.animateFloat(
        initialValue = 1f, targetValue = 0.25f,
        animationSpec = infiniteRepeatable(
            animation = tween(800),
            repeatMode = RepeatMode.Reverse
        )
    )
    Row(
        modifier.clip(RoundedCornerShape(6.dp)).background(tinta).padding(horizontal = 7.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Punto que parpadea + etiqueta de texto
        Box(Modifier.size(7.dp).graphicsLayer { alpha = alfa }.clip(CircleShape).background(rojo))
        Text(
            texto, color = led, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp,
            modifier = Modifier.padding(start = 5.dp)
        )
    }
}

/**
 * Star button that adds or removes one line, route and stop combination from favorites.
 */
@Composable
private fun Estrella(f: Fav) {
    // Collecting the shared favorites state makes the star recompose whenever the favorites
    // change.
    val todos by Favoritos.todos.collectAsState()
    val esta = f in todos
    // The icon, its description and its tint all follow the same membership check, so they always
    // agree.
    IconButton(onClick = { Favoritos.alterna(f) }, modifier = Modifier.size(40.dp)) {
        Icon(
            if (esta) Icons.Filled.Star else Icons.Outlined.StarBorder,
            if (esta) "Quitar de favoritos" else "Añadir a favoritos",
            tint = if (esta) ambar else tinta
        )
    }
}
