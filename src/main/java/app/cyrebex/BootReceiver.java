/*
 * Asks Alarms to schedule the next alarm on any broadcast received, without checking the intent's
 * action.
 */
package app.cyrebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Reagenda o próximo alarme ao receber a transmissão. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        Alarms.scheduleNext(ctx);
    }
}
