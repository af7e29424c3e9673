package dev.lordavo.paradar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lordavo.paradar.datos.Red

@Composable
private fun CampoBusqueda(
    consulta: String,
    onConsulta: (String) -> Unit,
    hint: String,
    pedirFoco: Boolean = false,
) {
    val focus = remember { FocusRequester() }
    // Pide el foco al aparecer si se indica; si todavía no se puede, se ignora.
    LaunchedEffect(pedirFoco) {
        if (pedirFoco) {
            try {
                focus.requestFocus()
            } catch (e: Throwable) {
            }
        }
    }
    Row(
        // altura = contenido + padding, no fija
        modifier = Modifier
            .fillMaxWidth()
            .tarjeta()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Search, contentDescription = null, tint = Tinta, modifier = Modifier.size(18.dp))
        Box(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
            // The hint sits in the same Box as the field and is drawn beneath it, so it only shows
            // while the text is empty.
            if (consulta.isEmpty()) {
                Text(hint, color = Gris, fontSize = 13.sp)
            }
            BasicTextField(
                value = consulta,
                onValueChange = onConsulta,
                singleLine = true,
                cursorBrush = SolidColor(Rojo),
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = Tinta, fontSize = 14.sp, fontWeight = FontWeight.Medium),
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
            )
        }
        // The clear icon appears only when there is text. Clearing sends "" through onConsulta,
        // which brings the hint back.
        if (consulta.isNotEmpty()) {
            Icon(
                Icons.Outlined.Close,
                contentDescription = "Borrar",
                tint = Gris,
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .clickable { onConsulta("") },
            )
        }
    }
}

/** Pequeña chapa con el nombre de una línea sobre su color. */
@Composable
fun ChapaLinea(nombre: String, color: String, tam: Int = 40) {
    // Texto en negro o blanco según la luminancia del color, para que se lea siempre.
    val c = color(color)
    // Colors with luminance above 0.6 get near-black text; darker ones get white.
    val txt = if (luz(c.toArgb()) > 0.6) Color(0xFF1C1B19) else Color.White
    Box(
        modifier = Modifier
            .width(tam.dp)
            .height(32.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(c)
            .border(1.dp, Tinta.copy(alpha = 0.35f), RoundedCornerShape(5.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(nombre, color = txt, fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp)
    }
}

/**
 * Pantalla de detalle de una línea. Recibe los datos simples (foto, nombre, título) y las
 * acciones que necesita (volver, ver en el mapa).
 */
@Composable
private fun DetalleLinea(
    foto: Red.Foto,
    nombre: String,
    titulo: String,
    volver: () -> Unit,
    onVerEnMapa: (String) -> Unit,
) {
    Pagina {
        detalleContenido(volver, foto, nombre, titulo, onVerEnMapa)
    }
}

@Composable
private fun detalleContenido(
    volver: () -> Unit,
    foto: Red.Foto,
    nombre: String,
    titulo: String,
    onVerEnMapa: (String) -> Unit,
) {
    // The color string is parsed again only when foto.color changes.
    val col = remember(foto.color) { color(foto.color) }
    // Cached per idLinea; a null entry for the line becomes an empty list, which hides the
    // itinerary card.
    val unas = remember(foto.idLinea) { Linea.posiciones[foto.idLinea].orEmpty() }
    // Cuántos vehículos se ven ahora en la app para esta línea (en vivo), y cuántos van con
    // demasiado atraso.
    val ahora = AppState.vehiculos[foto.idLinea].orEmpty()
    // Counts the delays at or above Atraso.ESCALA_MIN. It is only shown inside the live card, so
    // when no vehicles are visible for the line, any delays are not shown at all.
    val trasEscala = AppState.atrasos[foto.idLinea].orEmpty().count { it >= Atraso.ESCALA_MIN }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
        Atras(titulo, volver)
        ColumnSpacer(16)
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChapaLinea(nombre, foto.color, tam = 44)
            Spacer(Modifier.width(14.dp))
            Column {
                Text(
                    "Línea $nombre",
                    color = Tinta, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                )
                Text("${foto.destinos.size} recorridos", color = Gris, fontSize = 13.sp)
            }
        }
        ColumnSpacer(18)

        // En tiempo real: cuántos autobuses se ven ahora y cuántos van con demasiado atraso.
        if (ahora.isNotEmpty()) {
            Card {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(
                        "En tiempo real ahora mismo",
                        color = Rojo, fontSize = 12.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold,
                    )
                    ColumnSpacer(6)
                    Text(
                        "${ahora.size} autobuses activos ahora mismo, con horario.",
                        color = Tinta, fontSize = 13.sp,
                    )
                    if (trasEscala > 0) Text(
                        "$trasEscala de ellos se están demorando excesivamente.",
                        color = Rojo, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            ColumnSpacer(10)
        }

        // Itinerario: recorrido(s) con sus paradas en orden (punto de inicio + fin).
        if (unas.isNotEmpty()) {
            // Shadows the outer list with one entry per recorrido, kept in ascending recorrido
            // order. distinctBy keeps the first entry seen for each recorrido, so later duplicates
            // and their stops are dropped, and the header count below uses this shorter list.
            val unas = unas.distinctBy { it.recorrido }.sortedBy { it.recorrido }
            Card {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(
                        cuantos(unas.size, "Recorrido", "Recorridos"),
                        color = Rojo, fontSize = 12.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold,
                    )
                    unas.forEach { u ->
                        ColumnSpacer(10)
                        Text(rotulo(u), color = Tinta, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        u.paradas.forEachIndexed { i, p ->
                            val te = when (i) {
                                0 -> "inicio"
                                // Index 0 is checked first, so a route with a single stop labels
                                // it "inicio", never "fin". An empty stop list prints nothing
                                // under the route title.
                                u.paradas.lastIndex -> "fin"
                                else -> null
                            }
                            Text(
                                "  ${i + 1}. ${p.nombre}" + (te?.let { " · $it" } ?: ""),
                                color = Gris, fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
            ColumnSpacer(10)
        }

        // Passes the line id, not the display name.
        Button(
            onClick = { onVerEnMapa(foto.idLinea) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Rojo),
            shape = RoundedCornerShape(12.dp),
        ) {
            Text("Ver en el mapa", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
