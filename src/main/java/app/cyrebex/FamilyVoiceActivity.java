/*
 * Records, receives or edits one family voice. A new voice takes its id from Family.newId at
 * once, so its photo can be named before saving. The audio is recorded, or copied from an audio
 * shared by another app, into VoiceClips.recording; saving moves it to the voice's own file,
 * stores the voice with Family.upsert and measures its loudness ahead of the first alarm.
 */
package app.cyrebex;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** Gravar, receber ou editar a voz de alguém da família. */
public class FamilyVoiceActivity extends Activity {
    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to tell the photo
     * pick apart from the microphone request.
     */
    private static final int REQ_PHOTO = 41, REQ_MIC = 42;

    /**
     * The voice being built or edited. Its id is fixed before any file is named after it.
     */
    private Family.Voice voice;
    private boolean editing;
    private EditText name, relation;
    private TextView status;
    private Button record, medicine;
    private LinearLayout face;
    /**
     * A non-null recorder means a recording is in progress; showStatus, play and save all check
     * it.
     */
    private MediaRecorder recorder;
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // When no stored voice matches the id extra, find gives null and the screen works on a new
        // voice.
        voice = Family.find(this, getIntent().getLongExtra("id", 0));
        editing = voice != null;
        // Only creating a voice needs the full plan; an existing voice can still be edited or
        // deleted without it.
        if (!editing && !Plan.full(this)) {
            startActivity(new Intent(this, PlansActivity.class));
            finish();
            return;
        }
        if (!editing) {
            voice = new Family.Voice();
            // The id is taken now so that foto_<id>.jpg can be written when a photo is picked,
            // before the voice is saved.
            voice.id = Family.newId(this);
        }
        Ui.styleWindow(this);
        File recording = VoiceClips.recording(this);
        // Discards any earlier unsaved recording, so audio() only sees what this screen records or
        // receives.
        recording.delete();
        Uri shared = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // Audio shared by another app is copied into the recording file and is then treated
        // exactly like a fresh recording. A failed copy only shows a warning.
        if (Intent.ACTION_SEND.equals(getIntent().getAction()) && shared != null
                && !copy(shared, recording)) {
            Toast.makeText(this, "Não consegui abrir esse áudio.", Toast.LENGTH_LONG).show();
        }

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.PAGE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(Ui.header(this, this, editing ? "Editar a voz" : "Nova voz da família",
                "Um recado carinhoso para a hora do remédio", 0));
        LinearLayout page = Ui.page(this);
        root.addView(page);
        scroll.addView(root);
        setContentView(scroll);

