/*
 * Schedules a medicine by writing: name, note, the daily times and the repeat. It opens empty,
 * prefilled by VoiceActivity (prefillName, prefillTimes, prefillEvery) or on a stored medicine
 * (id). Saving stores it and registers the next alarm; deleting also removes the voices and the
 * clip tied to it.
 */
package app.cyrebex;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

/** Cadastro e edição de um remédio escrevendo. */
public class EditActivity extends Activity {
    /** As repetições que o botão percorre; 0 = só nos horários escolhidos. */
    private static final int[] EVERY = {0, 24, 12, 8, 6, 4};

    /**
     * The medicine being edited. A new one has id 0, and that decides the title and whether the
     * delete button appears.
     */
    private Reminder reminder;
    private EditText name, note;
    private LinearLayout times;
    private Button every;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.styleWindow(this);
        // A missing id extra gives 0, which means a new medicine. An id whose medicine no longer
        // exists also falls back to a new, empty one.
        long id = getIntent().getLongExtra("id", 0);
        reminder = id != 0 ? Store.find(this, id) : null;
        if (reminder == null) reminder = new Reminder();
        String prefill = getIntent().getStringExtra("prefillName");
        int[] prefillTimes = getIntent().getIntArrayExtra("prefillTimes");
        // The prefill extras from VoiceActivity override whatever was stored.
        if (prefill != null) reminder.name = prefill;
        if (prefillTimes != null) {
            // The prefilled times replace the list rather than being added to it.
            reminder.times = new ArrayList<>();
            for (int t : prefillTimes) reminder.times.add(t);
        }
        // Without the extra, the medicine keeps its current repeat.
        reminder.every = getIntent().getIntExtra("prefillEvery", reminder.every);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.PAGE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(Ui.header(this, this, reminder.id != 0 ? "Editar remédio" : "Novo remédio",
                "Escreva o nome e escolha os horários", 0));
        LinearLayout page = Ui.page(this);
        root.addView(page);
        scroll.addView(root);
        setContentView(scroll);

        page.addView(Ui.section(this, "Nome do remédio"));
        name = field(reminder.name, "Ex.: Losartana");
        page.addView(name, Ui.full(this, 8));
        page.addView(Ui.section(this, "Observação"));
        note = field(reminder.note, "Ex.: tomar com água");
        page.addView(note, Ui.full(this, 8));

        page.addView(Ui.section(this, "Horários"));
        times = new LinearLayout(this);
        times.setOrientation(LinearLayout.VERTICAL);
        page.addView(times);
        Button add = Ui.softButton(this, "＋  Adicionar horário", Ui.TEAL, 20);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickTime(); }
        });
        page.addView(add);
        every = Ui.softButton(this, "", Ui.TEAL, 20);
        every.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finds the current repeat in EVERY and moves to the next one, wrapping at the
                // end: 4 is at index 5, and (5 + 1) % 6 = 0. A value that is not in EVERY leaves i
                // at 6, which gives index 1, so the repeat becomes 24.
                int i = 0;
                while (i < EVERY.length && EVERY[i] != reminder.every) i++;
                reminder.every = EVERY[(i + 1) % EVERY.length];
                showTimes();
            }
        });
        page.addView(every);
        showTimes();

        Button save = Ui.button(this, "✔  Salvar", 0xFF1F7A3A, 24);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { save(); }
        });
        page.addView(save);
        if (reminder.id != 0) {
            Button delete = Ui.softButton(this, "🗑  Apagar este remédio", 0xFFC0392B, 20);
            delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { delete(); }
            });
            page.addView(delete);
        }
    }

    private EditText field(String value, String hint) {
        EditText e = new EditText(this);
        e.setText(value);
        e.setHint(hint);
        e.setTextSize(22);
        e.setTextColor(Ui.INK);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        return e;
    }

    /** Mostra os horários em ordem, cada um com o botão de tirar, e a repetição. */
    private void showTimes() {
        // Sorting and removing duplicates on every redraw means a time picked twice shows up only
        // once.
        reminder.times = Schedule.sortedUnique(reminder.times);
        times.removeAllViews();
        for (final Integer t : reminder.times) {
            LinearLayout row = Ui.row(this);
            TextView time = Ui.chip(this, "⏰ " + Schedule.formatTime(t), 0xFFE3F4F1, Ui.TEAL, 24);
            row.addView(time, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            TextView remove = Ui.chip(this, "✕  Tirar", 0xFFFBE9E7, 0xFFC0392B, 17);
            remove.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // t is an Integer, so remove(Object) drops that time value rather than the
                    // element at index t.
                    reminder.times.remove(t);
                    showTimes();
                }
            });
            row.addView(remove);
            times.addView(row, Ui.full(this, 8));
        }
        String text = Ui.everyText(reminder.every);
        every.setText("🔁  " + (text != null ? text : "Só nos horários acima"));
    }

    private void pickTime() {
        // The picker opens at 08:00 in 24-hour mode.
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // Times are stored as minutes after midnight: 07:30 becomes 7 × 60 + 30 = 450.
                reminder.times.add(hour * 60 + minute);
                showTimes();
            }
        }, 8, 0, true).show();
    }

    private void save() {
        String n = name.getText().toString().trim();
        // A name and at least one time are both required. When both are missing, the toast asks
        // for the name first.
        if (n.length() == 0 || reminder.times.isEmpty()) {
            Toast.makeText(this, n.length() == 0 ? "Escreva o nome do remédio." : "Escolha pelo menos um horário.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        reminder.name = n;
        reminder.note = note.getText().toString().trim();
        // The medicine is saved before scheduleNext runs, so the alarm computation sees the new or
        // changed times.
        Store.upsert(this, reminder);
        Store.log(this, "Cadastrado", Collections.singletonList(n));
        Alarms.scheduleNext(this);
        Toast.makeText(this, "Salvo!", Toast.LENGTH_LONG).show();
        finish();
    }

    private void delete() {
        // Removes the medicine, the family voices tied to it and its clip, then recomputes the
        // next alarm without it.
        Store.delete(this, reminder.id);
        Family.deleteForMed(this, reminder.id);
        VoiceClips.delete(this, reminder.id);
        Alarms.scheduleNext(this);
        Store.log(this, "Apagado", Collections.singletonList(reminder.name));
        finish();
    }
}
