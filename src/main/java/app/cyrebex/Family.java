/*
 * Keeps a list of family voice recordings in a JSON array under the "family" preference, with each
 * recording's audio and photo stored as files in the app's files directory. load is the single
 * reader: it first moves any old one-clip-per-remedy recordings into the list, then drops entries
 * whose audio file no longer exists. upsert, delete and deleteForMed all read through load, change
 * the list and rewrite it with saveAll. pick chooses which recording plays for an alarm, returns
 * it only under the Premium plan, and rotates through the matching recordings with a stored
 * counter.
 */
package app.cyrebex;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Vozes da familia": gravacoes de filhos/netos/amigos que tocam na hora do
 * remedio. A gravacao pode ser para UM remedio especifico ou valer para TODOS.
 *
 * A lista de metadados de cada voz vive no SharedPreferences "dados", campo
 * "family" (JSON), enquanto o audio e a foto vivem em arquivos dentro de
 * filesDir. Os campos "audio" e "photo" guardam so o nome do arquivo.
 */
final class Family {

    private Family() {}

    /**
     * One recording's metadata. Instances come from load as fresh objects, so edits to a Voice
     * returned by find or forMed persist only once it is passed to upsert.
     */
    static final class Voice {
        long id;
        String name = "";       // pode ser vazio
        String relation = "";   // pode ser vazio
        long med;               // id do remedio dono; 0 = todos os remedios
        String audio = "";      // nome do arquivo do audio; resolva por audioFile()
        String photo = "";      // nome do arquivo da foto ou vazio

        /**
         * For example, name "Ana" and relation "neta" give "Ana, neta", and an empty name with
         * that relation gives "Alguém da família, neta".
         */
        String who() {
            String first = name.trim().length() > 0 ? name.trim() : "Alguém da família";
            return relation.trim().length() > 0 ? first + ", " + relation.trim() : first;
        }

        /**
         * Returns the first letter of the trimmed name in upper case, or a heart when the name is
         * blank.
         */
        String initial() {
            String n = name.trim();
            return n.length() > 0 ? n.substring(0, 1).toUpperCase() : "♥";
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("dados", Context.MODE_PRIVATE);
    }

    static File audioFile(Context c, Voice v) {
        return new File(c.getFilesDir(), v.audio);
    }

    /**
     * Returns null when no photo name is stored, so callers must check before using the file.
     */
    static File photoFile(Context c, Voice v) {
        return v.photo == null || v.photo.length() == 0 ? null : new File(c.getFilesDir(), v.photo);
    }

    /**
     * A zero-length file counts as no photo.
     */
    static boolean hasPhoto(Context c, Voice v) {
        File f = photoFile(c, v);
        return f != null && f.exists() && f.length() > 0;
    }

