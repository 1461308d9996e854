/*
 * Shows the alarm full screen over the lock screen and builds its whole layout in code: a clock
 * line, a pulsing halo with a shaking bell, an optional speaker chip, the title, the message and
 * two large buttons. All content comes from AlarmService's static fields, which render rereads on
 * create, on each new intent and on each resume. When a voice is attached, showVoice swaps the
 * bell for that person's avatar. Either button calls AlarmService.finish and closes the screen,
 * and a receiver registered in onCreate also closes it when the end-of-alarm broadcast arrives.
 */
package app.cyrebex;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

/**
 * A tela do alarme, mostrada sobre a tela bloqueada, com dois botões grandes.
 * Fecha sozinha quando o alarme é encerrado.
 */
public class AlarmActivity extends Activity {
    private TextView names;
    private TextView message;
    private TextView clock;
    private TextView voiceLine;
    private TextView bell;
    private FrameLayout bellBox;
    /**
     * The avatar currently placed in bellBox; null whenever the bell is showing.
     */
    private View face;
    private ObjectAnimator shake;
    private ObjectAnimator halo;
    /**
     * Starts at -1 rather than 0, so the first showVoice call never takes the early return and
     * always sets up either the bell or the face.
     */
    private long shownVoice = -1;

    /** Quando o alarme é encerrado, esta tela fecha junto. */
    private final BroadcastReceiver done = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // setShowWhenLocked and setTurnScreenOn only exist from API 27; the window flags added
        // next cover older versions as well.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        // Mantém a tela acesa, liga a tela e aparece sobre o bloqueio.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        ScrollView shell = new ScrollView(this);
        shell.setFillViewport(true);
        shell.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF07564E, Ui.TEAL, 0xFF17A398}));
        Ui.styleWindow(this, 0xFF07564E);
        // A barra de navegação segue a cor do fim do degradê.
        getWindow().setNavigationBarColor(0xFF17A398);
        // Resets every system UI visibility flag on the decor view to 0 after the window was
        // styled above.
        getWindow().getDecorView().setSystemUiVisibility(0);

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(Ui.dp(this, 24), Ui.dp(this, 32), Ui.dp(this, 24), Ui.dp(this, 24));
        screen.setGravity(Gravity.CENTER_HORIZONTAL);
        // Together with setFillViewport, this makes the column at least as tall as the screen, so
        // the spacer's weight has room to push the buttons down.
        shell.addView(screen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        clock = Ui.text(this, nowText(), 22, 0xFFCDEFEA, true);
        clock.setGravity(Gravity.CENTER);
        screen.addView(clock);

        // A campainha: um grande círculo pulsando atrás do ícone do alarme.
        bellBox = new FrameLayout(this);
        // ring sizes both the halo and the bellBox row, so the 124 bell and the 132 face both fit
        // inside the 172 box.
        int ring = Ui.dp(this, 172);
        View glow = new View(this);
        glow.setBackground(Ui.circle(0x40FFFFFF));
        bellBox.addView(glow, new FrameLayout.LayoutParams(ring, ring, Gravity.CENTER));
        bell = Ui.iconCircle(this, "⏰", 0x4DFFFFFF, 124, 58);
        bellBox.addView(bell, new FrameLayout.LayoutParams(
                Ui.dp(this, 124), Ui.dp(this, 124), Gravity.CENTER));
        LinearLayout.LayoutParams bellRow = new LinearLayout.LayoutParams(ring, ring);
        bellRow.topMargin = Ui.dp(this, 14);
        screen.addView(bellBox, bellRow);
        // O halo cresce e esmaece sem parar.
        halo = pulse(glow);
        // O sino chacoalha continuamente enquanto não há rosto no lugar dele.
        shake = ObjectAnimator.ofFloat(bell, "rotation",
                0f, -12f, 12f, -9f, 9f, 0f, 0f, 0f);
        // The eight keyframes are spread evenly over 1400 ms, 200 ms apart. The swing back to 0
        // ends at 1000 ms, and the bell then rests for 400 ms before the cycle repeats.
        shake.setDuration(1400);
        shake.setRepeatCount(ObjectAnimator.INFINITE);
        shake.start();

        // Stays hidden until showVoice finds a voice.
        voiceLine = Ui.chip(this, "", 0x33FFFFFF, Color.WHITE, 19);
        voiceLine.setGravity(Gravity.CENTER);
        voiceLine.setPadding(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 10));
        voiceLine.setVisibility(View.GONE);
        LinearLayout.LayoutParams pillRow = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pillRow.topMargin = Ui.dp(this, 12);
        screen.addView(voiceLine, pillRow);

        TextView head = Ui.text(this, "HORA DO REMÉDIO", 22, Color.WHITE, true);
        head.setLetterSpacing(0.10f);
        head.setGravity(Gravity.CENTER);
        ((LinearLayout.LayoutParams) head.getLayoutParams()).topMargin = Ui.dp(this, 16);
        screen.addView(head);

        names = Ui.text(this, "", 42, Color.WHITE, true);
        names.setTypeface(Ui.BLACK);
        names.setGravity(Gravity.CENTER);
        names.setLineSpacing(0, 1.0f);
        ((LinearLayout.LayoutParams) names.getLayoutParams()).topMargin = Ui.dp(this, 8);
        screen.addView(names);

        message = Ui.text(this, "", 21, 0xFFE2F6F3, false);
        message.setGravity(Gravity.CENTER);
        screen.addView(message);

        // Empurra os botões para o pé da tela.
        View spacer = new View(this);
        // Zero height with weight 1 makes the spacer take all leftover vertical space.
        screen.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1f));

        Button taken = Ui.button(this, "✔  TOMEI", 0xFF1F7A3A, 36);
        taken.setBackground(Ui.ripple(this, Ui.rounded(this, Color.WHITE, 0, 32),
                0x331F7A3A, 32));
        taken.setTextColor(0xFF1F7A3A);
        taken.setTypeface(Ui.BLACK);
        taken.setMinHeight(Ui.dp(this, 116));
        taken.setElevation(Ui.dp(this, 10));
        ((LinearLayout.LayoutParams) taken.getLayoutParams()).topMargin = Ui.dp(this, 30);
        taken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the service's static ids and test flag, not intent extras, so this only
                // carries ids while the service holds them.
                AlarmService.finish(AlarmActivity.this, AlarmService.currentIds, false,
                        AlarmService.currentTest);
                finish();
            }
        });
        screen.addView(taken);

        Button snooze = Ui.button(this, "Lembrar daqui a 10 minutos", Ui.TEAL, 22);
        snooze.setBackground(Ui.ripple(this, Ui.rounded(this, 0x1AFFFFFF, 0xCCFFFFFF, 28),
                0x33FFFFFF, 28));
        snooze.setTextColor(Color.WHITE);
        snooze.setElevation(0);
        ((LinearLayout.LayoutParams) snooze.getLayoutParams()).topMargin = Ui.dp(this, 16);
        snooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmService.finish(AlarmActivity.this, AlarmService.currentIds, true,
                        AlarmService.currentTest);
                finish();
            }
        });
        screen.addView(snooze);

        setContentView(shell);

        // The receiver is registered here and removed in onDestroy.
        IntentFilter filter = new IntentFilter("app.cyrebex.ALARME_ENCERRADO");
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33, a runtime receiver must declare whether it is exported; NOT_EXPORTED
            // accepts broadcasts from this app only.
            registerReceiver(done, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(done, filter);
        }
        render();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the alarm ended while this screen was in the background, it closes instead of showing
        // stale text.
        if (!AlarmService.running) {
            finish();
            return;
        }
        render();
    }

    private void render() {
        // Every field is read from AlarmService's static state, so a new intent only triggers a
        // reread.
        names.setText(AlarmService.currentTitle);
        clock.setText(nowText());
        showVoice(AlarmService.currentVoiceId);
        // Com uma voz atrelada, tira o chamado de atenção do começo da mensagem.
        String line = AlarmService.currentMessage;
        if (AlarmService.currentVoiceId != 0 && line != null) {
            // replace removes every exact, case-sensitive occurrence of that phrase, not only a
            // leading one.
            line = line.replace("Atenção, atenção! ", "");
        }
        message.setText(line);
    }

    /** Com uma voz atrelada, o rosto de quem fala entra no lugar da campainha. */
    private void showVoice(long voiceId) {
        // render runs in onCreate and again in onResume, so the repeated call returns here without
        // rebuilding the avatar or restarting the shake.
        if (voiceId == shownVoice) return;
        shownVoice = voiceId;
        // An id of 0 means no voice. If Family.find returns null for a nonzero id, the bell is
        // shown exactly as if there were no voice.
        Family.Voice voice = voiceId != 0 ? Family.find(this, voiceId) : null;
        // Removes the previous avatar first, so switching from one voice to another never stacks
        // two faces.
        if (face != null) {
            bellBox.removeView(face);
            face = null;
        }
        if (voice == null) {
            bell.setVisibility(View.VISIBLE);
            // Restarts the shake, which was cancelled if a voice had been shown before.
            shake.start();
            voiceLine.setVisibility(View.GONE);
            return;
        }
        // Stops the rotation, since the hidden bell would otherwise keep animating behind the
        // face.
        shake.cancel();
        bell.setVisibility(View.GONE);
        int size = Ui.dp(this, 132);
        face = Ui.avatar(this, voice, 132);
        face.setBackground(Ui.circle(Color.WHITE));
        face.setElevation(Ui.dp(this, 8));
        face.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        bellBox.addView(face, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        voiceLine.setText("\uD83D\uDC9B  " + voice.who() + ", está falando com você");
        voiceLine.setVisibility(View.VISIBLE);
    }

    private static ObjectAnimator pulse(View halo) {
        // Each 1.3 s cycle grows the halo from 74% to 106% of its size while fading it from fully
        // opaque to 10% alpha, then jumps back to the start.
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(halo,
                PropertyValuesHolder.ofFloat("scaleX", 0.74f, 1.06f),
                PropertyValuesHolder.ofFloat("scaleY", 0.74f, 1.06f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0.10f));
        anim.setDuration(1300);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.start();
        return anim;
    }

    private static String nowText() {
        Calendar now = Calendar.getInstance();
        // Passes minutes since midnight; for example, 9:07 gives 9 * 60 + 7 = 547.
        return "Agora são " + Schedule.formatTime(now.get(Calendar.HOUR_OF_DAY) * 60
                + now.get(Calendar.MINUTE));
    }

    @Override
    protected void onDestroy() {
        halo.cancel();
        shake.cancel();
        try {
            // This can throw if the receiver is not registered, and the exception is swallowed so
            // destruction still completes.
            unregisterReceiver(done);
        } catch (Exception ignore) {
            // já desregistrado
        }
        super.onDestroy();
    }
}
