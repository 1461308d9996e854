/*
 * The start screen. On every resume it makes sure the channels exist and the next alarm is
 * registered, refreshes the plan when due, and rebuilds the page: the update notice, the device
 * setup steps still missing, the stored medicines, the buttons to the other screens, a test
 * alarm and the recent history.
 */
package app.cyrebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

/** A tela inicial: os remédios, a configuração do aparelho e os caminhos para as outras telas. */
public class MainActivity extends Activity {
    /**
     * Looked up by the step number that Setup.missing returns. The empty first entry keeps the
     * texts starting at index 1.
     */
    private static final String[] STEPS = {"",
            "Permita as notificações do Lembrédio",
            "Permita os alarmes no horário exato",
            "Permita o alarme em tela cheia",
            "Tire o Lembrédio da economia de bateria",
            "Ligue a inicialização automática",
            "Permita abrir janelas em segundo plano"};

    /**
     * The page container; render empties and refills it every time.
     */
    private LinearLayout outer;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.styleWindow(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.PAGE);
        outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(outer);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Channels and the next alarm are set up again on every resume, so opening the app
        // restores them if they are missing.
        AlarmService.createChannels(this);
        Alarms.scheduleNext(this);
        // The plan refresh may finish later. Its callback redraws the page unless the activity is
        // finishing, while render below draws the current state right away.
        Plan.refreshIfDue(this, new Plan.Done() {
            public void done(boolean reached) {
                if (!isFinishing()) render();
            }
        });
        Plan.maybeNotify(this);
        render();
    }

    private void render() {
        outer.removeAllViews();
        outer.addView(Ui.header(this, null, "Lembrédio", "Seus remédios na hora certa", 0));
        LinearLayout page = Ui.page(this);
        outer.addView(page);

        if (Plan.updateAvailable(this)) {
            LinearLayout update = Ui.card(this, 0xFFFDECE7, 0xFFE5583A);
            update.addView(Ui.text(this, "Nova versão " + Plan.latestName(this) + " disponível",
                    20, Ui.INK, true));
            update.addView(Ui.text(this, "Atualize o app na loja para ter as novidades.", 17, 0xFF56676A, false));
            page.addView(update);
        }

        // Each setup step that is still missing gets its own warning card with a button that opens
        // the matching settings screen.
        for (final int step : Setup.missing(this)) {
            LinearLayout card = Ui.card(this, 0xFFFFF3CD, 0xFFD9A400);
            card.addView(Ui.text(this, "⚠  " + STEPS[step], 20, Ui.INK, true));
            Button fix = Ui.button(this, "Abrir o ajuste", Ui.TEAL, 19);
            fix.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { openSetting(step); }
            });
            card.addView(fix);
            // A step the app cannot check itself, and the battery step, also get a button that
            // stores the step's flag and redraws the page.
            if (!Setup.verifiable(step) || step == Setup.BATTERY) {
                Button done = Ui.softButton(this, "✔  Já fiz", Ui.TEAL, 19);
                done.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Store.setFlag(MainActivity.this, Setup.flagFor(step), true);
                        render();
                    }
                });
                card.addView(done);
            }
            page.addView(card);
        }

        page.addView(Ui.section(this, "Meus remédios"));
        List<Reminder> all = Store.load(this);
        if (all.isEmpty()) page.addView(Ui.text(this, "Nenhum remédio ainda.", 19, 0xFF56676A, false));
        for (final Reminder r : all) {
            LinearLayout card = Ui.card(this, Color.WHITE, 0);
            // The ripple background gives the card visible feedback when it is tapped.
            card.setBackground(Ui.ripple(this, Ui.rounded(this, Color.WHITE, 0, 24), 0x220B6E63, 24));
            card.addView(Ui.text(this, r.name, 24, Ui.INK, true));
            card.addView(Ui.text(this, Ui.timesText(r), 22, Ui.TEAL, true));
            String every = Ui.everyText(r.every);
            if (every != null) card.addView(Ui.text(this, every, 17, 0xFF56676A, false));
            card.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The medicine's id is passed so that EditActivity opens it for editing
                    // instead of empty.
                    startActivity(new Intent(MainActivity.this, EditActivity.class).putExtra("id", r.id));
                }
            });
            page.addView(card);
        }

        final boolean full = Plan.full(this);
        // Scheduling by voice needs the full plan; without it, the button opens the plans screen
        // instead.
        page.addView(link(Ui.micButton(this, "Agendar falando"), full ? VoiceActivity.class : PlansActivity.class));
        page.addView(link(Ui.button(this, "✏️  Agendar escrevendo", Ui.TEAL, 22), EditActivity.class));
        page.addView(link(Ui.softButton(this, "💛  Vozes da família", Ui.TEAL, 20), FamilyActivity.class));
        page.addView(link(Ui.softButton(this, "💬  Avisar a família", Ui.TEAL, 20), AlertsActivity.class));
        page.addView(link(Ui.softButton(this, "⭐  Planos", Ui.TEAL, 20), PlansActivity.class));
        Button test = Ui.softButton(this, "⏰  Testar o alarme", Ui.TEAL, 20);
        test.setOnClickListener(new View.OnClickListener() {
            // A test alarm uses empty ids and test set to true: start uses the placeholder name,
            // and finish records nothing.
            public void onClick(View v) { AlarmService.start(MainActivity.this, new long[0], 0, true); }
        });
        page.addView(test);

        List<String> log = Store.logLines(this);
        if (!log.isEmpty()) page.addView(Ui.section(this, "Últimos acontecimentos"));
        // Shows at most the first five lines of the history.
        for (int i = 0; i < log.size() && i < 5; i++) {
            page.addView(Ui.text(this, log.get(i), 16, 0xFF56676A, false));
        }
    }

    private Button link(Button button, final Class<? extends Activity> screen) {
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(MainActivity.this, screen)); }
        });
        return button;
    }

    /** Abre a tela do sistema que resolve a etapa. */
    private void openSetting(int step) {
        // The package: URI points each settings screen at this app's own page.
        Uri app = Uri.parse("package:" + getPackageName());
        Intent i;
        // Steps without a dedicated screen fall through to the app details screen in the last
        // branch.
        if (step == Setup.NOTIF) {
            i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else if (step == Setup.EXACT) {
            i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, app);
        } else if (step == Setup.FULLSCREEN) {
            i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, app);
        } else if (step == Setup.BATTERY) {
            i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, app);
        } else {
            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app);
        }
        // If this device or Android version has no such screen, the app details screen is opened
        // instead.
        try {
            startActivity(i);
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app));
        }
    }
}
