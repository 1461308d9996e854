package app.cyrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Scheduling by writing, from the main screen's button: add, ring time, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    private static void addTime(Activity edit, int hour, int minute) {
        Screens.tap(edit, "Adicionar horário");
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsEditsAndDeletesAMedicine() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        Activity edit = Screens.open(main, "Agendar escrevendo", EditActivity.class);
        Screens.tap(edit, "Salvar");
        assertEquals("Escreva o nome do remédio.", ShadowToast.getTextOfLatestToast());
        Screens.type(edit, "Losartana", "Sinvastatina");
        Screens.tap(edit, "Salvar");
        assertEquals("Escolha pelo menos um horário.", ShadowToast.getTextOfLatestToast());
        addTime(edit, 21, 30);
        addTime(edit, 7, 5);
        Screens.tap(edit, "Salvar");
        assertTrue(edit.isFinishing());

        Reminder saved = Store.findByName(edit, "Sinvastatina");
        long next = Math.min(Schedule.nextOccurrence(425, System.currentTimeMillis()),
                Schedule.nextOccurrence(1290, System.currentTimeMillis()));
        assertEquals(next, AlarmTest.nextAlarm(edit).triggerAtTime);
        home.pause().resume();
        assertTrue(Screens.text(main), Screens.text(main).contains("Sinvastatina\n07:05 e 21:30"));

        Screens.tapCard(main, "Sinvastatina");
        edit = Screens.next(main, EditActivity.class);
        Screens.tap(edit, "Tirar");
        Screens.type(edit, "tomar com água", "depois do jantar");
        Screens.tap(edit, "Salvar");
        Reminder edited = Store.find(edit, saved.id);
        assertEquals("[1290] depois do jantar", edited.times + " " + edited.note);
        assertEquals(1, Store.load(edit).size());

        edit = Robolectric.buildActivity(EditActivity.class, new Intent(edit, EditActivity.class)
                .putExtra("id", saved.id)).setup().get();
        Screens.tap(edit, "Apagar este remédio");
        assertNull(Store.find(edit, saved.id));
        assertNull(AlarmTest.nextAlarm(edit));
        home.pause().resume();
        assertTrue(Screens.text(main).contains("Nenhum remédio ainda."));
    }
}
