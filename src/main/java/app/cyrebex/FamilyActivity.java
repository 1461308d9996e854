/*
 * Shows the family recordings screen and rebuilds it in onResume through render, so the list is
 * current after returning from the record or edit screen. Plan.full decides the mode: when it is
 * false, a lock card appears and both the record button and the WhatsApp button open the plans
 * screen instead. Each recording becomes a card where tapping the card opens FamilyVoiceActivity
 * with the recording's id, and the play circle plays it here. The player and boost fields hold at
 * most one playback at a time; stopPlaying releases them before a new play, when playback
 * completes, and in onPause.
 */
package app.cyrebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** Lista das gravacoes da familia (filhos/netos). Com Premium grava, ouve e
 *  edita; no gratuito ve as vozes, mas gravar e pedir levam aos planos. */
public class FamilyActivity extends Activity {

    /**
     * Holds the page content. render empties and refills it on every resume.
     */
    private LinearLayout outer;
    /**
     * Non-null only while a recording is playing or being prepared.
     */
    private MediaPlayer player;
    private LoudnessEnhancer boost;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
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
        // Rebuilding here instead of in onCreate picks up recordings that were added, edited or
        // deleted on other screens.
        render();
    }

    private void render() {
        // Clearing first stops repeated resumes from stacking copies of the page.
        outer.removeAllViews();
        outer.addView(Ui.header(this, this, "Vozes da família",
                "Na hora do remédio, quem você ama fala com você", 0));
        LinearLayout page = Ui.page(this);
        outer.addView(page);

        // The layout-parameter casts below rely on the Ui helpers having already attached
        // LinearLayout.LayoutParams to the views they return.
        final List<Family.Voice> all = Family.load(this);
        final boolean full = Plan.full(this);
        final boolean locked = !full;

        // The lock card's text depends on whether recordings already exist, telling the user that
        // saved voices will play again after subscribing.
        if (locked) page.addView(PlansActivity.lockCard(this, "As vozes da família são do Premium",
                all.isEmpty() ? "Com o Premium, filhos e netos gravam um recado que toca na hora do remédio."
                              : "As vozes estão guardadas. Assine o Premium para elas voltarem a tocar nos alarmes."));

        if (all.isEmpty()) {
            LinearLayout empty = Ui.card(this, Color.WHITE, 0);
            ((LinearLayout.LayoutParams) empty.getLayoutParams()).topMargin = Ui.dp(this, 18);
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            empty.setPadding(Ui.dp(this, 22), Ui.dp(this, 26), Ui.dp(this, 22), Ui.dp(this, 26));
            empty.addView(Ui.iconCircle(this, "💛", 0xFFFDECE7, 92, 42));
            TextView t = Ui.text(this, "Ainda não tem nenhuma voz", 23, Ui.INK, true);
            t.setGravity(Gravity.CENTER);
            ((LinearLayout.LayoutParams) t.getLayoutParams()).topMargin = Ui.dp(this, 14);
            empty.addView(t);
            TextView hint = Ui.text(this,
                    "Filhos, netos e amigos podem gravar um recado carinhoso. Ele toca na hora do remédio, no lugar da voz do celular.",
                    19, 0xFF56676A, false);
            hint.setGravity(Gravity.CENTER);
            empty.addView(hint);
            page.addView(empty);
        } else {
            if (full) {
                // The rotation hint appears only with the full plan, since without it pick returns
                // no recording.
                TextView aviso = Ui.text(this, "A cada alarme, uma pessoa diferente fala.", 18, 0xFF56676A, false);
                ((LinearLayout.LayoutParams) aviso.getLayoutParams()).topMargin = Ui.dp(this, 16);
                page.addView(aviso);
            }
            for (Family.Voice v : all) page.addView(voiceCard(v));
        }

        Button add = Ui.micButton(this, "Gravar uma voz");
        ((LinearLayout.LayoutParams) add.getLayoutParams()).topMargin = Ui.dp(this, 22);
        // The same button opens the plans screen or the recording screen depending on locked,
        // which the click listener captures as a final value.
        add.setText(locked ? "⭐  Vozes da família no Premium" : "🎙  Gravar uma voz");
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(FamilyActivity.this, locked ? PlansActivity.class : FamilyVoiceActivity.class));
            }
        });
        page.addView(add);

        // Pedir uma voz a quem esta longe: passo a passo num card proprio.
        page.addView(Ui.section(this, "📲  Quem está longe também pode"));
        LinearLayout steps = Ui.card(this, Color.WHITE, 0);
        ((LinearLayout.LayoutParams) steps.getLayoutParams()).topMargin = Ui.dp(this, 8);
        String[] how = {
                "Mande um pedido para a pessoa no WhatsApp (botão verde abaixo).",
                "Ela grava um áudio e manda para você.",
                "No WhatsApp, toque e segure no áudio, toque em Compartilhar (↗) e escolha \"Lembrédio\"." };
        for (int i = 0; i < how.length; i++) {
            LinearLayout row = Ui.row(this);
            row.setGravity(Gravity.TOP);
            // The step number is i + 1, so the three entries in how appear as 1 to 3.
            TextView n = Ui.iconCircle(this, String.valueOf(i + 1), 0xFFE3F4F1, 36, 17);
            n.setTextColor(Ui.TEAL);
            n.setTypeface(Ui.BOLD);
            row.addView(n);
            TextView t = Ui.text(this, how[i], 18, Ui.INK, false);
            ((LinearLayout.LayoutParams) t.getLayoutParams()).topMargin = 0;
            // A width of 0 with weight 1 lets the text take the row's remaining width.
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            tlp.leftMargin = Ui.dp(this, 12);
            row.addView(t, tlp);
            // Only the first row has no top margin, and each later row gets 12.
            steps.addView(row, Ui.full(this, i == 0 ? 0 : 12));
        }
        Button whatsapp = Ui.button(this, "💬  Pedir uma voz pelo WhatsApp", 0xFF1F8F4E, 20);
        whatsapp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (locked) startActivity(new Intent(FamilyActivity.this, PlansActivity.class));
                else askByWhatsApp();
            }
        });
        steps.addView(whatsapp, Ui.full(this, 16));
        page.addView(steps);
    }

    /**
     * Builds one tappable card with an avatar, the name, an optional relation, a chip naming the
     * target remedy and a play button.
     */
    private View voiceCard(final Family.Voice v) {
        LinearLayout card = Ui.card(this, Color.WHITE, 0);
        card.setBackground(Ui.ripple(this, Ui.rounded(this, Color.WHITE, 0, 24), 0x220B6E63, 24));
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14));

        LinearLayout row = Ui.row(this);
        row.addView(Ui.avatar(this, v, 64));
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        ilp.leftMargin = Ui.dp(this, 14);
        row.addView(info, ilp);

        // An empty name shows a placeholder, and the relation line is added only when it is
        // non-empty.
        TextView nm = Ui.text(this, v.name.length() > 0 ? v.name : "Gravação sem nome", 23, Ui.INK, true);
        ((LinearLayout.LayoutParams) nm.getLayoutParams()).topMargin = 0;
        info.addView(nm);
        if (v.relation.length() > 0) {
            TextView rel = Ui.text(this, v.relation, 17, 0xFF56676A, false);
            ((LinearLayout.LayoutParams) rel.getLayoutParams()).topMargin = 0;
            info.addView(rel);
        }
        // medLabel looks the remedy up each time the page is drawn, so a deleted remedy shows the
        // all-remedies label.
        TextView medChip = Ui.chip(this, "💊 " + Family.medLabel(this, v), 0xFFE3F4F1, Ui.TEAL, 15);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.topMargin = Ui.dp(this, 6);
        info.addView(medChip, clp);

        TextView play = Ui.iconCircle(this, "▶", 0xFFE5583A, 56, 22);
        play.setTextColor(Color.WHITE);
        play.setElevation(Ui.dp(this, 3));
        play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vv) {
                play(v);
            }
        });
        row.addView(play);
        card.addView(row);
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vv) {
                // Passing the id tells FamilyVoiceActivity to edit this recording, while the add
                // button opens it with no id.
                startActivity(new Intent(FamilyActivity.this, FamilyVoiceActivity.class).putExtra("id", v.id));
            }
        });
        return card;
    }

    private void play(Family.Voice v) {
        // Any earlier playback is released first, so tapping a second card switches recordings
        // instead of overlapping them.
        stopPlaying();
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(Family.audioFile(this, v).getAbsolutePath());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
            // prepare runs synchronously, and the loudness boost is attached after it and before
            // start.
            player.prepare();
            boost = Loudness.boost(this, player, Family.audioFile(this, v));
            player.start();
        } catch (Exception e) {
            // A failure at any step releases the partly built player before the message is shown.
            stopPlaying();
            Toast.makeText(this, "Não consegui tocar esse áudio.", Toast.LENGTH_LONG).show();
        }
    }

    private void stopPlaying() {
        Loudness.release(boost);
        boost = null;
        if (player != null) {
            // stop and release are guarded separately, so release still runs when stop throws on a
            // player that never started.
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    private void askByWhatsApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT,
                "Oi! Instalei o app *Lembrédio* para me lembrar dos remédios. Ele toca a voz de quem eu amo na hora de tomar. 💛\n\n"
                        + "Grava um áudio curtinho pra mim? Pode ser assim:\n"
                        + "_\"Oi! É a/o (seu nome). Tá na hora do seu remédio, viu? Toma com um copo d'água. Te amo, beijo!\"_");
        // Limiting the intent to the WhatsApp package sends the request straight there. If no app
        // handles it, startActivity throws and the fallback below runs.
        share.setPackage("com.whatsapp");
        try {
            startActivity(share);
        } catch (Exception e) {
            // The package is cleared so the chooser can offer any app that accepts plain text, and
            // the toast appears only if that also fails.
            share.setPackage(null);
            try {
                startActivity(Intent.createChooser(share, "Mandar o pedido por"));
            } catch (Exception e2) {
                Toast.makeText(this, "Não achei o WhatsApp neste celular.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here keeps audio from playing on after the user leaves the screen.
        stopPlaying();
    }
}
