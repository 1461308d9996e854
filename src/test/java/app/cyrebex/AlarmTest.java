package app.cyrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** An alarm from its schedule to Tomei or to the 10-minute snooze, and after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static int inMinutes(int minutes) {
        Calendar c = Calendar.getInstance();
        return (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) + minutes) % 1440;
    }

    static ShadowAlarmManager.ScheduledAlarm nextAlarm(Context c) {
        return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** The registered alarm goes off: its broadcast reaches AlarmReceiver, which starts the service. */
    static AlarmService fire(Application app) throws Exception {
        nextAlarm(app).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", started);
        return Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1).get();
    }

    /** What a person sees: the notification, and the full-screen AlarmActivity it opens. */
    private AlarmActivity ring() throws Exception {
        fire(app);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        Notification n = posted.get(posted.size() - 1);
        assertEquals("Losartana", n.extras.getString(Notification.EXTRA_TITLE));
        Intent screen = shadowOf(n.fullScreenIntent).getSavedIntent();
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, screen).setup().get();
        assertTrue(Screens.text(alarm), Screens.text(alarm).contains("Losartana\nAtenção, atenção! Está na hora"
                + " de tomar o seu remédio: Losartana. com água."));
        return alarm;
    }

    /** Due this minute: the registered alarm is sent now, as the clock would send it. */
    private Reminder saveDueNow() {
        Reminder r = new Reminder();
        r.name = "Losartana";
        r.note = "com água";
        r.times.add(inMinutes(0));
        Store.upsert(app, r);
        Alarms.scheduleNext(app);
        return r;
    }

    @Test
    public void takenEndsTheAlarmAndSchedulesTheNextDay() throws Exception {
        Reminder r = saveDueNow();
        AlarmActivity alarm = ring();
        assertTrue(AlarmService.running);
        Screens.tap(alarm, "TOMEI");
        assertFalse(AlarmService.running);
        assertTrue(alarm.isFinishing());
        assertTrue(Store.logLines(app).get(0).endsWith("Tomou: Losartana"));
        long tomorrow = Schedule.nextOccurrence(r.times.get(0), System.currentTimeMillis());
        assertEquals(tomorrow, nextAlarm(app).triggerAtTime);
    }

    @Test
    public void snoozeRingsAgainTenMinutesLaterInTheNextRound() throws Exception {
        Reminder r = saveDueNow();
        Screens.tap(ring(), "Lembrar daqui a 10 minutos");
        long at = nextAlarm(app).triggerAtTime;
        assertEquals(System.currentTimeMillis() + AlarmService.SNOOZE_MS, at, 2000);
        fire(app);
        assertEquals(r.id, AlarmService.currentIds[0]);
        assertEquals(1, AlarmService.currentRound);
        assertTrue(Store.snoozes(app).isEmpty());
    }

    @Test
    public void theTestAlarmRingsAndChangesNothingStored() throws Exception {
        saveDueNow();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String before = Store.logLines(app).toString();
        Screens.tap(main, "Testar o alarme");
        Robolectric.buildService(AlarmService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals("Teste do alarme", AlarmService.currentTitle);
        new ActionReceiver().onReceive(app, new Intent(ActionReceiver.ACTION_SNOOZE));
        assertFalse(AlarmService.running);
        assertTrue(Store.snoozes(app).isEmpty());
        assertEquals(before, Store.logLines(app).toString());
    }

    @Test
    public void aRebootRegistersTheNextAlarmAgain() {
        Reminder r = new Reminder();
        r.name = "Losartana";
        r.times.add(480);
        Store.upsert(app, r);
        assertNull(nextAlarm(app));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Schedule.nextOccurrence(480, System.currentTimeMillis()), nextAlarm(app).triggerAtTime);
    }
}
