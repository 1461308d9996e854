/*
 * Works out the next reminder round from the stored reminders and snoozes, then registers one
 * broadcast to AlarmReceiver at that time, or cancels the registered one when nothing is left.
 * Both scheduleNext overloads use request code 1 and the ACTION_FIRE action, so every call
 * replaces the single pending alarm, and the extras carry the round's time, ids and round for the
 * receiver. exactAllowed lets callers check whether exact alarms are permitted.
 */
package app.cyrebex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Agendador do próximo toque no AlarmManager do Android. */
final class Alarms {
    /**
     * This action and request code 1 make the broadcast match the one registered earlier, so
     * FLAG_NO_CREATE and FLAG_UPDATE_CURRENT find it.
     */
    static final String ACTION_FIRE = "app.cyrebex.DISPARAR";

    private Alarms() {}

    /** Agenda o próximo toque a partir de agora. */
    static Schedule.Next scheduleNext(Context context) {
        return scheduleNext(context, System.currentTimeMillis());
    }

    /** Agenda o próximo toque; devolve a rodada, ou null se não há nada a tocar. */
    static Schedule.Next scheduleNext(Context context, long now) {
        Schedule.Next next = Schedule.computeNext(Store.load(context), Store.snoozes(context), now);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(ACTION_FIRE);

        if (next == null) {
            // FLAG_NO_CREATE returns null when no matching alarm exists, so cancel runs only if
            // one was registered. Extras are not part of the match.
            PendingIntent old = PendingIntent.getBroadcast(context, 1, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (old != null) { alarms.cancel(old); old.cancel(); }
            return null;
        }
        intent.putExtra("at", next.at);
        intent.putExtra("ids", next.ids);
        intent.putExtra("round", next.round);
        // FLAG_UPDATE_CURRENT overwrites the extras of the existing pending intent, so the
        // receiver always reads the newest round.
        PendingIntent pending = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Com permissão de alarme exato usa setAlarmClock; sem ela, um alarme inexato
        // que ainda dispara no modo Doze. Se o sistema recusar, tenta o inexato de novo.
        boolean scheduled = false;
        // On API 31+ without the permission, setAlarmClock would throw, so an inexact wake-up
        // alarm is used instead.
        if (Build.VERSION.SDK_INT >= 31 && !alarms.canScheduleExactAlarms()) {
            try {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.at, pending);
                scheduled = true;
            } catch (SecurityException ignored) {}
        } else {
            try {
                Intent open = new Intent(context, MainActivity.class);
                // Request code 2 keeps this activity intent apart from the broadcast. The system
                // uses it as the alarm clock's show intent.
                PendingIntent showApp = PendingIntent.getActivity(context, 2, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(next.at, showApp), pending);
                scheduled = true;
            } catch (SecurityException ignored) {}
        }
        // This is reached only after a SecurityException was caught. This call is not guarded, so
        // a throw here reaches the caller.
        if (!scheduled) {
            // Último caminho, inexato.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.at, pending);
        }
        return next;
    }

    /** No Android 12 o alarme exato depende de permissão que o usuário concede no aparelho. */
    static boolean exactAllowed(Context context) {
        // Below API 31 there is no runtime check, so exact alarms count as allowed.
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarms.canScheduleExactAlarms();
    }
}
