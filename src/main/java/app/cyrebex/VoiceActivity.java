/*
 * Registers a medicine reminder from speech. On first creation it launches the system speech
 * recognizer, parses the returned hypotheses with VoiceParser against the current minute of day,
 * and rebuilds the page to show either the parse problem or a confirmation card, which it also
 * reads aloud through TextToSpeech. Confirming saves through Store, logs the action and
 * reschedules Alarms, while the write buttons hand off to EditActivity and close this screen. The
 * field result links onActivityResult, showResult, save and the prefilled write button, and
 * pendingSay holds speech requested before the engine finishes initializing.
 */
package app.cyrebex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * Cadastro por voz.
 *
 * O usuário fala: "Carvedilol, de 12 em 12 horas, começando às 8". O reconhecedor
 * do Google devolve lista de possibilidades; a gente escolhe a que o VoiceParser
 * consegue entender. A tela mostra, em letras grandes, o que entendemos e a voz
 * repete antes de qualquer coisa ser salva.
 *
 * Se não entender, não adivinha: oferece falar de novo ou escrever.
 */
public class VoiceActivity extends Activity implements TextToSpeech.OnInitListener {

    /**
     * Request code checked in onActivityResult so that only the recognizer's reply is handled.
     */
    private static final int REQ_SPEECH = 7;
    private static final String HELP =
            "Fale o nome do remédio e os horários. Por exemplo:\n\n"
                    + "•  Carvedilol de 12 em 12 horas, começando às 8\n"
                    + "•  Losartana todo dia às 8 e às 20\n"
                    + "•  Remédio para verme de 8 em 8 horas, começando agora";
    /**
     * Container that every screen state clears and refills; it is assigned in onCreate, and the
     * other methods rely on it being set.
     */
    private LinearLayout box;
    /**
     * Main-looper handler for the delayed auto-listen and auto-finish; onDestroy removes all its
     * callbacks so neither runs after destruction.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextToSpeech tts;
    /**
     * Set only in onInit after a successful init and language setup; until then say() stores text
     * instead of speaking.
     */
    private boolean ttsReady;
    /** Fala pendente: aguarda o TTS estar pronto sem se perder no meio do caminho. */
    private String pendingSay;

    /**
     * Last parse chosen in onActivityResult; showResult and save read it without null checks, so
     * they must only run after it has been assigned.
     */
    private VoiceParser.Result result;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.styleWindow(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.PAGE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(Ui.header(this, this, "Agendar falando", "Fale com calma, perto do celular", 0));
        box = Ui.page(this);
        root.addView(box);
        scroll.addView(root);
        setContentView(scroll);

        // The activity is its own init listener, and initialization is asynchronous, so anything
        // spoken right after this waits in pendingSay.
        tts = new TextToSpeech(this, this);
        showStart();

        // Na primeira abertura, já abre o microfone após um instante.
        if (b == null) handler.postDelayed(new Runnable() {
            @Override public void run() { listen(); }
        }, 600);
    }

