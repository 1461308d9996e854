/*
 * The foreground service that rings one alarm round. start fills the static state that
 * AlarmActivity and ActionReceiver read and starts the service; the service posts the alarm
 * notification (full-screen AlarmActivity, Tomei and Adiar actions) and plays a family voice or
 * the spoken message again and again until finish ends it. A round that nobody answers snoozes
 * itself.
 */
package app.cyrebex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Toca o alarme até a pessoa responder. */
public class AlarmService extends Service {
    /**
     * Channel id shared by the alarm notification and by callers of simpleNotification.
     * createChannels registers it without a sound, because the service plays its own audio.
     */
    static final String CHANNEL = "avisos_remedio";
    static final int NOTIF_ALARM = 1;
    /**
     * The snooze delay is 10 × 60 × 1000 = 600000 ms. finish adds it to the current time when a
     * round is deferred.
     */
    static final long SNOOZE_MS = 10 * 60 * 1000L;
    /**
     * Quanto tempo uma rodada toca sem resposta. Duas rodadas e a soneca entre elas somam cerca
     * de 35 minutos, o tempo que AlertsActivity promete antes de avisar a família.
     */
    static final long RING_MS = 12 * 60 * 1000L + 30 * 1000L;
    /** Pausa entre uma repetição e outra do recado. */
    static final long PAUSE_MS = 3000L;

    /**
     * Round state that start writes and finish clears. It is volatile because AlarmActivity,
     * ActionReceiver and the service's handler read it outside the call that set it. running is
     * checked before every repeat in again, so clearing it ends the sound loop even before the
     * service is destroyed.
     */
    static volatile boolean running;
    /**
     * This is an empty array, not null, when no round is active, so fields and the action extras
     * can use it without a null check.
     */
    static volatile long[] currentIds = new long[0];
    static volatile boolean currentTest;
    static volatile int currentRound;
    static volatile String currentTitle = "";
    static volatile String currentMessage = "";
    /**
     * The value 0 means no family voice, and play then falls back to text-to-speech.
     */
    static volatile long currentVoiceId;

    /**
     * A main-looper handler that carries both the ring timeout and the repeat pauses, so removing
     * all its callbacks cancels both at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private LoudnessEnhancer boost;
    private TextToSpeech tts;

    /** Começa a tocar os remédios "ids"; no teste, sem remédios, fala um recado de teste. */
    static void start(Context context, long[] ids, int round, boolean test) {
        // fields skips ids whose medicine no longer exists in both lists alike, so names and notes
        // stay aligned index by index.
        List<String> names = fields(context, ids, false), notes = fields(context, ids, true);
        // A test round (empty ids), or a round whose medicines were all deleted, still needs a
        // title and a spoken message, so a placeholder name is used.
        if (names.isEmpty()) names.add("Teste do alarme");
        Family.Voice voice = Family.pick(context, ids);
        currentIds = ids;
        currentTest = test;
        currentRound = round;
        currentTitle = Schedule.joinNames(names);
        currentMessage = Schedule.buildMessage(names, notes);
        // A null pick leaves the id at 0, and the service then speaks the message instead.
        currentVoiceId = voice != null ? voice.id : 0;
        // The statics are filled before the service starts, because onStartCommand reads them to
        // build the notification and the timeout.
        running = true;
        Intent service = new Intent(context, AlarmService.class);
        // From API 26 the start has to be a foreground-service start, which obliges onStartCommand
        // to call startForeground.
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(service);
        else context.startService(service);
    }