        face = Ui.row(this);
        page.addView(face, Ui.full(this, 12));
        showFace();
        status = Ui.text(this, "", 19, 0xFF56676A, false);
        page.addView(status);
        record = Ui.micButton(this, "Gravar");
        record.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { toggleRecording(); }
        });
        page.addView(record);
        Button play = Ui.softButton(this, "▶  Ouvir", Ui.TEAL, 20);
        play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { play(); }
        });
        page.addView(play);
        showStatus();

        page.addView(Ui.section(this, "Quem é"));
        name = field(voice.name, "Nome, ex.: Ana");
        page.addView(name, Ui.full(this, 8));
        relation = field(voice.relation, "Parentesco, ex.: neta");
        page.addView(relation, Ui.full(this, 8));
        Button photo = Ui.softButton(this, "📷  Escolher uma foto", Ui.TEAL, 20);
        photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                try { startActivityForResult(pick, REQ_PHOTO); } catch (Exception ignored) {}
            }
        });
        page.addView(photo);

        page.addView(Ui.section(this, "Toca para qual remédio"));
        medicine = Ui.softButton(this, "", Ui.TEAL, 20);
        medicine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { nextMedicine(); }
        });
        medicine.setText("💊  " + Family.medLabel(this, voice));
        page.addView(medicine);

        Button save = Ui.button(this, "✔  Salvar a voz", 0xFF1F7A3A, 24);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { save(); }
        });
        page.addView(save);
        if (editing) {
            Button delete = Ui.softButton(this, "🗑  Apagar esta voz", 0xFFC0392B, 20);
            delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Family.delete(FamilyVoiceActivity.this, voice.id);
                    finish();
                }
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
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        return e;
    }

    private void showFace() {
        face.removeAllViews();
        face.addView(Ui.avatar(this, voice, 96));
    }

    /** O áudio que vale agora: o recém-gravado ou recebido, senão o já salvo. */
    private File audio() {
        File recording = VoiceClips.recording(this);
        // A non-empty recording wins over the saved file. The method returns null when neither
        // exists, and play and showStatus treat that as having no audio.
        if (recording.length() > 0) return recording;
        return voice.audio.length() > 0 ? Family.audioFile(this, voice) : null;
    }

    private void showStatus() {
        File audio = audio();
        // There are three states: recording, audio ready, or nothing yet. The record button label
        // follows the same order.
        status.setText(recorder != null ? "🔴  Gravando… toque em Parar quando acabar."
                : audio != null && audio.exists() ? "✔  Áudio pronto. Toque em Ouvir para conferir."
                : "Grave um recado ou compartilhe um áudio do WhatsApp com o Lembrédio.");
        record.setText(recorder != null ? "⏹  Parar" : audio != null ? "🎙  Gravar de novo" : "🎙  Gravar");
    }

    /** Remédio seguinte na lista, voltando a "todos" depois do último. */
    private void nextMedicine() {
        List<Reminder> all = Store.load(this);
        int i = 0;
        while (i < all.size() && all.get(i).id != voice.med) i++;
        // Cycles through the medicines: from 0 (all) to the first one, then to the one after the
        // current one, then back to 0 after the last. With medicines [A, B] the order is 0 → A → B
        // → 0. A medicine id that is no longer stored leaves i at the list size, so the choice
        // resets to 0. An empty list keeps it at 0.
        voice.med = voice.med == 0 && !all.isEmpty() ? all.get(0).id : i + 1 < all.size() ? all.get(i + 1).id : 0;
        medicine.setText("💊  " + Family.medLabel(this, voice));
    }

    private void toggleRecording() {
        if (recorder != null) {
            // stop can throw, for example when almost nothing was captured. The recorder is
            // released anyway and the screen returns to its idle state.
            try { recorder.stop(); } catch (Exception ignored) {}
            recorder.release();
            recorder = null;
            showStatus();
            return;
        }
        // Without the permission, the method asks for it and returns. onRequestPermissionsResult
        // calls it again once the permission is granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        // Playback is stopped before the microphone starts.
        stopPlaying();
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(VoiceClips.recording(this).getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // If setup fails part way, the partly set-up recorder is released and the state
            // returns to not recording.
            if (recorder != null) recorder.release();
            recorder = null;
            Toast.makeText(this, "Não consegui usar o microfone.", Toast.LENGTH_LONG).show();
        }
        showStatus();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] permissions, int[] results) {
        if (req == REQ_MIC && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            toggleRecording();
        }
    }

    private void play() {
        stopPlaying();
        File audio = audio();
        // Nothing plays while a recording is in progress or when there is no audio.
        if (audio == null || recorder != null) return;
        try {
            player = new MediaPlayer();
            player.setDataSource(audio.getAbsolutePath());
            player.prepare();
            player.start();
        } catch (Exception e) {
            stopPlaying();
            Toast.makeText(this, "Não consegui tocar esse áudio.", Toast.LENGTH_LONG).show();
        }
    }

    private void stopPlaying() {
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_PHOTO || res != RESULT_OK || data == null || data.getData() == null) return;
        // The file is named after the voice id, so picking another photo overwrites the same file.
        String file = "foto_" + voice.id + ".jpg";
        if (copy(data.getData(), new File(getFilesDir(), file))) {
            voice.photo = file;
            showFace();
        }
    }

    /** Copia o conteúdo de outro app para um arquivo nosso. */
    private boolean copy(Uri from, File to) {
        // try-with-resources closes both streams. Any exception while opening, reading or writing
        // makes the method return false.
        try (InputStream in = getContentResolver().openInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB blocks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void save() {
        // An active recording is stopped first, so the file is complete before it is moved.
        if (recorder != null) toggleRecording();
        File recording = VoiceClips.recording(this);
        if (recording.length() > 0) {
            String file = "familia_" + voice.id + ".m4a";
            File target = new File(getFilesDir(), file);
            // The older file for this voice is deleted first so renameTo can take its name. If the
            // rename fails, voice.audio keeps its previous value.
            target.delete();
            if (recording.renameTo(target)) voice.audio = file;
        }
        // A voice is only saved with an audio file that actually exists; otherwise the screen
        // stays open.
        if (voice.audio.length() == 0 || !Family.audioFile(this, voice).exists()) {
            Toast.makeText(this, "Grave um recado antes de salvar.", Toast.LENGTH_LONG).show();
            return;
        }
        voice.name = name.getText().toString().trim();
        voice.relation = relation.getText().toString().trim();
        Family.upsert(this, voice);
        // The loudness is measured right after saving, so the alarm does not have to do it while
        // ringing.
        Loudness.prepare(this, Family.audioFile(this, voice));
        Toast.makeText(this, "Voz salva!", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        stopPlaying();
        // A recording still running when the screen closes is released without stop, and the file
        // is left unsaved.
        if (recorder != null) recorder.release();
        super.onDestroy();
    }
}
