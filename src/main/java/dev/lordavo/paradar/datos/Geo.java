package dev.lordavo.paradar.datos;

import java.util.List;

import kotlin.Pair;

public final class Geo {
   public static final int $stable = 0;

   private static final double R;   // radio de la Tierra, m
   private static final double RAD;   // grados a radianes

   static {
      R = 6_371_000.0;
      RAD = 0.017453292519943295; // Math.PI/180
   }

   public static final Geo INSTANCE = new Geo();

   private Geo() {}

   /**
    * acum[i] is metres from the first point to point i; acum[0] stays 0. Points are {lat, lon} in
    * degrees. An empty list gives an empty array.
    */
   public static double[] acumulado(List<double[]> puntos) {
      double[] acum = new double[puntos.size()];
      int i = 1;
      for (int n = puntos.size(); i < n; ++i) {
         final int prev = i - 1;
         acum[i] = acum[i - 1] + dist(puntos.get(prev)[0], puntos.get(prev)[1],
            puntos.get(i)[0], puntos.get(i)[1]);
      }
      return acum;
   }

   /**
    * Proyecta el punto (latRef, lonRef) sobre el trazado. Devuelve la distancia al trazado
    * y la distancia recorrida hasta el punto proyectado, ambas en metros.
    */
   public static Pair<Double, Double> proyecta(List<double[]> puntos, final double[] acumulados, double latRef, double lonRef) {
      // metros por grado de longitud a la latitud de referencia
      double proy = R * Math.cos(latRef * RAD) * RAD;
      // With fewer than two points the loop never runs, and the result is (1.0E9, 0.0).
      double minDist = 1.0E9;
      double recorrido = 0.0;
      for (int i = 1, n = puntos.size(); i < n; i++) {
         // 111194.92664455874: metros por grado de latitud
         double ax = (puntos.get(i - 1)[1] - lonRef) * proy;
         double ay = (puntos.get(i - 1)[0] - latRef) * 111194.92664455874;
         double bx = (puntos.get(i)[1] - lonRef) * proy;
         double by = (puntos.get(i)[0] - latRef) * 111194.92664455874;
         double dx = bx - ax;
         double dy = by - ay;
         double len2 = dx * dx + dy * dy;
         double t = 0.0;
         if (len2 > 0.0) {
            // Clamped so the nearest point stays on the segment. A zero-length segment keeps t =
            // 0, which uses its first point.
            t = Math.max(0.0, Math.min(1.0, -(ax * dx + ay * dy) / len2));
         }

         // Strict < keeps the first segment on ties. acumulados must have one entry per point.
         // With acumulados 100 and 300 m and t = 0.25, the distance is 150 m.
         double d = Math.hypot(ax + t * dx, ay + t * dy);
         // mínima distancia
         if (d < minDist) {
            // distancia kilométrica
            recorrido = acumulados[i - 1] + (acumulados[i] - acumulados[i - 1]) * t;
            minDist = d;
         }
      }

      return new Pair<>(Double.valueOf(minDist), Double.valueOf(recorrido));
   }

   /**
    * Flat approximation for short spans, in metres: 0.001° of latitude gives about 111.19 m.
    */
   public static double dist(double lat1, double lon1, double lat2, double lon2) {
      double avg = RAD * (lat1 + lat2) / 2.0;
      double x = RAD * (lon2 - lon1) * Math.cos(avg);
      double y = RAD * (lat2 - lat1);
      return Math.hypot(x, y) * R;
   }
}
