/*
 * Checks the rules under the screens directly: Schedule picking the next alarm and wording its
 * message, VoiceParser reading spoken sentences, Family choosing which recorded voice plays, Setup
 * listing missing phone settings, and Loudness giving a default gain to a clip it cannot measure.
 * Times are minutes after midnight, instants are epoch milliseconds, and MIN converts between
 * them.
 */
package app.cyrebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The rules that the jobs rest on: when an alarm rings, what it says, what voice parsing hears, rotation, setup. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final long MIN = 60_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A bare reminder named R plus its id, with the given times in minutes; all other fields keep
     * their defaults.
     */
    private static Reminder reminder(long id, Integer... times) {
        Reminder r = new Reminder();
        r.id = id;
        r.name = "R" + id;
        r.times.addAll(Arrays.asList(times));
        return r;
    }

    @Test
    public void medicinesDueTogetherRingAsOneAndARecentSnoozeComesFirst() {
        // From instant 0 the next 08:00 is found; asking again from exactly that instant gives the
        // one a day later, so an occurrence equal to now counts as past.
        long now = Schedule.nextOccurrence(480, 0);
        assertEquals(now + 1440 * MIN, Schedule.nextOccurrence(480, now));
        // Reminder 1 at 08:30 and reminder 2 at 09:00 and 08:30 share the earliest time, 30
        // minutes after now, so they ring together as ids 1 and 2.
        List<Reminder> all = Arrays.asList(reminder(1, 510), reminder(2, 540, 510));
        Schedule.Next next = Schedule.computeNext(all, Collections.<Schedule.Snooze>emptyList(), now);
        assertEquals(now + 30 * MIN, next.at);
        assertArrayEquals(new long[]{1, 2}, next.ids);

        // A snooze from 10 minutes ago in round 1 and one from 40 minutes ago in round 2. The
        // recent one wins, due 2000 ms after now and ahead of the 08:30 reminders; the older one
        // gives no alarm even alone, as the null below shows.
        List<Schedule.Snooze> snoozes = Arrays.asList(new Schedule.Snooze(now - 10 * MIN, new long[]{3}, 1),
                new Schedule.Snooze(now - 40 * MIN, new long[]{4}, 2));
        next = Schedule.computeNext(all, snoozes, now);
        assertEquals(now + 2000, next.at);
        assertArrayEquals(new long[]{3}, next.ids);
        assertEquals(1, next.round);
        assertNull(Schedule.computeNext(new ArrayList<Reminder>(), snoozes.subList(1, 2), now));
    }

    @Test
    public void theMessageNamesEachMedicineWithItsNote() {
        // Names are joined with commas and a final e. A note follows as Name: note with a period
        // added unless it ends in one, as com água! shows, and the blank note of B is left out.
        assertEquals("Atenção, atenção! Está na hora de tomar os seus remédios: A, B e C. A: Em jejum. C: com água!",
                Schedule.buildMessage(Arrays.asList("A", "B", "C"), Arrays.asList("Em jejum", " ", "com água!")));
    }

    @Test
    public void voiceParsingFindsNameRepeatAndTimes() {
        // Every 6 hours from 8 fills the day as 480, 840, 1200 and then 120, which is 02:00, kept
        // in that order rather than sorted; the name is capitalized.
        VoiceParser.Result r = VoiceParser.parse("lembre dipirona de 6 em 6 horas a partir das 8", 600);
        assertEquals("Dipirona 6 [480, 840, 1200, 120]", r.name + " " + r.every + " " + r.times);
        assertEquals("Entendi: Dipirona, de 6 em 6 horas. Horários: 8 horas, 14 horas, 20 horas e 2 horas.",
                VoiceParser.describe(r));
        // Number words work too: oito e meia gives 510 and meia-noite gives 0.
        r = VoiceParser.parse("Omeprazol às oito e meia e à meia-noite", 600);
        assertEquals("Omeprazol [510, 0]", r.name + " " + r.times);
        // A time with no name, a blank sentence and one of only punctuation are each reported
        // through problem instead of a usable result.
        assertTrue(VoiceParser.parse("às 8 horas", 600).problem != null);
        assertTrue(VoiceParser.parse("  ", 600).problem != null);
        assertEquals("Não entendi o nome do remédio.", VoiceParser.parse("?!", 600).problem);
    }

    /**
     * Saves a voice for medicine med with a one-byte audio file named after its new id.
     */
    private Family.Voice voice(String name, long med) throws Exception {
        Family.Voice v = new Family.Voice();
        v.id = Family.newId(app);
        v.name = name;
        v.med = med;
        v.audio = "familia_" + v.id + ".m4a";
        try (FileOutputStream out = new FileOutputStream(Family.audioFile(app, v))) { out.write(1); }
        Family.upsert(app, v);
        return v;
    }

    @Test
    public void voicesForTheMedicineComeFirstAndTakeTurns() throws Exception {
        // Ana has medicine 0, Bia 5 and Caio 7; the picks below show that Ana can also play for 5
        // while Caio never does.
        voice("Ana", 0);
        voice("Bia", 5);
        voice("Caio", 7);
        List<String> heard = new ArrayList<>();
        for (int i = 0; i < 3; i++) heard.add(Family.pick(app, new long[]{5}).name);
        // Bia, tied to medicine 5, comes first, then the turn passes to Ana and back to Bia.
        assertEquals("[Bia, Ana, Bia]", heard.toString());
        // Removing the voices of medicine 5 leaves only Ana to pick.
        Family.deleteForMed(app, 5);
        assertEquals("Ana", Family.pick(app, new long[]{5}).name);

        // Once the trial has ended no voice is picked at all.
        Screens.startTrialDaysAgo(8);
        assertNull(Family.pick(app, new long[]{5}));
    }

    @Test
    public void setupListsWhatIsMissingAndXiaomiStepsWaitForThePerson() {
        // With notification permission denied, NOTIF is the first missing step.
        shadowOf(app).denyPermissions(Setup.POST_NOTIFICATIONS);
        assertEquals(Setup.NOTIF, (int) Setup.missing(app).get(0));
        // On a Xiaomi phone the autostart and popup steps appear; each leaves the list only once
        // its flag is set, as POPUP does here while AUTOSTART stays.
        ShadowBuild.setManufacturer("Xiaomi");
        assertTrue(Setup.missing(app).containsAll(Arrays.asList(Setup.AUTOSTART, Setup.POPUP)));
        Store.setFlag(app, Setup.flagFor(Setup.POPUP), true);
        assertTrue(Setup.missing(app).contains(Setup.AUTOSTART));
        assertFalse(Setup.missing(app).contains(Setup.POPUP));
    }

    @Test
    public void aClipThatCannotBeMeasuredGetsTheDefaultBoostOnce() throws Exception {
        File clip = new File(app.getFilesDir(), "clip.m4a");
        // Sixty-four zero bytes cannot be measured, so gainFor gives 900, while a missing file
        // gives 0. The result is kept in the volume preferences under the file name and its
        // length, clip.m4a_64, so the clip is not measured again.
        try (FileOutputStream out = new FileOutputStream(clip)) { out.write(new byte[64]); }
        assertEquals(0, Loudness.gainFor(app, new File(app.getFilesDir(), "none.m4a")));
        assertEquals(900, Loudness.gainFor(app, clip));
        assertTrue(app.getSharedPreferences("volume", Context.MODE_PRIVATE).contains("clip.m4a_64"));
    }
}
