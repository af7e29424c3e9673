package dev.lordavo.paradar.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import dev.lordavo.paradar.datos.Linea;
import dev.lordavo.paradar.datos.Parada;
import dev.lordavo.paradar.datos.Red;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.DisposableEffectScope;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

public final class MapaKt {
    private static final XYTileSource TESELAS = new XYTileSource(
            "Paradar-OSM", 9, 18, 256, ".png",
            new String[]{"https://teselas.example/teselas/"},
            "© OpenStreetMap contributors"
    );

    /**
     * Builds the map view that MapaOsm remembers.
     */
    public static MapView nuevoMapa(Context context, boolean interactivo) {
        // The osmdroid configuration is a process-wide singleton, so these user agent and cache
        // paths apply to every map view, not only the one built below; they are set before the
        // `MapView` is created.
        IConfigurationProvider configuration = Configuration.getInstance();
        configuration.setUserAgentValue("Paradar-Android/1.4 (dev.lordavo.paradar)");
        configuration.setOsmdroidBasePath(new File(context.getCacheDir(), "osm"));
        configuration.setOsmdroidTileCache(new File(context.getCacheDir(), "osm/teselas"));
        MapView nuevoMapa = new MapView(context);
        nuevoMapa.setTileSource(TESELAS);
        nuevoMapa.setTilesScaledToDpi(true);
        nuevoMapa.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        // Multi-touch gestures are on only for interactive maps; a static map also gets a listener
        // that consumes every touch, so it cannot be panned or zoomed by hand.
        nuevoMapa.setMultiTouchControls(interactivo);
        // The minimum zoom matches the tile source's lowest level, while the maximum is one level
        // above the source's highest.
        nuevoMapa.setMinZoomLevel(9.0d);
        nuevoMapa.setMaxZoomLevel(19.0d);
        if (!interactivo) {
            nuevoMapa.setOnTouchListener(MapaKt::consumirToque);
        }
        // Initial camera; `pintarMapa` may later move it through `encuadra`.
        nuevoMapa.getController().setZoom(11.0d);
        nuevoMapa.getController().setCenter(new GeoPoint(38.43d, -0.65d));
        return nuevoMapa;
    }

    /**
     * No-op callback that accepts an index and returns Unit.
     */
    private static final Unit ignoreIndex(int it) {
        return Unit.INSTANCE;
    }

    /**
     * No-op bus callback, returning Unit.
     */
    private static final Unit ignoreBus(Red.Bus it) {
        return Unit.INSTANCE;
    }

    /**
     * Returning true reports every touch as handled, which is what freezes a non-interactive map.
     */
    private static final boolean onTouchConsume(View view, MotionEvent motionEvent) {
        return true;
    }

    /**
     * Registers a lifecycle observer and resumes the map at once, because an owner that is already
     * resumed will not replay ON_RESUME to a new observer. The returned result undoes this in
     * reverse: it removes the observer first so no later event reaches the view, then pauses and
     * detaches it.
     */
    private static final DisposableEffectResult onDisposeEffect(final LifecycleOwner propietarioVida, final MapView vista, DisposableEffectScope alcance) {
        final LifecycleEventObserver observador = (fuente, evento) -> eventoVida(vista, fuente, evento);
        propietarioVida.getLifecycle().addObserver(observador);
        vista.onResume();
        return new DisposableEffectResult() {
            @Override
            public void dispose() {
                propietarioVida.getLifecycle().removeObserver(observador);
                vista.onPause();
                vista.onDetach();
            }
        };
    }

    /**
     * Forwards only ON_RESUME and ON_PAUSE to the map; every other lifecycle event is ignored.
     */
    private static final void onLifecycleEvent(MapView vista, LifecycleOwner propietarioVida, Lifecycle.Event evento) {
        if (evento == Lifecycle.Event.ON_RESUME) {
            vista.onResume();
        } else if (evento == Lifecycle.Event.ON_PAUSE) {
            vista.onPause();
        }
    }

    /**
     * Returns the supplied view unchanged; no view is built here.
     */
    private static final MapView createMapView(MapView mapView, Context context) {
        return mapView;
    }

