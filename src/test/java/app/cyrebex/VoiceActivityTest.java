/*
 * Drives VoiceActivity as a person would: the main screen's voice button opens it, the screen asks
 * the system recognizer, and the test answers with a list of heard sentences. One test picks the
 * usable sentence among several and saves it; the other replaces the times of a medicine saved
 * before and checks that a sentence with no time saves nothing.
 */
package app.cyrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Scheduling by voice: the recognizer hears a sentence, the screen repeats it, "Sim" saves it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceActivityTest {

    /** Opens the voice screen from the main one and answers its recognizer with "heard". */
    private static VoiceActivity hear(String... heard) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VoiceActivity voice = Screens.open(main, "Agendar falando", VoiceActivity.class);
        // The recognizer request is not made during setup, so the looper is moved one second ahead
        // before reading the started intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult asked = shadowOf(voice).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(heard)));
        // The heard sentences are delivered as the recognizer's result list, in the order given.
        shadowOf(voice).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        return voice;
    }

    @Test
    public void aSpokenMedicineIsRepeatedAndSaved() {
        // The first sentence has no usable time, so the screen must go on to the second and show
        // that one.
        VoiceActivity voice = hear("lozartana sem hora", "Losartana todo dia às 8 e às 20");
        String screen = Screens.text(voice);
        assertTrue(screen, screen.contains("Entendi:\nLosartana\n08:00 e 20:00"));
        Screens.tap(voice, "Sim, salvar");
        Reminder saved = Store.findByName(voice, "Losartana");
        // every is 0 here, since the sentence gave fixed times and no interval.
        assertEquals("[480, 1200] 0", saved.times + " " + saved.every);
        // The screen closes by itself a little after saving; three seconds of looper time cover
        // that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(voice.isFinishing());
    }

    @Test
    public void aKnownNameReplacesItsTimesAndAnUnclearOneSavesNothing() {
        // Saved first at 08:00 so that the spoken name matches an existing medicine.
        MainActivityTest.saveByWriting("Losartana", 480);
        VoiceActivity voice = hear("Losartana ao meio-dia");
        assertTrue(Screens.text(voice).contains("Esse remédio já existe"));
        Screens.tap(voice, "Sim, salvar");
        // Still one medicine: a known name has its times replaced by 720 instead of gaining a
        // second entry.
        assertEquals(1, Store.load(voice).size());
        assertEquals("[720]", Store.findByName(voice, "Losartana").times.toString());

        // A name with no time is not understood: the screen offers to speak again and the times
        // stay at 720.
        voice = hear("Losartana");
        assertTrue(Screens.text(voice), Screens.text(voice).contains("Falar de novo"));
        assertEquals("[720]", Store.findByName(voice, "Losartana").times.toString());
    }
}
