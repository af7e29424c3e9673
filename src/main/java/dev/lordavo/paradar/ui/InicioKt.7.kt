package dev.lordavo.paradar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lordavo.paradar.datos.Favoritos
import dev.lordavo.paradar.datos.Red

@Composable
private fun MisFavoritos(foto: Red.Foto?, rd: (Pant) -> Unit) {
    Pagina {
        Cabecera(volver = false, ajustes = true)
        Text(
            "Mis favoritos", fontSize = 21.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
        )
        // Saveable, so the query survives recreation such as rotation.
        var q by rememberSaveable { mutableStateOf("") }
        CampoBusqueda(q, { q = it }, "Buscar en mis favoritos")

        val favs by Favoritos.todos.collectAsState()
        // The header and search field are already composed, so they stay visible while loading.
        // The favourites are collected before this early return, so the list appears as soon as a
        // photo arrives.
        if (foto == null) {
            // Sin foto de la red todavía: indicador de carga.
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Pagina
        }
        Spacer(Modifier.height(12.dp))
        SinServicio(foto)
        // The empty message appears only once a photo exists. Without one, the spinner shows
        // instead.
        if (favs.isEmpty()) {
            Text(
                "Aún no tienes favoritos. Toca la estrella en cualquier parada " +
                    "de una línea y la tendrás aquí con sus próximas llegadas.",
                color = Gris, fontWeight = FontWeight.Normal,
                modifier = Modifier.padding(top = 12.dp),
            )
            return@Pagina
        }

        // Búsqueda sin tildes. Cada favorito se resuelve contra la foto de
        // la red: uno cuya línea o parada ya no está se queda fuera de la lista.
        val q2 = sinTildes(q.trim())
        // A favourite survives only if its line exists and its stop appears on the route for that
        // same line and direction pair. A stop that now belongs only to the other direction drops
        // out.
        val resueltos = favs.mapNotNull { f ->
            val linea = foto.linea(f.codigo) ?: return@mapNotNull null
            val parada = foto.recorridos[f.codigo to f.sentido]
                ?.firstOrNull { it.id == f.parada }
                ?: return@mapNotNull null
            Triple(f, linea, parada)
        }.filter { (f, linea, parada) ->
            q2.isEmpty() || sinTildes("${linea.etiqueta} ${parada.nombre} ${parada.zona.orEmpty()} " +
                Red.trayecto(foto, f.codigo, f.sentido)).contains(q2)
        }
        for ((f, linea, parada) in resueltos) {
            // At most 3 arrivals, measured from the minute read here. The value is refreshed only
            // when this card recomposes, not on a timer.
            val proximas = Red.proximas(foto, f.codigo, f.sentido, f.parada, ahoraMin(), 3)
            Column(
                Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .tarjeta()
                    .clickable { rd(Pant.Linea(f.codigo, f.sentido)) }
                    .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ChapaLinea(linea.etiqueta, linea.color)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(
                            parada.nombre, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            Red.trayecto(foto, f.codigo, f.sentido),
                            fontSize = 11.sp, color = Gris, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Estrella(f)
                }
                HorizontalDivider(
                    Modifier.padding(top = 8.dp, end = 8.dp, bottom = 6.dp),
                    thickness = 1.dp, color = Tinta,
                )
                Row(Modifier.padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Próximas\nllegadas", fontSize = 10.sp, color = Gris, lineHeight = 12.sp,
                        modifier = Modifier.weight(1f),
                    )
                    if (proximas.isEmpty()) {
                        Text(
                            "Hoy no pasa ninguno más", color = Gris, fontWeight = FontWeight.Normal,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        // Only index 0 is marked primero, so only the soonest arrival gets the
                        // large bold style.
                        for ((i, ll) in proximas.withIndex()) {
                            Box(Modifier.padding(start = 12.dp)) {
                                Minutos(ll.minutos, ll.hora, primero = i == 0, fuente = ll.fuente)
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

@Composable
private fun Minutos(n: Int, hora: String, primero: Boolean, fuente: String) {
    // The first arrival is drawn larger, at 18sp against 14sp.
    val tam = (if (primero) 18 else 14).sp
    val texto = buildAnnotatedString {
        when {
            // Values below 1, including negatives, show "ahora". Values 1 to 89 show the number
            // plus " min", and 90 or more show the clock time from hora instead, so 95 becomes
            // hora rather than "95 min".
            n < 1 -> withStyle(SpanStyle(fontSize = tam, fontWeight = FontWeight.Bold)) { append("ahora") }
            n < 90 -> {
                withStyle(
                    SpanStyle(fontSize = tam, fontWeight = if (primero) FontWeight.Bold else FontWeight.Medium),
                ) { append("$n") }
                withStyle(SpanStyle(color = Gris, fontSize = 10.sp, fontWeight = FontWeight.Normal)) { append(" min") }
            }
            else -> {
                // A partir de 90 minutos se muestra la hora.
                withStyle(SpanStyle(fontSize = tam, fontWeight = if (primero) FontWeight.Bold else FontWeight.Medium)) { append(hora) }
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(texto, color = Tinta)
        // Punto de aviso para las llegadas con fuente "directo", "medida" u "observada".
        if (fuente == "directo" || fuente == "medida" || fuente == "observada") {
            // "medida" gets a green dot; "directo" and "observada" use Rojo.
            val medida = fuente == "medida"
            Box(
                Modifier
                    .padding(start = 3.dp)
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(if (medida) Color(0xFF2F7D4A) else Rojo),
            )
        }
    }
}

@Composable
fun Pagina(contenido: @Composable ColumnScope.() -> Unit) {
    // Scroll comes before the system bar and content padding, so that padding sits inside the
    // scrolled content and moves with it. fillMaxSize first gives the scroll viewport the whole
    // screen.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .systemBarsPadding()
            .padding(horizontal = 18.dp, vertical = 14.dp),
        content = contenido,
    )
}
