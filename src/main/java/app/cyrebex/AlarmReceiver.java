/*
 * Handles the scheduled DISPARAR broadcast. It merges the intent's ids with snoozes due within the
 * next five seconds, schedules the next alarm, and starts AlarmService only with the ids that
 * Store still finds.
 */
package app.cyrebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashSet;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Alarms.ACTION_FIRE.equals(intent.getAction())) return;
        long due = intent.getLongExtra("at", 0);
        long[] ids = intent.getLongArrayExtra("ids");
        int round = intent.getIntExtra("round", 0);
        // Taking the later of the clock and the due time means an early delivery still collects
        // snoozes due at that moment.
        long now = Math.max(System.currentTimeMillis(), due);
        // Adiamentos que vencem nos próximos segundos tocam junto neste alarme.
        LinkedHashSet<Long> bundle = new LinkedHashSet<>();
        if (ids != null) for (long id : ids) bundle.add(id);
        Schedule.Snooze snooze = Store.takeDueSnoozes(context, now + 5000);
        if (snooze != null) {
            for (long id : snooze.ids) bundle.add(id);
            // The higher round wins; for example, intent round 1 with snooze round 2 gives 2.
            round = Math.max(round, snooze.round);
        }
        Alarms.scheduleNext(context, now + 5000);
        LinkedHashSet<Long> healthy = new LinkedHashSet<>();
        for (long id : bundle) if (Store.find(context, id) != null) healthy.add(id);
        // If every id has disappeared from Store, no service is started.
        if (!healthy.isEmpty()) {
            AlarmService.start(context, Schedule.toArray(healthy), round, false);
        }
    }
}
