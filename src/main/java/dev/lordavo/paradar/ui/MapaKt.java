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

import unnamed.AlcanceDisposicion;
import unnamed.CallbackNavegacion;
import unnamed.CallbackVista;
import unnamed.ChangedFlags;
import unnamed.ClicMarcador;
import unnamed.Coleccion;
import unnamed.Composer;
import unnamed.ComposerImpl;
import unnamed.ConsumoToque;
import unnamed.EfectoVida;
import unnamed.ErrorHandler;
import unnamed.EventoVida;
import unnamed.Fallo;
import unnamed.LocalContext;
import unnamed.ModifierBuilder;
import unnamed.ModifierMaterializer;
import unnamed.Modifier;
import unnamed.NavigationCallback;
import unnamed.ObservadorMapa;
import unnamed.Pair;
import unnamed.PropietarioVida;
import unnamed.RecomposeScope;
import unnamed.ResultadoDisposicion;
import unnamed.Listas;
import unnamed.Unit;
import unnamed.Vacio;
import unnamed.VidaLocal;
import unnamed.VistaAndroid;
import unnamed.ButtonComponent;

public final class MapaKt {
    private static final XYTileSource TESELAS = new XYTileSource(
            "Paradar-OSM", 9, 18, 256, ".png",
            new String[]{"https://teselas.example/teselas/"},
            "© OpenStreetMap contributors"
    );

