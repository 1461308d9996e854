/*
 * Maps each reminder id to its own audio file in app-private storage, plus two shared fixed names
 * for recordings not yet tied to a reminder. commit renames the temp file into a reminder's slot,
 * replacing any clip already there.
 */
package app.cyrebex;

import android.content.Context;

import java.io.File;

/**
 * Arquivos das gravações de voz. Um áudio por lembrete (voz_<id>.m4a).
 */
final class VoiceClips {
    private VoiceClips() {}

    /** Arquivo definitivo do lembrete. */
    static File file(Context context, long id) {
        return new File(context.getFilesDir(), "voz_" + id + ".m4a");
    }

    /** Gravação temporária; commit a torna definitiva. */
    static File temp(Context context) {
        return new File(context.getFilesDir(), "voz_tmp.m4a");
    }

    static File recording(Context context) {
        return new File(context.getFilesDir(), "voz_gravando.m4a");
    }

    static boolean has(Context context, long id) {
        File f = file(context, id);
        // Id 0 never reports a clip, and a zero-length file counts as absent.
        return id != 0 && f.exists() && f.length() > 0;
    }

    static void delete(Context context, long id) {
        File f = file(context, id);
        if (f.exists()) f.delete();
    }

    /** Promove a gravação temporária a definitiva do lembrete. */
    static boolean commit(Context context, long id) {
        File tmp = temp(context);
        if (!tmp.exists()) return false;
        File dst = file(context, id);
        if (dst.exists()) dst.delete();
        return tmp.renameTo(dst);
    }
}
