package dev.lordavo.paradar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lordavo.paradar.datos.Red

private val Petroleo = Color(0xFF1F6F78)

@Composable
fun Inicio(
    foto: Red.Foto?, error: Boolean, cerca: DoubleArray?, locating: Boolean,
    onUbicar: () -> Unit, datosMapa: Map<String, Any>, busesEnVivo: List<Red.Bus>?,
    tienePermiso: Boolean, onNavigate: (Pant) -> Unit,
) {
    Column(Modifier.padding(top = 6.dp)) {
        Cabecera(conAtras = false, portada = true)
        Caja("Buscar línea, parada o destino") { onNavigate(Pant.Buscar) }
        Box(tarjeta(Modifier.padding(top = 12.dp).fillMaxWidth().height(158.dp))) {
            MapaOsm(
                Modifier.fillMaxSize(), foto, datosMapa, cerca, false, ahoraMinD(), LocalOscuro.current,
                buses = busesEnVivo,
                onParada = { onNavigate(Pant.Parada(it)) },
            )
            // Only buses whose fuente is "directo" are counted, and a null list counts as none, so
            // the badge is hidden unless at least one live bus exists.
            val vivos = (busesEnVivo ?: emptyList()).count { it.fuente == "directo" }
            if (vivos > 0) {
                Directo(
                    if (vivos == 1) "1 BUS EN DIRECTO" else "$vivos BUSES EN DIRECTO",
                    Modifier.align(Alignment.TopEnd).padding(8.dp),
                )
            }
            // Tapping anywhere on the preview opens the full map
            Box(Modifier.fillMaxSize().clickable { onNavigate(Pant.Mapa) })
            // This badge is drawn after the full-size overlay, so it stays visible above it.
            Box(
                Modifier.align(Alignment.BottomStart).padding(start = 8.dp, bottom = 18.dp).size(26.dp)
                    .clip(RoundedCornerShape(6.dp)).background(MaterialTheme.colorScheme.surface)
                    .border(1.5.dp, Tinta, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.OpenInFull, "Ampliar mapa", Modifier.size(14.dp), tint = Tinta)
            }
        }

        Titulo("Accesos rápidos", Modifier.padding(top = 14.dp, bottom = 8.dp))
        Acceso(Icons.Rounded.Map, "Mapa de líneas", Modifier.fillMaxWidth()) { onNavigate(Pant.Mapa) }
        // IntrinsicSize.Min with fillMaxHeight on both tiles makes them equally tall, so the
        // two-line tile stretches to match the three-line one.
        Row(
            Modifier.padding(top = 8.dp).height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Acceso(Icons.Rounded.Star, "Mis\nfavoritos", Modifier.weight(1f).fillMaxHeight()) { onNavigate(Pant.Favoritos) }
            Acceso(Icons.Rounded.Share, "Compartir\nubicación\ndel bus", Modifier.weight(1f).fillMaxHeight()) { onNavigate(Pant.Compartir) }
        }

        Row(Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 2.dp), verticalAlignment = Alignment.Bottom) {
            // The heading switches to arrivals near the user once cerca is known.
            Titulo(
                if (cerca != null) "Próximas llegadas\ncerca de ti" else "Próximas salidas",
                Modifier.weight(1f),
            )
            Text(
                "Ver todas",
                Modifier.clickable { onNavigate(Pant.Buscar) }.padding(4.dp),
                color = Petroleo, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                textDecoration = TextDecoration.Underline,
            )
        }

        when {
            // The error text shows only while no snapshot has arrived; once foto exists, a later
            // error leaves the last data on screen.
            foto == null && error -> {
                Text(
                    "Sin conexión con el servidor. Lo reintento cada minuto.",
                    color = Gris, fontWeight = FontWeight.Medium,
                )
            }
            foto == null -> {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            else -> {
                // With a position, rows come from Red.cercanas using cerca[0] and cerca[1], so
                // cerca needs two entries; without one, general departures are listed instead.
                SinServicio(foto)
                // One row per line and direction
                val llegadas = (cerca?.let { Red.cercanas(foto, it[0], it[1], ahoraMin()) } ?: Red.salidas(foto, ahoraMin()))
                    .distinctBy { it.linea.etiqueta to it.sentido }.take(4)
                // After distinctBy, take(4) keeps at most four rows; for example, six arrivals
                // where two repeat a line and direction give four rows. The empty text is skipped
                // when foto.sinServicio is set.
                if (llegadas.isEmpty() && foto.sinServicio == null) {
                    Text(
                        if (cerca != null) "No queda ningún bus hoy cerca de ti." else "No quedan buses hoy.",
                        Modifier.padding(top = 6.dp),
                        color = Gris, fontWeight = FontWeight.Medium,
                    )
                }
                // The last flag is true only for the final row.
                llegadas.forEachIndexed { i, ll ->
                    FilaLlegada(foto, ll, i == llegadas.lastIndex) { onNavigate(Pant.Parada(ll.parada.id)) }
                }
                // The locate button appears only while no position is known, and it is disabled
                // while locating so it cannot be tapped again until the search ends.
                if (cerca == null) {
                    OutlinedButton(onClick = onUbicar, shape = ButtonDefaults.shape, enabled = !locating) {
                        Icon(Icons.Rounded.MyLocation, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(
                            when {
                                locating -> "Buscando dónde estás…"
                                tienePermiso -> "Ver lo que tengo cerca"
                                else -> "Ver lo que tengo cerca (pide ubicación)"
                            },
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }

        Text(
            "Privacidad y datos",
            Modifier.padding(top = 18.dp).clip(RoundedCornerShape(8.dp)).clickable { onNavigate(Pant.Privacidad) }
                .padding(horizontal = 4.dp, vertical = 10.dp),
            color = Gris, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            textDecoration = TextDecoration.Underline,
        )
        Spacer(Modifier.height(12.dp))
    }
}