    public static final void MapaOsm(Modifier modifier, Red.Foto foto, Map<Pair, ? extends List<double[]>> lineas, double[] yo, boolean interactivo, double tiempo, boolean oscuro, String codigo, List<Red.Bus> buses, NavigationCallback alParada, NavigationCallback alBus, Composer composer, int cambios, int cambios1, int defectos) {
        ComposerImpl $composer = (ComposerImpl) composer;
        $composer.iniciarGrupo(754234896);
        // Each parameter owns a two-bit field in the masks. When the caller left a field at zero,
        // the composer is asked, and the field then records changed or unchanged.
        int $dirty = cambios;
        if ((cambios & 6) == 0) {
            $dirty = ($composer.cambiadoInstancia(modifier) ? 4 : 2) | cambios;
        }
        if ((cambios & 48) == 0) {
            $dirty |= $composer.cambiado(foto) ? 32 : 16;
        }
        if ((cambios & 384) == 0) {
            $dirty |= $composer.cambiado(lineas) ? 256 : 128;
        }
        if ((cambios & 3072) == 0) {
            $dirty |= $composer.cambiado(yo) ? 2048 : 1024;
        }
        if ((cambios & 24576) == 0) {
            $dirty |= $composer.cambiadoBool(interactivo) ? 16384 : 8192;
        }
        if ((196608 & cambios) == 0) {
            Object siguienteSlot = $composer.siguienteSlot();
            int bitsTiempo;
            // tiempo is compared directly against the stored slot. The new value is written only
            // on a mismatch.
            if (siguienteSlot instanceof Double && tiempo == ((Number) siguienteSlot).doubleValue()) {
                bitsTiempo = 65536;
            } else {
                $composer.cambiadoDoble(tiempo);
                bitsTiempo = 131072;
            }
            $dirty |= bitsTiempo;
        }
        if ((cambios & 1572864) == 0) {
            $dirty |= $composer.cambiadoBool(oscuro) ? 1048576 : 524288;
        }
        // Bits in defectos mark parameters the caller omitted (codigo, buses, alParada, alBus). An
        // omitted parameter gets both of its bits set, so it is never seen as changed.
        int defectoCodigo = defectos & 128;
        String codigoFiltro;
        if (defectoCodigo != 0) {
            $dirty |= 12582912;
            codigoFiltro = codigo;
        } else {
            codigoFiltro = codigo;
            if ((cambios & 12582912) == 0) {
                $dirty |= $composer.cambiadoInstancia(codigo) ? 8388608 : 4194304;
            }
        }
        int defectoBuses = defectos & 256;
        if (defectoBuses != 0) {
            $dirty |= 100663296;
        } else if ((cambios & 100663296) == 0) {
            $dirty |= $composer.cambiado(buses) ? 67108864 : 33554432;
        }
        int defectoAlParada = defectos & 512;
        if (defectoAlParada != 0) {
            $dirty |= 805306368;
        } else if ((cambios & 805306368) == 0) {
            $dirty |= $composer.cambiado(alParada) ? 536870912 : 268435456;
        }
        int defectoAlBus = defectos & 1024;
        int $dirty1;
        if (defectoAlBus != 0) {
            $dirty1 = cambios1 | 6;
        } else if ((cambios1 & 6) == 0) {
            $dirty1 = cambios1 | ($composer.cambiado(alBus) ? 4 : 2);
        } else {
            $dirty1 = cambios1;
        }
        List<Red.Bus> busesFinal;
        NavigationCallback alParadaFinal;
        NavigationCallback alBusFinal;
        // Runs the body unless every parameter is known to be unchanged and nothing forces a run.
        // On a skip the incoming values are kept, so the recompose block below still receives
        // them.
        if ($composer.debeEjecutar($dirty & 1, ($dirty & 306783379) != 306783378 || ($dirty1 & 3) != 2)) {
            busesFinal = null;
            if (defectoCodigo != 0) {
                codigoFiltro = null;
            }
            if (defectoBuses == 0) {
                busesFinal = buses;
            }
            // Remembered values are read in a fixed order: callbacks, encuadre, map view,
            // lifecycle effect, factory, update. Adding or reordering one shifts every slot after
            // it.
            Object vacio = Vacio.vacio;
            if (defectoAlParada != 0) {
                Object obj = $composer.valorRecordado();
                if (obj == vacio) {
                    obj = new CallbackNavegacion((byte) 4);
                    $composer.guardar(obj);
                }
                alParadaFinal = (NavigationCallback) obj;
            } else {
                alParadaFinal = alParada;
            }
            if (defectoAlBus != 0) {
                Object obj2 = $composer.valorRecordado();
                if (obj2 == vacio) {
                    obj2 = new CallbackNavegacion((byte) 5);
                    $composer.guardar(obj2);
                }
                alBusFinal = (NavigationCallback) obj2;
            } else {
                alBusFinal = alBus;
            }
            Context context = (Context) $composer.consumir(LocalContext.contexto);
            Object obj3 = $composer.valorRecordado();
            if (obj3 == vacio) {
                obj3 = new Encuadre();
                $composer.guardar(obj3);
            }
            Encuadre encuadre = (Encuadre) obj3;
            Object obj4 = $composer.valorRecordado();
            // The osmdroid configuration is set before the view is built, so the new view uses
            // this user agent and these cache paths. This block runs only when the view is first
            // created.
            if (obj4 == vacio) {
                IConfigurationProvider configuration = Configuration.getInstance();
                configuration.setUserAgentValue("Paradar-Android/1.4 (dev.lordavo.paradar)");
                configuration.setOsmdroidBasePath(new File(context.getCacheDir(), "osm"));
                configuration.setOsmdroidTileCache(new File(context.getCacheDir(), "osm/teselas"));
                MapView nuevoMapa = new MapView(context);
                obj4 = nuevoMapa;
                nuevoMapa.setTileSource(TESELAS);
                nuevoMapa.setTilesScaledToDpi(true);
                nuevoMapa.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
                // interactivo is read only here, when the view is created. Later values do not
                // change touch handling.
                nuevoMapa.setMultiTouchControls(interactivo);
                nuevoMapa.setMinZoomLevel(9.0d);
                nuevoMapa.setMaxZoomLevel(19.0d);
                // A non-interactive map consumes every touch, so it cannot be panned or zoomed.
                if (!interactivo) {
                    nuevoMapa.setOnTouchListener(new ConsumoToque());
                }
                // This is the starting view until encuadra fits the routes or the user position.
                nuevoMapa.getController().setZoom(11.0d);
                nuevoMapa.getController().setCenter(new GeoPoint(38.43d, -0.65d));
                $composer.guardar(obj4);
            }
            MapView mapaVista = (MapView) obj4;
            PropietarioVida propietarioVida = (PropietarioVida) $composer.consumir(VidaLocal.vida);
            // The lifecycle effect is rebuilt when either the view or the lifecycle owner changes.
            boolean zCambiado = $composer.cambiado(mapaVista) | $composer.cambiado(propietarioVida);
            Object obj5 = $composer.valorRecordado();
            if (zCambiado || obj5 == vacio) {
                obj5 = new EfectoVida(propietarioVida, mapaVista, (byte) 20);
                $composer.guardar(obj5);
            }
            ModifierMaterializer.efecto(propietarioVida, (NavigationCallback) obj5, $composer);
            boolean zCambiado2 = $composer.cambiado(mapaVista);
            Object obj6 = $composer.valorRecordado();
            if (zCambiado2 || obj6 == vacio) {
                obj6 = new CallbackVista(mapaVista, (byte) 1);
                $composer.guardar(obj6);
            }
            NavigationCallback fabrica = (NavigationCallback) obj6;
            // se usa | para que todas las comprobaciones del compositor se ejecuten
            boolean cambiado = ($dirty & 3670016) == 1048576 | $composer.cambiado(foto) | $composer.cambiado(lineas)
                    | ($dirty & 29360128) == 8388608 | ($dirty & 57344) == 16384 | ($dirty & 1879048192) == 536870912
                    | $composer.cambiado(busesFinal) | ($dirty & 458752) == 131072 | ($dirty1 & 14) == 4
                    | $composer.cambiado(yo) | $composer.cambiado(encuadre);
            Object obj7 = $composer.valorRecordado();
            // The update is rebuilt whenever any input it captures changes. Otherwise the stored
            // one is reused.
            if (cambiado || obj7 == vacio) {
                List<Red.Bus> busesLambda = busesFinal;
                String codigoLambda = codigoFiltro;
                NavigationCallback alParadaLambda = alParadaFinal;
                NavigationCallback alBusLambda = alBusFinal;
                NavigationCallback actualizar = vistaMapa -> pintarMapa(oscuro, foto, lineas, busesLambda, tiempo, yo,
                        encuadre, interactivo, codigoLambda, alParadaLambda, alBusLambda, (MapView) vistaMapa);
                $composer.guardar(actualizar);
                obj7 = actualizar;
            }
            VistaAndroid.crear(fabrica, modifier, (NavigationCallback) obj7, $composer, ($dirty << 3) & 112);
        } else {
            $composer.saltarEnvuelto();
            alBusFinal = alBus;
            busesFinal = buses;
            alParadaFinal = alParada;
        }
        RecomposeScope recompositor = $composer.terminarGrupo();
        if (recompositor != null) {
            String codigoRecompone = codigoFiltro;
            List<Red.Bus> busesRecompone = busesFinal;
            NavigationCallback alParadaRecompone = alParadaFinal;
            NavigationCallback alBusRecompone = alBusFinal;
            // The block reruns this function with bit 1 set in the mask, so the body runs instead
            // of being skipped.
            recompositor.bloque = (compositor, ignorado) -> {
                MapaOsm(modifier, foto, lineas, yo, interactivo, tiempo, oscuro, codigoRecompone, busesRecompone,
                        alParadaRecompone, alBusRecompone, (Composer) compositor,
                        ChangedFlags.actualizarFlags(cambios | 1), ChangedFlags.actualizarFlags(cambios1), defectos);
                return Unit.INSTANCE;
            };
        }
    }

