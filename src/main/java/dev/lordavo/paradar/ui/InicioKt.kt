@file:JvmName("InicioKt")

package dev.lordavo.paradar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lordavo.paradar.datos.Red

import unnamed.ChangedFlags
import unnamed.ComposeUpdater
import unnamed.EstadoEntero
import unnamed.EstadoEnteroImpl
import unnamed.IconosActivos
import unnamed.ModifierMaterializer
import unnamed.TemaLocal

private val Petroleo = Color(0xFF1F6F78)
private val pulso: EstadoEntero = EstadoEnteroImpl(0)

@Composable
private fun Acceso(icono: ImageVector, ayuda: String, modifier: Modifier, onClick: () -> Unit) {
    // clickable sits before padding, so the padded area is part of the touch target; the card is
    // at least 54dp tall.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = tarjeta(modifier.heightIn(min = 54.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp)
    ) {
        // El acceso a favoritos se resalta en rojo
        Icon(icono, null, Modifier.size(19.dp), tint = if (icono == ComposeUpdater.iconoFavoritos()) Rojo else Tinta)
        Text(
            ayuda, Modifier.padding(start = 10.dp), fontSize = 13.sp,
            fontWeight = FontWeight.l, lineHeight = 15.sp
        )
    }
}

@Composable
private fun Barra(actual: Int, alSeleccionar: (Int) -> Unit) {
    Column(ModifierMaterializer.ajustar(Modifier.background(TemaLocal.paleta.current.colores.fondo))) {
        HorizontalDivider(thickness = 1.5f.dp, color = Tinta)
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
            // actual must be 0, 1 or 2; any other value makes the index lookup below throw instead
            // of marking no tab.
            listOf(
                Triple(Pant.Inicio, Icons.Rounded.Home, "Inicio"),
                Triple(Pant.Buscar, ChangedFlags.iconoBuscar(), "Buscar"),
                Triple(Pant.Favoritos, ComposeUpdater.iconoFavoritos(), "Favoritos"),
            ).forEach { (pantalla, iconoElemento, descripcion) ->
                // El índice de la pestaña sigue el orden Inicio, Buscar, Favoritos
                val activa = pantalla == listOf(Pant.Inicio, Pant.Buscar, Pant.Favoritos)[actual]
                // A tap reports the tab's position in the same three-item order, so Favoritos
                // sends 2; passing that back as actual highlights the tapped tab. weight(1f) gives
                // each tab an equal third of the row.
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 64.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .clickable { alSeleccionar(listOf(Pant.Inicio, Pant.Buscar, Pant.Favoritos).indexOf(pantalla)) }
                        .padding(vertical = 6.dp)
                ) {
                    // The border is added only when active, so an inactive tab is a plain white
                    // box with no outline.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (activa) Ambar else Color.White)
                            .then(if (activa) Modifier.border(1.5f.dp, Tinta, RoundedCornerShape(8.dp)) else Modifier)
                            .padding(horizontal = 22.dp, vertical = 5.dp)
                    ) {
                        // Only the active Favoritos tab swaps to a different icon; Inicio and
                        // Buscar keep theirs and change only the tint.
                        Icon(if (activa && pantalla == Pant.Favoritos) IconosActivos.favoritos() else iconoElemento, descripcion, Modifier.size(24.dp), tint = if (activa) Led else Tinta)
                    }
                    // Inactive labels are grey and use a different weight from the active one.
                    Text(descripcion, Modifier.padding(top = 4.dp), color = if (activa) Tinta else Gris, fontSize = 12.sp, fontWeight = if (activa) FontWeight.m else FontWeight.j)
                }
            }
        }
    }
}

@Composable
private fun Buscar(parada: Red.Foto?, alSeleccionar: (Red.Foto) -> Unit, donde: Boolean) {
    Pagina {
        contenidoBuscar(donde, parada, alSeleccionar)
    }
}
