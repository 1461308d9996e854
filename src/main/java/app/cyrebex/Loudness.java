/*
 * Works out, per voice clip, a playback gain in millibels that lifts its speech loudness toward a
 * fixed target, and applies that gain through a LoudnessEnhancer on a MediaPlayer's audio session.
 * gainFor stores each result in a private preferences file, keyed by file name and length, so the
 * slow decode in measureSpeechRmsDb runs only on a cache miss. prepare runs gainFor on a
 * background thread ahead of time, so a later boost can usually read the stored value. The caller
 * keeps the enhancer that boost returns and passes it to release, which disables and frees it.
 */
package app.cyrebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Measures each saved voice clip once and boosts quiet narrations before playback.
 */
final class Loudness {
    /**
     * Target level in dBFS for the mean energy of speaking windows; the gain is the difference
     * between this and the measured level.
     */
    private static final double TARGET_RMS_DB = -13.0;
    /**
     * Gain used when measurement yields NaN: 900 mB, i.e. +9 dB.
     */
    private static final int DEFAULT_GAIN_MB = 900;
    /**
     * Upper clamp of 2000 mB (+20 dB).
     */
    private static final int MAX_GAIN_MB = 2000;

    private Loudness() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("volume", Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 for a null or missing file, which boost treats as "no enhancement". A clip
     * re-recorded with the same name but a different byte size gets a new key and is measured
     * again. A failed measurement still stores DEFAULT_GAIN_MB, so it is not retried. Examples:
     * -25 dBFS gives (-13 + 25) * 100 = 1200 mB; -5 dBFS gives -800, clamped to 0; -40 dBFS gives
     * 2700, clamped to 2000.
     */
    static int gainFor(Context context, File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        String key = file.getName() + "_" + file.length();
        SharedPreferences prefs = prefs(context);
        if (prefs.contains(key)) {
            return prefs.getInt(key, DEFAULT_GAIN_MB);
        }
        // Runs on the caller's thread and can block for several seconds, up to the 8 s decode
        // deadline plus setup.
        double db = measureSpeechRmsDb(file);
        int gain = DEFAULT_GAIN_MB;
        if (!Double.isNaN(db)) {
            gain = (int) Math.round((TARGET_RMS_DB - db) * 100.0);
            gain = Math.max(0, Math.min(MAX_GAIN_MB, gain));
        }
        // apply() writes asynchronously, but the in-memory preferences already hold the value, so
        // the next call is a cache hit.
        prefs.edit().putInt(key, gain).apply();
        Log.i("RemedioVolume", file.getName() + ": fala " + Math.round(db)
                + " dBFS, reforço +" + (gain / 100.0) + " dB");
        return gain;
    }

    /**
     * Nothing is returned or awaited; the only lasting effect is the stored gain entry.
     */
    static void prepare(final Context context, final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                gainFor(context, file);
            }
        }).start();
    }

    /**
     * setTargetGain takes millibels, which matches the unit of gainFor. Any exception while
     * measuring or creating the effect yields null, so playback goes on at normal volume.
     */
    static LoudnessEnhancer boost(Context context, MediaPlayer player, File file) {
        if (player == null) {
            return null;
        }
        try {
            int gain = gainFor(context, file);
            // A zero gain means no boost is needed or the file is missing, so no effect is
            // created.
            if (gain <= 0) {
                return null;
            }
            LoudnessEnhancer enhancer = new LoudnessEnhancer(player.getAudioSessionId());
            enhancer.setTargetGain(gain);
            enhancer.setEnabled(true);
            return enhancer;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Accepts null, so boost's result can be passed straight in. Each step has its own try, so a
     * failure to disable still lets release run.
     */
    static void release(LoudnessEnhancer enhancer) {
        if (enhancer == null) {
            return;
        }
        try {
            enhancer.setEnabled(false);
        } catch (Throwable ignored) {
        }
        try {
            enhancer.release();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Decodes the first audio track to PCM and turns it into 50 ms mean-square energies. It drops
     * windows far below the loudest one and returns the average of the rest in dBFS, where a
     * full-scale sample of 1.0 is 0 dBFS. It returns NaN when there is no audio track, no complete
     * window or only silence, and on any exception.
     */
    static double measureSpeechRmsDb(File file) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(file.getAbsolutePath());
            int audioTrack = -1;
            MediaFormat format = null;
            // Only the first track whose MIME type starts with "audio/" is measured.
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat trackFormat = extractor.getTrackFormat(index);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    audioTrack = index;
                    format = trackFormat;
                    break;
                }
            }
            if (audioTrack < 0) {
                return Double.NaN;
            }
            extractor.selectTrack(audioTrack);
            // The defaults of 44100 Hz and mono apply only when the container omits these keys.
            int sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                    ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
            int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                    ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            // Energy is averaged over 50 ms windows.
            int windowValues = Math.max(1, sampleRate / 20) * Math.max(1, channels);
            // Each window holds interleaved values from all channels: at 44100 Hz stereo that is
            // 2205 * 2 = 4410 values. The starting capacity of 4096 windows covers about 204 s and
            // doubles when full.
            double[] windowEnergies = new double[4096];
            int windowCount = 0;
            double windowEnergy = 0.0;
            int windowValuesCount = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            boolean floatPcm = false;
            // This is a wall-clock limit. If decoding takes longer, the loop stops and only the
            // windows collected so far are analysed.
            long deadline = System.currentTimeMillis() + 8000;

            while (!outputDone && System.currentTimeMillis() < deadline) {
                if (!inputDone) {
                    // Dequeue timeouts are in microseconds, so each side waits at most 5 ms.
                    // Feeding input and draining output alternate within one loop pass.
                    int input = codec.dequeueInputBuffer(5000);
                    if (input >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(input);
                        // A null input buffer is handled like the end of the stream.
                        int size = buffer == null ? -1 : extractor.readSampleData(buffer, 0);
                        if (size < 0) {
                            codec.queueInputBuffer(input, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(input, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                // Other negative results, such as try-again-later, do nothing and the loop simply
                // repeats.
                int output = codec.dequeueOutputBuffer(info, 5000);
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    // Without a PCM encoding key, the output is read as 16-bit integer PCM.
                    if (Build.VERSION.SDK_INT >= 24 && outputFormat.containsKey(
                            MediaFormat.KEY_PCM_ENCODING)) {
                        floatPcm = outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                                == AudioFormat.ENCODING_PCM_FLOAT;
                    }
                    continue;
                }
                if (output >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(output);
                    if (buffer != null && info.size > 0) {
                        ((Buffer) buffer).position(info.offset);
                        ((Buffer) buffer).limit(info.offset + info.size);
                        // Integer samples are scaled by 32768 into the range [-1, 1), so both
                        // encodings give energies relative to full scale.
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        // Bytes left over that cannot form a whole sample are skipped.
                        while (buffer.remaining() >= (floatPcm ? 4 : 2)) {
                            double sample = floatPcm ? buffer.getFloat()
                                    : buffer.getShort() / 32768.0;
                            windowEnergy += sample * sample;
                            windowValuesCount++;
                            // A partial last window is never stored, so a clip shorter than one
                            // window returns NaN.
                            if (windowValuesCount == windowValues) {
                                if (windowCount == windowEnergies.length) {
                                    windowEnergies = Arrays.copyOf(windowEnergies,
                                            windowEnergies.length * 2);
                                }
                                windowEnergies[windowCount++] =
                                        windowEnergy / windowValuesCount;
                                windowEnergy = 0.0;
                                windowValuesCount = 0;
                            }
                        }
                    }
                    codec.releaseOutputBuffer(output, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                }
            }

            if (windowCount == 0) {
                return Double.NaN;
            }
            // The loudest window sets the reference for the speech cutoff below.
            double loudest = 0.0;
            for (int index = 0; index < windowCount; index++) {
                loudest = Math.max(loudest, windowEnergies[index]);
            }
            if (loudest <= 0.0) {
                return Double.NaN;
            }
            // Keep speaking windows only; skip natural pauses between words and sentences.
            double speechThreshold = loudest / 1000.0;
            double speechEnergy = 0.0;
            int speechWindows = 0;
            // A window counts as speech when its energy is at least a thousandth of the loudest,
            // i.e. within 30 dB of it. For example, a loudest energy of 0.1 (-10 dBFS) gives a
            // cutoff of 0.0001 (-40 dBFS).
            for (int index = 0; index < windowCount; index++) {
                if (windowEnergies[index] >= speechThreshold) {
                    speechEnergy += windowEnergies[index];
                    speechWindows++;
                }
            }
            if (speechWindows == 0) {
                return Double.NaN;
            }
            // The values are energies (squared amplitudes), so 10 * log10 is used. For example, a
            // mean of 0.05 gives about -13.0 dBFS, which equals the target, so the gain is 0.
            return 10.0 * Math.log10(speechEnergy / speechWindows);
        } catch (Throwable ignored) {
            return Double.NaN;
        } finally {
            // Runs on every path, including the early NaN returns; the codec exists only once
            // createDecoderByType has succeeded.
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Throwable ignored) {
                }
                codec.release();
            }
            try {
                extractor.release();
            } catch (Throwable ignored) {
            }
        }
    }
}
