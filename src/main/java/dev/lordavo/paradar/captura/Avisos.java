/*
 * Caches the device's default vibrator once and fires a short vibration on request.
 */
package dev.lordavo.paradar.captura;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

public final class Avisos {
    public static final Avisos INSTANCE;
    public static final int $stable;
    private static Vibrator vibrator;

    private Avisos() {
    }

    static {
        INSTANCE = new Avisos();
        $stable = 8;
    }

    public static void init(Context context) {
        VibratorManager systemService;
        context.getClass();
        // Only the first successful call resolves the vibrator; a null result leaves the next call
        // free to try again.
        if (vibrator != null) {
            return;
        }
        Vibrator v = null;
        // From Android 12 (API 31) the vibrator comes from VibratorManager; older versions use the
        // VIBRATOR_SERVICE lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            systemService = context.getSystemService(VibratorManager.class);
            if (systemService != null) {
                v = systemService.getDefaultVibrator();
            }
        } else {
            Object service = context.getSystemService(Context.VIBRATOR_SERVICE);
            if (service instanceof Vibrator) {
                v = (Vibrator) service;
            }
        }
        vibrator = v;
    }

    public static void vibra() {
        try {
            Vibrator v = vibrator;
            // Does nothing before init or when no vibrator was found.
            if (v == null) {
                return;
            }
            // A 60 ms one-shot at default amplitude; any failure is swallowed so a vibration never
            // breaks the caller.
            v.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (Throwable ignored) {
        }
    }
}