    /** Vozes ainda gravadas no aparelho (audio existe). Migra as antigas na
     *  primeira leitura. */
    static synchronized List<Voice> load(Context context) {
        // Runs before the read so that old clips appear in the list on the very first call.
        migrateOldClips(context);
        List<Voice> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(context).getString("family", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Voice v = new Voice();
                v.id = o.getLong("id");
                v.name = o.optString("name");
                v.relation = o.optString("relation");
                v.med = o.optLong("med", 0);
                v.audio = o.optString("audio");
                v.photo = o.optString("photo");
                // Entries whose audio file is gone are skipped here, and because upsert and delete
                // save this filtered list, those entries are removed from storage at the next
                // write.
                if (new File(context.getFilesDir(), v.audio).exists()) out.add(v);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static void saveAll(Context c, List<Voice> list) {
        JSONArray a = new JSONArray();
        try {
            for (Voice v : list) {
                JSONObject o = new JSONObject();
                o.put("id", v.id);
                o.put("name", v.name);
                o.put("relation", v.relation);
                o.put("med", v.med);
                o.put("audio", v.audio);
                o.put("photo", v.photo);
                a.put(o);
            }
        } catch (Exception ignored) {}
        // commit writes synchronously, so a load that follows immediately sees the new list.
        prefs(c).edit().putString("family", a.toString()).commit();
    }

    static synchronized Voice find(Context c, long id) {
        for (Voice v : load(c)) if (v.id == id) return v;
        return null;
    }

    static synchronized long newId(Context c) {
        // The counter starts at 1 and moves forward on every call, even when the id ends up
        // unused.
        long id = prefs(c).getLong("nextVoiceId", 1);
        prefs(c).edit().putLong("nextVoiceId", id + 1).commit();
        return id;
    }

    static synchronized void upsert(Context context, Voice v) {
        List<Voice> list = load(context);
        boolean found = false;
        // The scan replaces every entry with the same id and does not stop at the first match; a
        // new id is appended at the end.
        for (int i = 0; i < list.size(); i++) if (list.get(i).id == v.id) { list.set(i, v); found = true; }
        if (!found) list.add(v);
        saveAll(context, list);
    }

    static synchronized void delete(Context c, long id) {
        List<Voice> list = load(c), keep = new ArrayList<>();
        for (Voice v : list) {
            // The recording's audio file and photo file are deleted before the list is saved
            // without that entry.
            if (v.id == id) {
                audioFile(c, v).delete();
                File photo = photoFile(c, v);
                if (photo != null) photo.delete();
            } else {
                keep.add(v);
            }
        }
        saveAll(c, keep);
    }

    /** Remedio apagado: apaga as gravacoes dedicadas a ele. */
    static synchronized void deleteForMed(Context c, long med) {
        for (Voice v : load(c)) {
            // The med != 0 check keeps recordings meant for all remedies when the remedy being
            // deleted has id 0.
            if (v.med == med && med != 0) delete(c, v.id);
        }
    }

    /** Vozes que valem para este alvo: dedicadas a ele + as de "todos". */
    static synchronized List<Voice> forMed(Context c, long med) {
        List<Voice> out = new ArrayList<>();
        for (Voice v : load(c)) {
            if (v.med == 0 || v.med == med) out.add(v);
        }
        return out;
    }

    /** A voz da vez para os remedios do alarme. Sem Premium da null. As vozes
     *  dedicadas a um dos remedios vem antes das de "todos"; sem remedios
     *  informados, todas as vozes entram. Sem nenhuma voz, da null -> TTS. */
    static synchronized Voice pick(Context c, long[] alarmMeds) {
        List<Voice> all = load(c);
        // Without the full plan, no recording plays and the caller falls back to speech.
        if (!Plan.full(c)) return null;
        List<Voice> dedicada = new ArrayList<>(), any = new ArrayList<>();
        // With no remedies given, every recording, dedicated ones included, goes into the any
        // list.
        boolean noMeds = alarmMeds == null || alarmMeds.length == 0;
        for (Voice v : all) {
            // Example: alarmMeds {5} with A (med 5), B (med 0) and C (med 7) gives dedicada [A]
            // and any [B]. C matches no alarm remedy, so it is dropped.
            if (v.med != 0 && !noMeds) {
                if (alarmMeds != null) for (long m : alarmMeds) {
                    if (m == v.med) { dedicada.add(v); break; }
                }
            } else {
                any.add(v);
            }
        }
        List<Voice> ordered = new ArrayList<>(dedicada);
        ordered.addAll(any);
        if (ordered.isEmpty()) return null;
        // Rodizio global por gravacao (alterna entre TODAS).
        int i = prefs(c).getInt("voiceTurn", 0);
        prefs(c).edit().putInt("voiceTurn", i + 1).apply();
        // With ordered [A, B] and a counter of 3, the index is 3 % 2 = 1, so B plays and the next
        // call gives A.
        return ordered.get(Math.abs(i) % ordered.size());
    }

    static String medLabel(Context c, Voice v) {
        if (v.med == 0) return "Todos os remédios";
        Reminder r = Store.find(c, v.med);
        // When the remedy no longer exists, the label falls back to the all-remedies text.
        return r != null ? r.name : "Todos os remédios";
    }

    /** Migra as gravacoes antigas (uma por remedio) para a nova lista. Roda
     *  uma vez, na primeira leitura. */
    private static void migrateOldClips(Context c) {
        SharedPreferences p = prefs(c);
        if (p.getBoolean("familyMigrated", false)) return;
        // The flag is set before any work is done, so the migration is tried only once, even if a
        // later step throws.
        p.edit().putBoolean("familyMigrated", true).commit();
        try {
            JSONArray a = new JSONArray(p.getString("family", "[]"));
            for (Reminder r : Store.load(c)) {
                // The migrated entries are appended to whatever array is already stored.
                if (!VoiceClips.has(c, r.id)) continue;
                long nid = newId(c);
                String photo = "";
                String audio = "familia_" + nid + ".m4a";
                File from = VoiceClips.file(c, r.id);
                // When the rename fails, that remedy is skipped, and the id taken by newId stays
                // used.
                if (!from.renameTo(new File(c.getFilesDir(), audio))) continue;
                JSONObject o = new JSONObject();
                o.put("id", nid); o.put("name", ""); o.put("relation", ""); o.put("med", r.id); o.put("audio", audio); o.put("photo", photo);
                a.put(o);
            }
            p.edit().putString("family", a.toString()).commit();
        } catch (Exception ignored) {}
    }
}
