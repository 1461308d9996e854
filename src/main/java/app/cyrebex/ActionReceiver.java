/*
 * Handles the notification's two action broadcasts. If AlarmService is running, the alarm ids and
 * test flag come from its static state; otherwise they come from the intent extras. Taken calls
 * AlarmService.finish with snooze set to false, and snooze calls it with true.
 */
package app.cyrebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Botões da notificação: marcar a dose ou adiar. Ambos encerram o alarme
 * por {@link AlarmService#finish}.
 */
public class ActionReceiver extends BroadcastReceiver {
    static final String ACTION_TAKEN = "app.cyrebex.TOMEI";
    static final String ACTION_SNOOZE = "app.cyrebex.ADIAR";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Com o serviço parado, os dados vêm dos extras da própria intent.
        boolean running = AlarmService.running;
        long[] ids = running ? AlarmService.currentIds : intent.getLongArrayExtra("ids");
        boolean test = running ? AlarmService.currentTest : intent.getBooleanExtra("test", false);
        // Any other action falls through both branches and does nothing.
        if (ACTION_TAKEN.equals(intent.getAction())) {
            AlarmService.finish(context, ids, false, test);
        } else if (ACTION_SNOOZE.equals(intent.getAction())) {
            AlarmService.finish(context, ids, true, test);
        }
    }
}