    /** Encerra o alarme: tomou (snooze false) ou adiou 10 minutos (snooze true). */
    static void finish(Context context, long[] ids, boolean snooze, boolean test) {
        // The round is read before the state is cleared, so a snooze can record the following
        // round number.
        int round = currentRound;
        running = false;
        currentIds = new long[0];
        currentVoiceId = 0;
        context.stopService(new Intent(context, AlarmService.class));
        // The broadcast is limited to this package, so only this app's receivers learn that the
        // alarm ended.
        context.sendBroadcast(new Intent("app.cyrebex.ALARME_ENCERRADO").setPackage(context.getPackageName()));
        // Test rounds and rounds without medicines stop the sound but leave no snooze, log entry
        // or alert.
        if (test || ids == null || ids.length == 0) return;
        List<String> names = fields(context, ids, false);
        if (snooze) {
            // A snoozed round becomes round + 1: round 0 snoozes into round 1, and in
            // onStartCommand only an unanswered round 1 alerts the family.
            Store.addSnooze(context, new Schedule.Snooze(System.currentTimeMillis() + SNOOZE_MS, ids, round + 1));
            Store.log(context, "Adiou 10 minutos", names);
        } else {
            Alerts.taken(context, names);
            Store.log(context, "Tomou", names);
        }
        // Runs after the snooze or taken record is stored, so the next registered alarm takes it
        // into account.
        Alarms.scheduleNext(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is posted first, since a start through startForegroundService requires
        // startForeground; its full-screen intent is what brings up AlarmActivity.
        startForeground(NOTIF_ALARM, alarmNotification());
        // A new start while a round is ringing cancels the old timeout and repeats, and stops the
        // old sound before playing again.
        handler.removeCallbacksAndMessages(null);
        stopSound();
        play();
        // The values are copied into finals, so the timeout acts on this round even if a later
        // start overwrites the statics.
        final long[] ids = currentIds;
        final boolean test = currentTest;
        final int round = currentRound;
        // If nobody answers within RING_MS, the round ends through finish with snooze set to true,
        // exactly as if Adiar had been tapped.
        handler.postDelayed(new Runnable() {
            public void run() {
                // A segunda rodada sem resposta (round 1) é a que avisa a família.
                if (!test && round == 1) Alerts.missed(AlarmService.this, fields(AlarmService.this, ids, false));
                finish(AlarmService.this, ids, true, test);
            }
        }, RING_MS);
        // The system will not recreate the service with empty static state after killing it.
        return START_NOT_STICKY;
    }

    /** Os nomes (ou as observações) dos remédios que ainda existem. */
    private static List<String> fields(Context c, long[] ids, boolean notes) {
        // Keeps the order of ids. Ids with no stored medicine add nothing, so an empty id array
        // gives an empty list.
        List<String> out = new ArrayList<>();
        for (long id : ids) {
            Reminder r = Store.find(c, id);
            if (r != null) out.add(notes ? r.note : r.name);
        }
        return out;
    }

    private Notification alarmNotification() {
        // Makes sure the channel exists before posting, since the service can run without any
        // screen having been opened.
        createChannels(this);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Request codes 10, 11, 12 and 3 keep this PendingIntent apart from the two action intents
        // and from simpleNotification's. FLAG_UPDATE_CURRENT refreshes the extras when one is
        // reused.
        PendingIntent screen = PendingIntent.getActivity(this, 10,
                new Intent(this, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags);
        return builder(this, CHANNEL, currentTitle, currentMessage)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(screen)
                .setFullScreenIntent(screen, true)
                .addAction(0, "Tomei", action(ActionReceiver.ACTION_TAKEN, 11))
                .addAction(0, "Adiar 10 min", action(ActionReceiver.ACTION_SNOOZE, 12))
                .build();
    }

    private PendingIntent action(String name, int code) {
        // The receiver gets this round's ids and test flag as extras, so it can hand them to
        // finish.
        Intent i = new Intent(this, ActionReceiver.class).setAction(name)
                .putExtra("ids", currentIds).putExtra("test", currentTest);
        return PendingIntent.getBroadcast(this, code, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** A voz da família, mais alta; se não houver ou falhar, a voz do celular. */
    private void play() {
        // A voice id that no longer resolves to a voice also falls back to speech.
        Family.Voice voice = currentVoiceId != 0 ? Family.find(this, currentVoiceId) : null;
        if (voice == null) { speak(); return; }
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(Family.audioFile(this, voice).getAbsolutePath());
            // Each time playback completes, the code waits PAUSE_MS and restarts the same prepared
            // player. The null check skips the restart if stopSound released the player during the
            // pause.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) { again(new Runnable() {
                    public void run() { if (player != null) player.start(); }
                }); }
            });
            player.prepare();
            // The boost is attached only after prepare succeeds. Loudness also receives the file
            // itself.
            boost = Loudness.boost(this, player, Family.audioFile(this, voice));
            player.start();
        } catch (Exception e) {
            // Any failure while setting up the player releases the partly built player and boost,
            // then speaks the message instead.
            stopSound();
            speak();
        }
    }

    private void speak() {
        // Initialization is asynchronous. The tts null check in onInit skips everything if
        // stopSound shut the engine down before it was ready.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS || tts == null) return;
                tts.setLanguage(new Locale("pt", "BR"));
                tts.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                // When an utterance finishes, the next one is scheduled after the pause, which
                // keeps the message looping. onError schedules nothing, so a speech error ends the
                // loop.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    public void onStart(String id) {}
                    public void onError(String id) {}
                    public void onDone(String id) { again(new Runnable() {
                        public void run() { say(); }
                    }); }
                });
                say();
            }
        });
    }

    private void say() {
        // QUEUE_FLUSH drops anything still queued, so repeats never pile up.
        if (tts != null) tts.speak(currentMessage, TextToSpeech.QUEUE_FLUSH, null, "alarme");
    }

    /** Repete depois de uma pausa, enquanto o alarme ainda toca. */
    private void again(final Runnable repeat) {
        // running is checked when the pause ends, not when it is scheduled, so finishing the round
        // during a pause stops the loop.
        handler.postDelayed(new Runnable() {
            public void run() { if (running) repeat.run(); }
        }, PAUSE_MS);
    }

    /**
     * Releases whichever sound source exists and nulls it, so calling this twice does no harm.
     */
    private void stopSound() {
        Loudness.release(boost);
        boost = null;
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the pending timeout and repeats, so none of them runs after the service is gone.
        handler.removeCallbacksAndMessages(null);
        stopSound();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void createChannels(Context c) {
        // Notification channels exist only from API 26; older versions build notifications without
        // one.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Avisos de remédio",
                NotificationManager.IMPORTANCE_HIGH);
        // A silent channel: the sound comes from the service's player or from speech, never from
        // the notification.
        channel.setSound(null, null);
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    private static Notification.Builder builder(Context c, String channel, String title, String text) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, channel) : new Notification.Builder(c);
        return b.setSmallIcon(R.drawable.ic_stat_pill)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text));
    }

    /** Uma notificação comum que abre o app; "ongoing" a deixa presa na barra. */
    static Notification simpleNotification(Context c, String channel, String title, String text, boolean ongoing) {
        // Request code 3 keeps this intent separate from the alarm's own PendingIntents.
        PendingIntent open = PendingIntent.getActivity(c, 3, new Intent(c, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // An ongoing notification stays until the code removes it; a normal one closes when
        // tapped.
        return builder(c, channel, title, text).setOngoing(ongoing).setAutoCancel(!ongoing)
                .setContentIntent(open).build();
    }
}
