/*
 * Pure scheduling helpers with no Android dependency. computeNext combines daily reminder times
 * and pending snoozes into a single next trigger, picking the earliest instant and grouping every
 * reminder due at that exact instant. The text helpers format times and build the spoken reminder
 * sentence from parallel lists of names and notes.
 */
package app.cyrebex;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** Lógica pura dos horários, sem depender das telas nem dos alarmes. */
public final class Schedule {

    private Schedule() {
    }

    /** Próxima ocorrência de um horário (min) depois de "from" — sempre no futuro. */
    public static long nextOccurrence(int minutes, long from) {
        // Uses the default time zone, so minutes are read as local wall-clock time.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(from);
        set(c, minutes);
        // Strict comparison: a time equal to from is pushed to tomorrow. For 450 (07:30) with from
        // at 08:00, today's 07:30 has passed, so the result is tomorrow at 07:30.
        if (c.getTimeInMillis() <= from) {
            // The clock fields are set again after the day step so the result is still at the
            // requested hour and minute on the new day.
            c.add(Calendar.DAY_OF_YEAR, 1);
            set(c, minutes);
        }
        return c.getTimeInMillis();
    }

    private static void set(Calendar c, int minutes) {
        c.set(Calendar.HOUR_OF_DAY, minutes / 60);
        c.set(Calendar.MINUTE, minutes % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /** Uma soneca pendente: quem toca de novo, quando (instante absoluto) e em que rodada. */
    public static final class Snooze {
        public long at;
        public long[] ids;
        public int round;

        public Snooze(long at, long[] ids, int round) {
            this.at = at;
            this.ids = ids;
            this.round = round;
        }
    }

    /** Próximo disparo: quais lembretes tocam juntos, em que instante e em que rodada. */
    public static final class Next {
        public long at;
        public long[] ids;
        public int round;
    }

    /** Por quanto tempo uma soneca já vencida ainda toca. */
    static final long STALE_SNOOZE_MS = 30 * 60 * 1000L;

    /** Próximo disparo, ou null se não houver nenhum. Uma soneca vence a próxima rotina se for antes. */
    public static Next computeNext(List<Reminder> reminders, List<Snooze> snoozes, long now) {
        // Insertion-ordered set: a reminder listed twice at the same time, or also present in a
        // snooze, is counted once, and the first-seen order is kept.
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        long at = Long.MAX_VALUE;
        int round = 0;
        for (Reminder r : reminders) {
            for (int t : r.times) {
                long due = nextOccurrence(t, now);
                // A strictly earlier instant starts a new group; the next line then adds the
                // current id. Equal instants only add ids, so all medicines due together ring as
                // one.
                if (due < at) { at = due; ids.clear(); }
                if (due == at) ids.add(r.id);
            }
        }
        for (Snooze s : snoozes) {
            // soneca vencida há pouco toca daqui a 2 s; vencida há mais tempo é descartada
            long candidate;
            // Example: now 08:00, snooze due 07:50 is 10 minutes overdue, so it becomes 08:00:02
            // and beats a routine at 08:30. If it were due at 07:20 it would be 40 minutes
            // overdue, past the 30-minute limit, and skipped.
            if (s.at > now) candidate = s.at;
            else if (now - s.at <= STALE_SNOOZE_MS) candidate = now + 2_000L;
            else continue;
            // Routine times carry round 0. A snooze that wins takes its own round, and ties keep
            // the highest round among the snoozes merged at that instant.
            if (candidate < at) { at = candidate; ids.clear(); round = s.round; }
            if (candidate == at) {
                for (long id : s.ids) ids.add(id);
                round = Math.max(round, s.round);
            }
        }
        // Null when there are no reminders or valid snoozes, and also when the winning snooze
        // carried an empty id array.
        if (at == Long.MAX_VALUE || ids.isEmpty()) return null;
        Next n = new Next();
        n.at = at;
        n.ids = toArray(ids);
        n.round = round;
        return n;
    }

    public static long[] toArray(Collection<Long> source) {
        long[] out = new long[source.size()];
        int i = 0;
        for (long id : source) out[i++] = id;
        return out;
    }

    /** "07:30". */
    public static String formatTime(int minutes) {
        // Locale.US keeps ASCII digits whatever the device locale; 450 gives "07:30".
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /** "A", "A e B", "A, B e C". */
    public static String joinNames(List<String> names) {
        if (names.isEmpty()) return "";
        if (names.size() == 1) return names.get(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            // The last separator is " e " and the others are ", ", so ["A","B","C"] gives "A, B e
            // C".
            if (i > 0) sb.append(i == names.size() - 1 ? " e " : ", ");
            sb.append(names.get(i));
        }
        return sb.toString();
    }

    /** Frase do lembrete: "Atenção, atenção! Está na hora...". */
    public static String buildMessage(List<String> names, List<String> notes) {
        StringBuilder sb = new StringBuilder("Atenção, atenção! ");
        // Zero or one name uses the singular sentence and only the first note. Several names pair
        // each note with the name at the same index, up to the shorter of the two lists, and skip
        // null or blank notes.
        if (names.size() <= 1) {
            sb.append("Está na hora de tomar o seu remédio: ").append(joinNames(names)).append(".");
            if (!notes.isEmpty() && notes.get(0) != null && notes.get(0).trim().length() > 0) {
                sb.append(" ").append(endSentence(notes.get(0).trim()));
            }
        } else {
            sb.append("Está na hora de tomar os seus remédios: ").append(joinNames(names)).append(".");
            for (int i = 0; i < names.size() && i < notes.size(); i++) {
                String n = notes.get(i);
                if (n != null && n.trim().length() > 0) {
                    sb.append(" ").append(names.get(i)).append(": ").append(endSentence(n.trim()));
                }
            }
        }
        return sb.toString();
    }

    /** Garante pontuação no fim da frase. */
    private static String endSentence(String s) {
        // Callers pass only trimmed, non-empty text, which this needs: an empty string has no last
        // character.
        char last = s.charAt(s.length() - 1);
        return (last == '.' || last == '!' || last == '?') ? s : s + ".";
    }

    /** Horários sem repetição, em ordem. */
    public static List<Integer> sortedUnique(List<Integer> times) {
        // Duplicates are removed first, then the list is sorted: [480, 450, 480] gives [450, 480].
        List<Integer> out = new ArrayList<>(new LinkedHashSet<>(times));
        Collections.sort(out);
        return out;
    }
}