    private static final Unit ignoreIndex(int it) {
        return Unit.INSTANCE;
    }

    private static final Unit ignoreBus(Red.Bus it) {
        return Unit.INSTANCE;
    }

    private static final boolean onTouchConsume(View view, MotionEvent motionEvent) {
        return true;
    }

    /**
     * Resumes the view at once and keeps it following the owner's resume and pause. Disposing
     * stops observing, then pauses and detaches the view.
     */
    private static final ResultadoDisposicion onDisposeEffect(final PropietarioVida propietarioVida, final MapView vista, AlcanceDisposicion alcance) {
        final ObservadorMapa observador = new ObservadorMapa(vista, (byte) 0);
        propietarioVida.getLifecycle().agregarObservador(observador);
        vista.onResume();
        return new ResultadoDisposicion() {
            @Override
            public void dispose() {
                propietarioVida.getLifecycle().quitarObservador(observador);
                vista.onPause();
                vista.onDetach();
            }
        };
    }

    /**
     * Only resume and pause are passed on. Other events leave the view alone.
     */
    private static final void onLifecycleEvent(MapView vista, PropietarioVida propietarioVida, EventoVida evento) {
        if (evento == EventoVida.ON_RESUME) {
            vista.onResume();
        } else if (evento == EventoVida.ON_PAUSE) {
            vista.onPause();
        }
    }

    private static final MapView createMapView(MapView mapView, Context context) {
        return mapView;
    }

