/*
 * On boot completion or after the app package is replaced, re-initialises Motor, tries to restart
 * the trip service when a trip is active, falls back to an immediate Vigia run if it could not
 * start, then schedules Vigia.
 */
package dev.lordavo.paradar.captura;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

public final class Arranque extends BroadcastReceiver {
    public static final int $stable = 8;

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getClass();
        intent.getClass();
        if (Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED) || Objects.equals(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
            Motor motor = Motor.INSTANCE;
            motor.init(context);
            if (motor.getHayViaje() && !ServicioViaje.Companion.arranca(context)) {
                Vigia.Companion.ahora(context);
            }
            Vigia.Companion.programa(context);
        }
    }
}