    /**
     * Idle state with example phrases, a mic button and an unprefilled write button; it is also
     * the fallback when recognition is cancelled or returns nothing.
     */
    private void showStart() {
        box.removeAllViews();
        LinearLayout help = Ui.card(this, Color.WHITE, 0);
        help.addView(Ui.text(this, HELP, 21f, Ui.INK, false));
        box.addView(help);

        Button mic = Ui.micButton(this, "Toque e fale");
        ((LinearLayout.LayoutParams) mic.getLayoutParams()).topMargin = Ui.dp(this, 24);
        mic.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { listen(); } });
        box.addView(mic);
        addWriteButton(null);
    }

    /**
     * heard is the hypothesis text shown in quotes, and onActivityResult always pairs it with the
     * result it came from.
     */
    private void showResult(String heard) {
        box.removeAllViews();
        box.addView(Ui.text(this, "Você disse:", 18f, 0xFF56676A, false));
        box.addView(Ui.text(this, "\u201c" + heard + "\u201d", 21f, Ui.INK, false));

        // Failure branch: it shows result.problem, offers a retry or writing, speaks the problem,
        // and returns before any save option appears.
        if (!result.ok()) {
            LinearLayout oops = Ui.card(this, 0xFFFFF3D6, 0xFFD99A00);
            oops.addView(Ui.text(this, result.problem, 24f, Ui.INK, true));
            oops.addView(Ui.text(this,
                    "Tente de novo, falando o nome do remédio e o horário. Ex.: \"Carvedilol às 8 e às 20\".",
                    19f, Ui.INK, false));
            box.addView(oops);

            Button retry = Ui.micButton(this, "Falar de novo");
            retry.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { listen(); } });
            box.addView(retry);
            addWriteButton(null);
            say(result.problem + " Fale de novo, por favor.");
            return;
        }

        // Remédio já cadastrado? Então os horários serão SUBSTITUÍDOS: avisamos.
        Reminder existing = Store.findByName(this, result.name);

        LinearLayout card = Ui.card(this, 0xFFE3F4F1, Ui.TEAL);
        card.addView(Ui.text(this, "Entendi:", 18f, Ui.TEAL, true));
        card.addView(Ui.text(this, result.name, 32f, Ui.INK, true));
        String freq = Ui.everyText(result.every);
        if (freq != null) card.addView(Ui.text(this, freq, 22f, Ui.INK, false));
        // Throwaway Reminder carrying only the times so that Ui.timesText can format them; it is
        // never stored.
        Reminder preview = new Reminder();
        preview.times = result.times;
        card.addView(Ui.text(this, Ui.timesText(preview), 30f, Ui.TEAL, true));
        if (existing != null) {
            card.addView(Ui.text(this,
                    "Esse remédio já existe. Os horários dele vão ser trocados por estes.",
                    18f, 0xFF56676A, false));
        }
        box.addView(card);

        box.addView(Ui.text(this, "Está certo?", 26f, Ui.INK, true));
        Button yes = Ui.button(this, "\u2714  Sim, salvar", 0xFF1F7A3A, 28f);
        yes.setMinHeight(Ui.dp(this, 92));
        yes.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { save(); } });
        box.addView(yes);

        Button no = Ui.micButton(this, "Não, falar de novo");
        no.setTextSize(24f);
        no.setMinHeight(Ui.dp(this, 80));
        no.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { listen(); } });
        box.addView(no);
        // Passing result makes the write button prefill EditActivity with this parse and label it
        // as a correction.
        addWriteButton(result);

        String replace = existing != null
                ? " Esse remédio já existe, e os horários vão ser trocados." : "";
        // The spoken summary mirrors the card, with the replacement warning placed before the
        // question.
        say(VoiceParser.describe(result) + replace + " Está certo? Toque em Sim para salvar.");
    }

    /**
     * A null prefill opens a blank editor. Otherwise the intent carries the name, the times and
     * every, plus the existing reminder's id when the name is already stored, so the editor works
     * on that record. In both cases this activity finishes after the launch.
     */
    private void addWriteButton(VoiceParser.Result prefill) {
        Button b = Ui.softButton(this, prefill == null
                        ? "Prefiro escrever"
                        : "Corrigir escrevendo",
                Ui.TEAL, 20f);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(VoiceActivity.this, EditActivity.class);
                if (prefill != null) {
                    Reminder existing = Store.findByName(VoiceActivity.this, prefill.name);
                    if (existing != null) i.putExtra("id", existing.id);
                    i.putExtra("prefillName", prefill.name);
                    // Copies the List<Integer> into an int[] for the extra; an empty list gives a
                    // zero-length array.
                    int[] arr = new int[prefill.times.size()];
                    for (int k = 0; k < arr.length; k++) arr[k] = prefill.times.get(k);
                    i.putExtra("prefillTimes", arr);
                    i.putExtra("prefillEvery", prefill.every);
                }
                startActivity(i);
                finish();
            }
        });
        box.addView(b);
    }

    /** Abre o microfone e captura. */
    private void listen() {
        // Stops any speech still playing before the microphone opens, so the prompt does not play
        // over the recording.
        if (tts != null) tts.stop();
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR");
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "pt-BR");
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Fale o remédio e os horários");
        // Asks for up to five alternative transcriptions, which onActivityResult tries in order.
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        try {
            startActivityForResult(i, REQ_SPEECH);
        } catch (ActivityNotFoundException e) {
            box.removeAllViews();
            LinearLayout oops = Ui.card(this, 0xFFFFF3D6, 0xFFD99A00);
            oops.addView(Ui.text(this, "Este celular não tem o reconhecimento de voz do Google.",
                    22f, Ui.INK, true));
            oops.addView(Ui.text(this,
                    "Instale ou atualize o app \"Google\" na Play Store e tente de novo. Enquanto isso, dá para cadastrar escrevendo.",
                    19f, Ui.INK, false));
            box.addView(oops);
            addWriteButton(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_SPEECH) return;
        // A cancel, an error or missing data returns to the start screen instead of showing a
        // result.
        if (resultCode != RESULT_OK || data == null) { showStart(); return; }

        ArrayList<String> hypotheses = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (hypotheses == null || hypotheses.isEmpty()) { showStart(); return; }

        // Varre as hipóteses e fica com a primeira que o parser entende inteira.
        int now = nowMinutes();
        String heard = hypotheses.get(0);
        VoiceParser.Result chosen = null;
        // Example: with hypotheses ["A", "B"] where A fails and B parses, chosen becomes B's
        // result and heard becomes "B". If none parse, chosen stays A's failing result and heard
        // stays "A", so the problem shown matches the text shown.
        for (String h : hypotheses) {
            VoiceParser.Result r = VoiceParser.parse(h, now);
            if (r.ok()) { heard = h; chosen = r; break; }
            if (chosen == null) chosen = r; // guarda a primeira para mostrar o problema
        }
        result = chosen;
        showResult(heard);
    }

    /**
     * Local time of day in minutes; for example, 14:35 gives 14*60+35 = 875.
     */
    private static int nowMinutes() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** Salva o remédio reconhecido. Nome igual: substitui os horários. */
    private void save() {
        Reminder existing = Store.findByName(this, result.name);
        Reminder r = existing != null ? existing : new Reminder();
        if (existing == null) r.name = result.name;
        ArrayList<Integer> t = new ArrayList<>(result.times);
        Collections.sort(t);
        r.times = t;
        r.every = result.every;
        Store.upsert(this, r);
        Store.log(this, "Cadastrado por voz", Collections.singletonList(r.name));
        Alarms.scheduleNext(this);

        Toast.makeText(this, "Salvo!", Toast.LENGTH_LONG).show();
        say("Pronto, salvei. Vou avisar nos horários.");
        handler.postDelayed(new Runnable() { @Override public void run() { finish(); } }, 2500);
    }

    /** Fala um texto; se o TTS ainda não subiu, guarda para falar quando subir. */
    private void say(String text) {
        // QUEUE_FLUSH cuts off anything still being spoken. While the engine is not ready, only
        // the latest text is kept, and an earlier pending one is overwritten.
        if (ttsReady && tts != null) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), "voz");
        } else {
            pendingSay = text;
        }
    }

    @Override
    public void onInit(int status) {
        // On failure ttsReady stays false, so later say() calls only overwrite pendingSay and
        // nothing is spoken.
        if (tts == null || status != TextToSpeech.SUCCESS) return;
        // Falls back to generic Portuguese when Brazilian Portuguese data is missing or
        // unsupported; the result of the fallback is not checked.
        int result = tts.setLanguage(new Locale("pt", "BR"));
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            tts.setLanguage(new Locale("pt"));
        }
        tts.setSpeechRate(0.9f); // um pouco mais lento
        tts.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        ttsReady = true;
        // say() runs after ttsReady is set, so it speaks immediately, and the pending text is
        // cleared afterwards.
        if (pendingSay != null) {
            say(pendingSay);
            pendingSay = null;
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Speech is stopped only when the activity is finishing, so an ordinary pause leaves it
        // playing.
        if (tts != null && isFinishing()) tts.stop();
    }

    @Override protected void onDestroy() {
        // Drops pending delayed runnables and releases the engine; nulling tts makes a late onInit
        // return early and makes say() only store text.
        handler.removeCallbacksAndMessages(null);
        if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
        super.onDestroy();
    }
}