    private static final Unit pintarMapa(boolean z, Red.Foto foto, Map<Pair, ? extends List<double[]>> lineasCalculadas, List<? extends Red.Bus> busesEntrada, double ahora, double[] coordenadasPosicion, Encuadre estadoEncuadre, boolean esInteractivo, String lineaCode, NavigationCallback onStopClick, NavigationCallback onBusClick, MapView vista) {
        vista.getOverlayManager().getTilesOverlay().setColorFilter(filtroTeselas(z));
        vista.getOverlayManager().getTilesOverlay().setLoadingBackgroundColor(z ? -15066857 : -922917);
        vista.getOverlayManager().getTilesOverlay().setLoadingLineColor(0);
        // Without this clear, each redraw would stack a new copy of every overlay.
        vista.getOverlays().clear();
        float density = vista.getResources().getDisplayMetrics().density;
        LinkedHashMap<Pair, List<double[]>> lineasFiltradas = new LinkedHashMap<>();
        for (Map.Entry<Pair, ? extends List<double[]>> entrada : lineasCalculadas.entrySet()) {
            Pair lineas = entrada.getKey();
            // With a line code set, only entries whose first key part equals it are kept. A null
            // code keeps all lines.
            if (lineaCode != null && !ModifierBuilder.iguales(lineas.primero, lineaCode)) {
                continue;
            }
            lineasFiltradas.put(entrada.getKey(), entrada.getValue());
        }
        for (Map.Entry<Pair, List<double[]>> entrada : lineasFiltradas.entrySet()) {
            Pair inicioContinuo = entrada.getKey();
            List<double[]> puntos = entrada.getValue();
            Linea linea;
            String color;
            if (foto != null && (linea = foto.linea((String) inicioContinuo.primero)) != null) {
                color = linea.getColor();
            } else {
                color = null;
            }
            // An unknown line, or a colour that fails to parse, falls back to the default colour
            // from colorInt.
            int itColor = colorInt(color);
            List<Overlay> overlayM = vista.getOverlays();
            Polyline polilinea = new Polyline(vista);
            ArrayList<GeoPoint> puntosGeo = new ArrayList<>(Listas.tamanoPorDefecto(puntos, 10));
            for (double[] punto : puntos) {
                puntosGeo.add(new GeoPoint(punto[0], punto[1]));
            }
            polilinea.setPoints(puntosGeo);
            polilinea.getOutlinePaint().setColor(itColor);
            polilinea.getOutlinePaint().setStrokeWidth((esInteractivo ? 5.0f : 4.0f) * density);
            polilinea.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
            polilinea.getOutlinePaint().setAntiAlias(true);
            // Segments whose second key part is "Vuelta" are dashed, 10 dp on and 7 dp off.
            if (ModifierBuilder.iguales(inicioContinuo.segundo, "Vuelta")) {
                Paint outlinePaint = polilinea.getOutlinePaint();
                float[] fArr = {10.0f * density, 7.0f * density};
                outlinePaint.setPathEffect(new DashPathEffect(fArr, 0.0f));
            }
            // The line consumes taps, so they do not reach the map beneath.
            polilinea.setOnClickListener(new ErrorHandler((byte) 21));
            overlayM.add(polilinea);
        }
        if (foto != null) {
            Map<Pair, List<Parada>> recorridos = foto.getRecorridos();
            LinkedHashMap<Pair, List<Parada>> lineasDeLinea = new LinkedHashMap<>();
            for (Map.Entry<Pair, List<Parada>> entrada : recorridos.entrySet()) {
                Pair paradasEnRutaSet = entrada.getKey();
                if (lineaCode != null && !ModifierBuilder.iguales(paradasEnRutaSet.primero, lineaCode)) {
                    continue;
                }
                lineasDeLinea.put(entrada.getKey(), entrada.getValue());
            }
            ArrayList paradasDeRecorridos = Listas.aLista((Iterable) lineasDeLinea.values());
            ArrayList idsEnRuta = new ArrayList<>(Listas.tamanoPorDefecto(paradasDeRecorridos, 10));
            for (Object parada : paradasDeRecorridos) {
                idsEnRuta.add(Integer.valueOf(((Parada) parada).getId()));
            }
            // A stop is drawn only if it lies on a route of a shown line and has both coordinates.
            // A stop with no lat or lon is dropped here instead of failing on unboxing below.
            Set paradasEnRuta = Coleccion.aConjunto(idsEnRuta);
            Resources recursos = vista.getResources();
            Bitmap bMP = iconoParada(density, z);
            BitmapDrawable ICONO_PARADA = new BitmapDrawable(recursos, bMP);
            List<Parada> getParadas = foto.getParadas();
            List<Parada> paradasVisibles = new ArrayList<>();
            for (Parada parada : getParadas) {
                if (paradasEnRuta.contains(parada.getId()) && parada.getLat() != null && parada.getLon() != null) {
                    paradasVisibles.add(parada);
                }
            }
            for (Parada p : paradasVisibles) {
                List<Overlay> overlayM2 = vista.getOverlays();
                Marker marcador = new Marker(vista);
                Double lat = p.getLat();
                double dDoubleValue = lat.doubleValue();
                Double lon = p.getLon();
                double lonVal = lon.doubleValue();
                marcador.setPosition(new GeoPoint(dDoubleValue, lonVal));
                marcador.setIcon(ICONO_PARADA);
                marcador.setTitle(p.getNombre());
                marcador.setAnchor(0.5f, 0.5f);
                // No popup is attached, so a tap reaches only the click listener.
                marcador.setInfoWindow((InfoWindow) null);
                marcador.setOnMarkerClickListener(new ClicMarcador(onStopClick, p, (byte) 1));
                overlayM2.add(marcador);
            }
            // With no buses passed in, bus positions are worked out from foto at time ahora.
            Iterable todosLosBuses = busesEntrada == null ? Red.INSTANCE.buses(foto, ahora) : busesEntrada;
            List<Red.Bus> busesFiltrados = new ArrayList<>();
            for (Object elemento : todosLosBuses) {
                Red.Bus bus = (Red.Bus) elemento;
                if (lineaCode == null || ModifierBuilder.iguales(bus.getLinea().getCodigo(), lineaCode)) {
                    busesFiltrados.add(bus);
                }
            }
            // los buses en directo se dibujan al final, por encima de los estimados
            List<Red.Bus> busesOrdenados = (List<Red.Bus>) Coleccion.ordenarPor(busesFiltrados, new Comparator() {
                @Override
                public final int compare(Object t, Object t2) {
                    return ButtonComponent.comparar(Boolean.valueOf(ModifierBuilder.iguales(((Red.Bus) t).getFuente(), "directo")), Boolean.valueOf(ModifierBuilder.iguales(((Red.Bus) t2).getFuente(), "directo")));
                }
            });
            for (Red.Bus b : busesOrdenados) {
                List<Overlay> overlayM3 = vista.getOverlays();
                Marker marcador2 = new Marker(vista);
                marcador2.setPosition(new GeoPoint(b.getLat(), b.getLon()));
                Resources recursosBus = vista.getResources();
                Bitmap bMQ = iconoBus(density, b.getLinea().getEtiqueta(), colorInt(b.getLinea().getColor()), ModifierBuilder.iguales(b.getFuente(), "directo"), z);
                marcador2.setIcon(new BitmapDrawable(recursosBus, bMQ));
                marcador2.setAnchor(0.5f, 0.5f);
                marcador2.setInfoWindow((InfoWindow) null);
                marcador2.setOnMarkerClickListener(new ClicMarcador(onBusClick, b, (byte) 0));
                overlayM3.add(marcador2);
            }
        }
        // The user marker is drawn even when foto is null.
        if (coordenadasPosicion != null) {
            List<Overlay> overlaysPosicion = vista.getOverlays();
            Marker marcadorYo = new Marker(vista);
            marcadorYo.setPosition(new GeoPoint(coordenadasPosicion[0], coordenadasPosicion[1]));
            marcadorYo.setIcon(new BitmapDrawable(vista.getResources(), iconoYo(density)));
            marcadorYo.setAnchor(0.5f, 0.5f);
            marcadorYo.setInfoWindow((InfoWindow) null);
            marcadorYo.setOnMarkerClickListener(new ErrorHandler((byte) 20));
            overlaysPosicion.add(marcadorYo);
        }
        List<Overlay> overlays = vista.getOverlays();
        CopyrightOverlay copyright = new CopyrightOverlay(vista.getContext());
        copyright.setTextSize(esInteractivo ? 10 : 8);
        overlays.add(copyright);
        ArrayList todasLasParadas = Listas.aLista((Iterable) lineasFiltradas.values());
        // Fitting happens once for the routes, and once more when the user position first appears.
        // hecho is set only when there were points, so a call made before any routes arrive still
        // fits later.
        if ((!estadoEncuadre.getHecho() && !todasLasParadas.isEmpty()) || (coordenadasPosicion != null && !estadoEncuadre.getConYo())) {
            // The view may not have a size yet, so the listener fits it after its first layout. If
            // it is already laid out, the fit also runs now.
            vista.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
                @Override
                public final void onFirstLayout(View view, int left, int top2, int right, int bottom) {
                    MapaKt.encuadra(vista, todasLasParadas, coordenadasPosicion, esInteractivo);
                }
            });
            if (vista.getWidth() > 0) {
                encuadra(vista, todasLasParadas, coordenadasPosicion, esInteractivo);
            }
            if (!todasLasParadas.isEmpty()) {
                estadoEncuadre.setHecho(true);
            }
            if (coordenadasPosicion != null) {
                estadoEncuadre.setConYo(true);
            }
        }
        vista.invalidate();
        return Unit.INSTANCE;
    }

    /**
     * Returning true marks the tap as handled.
     */
    private static final boolean onStopMarkerClick(final NavigationCallback onStopClick, Parada stop, Marker marker, MapView mapView) {
        onStopClick.invoke(Integer.valueOf(stop.getId()));
        return true;
    }

    private static final boolean onBusMarkerClick(final NavigationCallback onBusClick, Red.Bus bus, Marker marker, MapView mapView) {
        onBusClick.invoke(bus);
        return true;
    }

    private static final boolean onEmptyMarkerClick(Marker marker, MapView mapView) {
        return true;
    }

    private static final boolean onPolylineClick(Polyline polyline, MapView mapView, GeoPoint p) {
        return true;
    }

    /**
     * These public entry points each only forward to the matching private handler.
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

    public static boolean clicBus(NavigationCallback onBusClick, Red.Bus bus, Marker marker, MapView mapView) {
        return onBusMarkerClick(onBusClick, bus, marker, mapView);
    }

    public static boolean clicParada(NavigationCallback onStopClick, Parada stop, Marker marker, MapView mapView) {
        return onStopMarkerClick(onStopClick, stop, marker, mapView);
    }

    public static boolean clicVacio(Marker marker, MapView mapView) {
        return onEmptyMarkerClick(marker, mapView);
    }

    public static Unit ignorarBus(Red.Bus it) {
        return ignoreBus(it);
    }

    public static ResultadoDisposicion efectoDisposicion(PropietarioVida propietarioVida, MapView vista, AlcanceDisposicion alcance) {
        return onDisposeEffect(propietarioVida, vista, alcance);
    }

    public static void eventoVida(MapView vista, PropietarioVida propietarioVida, EventoVida evento) {
        onLifecycleEvent(vista, propietarioVida, evento);
    }

    public static boolean consumirToque(View view, MotionEvent motionEvent) {
        return onTouchConsume(view, motionEvent);
    }

    /**
     * Any failure, including a null or malformed string, yields the fallback colour instead of an
     * exception.
     */
    private static final int colorInt(String str) {
        Object objB;
        try {
            objB = Integer.valueOf(Color.parseColor(str));
        } catch (Throwable th) {
            objB = new Fallo(th);
        }
        Integer it = (Integer) (objB instanceof Fallo ? null : objB);
        return it != null ? it.intValue() : -2866148;
    }

    /**
     * Perceived brightness in 0..1, weighting red 0.299, green 0.587 and blue 0.114. Opaque white
     * gives 1.0; pure red gives 0.299.
     */
    public static final double luz(int i) {
        return (i & 255) / 255.0d * 0.114d + (((i >> 8) & 255) / 255.0d * 0.587d + ((i >> 16) & 255) / 255.0d * 0.299d);
    }

    /**
     * The steps run in order: optional inversion (each channel becomes 255 minus itself, alpha
     * kept), then saturation cut to 0.3, then a per-channel scale and offset. postConcat applies
     * each step after the previous one.
     */
    private static final ColorMatrixColorFilter filtroTeselas(boolean z) {
        ColorMatrix m = new ColorMatrix();
        if (z) {
            // invierte los colores de las teselas
            m.set(new float[]{-1.0f, 0.0f, 0.0f, 0.0f, 255.0f, 0.0f, -1.0f, 0.0f, 0.0f, 255.0f, 0.0f, 0.0f, -1.0f, 0.0f, 255.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
        }
        ColorMatrix sat = new ColorMatrix();
        sat.setSaturation(0.3f);
        m.postConcat(sat);
        float[] contr = z ? new float[]{0.78f, 0.0f, 0.0f, 0.0f, 6.0f, 0.0f, 0.76f, 0.0f, 0.0f, 5.0f, 0.0f, 0.0f, 0.72f, 0.0f, 4.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f} : new float[]{1.0f, 0.0f, 0.0f, 0.0f, 2.0f, 0.0f, 0.985f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.93f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f};
        m.postConcat(new ColorMatrix(contr));
        return new ColorMatrixColorFilter(m);
    }

    /**
     * The pill is 14 dp plus the label width, never under 30 dp wide, and 24 dp tall. When live,
     * it also adds a 12 dp dot gap and a 3 dp halo on each side. At density 2 with a 20 px label,
     * live is 28+20+24+12 = 84 by 60 px. Otherwise the width is 48, raised to the 60 px minimum,
     * and the height is 48.
     */
    private static final Bitmap iconoBus(float densidad, String str, int i, boolean z, boolean z2) {
        Paint tp = new Paint(1);
        float puntoW = 12.0f * densidad;
        tp.setTextSize(puntoW);
        tp.setTypeface(Typeface.create(Typeface.DEFAULT, 1));
        // el hueco del punto de "en directo" solo se reserva si hay dato en directo
        if (!z) {
            puntoW = 0.0f;
        }
        float halo = z ? 3.0f * densidad : 0.0f;
        float dobleHalo = 2.0f * halo;
        int widht = (int) (14.0f * densidad + tp.measureText(str) + puntoW + dobleHalo);
        int widht2 = (int) (30.0f * densidad);
        if (widht < widht2) {
            widht = widht2;
        }
        int alto = (int) (24.0f * densidad + dobleHalo);
        Bitmap bMQ = Bitmap.createBitmap(widht, alto, Bitmap.Config.ARGB_8888);
        bMQ.getClass();
        Canvas bmp = new Canvas(bMQ);
        Paint paint = new Paint(1);
        float anchoF = widht;
        float altoF = alto;
        if (z) {
            paint.setColor(-2866148);
            bmp.drawRoundRect(new RectF(0.0f, 0.0f, anchoF, altoF), altoF / 2.0f, altoF / 2.0f, paint);
        }
        paint.setColor(z2 ? -14935271 : -1);
        float derecha = anchoF - halo;
        float abajo = altoF - halo;
        RectF body = new RectF(halo, halo, derecha, abajo);
        float corYBody = (altoF - dobleHalo) / 2.0f;
        bmp.drawRoundRect(body, corYBody, corYBody, paint);
        paint.setColor(i);
        float borde = 2.0f * densidad;
        float interiorIzq = halo + borde;
        RectF interior = new RectF(interiorIzq, interiorIzq, derecha - borde, abajo - borde);
        float corYInterior = corYBody - borde;
        bmp.drawRoundRect(interior, corYInterior, corYInterior, paint);
        // Above 0.6 brightness the label uses the dark colour, otherwise white. A pure red line
        // (0.299) gets white text.
        tp.setColor(luz(i) > 0.6d ? -14935271 : -1);
        // Centres the label in the body minus the dot gap. The baseline offset of half of ascent
        // plus descent centres it vertically.
        float textoX = (anchoF - dobleHalo - puntoW - tp.measureText(str)) / 2.0f + halo;
        float corYTexto = altoF / 2.0f;
        float descent = tp.descent();
        bmp.drawText(str, textoX, corYTexto - ((tp.ascent() + descent) / 2.0f), tp);
        if (z) {
            // The live dot sits 10 dp in from the body's right edge: a 4.2 dp white ring around a
            // 3 dp dot.
            float puntoCentroX = derecha - (10.0f * densidad);
            float puntoCentroY = corYTexto;
            paint.setColor(-1);
            bmp.drawCircle(puntoCentroX, puntoCentroY, 4.2f * densidad, paint);
            paint.setColor(-2866148);
            bmp.drawCircle(puntoCentroX, puntoCentroY, densidad * 3.0f, paint);
        }
        return bMQ;
    }

    private static final Bitmap iconoParada(float f, boolean z) {
        // The size is snapped to whole pixels so the drawn shapes match the bitmap. At density 2
        // it is 44 px square.
        float tamanoBmp = (int) (22.0f * f);
        Bitmap bMQ = Bitmap.createBitmap((int) tamanoBmp, (int) tamanoBmp, Bitmap.Config.ARGB_8888);
        bMQ.getClass();
        Canvas bmp = new Canvas(bMQ);
        Paint paint = new Paint(1);
        paint.setColor(z ? -1186088 : -14935271);
        bmp.drawRoundRect(new RectF(0.0f, 0.0f, tamanoBmp, tamanoBmp), 5.0f * f, 5.0f * f, paint);
        paint.setColor(-14717064);
        bmp.drawRoundRect(new RectF(1.5f * f, 1.5f * f, tamanoBmp - (1.5f * f), tamanoBmp - (1.5f * f)), 4.0f * f, 4.0f * f, paint);
        paint.setColor(-1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f * f);
        bmp.drawRoundRect(new RectF(6.0f * f, 5.0f * f, tamanoBmp - (6.0f * f), tamanoBmp - (5.0f * f)), 1.5f * f, 1.5f * f, paint);
        paint.setStyle(Paint.Style.FILL);
        bmp.drawRect(6.0f * f, 9.2f * f, tamanoBmp - (6.0f * f), 10.6f * f, paint);
        bmp.drawRect(6.0f * f, 12.6f * f, tamanoBmp - (6.0f * f), 14.0f * f, paint);
        return bMQ;
    }

    private static final Bitmap iconoYo(float f) {
        // At density 3 the bitmap is 102 px. The outer circle fills it, then circles of 7.5 dp and
        // 5.5 dp are drawn on top.
        float tamanoBmp = (int) (34.0f * f);
        Bitmap bMQ = Bitmap.createBitmap((int) tamanoBmp, (int) tamanoBmp, Bitmap.Config.ARGB_8888);
        bMQ.getClass();
        Canvas bmp = new Canvas(bMQ);
        Paint paint = new Paint(1);
        paint.setColor(858487780);
        bmp.drawCircle(tamanoBmp / 2.0f, tamanoBmp / 2.0f, tamanoBmp / 2.0f, paint);
        paint.setColor(-1);
        bmp.drawCircle(tamanoBmp / 2.0f, tamanoBmp / 2.0f, 7.5f * f, paint);
        paint.setColor(-13927452);
        bmp.drawCircle(tamanoBmp / 2.0f, tamanoBmp / 2.0f, 5.5f * f, paint);
        return bMQ;
    }

    /**
     * A non-interactive map with a user position just centres on it at zoom 14.5 and ignores the
     * route points. With no points and no such position, nothing moves.
     */
    private static final void encuadra(MapView vista, List<double[]> puntos, double[] yo, boolean interactivo) {
        if (!interactivo && yo != null) {
            vista.getController().setZoom(14.5d);
            vista.getController().setCenter(new GeoPoint(yo[0], yo[1]));
            return;
        }
        if (puntos.isEmpty()) {
            return;
        }
        Iterator<double[]> iterNorte = puntos.iterator();
        if (!iterNorte.hasNext()) {
            ErrorHandler.lanzarSinElementos();
            return;
        }
        double norte = iterNorte.next()[0];
        while (iterNorte.hasNext()) {
            norte = Math.max(norte, iterNorte.next()[0]);
        }
        Iterator<double[]> iterEste = puntos.iterator();
        if (!iterEste.hasNext()) {
            ErrorHandler.lanzarSinElementos();
            return;
        }
        double este = iterEste.next()[1];
        while (iterEste.hasNext()) {
            este = Math.max(este, iterEste.next()[1]);
        }
        Iterator<double[]> iterSur = puntos.iterator();
        if (!iterSur.hasNext()) {
            ErrorHandler.lanzarSinElementos();
            return;
        }
        double sur = iterSur.next()[0];
        while (iterSur.hasNext()) {
            sur = Math.min(sur, iterSur.next()[0]);
        }
        Iterator<double[]> iterOeste = puntos.iterator();
        if (!iterOeste.hasNext()) {
            ErrorHandler.lanzarSinElementos();
            return;
        }
        double oeste = iterOeste.next()[1];
        while (iterOeste.hasNext()) {
            oeste = Math.min(oeste, iterOeste.next()[1]);
        }
        // The box around all points is grown by 15% and given a 24 dp border before zooming,
        // without animation.
        BoundingBox caja = new BoundingBox(norte, este, sur, oeste);
        try {
            vista.zoomToBoundingBox(caja.increaseByScale(1.15f), false,
                    (int) (24.0f * vista.getResources().getDisplayMetrics().density));
        } catch (Throwable e) {
            // un fallo al encuadrar se ignora y el mapa queda como estaba
        }
    }
}
