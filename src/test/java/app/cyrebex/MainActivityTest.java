/*
 * Checks MainActivity against medicines saved through the edit screen: how each reminder is
 * listed, which screen each main button starts, which id a card opens, and that a setup step the
 * phone cannot check goes away once the person confirms it. saveByWriting is shared with other
 * test classes to create a medicine the way a person would.
 */
package app.cyrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: MainActivity, as Android creates it, with two medicines saved before. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Saves through EditActivity's prefill extras and its Salvar button. Times are minutes after
     * midnight, so 480 is 08:00, and every=24 is once a day. The activity finishing is taken as
     * proof that the save was accepted.
     */
    static void saveByWriting(String name, int... times) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("prefillName", name).putExtra("prefillTimes", times).putExtra("prefillEvery", 24);
        Activity edit = Robolectric.buildActivity(EditActivity.class, i).setup().get();
        Screens.tap(edit, "Salvar");
        assertTrue(edit.isFinishing());
    }

    @Test
    public void showsTheSavedMedicinesAndOpensEachScreen() {
        // Times are given as 1200 then 480; the list below expects them sorted as 08:00 e 20:00.
        saveByWriting("Losartana", 1200, 480);
        saveByWriting("Metformina", 720);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        String screen = Screens.text(main.get());
        System.out.println("--- MainActivity ---\n" + screen);
        assertTrue(screen, screen.contains("Losartana\n08:00 e 20:00\nUma vez por dia"));
        assertTrue(screen, screen.contains("Metformina\n12:00"));
        // The screen also names the medicine saved last, here the second one.
        assertTrue(screen, screen.contains("Cadastrado: Metformina"));

        String[][] buttons = {{"Agendar falando", "VoiceActivity"}, {"Agendar escrevendo", "EditActivity"},
                {"Vozes da família", "FamilyActivity"}, {"Avisar a família", "AlertsActivity"},
                {"Planos", "PlansActivity"}};
        // getNextStartedActivity removes the intent it returns, so each turn reads only the intent
        // its own button started.
        for (String[] b : buttons) {
            Screens.tap(main.get(), b[0]);
            Intent next = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(b[0], "app.cyrebex." + b[1], next.getComponent().getClassName());
        }
        Screens.tapCard(main.get(), "Metformina");
        Intent edit = shadowOf(main.get()).getNextStartedActivity();
        // The lowercase lookup still finds Metformina, so findByName ignores case, and the card
        // must pass that medicine's id as the id extra.
        assertEquals(Store.findByName(main.get(), "metformina").id, edit.getLongExtra("id", 0));
    }

    @Test
    public void setupStepsThatThePhoneCannotCheckAreConfirmedByThePerson() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With nothing confirmed the battery step is listed; tapping Já fiz must store the
        // confirmation and remove both the entry and its text.
        assertTrue(Setup.missing(main.get()).contains(Setup.BATTERY));
        Screens.tap(main.get(), "Já fiz");
        assertFalse(Setup.missing(main.get()).contains(Setup.BATTERY));
        assertFalse(Screens.text(main.get()).contains("economia de bateria"));
    }
}
