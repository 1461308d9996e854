/*
 * Keeps the medicines, the pending snoozes, the history log and the setup confirmations in the
 * "dados" preferences, each list as a JSON array, the way Family keeps its voices. Every reader
 * parses the stored text again, so callers always get fresh objects.
 */
package app.cyrebex;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Os remédios, as sonecas pendentes, o histórico e as confirmações da configuração. */
final class Store {
    /** Linhas do histórico guardadas, da mais nova para a mais antiga. */
    static final int LOG_MAX = 50;

    private Store() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("dados", Context.MODE_PRIVATE);
    }

    private static JSONArray array(Context c, String key) {
        try {
            return new JSONArray(prefs(c).getString(key, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static synchronized List<Reminder> load(Context c) {
        List<Reminder> out = new ArrayList<>();
        JSONArray a = array(c, "reminders");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Reminder r = new Reminder();
            r.id = o.optLong("id");
            r.name = o.optString("name");
            r.note = o.optString("note");
            r.every = o.optInt("every");
            JSONArray t = o.optJSONArray("times");
            for (int k = 0; t != null && k < t.length(); k++) r.times.add(t.optInt(k));
            out.add(r);
        }
        return out;
    }

    private static void saveAll(Context c, List<Reminder> list) {
        JSONArray a = new JSONArray();
        try {
            for (Reminder r : list) {
                JSONObject o = new JSONObject();
                o.put("id", r.id);
                o.put("name", r.name);
                o.put("note", r.note);
                o.put("every", r.every);
                o.put("times", new JSONArray(r.times));
                a.put(o);
            }
        } catch (Exception ignored) {}
        prefs(c).edit().putString("reminders", a.toString()).commit();
    }

    static synchronized Reminder find(Context c, long id) {
        for (Reminder r : load(c)) if (r.id == id) return r;
        return null;
    }

    /** O remédio de mesmo nome, sem contar maiúsculas, acentos e espaços nas pontas. */
    static synchronized Reminder findByName(Context c, String name) {
        String key = VoiceParser.norm(name.trim());
        for (Reminder r : load(c)) if (VoiceParser.norm(r.name.trim()).equals(key)) return r;
        return null;
    }

    /** Remédio novo (id 0) ganha um id; um existente é trocado. */
    static synchronized void upsert(Context c, Reminder r) {
        List<Reminder> list = load(c);
        if (r.id == 0) {
            r.id = prefs(c).getLong("nextReminderId", 1);
            prefs(c).edit().putLong("nextReminderId", r.id + 1).commit();
        }
        boolean found = false;
        for (int i = 0; i < list.size(); i++) if (list.get(i).id == r.id) { list.set(i, r); found = true; }
        if (!found) list.add(r);
        saveAll(c, list);
    }

    static synchronized void delete(Context c, long id) {
        List<Reminder> keep = new ArrayList<>();
        for (Reminder r : load(c)) if (r.id != id) keep.add(r);
        saveAll(c, keep);
    }

    // --- Sonecas ---

    static synchronized List<Schedule.Snooze> snoozes(Context c) {
        List<Schedule.Snooze> out = new ArrayList<>();
        JSONArray a = array(c, "snoozes");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            JSONArray ids = o == null ? null : o.optJSONArray("ids");
            if (ids == null) continue;
            long[] list = new long[ids.length()];
            for (int k = 0; k < list.length; k++) list[k] = ids.optLong(k);
            out.add(new Schedule.Snooze(o.optLong("at"), list, o.optInt("round")));
        }
        return out;
    }

    private static void saveSnoozes(Context c, List<Schedule.Snooze> list) {
        JSONArray a = new JSONArray();
        try {
            for (Schedule.Snooze s : list) {
                JSONArray ids = new JSONArray();
                for (long id : s.ids) ids.put(id);
                a.put(new JSONObject().put("at", s.at).put("ids", ids).put("round", s.round));
            }
        } catch (Exception ignored) {}
        prefs(c).edit().putString("snoozes", a.toString()).commit();
    }

    static synchronized void addSnooze(Context c, Schedule.Snooze s) {
        List<Schedule.Snooze> list = snoozes(c);
        list.add(s);
        saveSnoozes(c, list);
    }

    /** Tira as sonecas que vencem até "until" e junta numa só: ids uma vez, a maior rodada. */
    static synchronized Schedule.Snooze takeDueSnoozes(Context c, long until) {
        List<Schedule.Snooze> keep = new ArrayList<>();
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        Schedule.Snooze merged = null;
        for (Schedule.Snooze s : snoozes(c)) {
            if (s.at > until) { keep.add(s); continue; }
            if (merged == null) merged = new Schedule.Snooze(s.at, null, s.round);
            merged.at = Math.min(merged.at, s.at);
            merged.round = Math.max(merged.round, s.round);
            for (long id : s.ids) ids.add(id);
        }
        if (merged == null) return null;
        merged.ids = Schedule.toArray(ids);
        saveSnoozes(c, keep);
        return merged;
    }

    // --- Histórico ---

    /** "24/12 08:00 Tomou: Losartana". */
    static synchronized void log(Context c, String what, List<String> names) {
        String when = new SimpleDateFormat("dd/MM HH:mm", Locale.US).format(new Date());
        String line = when + " " + what + (names.isEmpty() ? "" : ": " + Schedule.joinNames(names));
        JSONArray old = array(c, "log"), a = new JSONArray();
        a.put(line);
        for (int i = 0; i < old.length() && a.length() < LOG_MAX; i++) a.put(old.optString(i));
        prefs(c).edit().putString("log", a.toString()).commit();
    }

    static synchronized List<String> logLines(Context c) {
        List<String> out = new ArrayList<>();
        JSONArray a = array(c, "log");
        for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    // --- Confirmações da pessoa ---

    static boolean getFlag(Context c, String key) {
        return prefs(c).getBoolean(key, false);
    }

    static void setFlag(Context c, String key, boolean on) {
        prefs(c).edit().putBoolean(key, on).commit();
    }
}