    static final Unit pintarMapa(boolean oscuro, Red.Foto foto, Map<Pair<String, String>, ? extends List<double[]>> lineasCalculadas, List<? extends Red.Bus> busesEntrada, double ahora, double[] coordenadasPosicion, Encuadre estadoEncuadre, boolean esInteractivo, String lineaCode, Function1<Integer, Unit> onStopClick, Function1<Red.Bus, Unit> onBusClick, MapView vista) {
        // Tile color filter and loading colors depend on the dark flag, so they are reset on every
        // repaint in case the theme changed.
        vista.getOverlayManager().getTilesOverlay().setColorFilter(filtroTeselas(oscuro));
        vista.getOverlayManager().getTilesOverlay().setLoadingBackgroundColor(oscuro ? -15066857 : -922917);
        vista.getOverlayManager().getTilesOverlay().setLoadingLineColor(Color.TRANSPARENT);
        // Clearing first means repeated calls never stack duplicate markers or lines.
        vista.getOverlays().clear();
        float density = vista.getResources().getDisplayMetrics().density;
        // A `LinkedHashMap` keeps the incoming order, which decides the drawing order of the
        // polylines.
        LinkedHashMap<Pair, List<double[]>> lineasFiltradas = new LinkedHashMap<>();
        for (Map.Entry<Pair<String, String>, ? extends List<double[]>> entrada : lineasCalculadas.entrySet()) {
            Pair clave = entrada.getKey();
            if (lineaCode != null && !Objects.equals(clave.getFirst(), lineaCode)) {
                continue;
            }
            lineasFiltradas.put(entrada.getKey(), entrada.getValue());
        }
        for (Map.Entry<Pair, List<double[]>> entrada : lineasFiltradas.entrySet()) {
            Pair clave = entrada.getKey();
            List<double[]> puntos = entrada.getValue();
            Linea linea;
            String color;
            // The line's color comes from the snapshot when it knows this line code; otherwise
            // null is passed, and `colorInt` turns that into its fallback color.
            if (foto != null && (linea = foto.linea((String) clave.getFirst())) != null) {
                color = linea.getColor();
            } else {
                color = null;
            }
            int colorLinea = colorInt(color);
            List<Overlay> overlayM = vista.getOverlays();
            Polyline polilinea = new Polyline(vista);
            ArrayList<GeoPoint> puntosGeo = new ArrayList<>(puntos.size());
            for (double[] punto : puntos) {
                puntosGeo.add(new GeoPoint(punto[0], punto[1]));
            }
            polilinea.setPoints(puntosGeo);
            polilinea.getOutlinePaint().setColor(colorLinea);
            // Stroke width is given in dp and scaled by density, for example 5 × 2.0 = 10 pixels
            // for an interactive map on a density-2 screen.
            polilinea.getOutlinePaint().setStrokeWidth((esInteractivo ? 5.0f : 4.0f) * density);
            polilinea.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
            polilinea.getOutlinePaint().setAntiAlias(true);
            // Paths whose key's second element is "Vuelta" are dashed, with 10 dp dashes and 7 dp
            // gaps, so they can be told apart from the other direction of the same line.
            if (Objects.equals(clave.getSecond(), "Vuelta")) {
                Paint outlinePaint = polilinea.getOutlinePaint();
                float[] guiones = {10.0f * density, 7.0f * density};
                outlinePaint.setPathEffect(new DashPathEffect(guiones, 0.0f));
            }
            // The click listener reports the tap as handled and does nothing else.
            polilinea.setOnClickListener(MapaKt::clicPolilinea);
            overlayM.add(polilinea);
        }
        if (foto != null) {
            Map<Pair<String, String>, List<Parada>> recorridos = foto.getRecorridos();
            LinkedHashMap<Pair, List<Parada>> lineasDeLinea = new LinkedHashMap<>();
            for (Map.Entry<Pair<String, String>, List<Parada>> entrada : recorridos.entrySet()) {
                Pair clave = entrada.getKey();
                if (lineaCode != null && !Objects.equals(clave.getFirst(), lineaCode)) {
                    continue;
                }
                lineasDeLinea.put(entrada.getKey(), entrada.getValue());
            }
            // Collects the ids of every stop on the routes that pass the line filter; turning the
            // list into a set drops stops shared by several routes.
            List paradasDeRecorridos = CollectionsKt.flatten(lineasDeLinea.values());
            ArrayList idsEnRuta = new ArrayList<>(paradasDeRecorridos.size());
            for (Object parada : paradasDeRecorridos) {
                idsEnRuta.add(Integer.valueOf(((Parada) parada).getId()));
            }
            Set paradasEnRuta = CollectionsKt.toSet(idsEnRuta);
            Resources recursos = vista.getResources();
            // One bitmap and drawable is built per repaint and shared by all stop markers.
            Bitmap bitmapParada = iconoParada(density, oscuro);
            BitmapDrawable iconoParadas = new BitmapDrawable(recursos, bitmapParada);
            List<Parada> paradas = foto.getParadas();
            List<Parada> paradasVisibles = new ArrayList<>();
            for (Parada parada : paradas) {
                // A stop is shown only if some visible route uses it and both its latitude and
                // longitude are present; stops without coordinates are skipped, not placed at a
                // default point.
                if (paradasEnRuta.contains(parada.getId()) && parada.getLat() != null && parada.getLon() != null) {
                    paradasVisibles.add(parada);
                }
            }
            for (Parada p : paradasVisibles) {
                List<Overlay> overlayM2 = vista.getOverlays();
                Marker marcador = new Marker(vista);
                marcador.setPosition(new GeoPoint(p.getLat(), p.getLon()));
                marcador.setIcon(iconoParadas);
                marcador.setTitle(p.getNombre());
                marcador.setAnchor(0.5f, 0.5f);
                // Clearing the info window stops osmdroid from showing its own bubble; the title
                // is set but no bubble displays it.
                marcador.setInfoWindow((InfoWindow) null);
                // Each listener captures its own stop, so a tap reports that stop's id to
                // `onStopClick`.
                marcador.setOnMarkerClickListener((m, mapa) -> clicParada(onStopClick, p, m, mapa));
                overlayM2.add(marcador);
            }
            // When no bus list is passed in, positions are computed from the snapshot at time
            // `ahora`.
            Iterable todosLosBuses = busesEntrada == null ? Red.INSTANCE.buses(foto, ahora) : busesEntrada;
            List<Red.Bus> busesFiltrados = new ArrayList<>();
            for (Object elemento : todosLosBuses) {
                Red.Bus bus = (Red.Bus) elemento;
                // Buses use the same line filter as routes and stops, comparing the bus line's
                // code with `lineaCode`.
                if (lineaCode == null || Objects.equals(bus.getLinea().getCodigo(), lineaCode)) {
                    busesFiltrados.add(bus);
                }
            }
            // los buses en directo se dibujan al final, por encima de los estimados
            List<Red.Bus> busesOrdenados = (List<Red.Bus>) CollectionsKt.sortedWith(busesFiltrados, new Comparator() {
                @Override
                public final int compare(Object t, Object t2) {
                    return ComparisonsKt.compareValues(Boolean.valueOf(Objects.equals(((Red.Bus) t).getFuente(), "directo")), Boolean.valueOf(Objects.equals(((Red.Bus) t2).getFuente(), "directo")));
                }
            });
            for (Red.Bus b : busesOrdenados) {
                List<Overlay> overlayM3 = vista.getOverlays();
                Marker marcador2 = new Marker(vista);
                marcador2.setPosition(new GeoPoint(b.getLat(), b.getLon()));
                Resources recursosBus = vista.getResources();
                // A new icon is drawn for each bus, because label, color and live state differ
                // from bus to bus.
                Bitmap bitmapBus = iconoBus(density, b.getLinea().getEtiqueta(), colorInt(b.getLinea().getColor()), Objects.equals(b.getFuente(), "directo"), oscuro);
                marcador2.setIcon(new BitmapDrawable(recursosBus, bitmapBus));
                marcador2.setAnchor(0.5f, 0.5f);
                marcador2.setInfoWindow((InfoWindow) null);
                marcador2.setOnMarkerClickListener((m, mapa) -> clicBus(onBusClick, b, m, mapa));
                overlayM3.add(marcador2);
            }
        }
        // The position array holds latitude at index 0 and longitude at index 1, the same layout
        // as the route points.
        if (coordenadasPosicion != null) {
            List<Overlay> overlaysPosicion = vista.getOverlays();
            Marker marcadorYo = new Marker(vista);
            marcadorYo.setPosition(new GeoPoint(coordenadasPosicion[0], coordenadasPosicion[1]));
            marcadorYo.setIcon(new BitmapDrawable(vista.getResources(), iconoYo(density)));
            marcadorYo.setAnchor(0.5f, 0.5f);
            marcadorYo.setInfoWindow((InfoWindow) null);
            marcadorYo.setOnMarkerClickListener(MapaKt::clicVacio);
            overlaysPosicion.add(marcadorYo);
        }
        // Added last, so the attribution draws above all markers.
        List<Overlay> overlays = vista.getOverlays();
        CopyrightOverlay copyright = new CopyrightOverlay(vista.getContext());
        copyright.setTextSize(esInteractivo ? 10 : 8);
        overlays.add(copyright);
        // Flattens the filtered polyline points, not stop records, into the list used for framing.
        List todasLasParadas = CollectionsKt.flatten(lineasFiltradas.values());
        // Frames the map when route points exist and have not been framed yet, or when a position
        // is present and has not been framed yet. For example, after a first repaint with routes
        // only, `hecho` is true; when a position later arrives, `conYo` is false, so the map is
        // framed again.
        if ((!estadoEncuadre.getHecho() && !todasLasParadas.isEmpty()) || (coordenadasPosicion != null && !estadoEncuadre.getConYo())) {
            // Before the first layout the view has no size, so framing is deferred until layout.
            vista.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
                @Override
                public final void onFirstLayout(View view, int left, int top2, int right, int bottom) {
                    MapaKt.encuadra(vista, todasLasParadas, coordenadasPosicion, esInteractivo);
                }
            });
            // If the view is already laid out, it is framed immediately.
            if (vista.getWidth() > 0) {
                encuadra(vista, todasLasParadas, coordenadasPosicion, esInteractivo);
            }
            // The flags are set even when framing was only deferred, so later repaints do not
            // register more layout listeners.
            if (!todasLasParadas.isEmpty()) {
                estadoEncuadre.setHecho(true);
            }
            if (coordenadasPosicion != null) {
                estadoEncuadre.setConYo(true);
            }
        }
        // Forces a redraw so the rebuilt overlays appear without waiting for another change.
        vista.invalidate();
        return Unit.INSTANCE;
    }

    /**
     * Returning true consumes the tap after passing the stop id to the callback.
     */
    private static final boolean onStopMarkerClick(final Function1<Integer, Unit> onStopClick, Parada stop, Marker marker, MapView mapView) {
        onStopClick.invoke(Integer.valueOf(stop.getId()));
        return true;
    }

    private static final boolean onBusMarkerClick(final Function1<Red.Bus, Unit> onBusClick, Red.Bus bus, Marker marker, MapView mapView) {
        onBusClick.invoke(bus);
        return true;
    }

    /**
     * Consumes taps on the position marker without any action.
     */
    private static final boolean onEmptyMarkerClick(Marker marker, MapView mapView) {
        return true;
    }

    private static final boolean onPolylineClick(Polyline polyline, MapView mapView, GeoPoint p) {
        return true;
    }

    /**
     * Public method-reference targets such as this delegate directly to their private
     * counterparts.
     */
    public static boolean clicPolilinea(Polyline polyline, MapView mapView, GeoPoint p) {
        return onPolylineClick(polyline, mapView, p);
    }

    public static MapView crearVista(MapView mapView, Context context) {
        return createMapView(mapView, context);
    }

    public static Unit ignorarIndice(int it) {
        return ignoreIndex(it);
    }

    public static boolean clicBus(Function1<Red.Bus, Unit> onBusClick, Red.Bus bus, Marker marker, MapView mapView) {
        return onBusMarkerClick(onBusClick, bus, marker, mapView);
    }

    public static boolean clicParada(Function1<Integer, Unit> onStopClick, Parada stop, Marker marker, MapView mapView) {
        return onStopMarkerClick(onStopClick, stop, marker, mapView);
    }

    public static boolean clicVacio(Marker marker, MapView mapView) {
        return onEmptyMarkerClick(marker, mapView);
    }

    public static Unit ignorarBus(Red.Bus it) {
        return ignoreBus(it);
    }

    public static DisposableEffectResult efectoDisposicion(LifecycleOwner propietarioVida, MapView vista, DisposableEffectScope alcance) {
        return onDisposeEffect(propietarioVida, vista, alcance);
    }

    public static void eventoVida(MapView vista, LifecycleOwner propietarioVida, Lifecycle.Event evento) {
        onLifecycleEvent(vista, propietarioVida, evento);
    }

    public static boolean consumirToque(View view, MotionEvent motionEvent) {
        return onTouchConsume(view, motionEvent);
    }

    /**
     * Parses a color string such as "#1E88E5". Any throwable from parsing, from a malformed or
     * missing string, is caught, and the fixed fallback constant is used instead.
     */
    private static final int colorInt(String hex) {
        Object resultado;
        try {
            resultado = Integer.valueOf(Color.parseColor(hex));
        } catch (Throwable th) {
            resultado = th;
        }
        Integer it = (Integer) (resultado instanceof Throwable ? null : resultado);
        return it != null ? it.intValue() : -2866148;
    }

    /**
     * Relative brightness from 0 to 1, using the common luma weights 0.299, 0.587 and 0.114 on the
     * red, green and blue bytes; alpha is ignored. For white, 0.299 + 0.587 + 0.114 = 1.0.
     */
    public static final double luz(int color) {
        return (color & 255) / 255.0d * 0.114d + (((color >> 8) & 255) / 255.0d * 0.587d + ((color >> 16) & 255) / 255.0d * 0.299d);
    }

    /**
     * Matrices are combined with `postConcat`, so they apply in order: inversion in dark mode,
     * then desaturation, then a per-channel scale and offset.
     */
    private static final ColorMatrixColorFilter filtroTeselas(boolean oscuro) {
        ColorMatrix m = new ColorMatrix();
        if (oscuro) {
            // invierte los colores de las teselas
            m.set(new float[]{-1.0f, 0.0f, 0.0f, 0.0f, 255.0f, 0.0f, -1.0f, 0.0f, 0.0f, 255.0f, 0.0f, 0.0f, -1.0f, 0.0f, 255.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
        }
        ColorMatrix sat = new ColorMatrix();
        // A saturation of 0.3 keeps 30% of the tile colors, so colored route lines stand out.
        sat.setSaturation(0.3f);
        m.postConcat(sat);
        float[] contr = oscuro ? new float[]{0.78f, 0.0f, 0.0f, 0.0f, 6.0f, 0.0f, 0.76f, 0.0f, 0.0f, 5.0f, 0.0f, 0.0f, 0.72f, 0.0f, 4.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f} : new float[]{1.0f, 0.0f, 0.0f, 0.0f, 2.0f, 0.0f, 0.985f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.93f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f};
        m.postConcat(new ColorMatrix(contr));
        return new ColorMatrixColorFilter(m);
    }

    /**
     * Draws a pill-shaped bus label: a body filled with the line color inside a border, plus, for
     * live buses, an outer halo and a dot on the right.
     */
    private static final Bitmap iconoBus(float densidad, String etiqueta, int color, boolean directo, boolean oscuro) {
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text size is set from the 12 dp dot width before that width may be zeroed, so label text
        // stays 12 dp either way.
        float puntoW = 12.0f * densidad;
        tp.setTextSize(puntoW);
        tp.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // el hueco del punto de "en directo" solo se reserva si hay dato en directo
        if (!directo) {
            puntoW = 0.0f;
        }
        // Live buses get a 3 dp halo on each side.
        float halo = directo ? 3.0f * densidad : 0.0f;
        float dobleHalo = 2.0f * halo;
        // Width is 14 dp of padding plus the label, dot and halos, with a floor of 30 dp. Example
        // at density 2, not live, label 20 px: 28 + 20 = 48, raised to 60. If live: 28 + 20 + 24 +
        // 12 = 84.
        int ancho = (int) (14.0f * densidad + tp.measureText(etiqueta) + puntoW + dobleHalo);
        int anchoMin = (int) (30.0f * densidad);
        if (ancho < anchoMin) {
            ancho = anchoMin;
        }
        // Height is 24 dp plus both halos, for example 48 px, or 60 px when live at density 2.
        int alto = (int) (24.0f * densidad + dobleHalo);
        Bitmap bitmap = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
        bitmap.getClass();
        Canvas lienzo = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float anchoF = ancho;
        float altoF = alto;
        // The halo is a full-size pill drawn first, so the body drawn next leaves only a ring of
        // it showing.
        if (directo) {
            paint.setColor(-2866148);
            lienzo.drawRoundRect(new RectF(0.0f, 0.0f, anchoF, altoF), altoF / 2.0f, altoF / 2.0f, paint);
        }
        paint.setColor(oscuro ? -14935271 : Color.WHITE);
        float derecha = anchoF - halo;
        float abajo = altoF - halo;
        RectF body = new RectF(halo, halo, derecha, abajo);
        float corYBody = (altoF - dobleHalo) / 2.0f;
        // The corner radius is half the body's height, which makes the ends fully round.
        lienzo.drawRoundRect(body, corYBody, corYBody, paint);
        paint.setColor(color);
        float borde = 2.0f * densidad;
        float interiorIzq = halo + borde;
        // The line-colored fill sits 2 dp inside the body, so the body color shows as a border.
        RectF interior = new RectF(interiorIzq, interiorIzq, derecha - borde, abajo - borde);
        float corYInterior = corYBody - borde;
        lienzo.drawRoundRect(interior, corYInterior, corYInterior, paint);
        // Bright line colors (brightness above 0.6) get the dark text color; others get white
        // text.
        tp.setColor(luz(color) > 0.6d ? -14935271 : Color.WHITE);
        // Centers the label in the width left after the halos and dot, then shifts it right by the
        // halo.
        float textoX = (anchoF - dobleHalo - puntoW - tp.measureText(etiqueta)) / 2.0f + halo;
        float corYTexto = altoF / 2.0f;
        float descent = tp.descent();
        // `ascent` is negative, so subtracting half of `ascent + descent` moves the baseline so
        // the glyphs are centered vertically on the icon.
        lienzo.drawText(etiqueta, textoX, corYTexto - ((tp.ascent() + descent) / 2.0f), tp);
        if (directo) {
            // The dot's center is 10 dp in from the body's right edge: a white 4.2 dp circle under
            // a 3 dp colored one.
            float puntoCentroX = derecha - (10.0f * densidad);
            paint.setColor(Color.WHITE);
            lienzo.drawCircle(puntoCentroX, corYTexto, 4.2f * densidad, paint);
            paint.setColor(-2866148);
            lienzo.drawCircle(puntoCentroX, corYTexto, densidad * 3.0f, paint);
        }
        return bitmap;
    }

    private static final Bitmap iconoParada(float densidad, boolean oscuro) {
        // The size is cut to whole pixels before use as a float, so the drawn shapes match the
        // bitmap exactly; for example 22 × 2.75 = 60.5 becomes 60.
        float tamanoBmp = (int) (22.0f * densidad);
        Bitmap bitmap = Bitmap.createBitmap((int) tamanoBmp, (int) tamanoBmp, Bitmap.Config.ARGB_8888);
        bitmap.getClass();
        Canvas lienzo = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Layers: an outer rounded square whose color depends on the theme, a fixed-color square
        // inset 1.5 dp, then a white outlined glyph.
        paint.setColor(oscuro ? -1186088 : -14935271);
        lienzo.drawRoundRect(new RectF(0.0f, 0.0f, tamanoBmp, tamanoBmp), 5.0f * densidad, 5.0f * densidad, paint);
        paint.setColor(-14717064);
        lienzo.drawRoundRect(new RectF(1.5f * densidad, 1.5f * densidad, tamanoBmp - (1.5f * densidad), tamanoBmp - (1.5f * densidad)), 4.0f * densidad, 4.0f * densidad, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f * densidad);
        lienzo.drawRoundRect(new RectF(6.0f * densidad, 5.0f * densidad, tamanoBmp - (6.0f * densidad), tamanoBmp - (5.0f * densidad)), 1.5f * densidad, 1.5f * densidad, paint);
        paint.setStyle(Paint.Style.FILL);
        // Two white bars across the glyph at fixed dp heights.
        lienzo.drawRect(6.0f * densidad, 9.2f * densidad, tamanoBmp - (6.0f * densidad), 10.6f * densidad, paint);
        lienzo.drawRect(6.0f * densidad, 12.6f * densidad, tamanoBmp - (6.0f * densidad), 14.0f * densidad, paint);
        return bitmap;
    }

    private static final Bitmap iconoYo(float densidad) {
        // A 34 dp square bitmap holding three concentric circles: a translucent disc filling it, a
        // white 7.5 dp ring and a colored 5.5 dp center.
        float tamanoBmp = (int) (34.0f * densidad);
        Bitmap bitmap = Bitmap.createBitmap((int) tamanoBmp, (int) tamanoBmp, Bitmap.Config.ARGB_8888);
        bitmap.getClass();
        Canvas lienzo = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(858487780);
        lienzo.drawCircle(tamanoBmp / 2.0f, tamanoBmp / 2.0f, tamanoBmp / 2.0f, paint);
        paint.setColor(Color.WHITE);
        lienzo.drawCircle(tamanoBmp / 2.0f, tamanoBmp / 2.0f, 7.5f * densidad, paint);
        paint.setColor(-13927452);
        lienzo.drawCircle(tamanoBmp / 2.0f, tamanoBmp / 2.0f, 5.5f * densidad, paint);
        return bitmap;
    }

    /**
     * Moves the camera to the route points, or to the user's position on a static map. Points are
     * arrays of latitude at index 0 and longitude at index 1.
     */
    private static final void encuadra(MapView vista, List<double[]> puntos, double[] yo, boolean interactivo) {
        // A static map with a position ignores the routes and centers on the user at zoom 14.5.
        if (!interactivo && yo != null) {
            vista.getController().setZoom(14.5d);
            vista.getController().setCenter(new GeoPoint(yo[0], yo[1]));
            return;
        }
        // With no points there is nothing to fit, and the camera stays as it is.
        if (puntos.isEmpty()) {
            return;
        }
        // Four passes find the extreme latitudes and longitudes; because the list is known to be
        // non-empty, each iterator has a first element to start from.
        Iterator<double[]> iterNorte = puntos.iterator();
        if (!iterNorte.hasNext()) {
            throw new NoSuchElementException();
        }
        double norte = iterNorte.next()[0];
        while (iterNorte.hasNext()) {
            norte = Math.max(norte, iterNorte.next()[0]);
        }
        Iterator<double[]> iterEste = puntos.iterator();
        if (!iterEste.hasNext()) {
            throw new NoSuchElementException();
        }
        double este = iterEste.next()[1];
        while (iterEste.hasNext()) {
            este = Math.max(este, iterEste.next()[1]);
        }
        Iterator<double[]> iterSur = puntos.iterator();
        if (!iterSur.hasNext()) {
            throw new NoSuchElementException();
        }
        double sur = iterSur.next()[0];
        while (iterSur.hasNext()) {
            sur = Math.min(sur, iterSur.next()[0]);
        }
        Iterator<double[]> iterOeste = puntos.iterator();
        if (!iterOeste.hasNext()) {
            throw new NoSuchElementException();
        }
        double oeste = iterOeste.next()[1];
        while (iterOeste.hasNext()) {
            oeste = Math.min(oeste, iterOeste.next()[1]);
        }
        // The argument order is north, east, south, west.
        BoundingBox caja = new BoundingBox(norte, este, sur, oeste);
        try {
            // The box is enlarged by a factor of 1.15 and a 24 dp border is kept, so points at the
            // edge are not clipped; `false` moves the camera without animation.
            vista.zoomToBoundingBox(caja.increaseByScale(1.15f), false,
                    (int) (24.0f * vista.getResources().getDisplayMetrics().density));
        } catch (Throwable e) {
            // un fallo al encuadrar se ignora y el mapa queda como estaba
        }
    }
}
