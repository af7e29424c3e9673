/*
 * Keeps the user's consent in SharedPreferences: vigente is true only when the stored version
 * equals VERSION, and guarda either stores VERSION with the acceptance time or removes both.
 */
package dev.lordavo.paradar.ui;

import android.content.SharedPreferences;

public final class Consentimiento {
   public static final int $stable = 0;
   public static final int VERSION = 2;
   public static final Consentimiento INSTANCE = new Consentimiento();

   private Consentimiento() {}

   public static boolean vigente(SharedPreferences prefs) {
      // A missing key reads as 0, so consent is asked again.
      return prefs.getInt("acepto_v", 0) == VERSION;
   }
   public static void guarda(SharedPreferences prefs, boolean aceptoConsiente) {
      // The "acepto" key is removed in both branches, so only the versioned keys remain
      // afterwards.
      SharedPreferences.Editor editor = prefs.edit().remove("acepto");
      if (aceptoConsiente) {
         editor.putInt("acepto_v", VERSION);
         editor.putLong("acepto_t", System.currentTimeMillis());
      } else {
         editor.remove("acepto_v");
         editor.remove("acepto_t");
      }

      editor.apply();
   }
}
