/*
 * Builds an immutable snapshot of a trip for display. de copies the route, counters, GPS state and
 * per-stop list out of a Viaje, then adds the pending count, total distance and an optional undo
 * mark given by the caller. fin and siguiente both read the stop list through the current index i.
 */
package dev.lordavo.paradar.captura

/** Foto de lo que el panel muestra. */
data class Estado(
    val linea: String,
    val etiqueta: String,
    val color: String,
    val destino: String,
    val sentido: String,
    val salida: String,
    val paradas: List<ParadaEstado>,
    val i: Int,
    val enviados: Int,
    val invalidos: Int,
    val moviles: Int,
    val pendientes: Int,
    val precision: Int?,
    val debil: Boolean,
    val fuera: Boolean,
    val km: Double?,
    val kmTotal: Double,
    val ultimaLectura: Long,
    val cerca: String?,
    val dCerca: Int?,
    val inicio: Long,
    /** Descripción de la última marca que se puede deshacer. null = no hay nada que deshacer. */
    val deshacer: String? = null,
    val deshacerT: Long = 0,
) {
    /**
     * True once i has passed the last stop; with an empty stop list it is always true.
     */
    val fin: Boolean get() = i >= paradas.size
    /**
     * Null whenever fin is true, since getOrNull returns null past the end.
     */
    val siguiente: ParadaEstado? get() = paradas.getOrNull(i)

    companion object {
        // Maps an undo mark's tipo to the verb shown; an unknown tipo gives null, which the
        // interpolation prints as null.
        private val NOMBRE = mapOf(
            "llegada" to "Llega",
            "salida" to "Sale",
            "sin_parar" to "No para",
        )

        fun de(viaje: Viaje, pendientes: Int, kmTotal: Double, deshacer: Deshacer? = null) = Estado(
            linea = viaje.linea,
            etiqueta = viaje.etiqueta,
            color = viaje.color,
            destino = viaje.destino,
            sentido = viaje.sentido,
            salida = viaje.salida,
            paradas = viaje.ps.map {
                // The event map is copied into a new HashMap, so later changes to the trip's map
                // do not reach this snapshot.
                ParadaEstado(
                    it.id, it.nombre, it.zona, HashMap(it.ev), it.pasada,
                    it.lat != null, it.fija, viaje.kmp[it.id],
                )
            },
            i = viaje.i,
            enviados = viaje.env,
            invalidos = viaje.inv,
            moviles = viaje.mov,
            pendientes = pendientes,
            precision = viaje.prec,
            debil = viaje.debil,
            fuera = viaje.fuera,
            km = viaje.km,
            kmTotal = kmTotal,
            ultimaLectura = viaje.ultimaLectura,
            cerca = viaje.cand,
            dCerca = viaje.dCand,
            inicio = viaje.inicio,
            deshacer = deshacer?.let { "«${NOMBRE[it.tipo]}» en ${viaje.ps.find { p -> p.id == it.parada }?.nombre ?: "la parada"}" },
            deshacerT = deshacer?.t ?: 0L,
        )
    }
}
