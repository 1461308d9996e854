/*
 * Turns a spoken Portuguese reminder phrase into a medicine name, a repeat interval in hours and a
 * list of clock times, then renders that result back as a confirmation sentence. parse lowercases
 * and strips accents, rewrites forms such as "meio-dia" and "8h30", and turns number words into
 * digits only when nearby words suggest a time. It then matches at most one interval pattern, cuts
 * it out, and scans the remaining text for explicit times. The name is taken separately by
 * extractName from the raw input, so its original spelling survives. The static word tables are
 * filled once at class load and only read afterwards.
 */
package app.cyrebex;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Interpreta frases faladas do tipo:
 *   "lembre dipirona de 6 em 6 horas a partir das 8"
 *
 * Retorna nome do remédio, horários (minutos do dia) e intervalo em horas.
 */
public final class VoiceParser {
    private VoiceParser() {}

    /**
     * Mutable holder filled by parse; problem keeps only the last message assigned, so a missing
     * name replaces an earlier time complaint.
     */
    public static final class Result {
        public String name = "";
        public int every = 0;                       // 0 = não repete a cada N
        /**
         * Minutes since midnight, 0 to 1439; for repeating schedules they come in generation order
         * from the start time, not sorted.
         */
        public List<Integer> times = new ArrayList<>();
        public String problem = null;               // null = ok

        public boolean ok() { return problem == null; }
    }

    /* ------------------------------------------------------------------ */
    /* Normalização                                                        */
    /* ------------------------------------------------------------------ */
    public static String norm(String s) {
        // Lowercasing with Locale.ROOT and then NFD decomposition splits accented letters into
        // base letter plus combining mark, which the next line drops, e.g. "Três" becomes "tres";
        // a null argument throws NullPointerException.
        String n = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        return n.replaceAll("\\p{M}+", ""); // remove acentos
    }

    /**
     * Number words to values: 0 to 20 come from array positions, plus feminine forms and the tens
     * 30 and 40; 21 to 23 are assembled in parse.
     */
    private static final Map<String, Integer> NUM = new HashMap<>();
    static {
        // Each word's value is its index, so this order must not change.
        String[] units = {"zero","um","dois","tres","quatro","cinco","seis","sete","oito","nove",
                "dez","onze","doze","treze","quatorze","quinze","dezesseis","dezessete","dezoito","dezenove","vinte"};
        for (int i = 0; i < units.length; i++) NUM.put(units[i], i);
        NUM.put("uma", 1); NUM.put("duas", 2);
        NUM.put("catorze", 14);
        NUM.put("trinta", 30); NUM.put("quarenta", 40);
    }

    /* Palavras que indicam que um número logo depois/antes é um horário */
    private static final Set<String> NUM_CONTEXT_BEFORE = new HashSet<>(Arrays.asList(
            "as", "a", "cada", "de", "em", "e", "das", "partir", "ate", "comecando", "inicio"));
    private static final Set<String> NUM_CONTEXT_AFTER = new HashSet<>(Arrays.asList(
            "em", "hora", "horas", "h", "da", "de", "vez", "vezes", "e"));

    /* Gatilhos de comando e palavras de preenchimento */
    private static final Set<String> TRIGGERS = new HashSet<>(Arrays.asList(
            "agende","agenda","agendar","marque","marca","marcar","programe","programa","programar",
            "cadastre","cadastra","cadastrar","adicione","adiciona","adicionar","coloque","coloca","colocar",
            "crie","cria","criar","lembre","lembrar","lembra","lembrete","alarme","tomar","tome","toma",
            "remedio","remedios","medicamento","medicacao","comprimido","comprimidos","capsula","capsulas",
            "xarope","gotas","pilula","novo","nova","salve","salvar","anote","anotar","bote","botar"));
    /**
     * Triggers that may also begin a name, as in "remédio para gripe", and that restart capture
     * when they appear after a name.
     */
    private static final Set<String> GENERIC = new HashSet<>(Arrays.asList(
            "remedio","medicamento","medicacao","xarope"));
    private static final Set<String> FILLERS = new HashSet<>(Arrays.asList(
            "o","a","os","um","uma","meu","minha","meus","minhas","seu","sua",
            "me","pra","para","por","favor","ai","entao","eu","quero","preciso",
            "voce","pode","de","do","da","que","eh","e","ola","oi","claude","por favor"));
    private static final Set<String> PREPS = new HashSet<>(Arrays.asList("para","pra","contra","da","do","de"));
    /**
     * Words that end name capture in extractName, or are skipped while no name word has been seen
     * yet.
     */
    private static final Set<String> STOPS = new HashSet<>(Arrays.asList(
            "cada","as","das","todo","toda","todos","todas","comecando","comecar","comeca","inicio",
            "iniciando","partir","agora","vez","vezes","hora","horas","ao","meio","meia",
            "manha","tarde","noite","madrugada","diariamente","hoje","amanha","durante","dia","dias","h","em"));

    /* ------------------------------------------------------------------ */
    /* Ponto de entrada                                                    */
    /* ------------------------------------------------------------------ */
    public static Result parse(String input, int nowMin) {
        Result r = new Result();
        // Blank or null input stops here with name empty and no times.
        if (input == null || input.trim().isEmpty()) {
            r.problem = "Não ouvi nada.";
            return r;
        }

        /* --- limpa e converte palavras numéricas -------------------- */
        String s = norm(input).replaceAll("meio[- ]dia", " 12:00 ").replaceAll("meia[- ]noite", " 0:00 ");
        // The \s* also folds "8 h 30" into "8:30"; a lone trailing "h" is split off so later
        // patterns can match it as a unit word. Colons survive the punctuation strip because the
        // time pattern depends on them.
        s = s.replaceAll("(\\d)\\s*h\\s*(\\d{2})\\b", "$1:$2")   // "8h30" -> "8:30"
                .replaceAll("(\\d)h\\b", "$1 h")             // "8h" -> "8 h"
                .replaceAll("[,;.!?]", " ")
                .trim();

        String[] tok = s.split("\\s+");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tok.length; i++) {
            String t = tok[i];
            // "vinte e uma", "vinte e duas", "vinte e três" ...
            if (t.equals("vinte") && i + 2 < tok.length
                    && tok[i + 1].equals("e") && NUM.containsKey(tok[i + 2])
                    && NUM.get(tok[i + 2]) <= 3) {
                // "vinte e uma" becomes "21"; only addends up to 3 are joined, which keeps the
                // result at 23 or below, and both following tokens are consumed.
                out.add(String.valueOf(20 + NUM.get(tok[i + 2])));
                i += 2;
                continue;
            }
            if (NUM.containsKey(t)) {
                String prev = i > 0 ? tok[i - 1] : "";
                String next = i + 1 < tok.length ? tok[i + 1] : "";
                boolean nextIsNumish = next.matches("\\d+.*") || NUM.containsKey(next);
                // A number word becomes digits only next to a time-context word or another number,
                // e.g. in "de seis em seis horas" both "seis" become "6", while "um" in "tomar um
                // comprimido" stays a word.
                boolean isTime = NUM_CONTEXT_BEFORE.contains(prev)
                        || NUM_CONTEXT_AFTER.contains(next)
                        || nextIsNumish
                        || prev.matches("\\d+.*");
                out.add(isTime ? String.valueOf(NUM.get(t)) : t);
            } else {
                out.add(t);
            }
        }
        // espaços nas pontas para que os padrões com espaço casem no início e no fim
        String str = " " + join(out) + " ";

        /* --- padrão "de hora em hora" (todos os dias) --------------- */
        Matcher m;
        // The interval patterns are tried in this order and the first match wins. cut replaces the
        // matched span with " | " so its numbers are not read again as clock times.
        if ((m = Pattern.compile(" de hora em hora ").matcher(str)).find()) {
            r.every = 1;
            str = cut(str, m);
        }
        // "de 2 em 2 horas"
        else if ((m = Pattern.compile("(?: de)? (\\d{1,2}) (?:em|e) (\\d{1,2}) (?:horas?|h)\\b")
                .matcher(str)).find()
                && m.group(1).equals(m.group(2))) {
            // Reached only when both numbers are equal, so "de 8 em 10 horas" sets no interval.
            r.every = Integer.parseInt(m.group(1));
            str = cut(str, m);
        }
        // "a cada 8 horas"
        else if ((m = Pattern.compile(" a cada (\\d{1,2}) (?:horas?|h)\\b").matcher(str)).find()) {
            r.every = Integer.parseInt(m.group(1));
            str = cut(str, m);
        }
        // "cada 6 h" / "cada 12 horas"
        else if ((m = Pattern.compile(" cada (\\d{1,2}) (?:horas?|h)\\b").matcher(str)).find()) {
            r.every = Integer.parseInt(m.group(1));
            str = cut(str, m);
        }
        // "2 vezes ao dia" / "3 vezes por dia"
        else if ((m = Pattern.compile(" (\\d) (?:vez|vezes) (?:por|ao|a|no|o) dia\\b").matcher(str)).find()) {
            int n = Integer.parseInt(m.group(1));
            // Integer division: 3 times a day gives 8 hours, 5 gives 4. Counts outside 1 to 6
            // leave the interval at 0, but the phrase is still cut.
            if (n >= 1 && n <= 6) r.every = 24 / n;
            str = cut(str, m);
        }
        // An interval such as "a cada 30 horas" becomes 0, so only the explicit times are used.
        if (r.every < 0 || r.every > 24) r.every = 0;

        /* --- horários específicos ----------------------------------- */
        List<Integer> specific = new ArrayList<>();
        // Groups: 1 hour, 2 minutes after a colon, 3 hour unit, 4 "e meia/15/30/45", 5 day period.
        // The lookarounds stop a match from starting or ending inside a longer number or a colon
        // time.
        Matcher tm = Pattern.compile(
                "(?<![\\d:])(\\d{1,2})(?::(\\d{2}))?(?: (horas?|h))?(?: e (meia|15|30|45))?"
                        + "(?: (?:horas? )?(?:da|de) (manha|tarde|noite|madrugada))?(?![\\d:])")
                .matcher(str);
        while (tm.find()) {
            String before = str.substring(0, tm.start()).trim();
            // The word just before the match; a "|" left by cut is not a context word.
            String lastWord = before.isEmpty() ? "" : before.substring(before.lastIndexOf(' ') + 1);

            boolean hasExtra = tm.group(2) != null || tm.group(3) != null || tm.group(5) != null;
            boolean contextOk = lastWord.equals("as") || lastWord.equals("a") || lastWord.equals("das")
                    || lastWord.equals("comecando") || lastWord.equals("inicio") || lastWord.equals("partir")
                    || (lastWord.equals("e") && !specific.isEmpty()) || lastWord.equals("ate");
            // A bare number counts only after a context word, or after "e" once a time exists: "às
            // 8 e 20 horas" yields 8:00 and 20:00.
            if (!hasExtra && !contextOk) continue;

            int h = Integer.parseInt(tm.group(1));
            int mi = tm.group(2) != null ? Integer.parseInt(tm.group(2)) : 0;
            if (tm.group(4) != null) {
                mi = tm.group(4).equals("meia") ? 30 : Integer.parseInt(tm.group(4));
            }
            String period = tm.group(5);
            if (period != null) {
                // "7 da noite" becomes 19:00 and "12 da noite" becomes midnight; manhã and
                // madrugada leave the hour unchanged.
                if ((period.equals("tarde") || period.equals("noite")) && h >= 1 && h < 12) h += 12;
                if (period.equals("noite") && h == 12) h = 0;
            }
            if (h == 24) h = 0;
            // Out-of-range values such as 25 or 8:75 are dropped without setting a problem.
            if (h > 23 || mi > 59) continue;
            int min = h * 60 + mi;
            // Duplicates are skipped and spoken order is kept, so the first time mentioned is the
            // schedule start.
            if (!specific.contains(min)) specific.add(min);
        }

        /* --- montagem final ----------------------------------------- */
        boolean hasAgora = (" " + str + " ").contains(" agora ");
        // Read from the untouched input, so interval and time rewriting do not affect the name.
        r.name = extractName(input);

        if (r.every > 0 && r.every < 24) {
            int start;
            if (!specific.isEmpty()) start = specific.get(0);
            else if (hasAgora) start = nowMin;
            else { r.problem = "Não entendi a hora de começar."; start = -1; }
            if (start >= 0) {
                // Ceiling of 24 / every. For every = 8 and start 8:00 this gives 480, 960 and 1440
                // % 1440 = 0; for every = 5 the fifth value wraps from 1680 to 240. Any later
                // explicit times are ignored.
                int count = (24 + r.every - 1) / r.every;
                for (int k = 0; k < count; k++) {
                    int min = (start + r.every * k * 60) % 1440;
                    if (!r.times.contains(min)) r.times.add(min);
                }
            }
        } else if (r.every == 24) {
            // Once a day keeps only the first explicit time.
            if (!specific.isEmpty()) r.times.add(specific.get(0));
            else if (hasAgora) r.times.add(nowMin);
            else r.problem = "Não entendi o horário.";
        } else {
            // Without an interval, every explicit time is used in spoken order.
            r.times.addAll(specific);
            if (r.times.isEmpty() && hasAgora) r.times.add(nowMin);
            if (r.times.isEmpty()) r.problem = "Não entendi o horário.";
        }

        if (r.name.isEmpty()) r.problem = "Não entendi o nome do remédio.";
        return r;
    }

    private static String cut(String s, Matcher m) {
        // The spaces around the bar keep the surrounding words separate for the space-anchored
        // patterns that follow.
        return s.substring(0, m.start()) + " | " + s.substring(m.end());
    }

    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(p);
        }
        return sb.toString();
    }

    /* ------------------------------------------------------------------ */
    /* Extração do nome do remédio                                         */
    /* ------------------------------------------------------------------ */
    private static boolean isNumberish(String t) {
        // True for any token containing a digit, such as "8:00" or "500mg", or for a known number
        // word.
        return t.matches(".*\\d.*") || NUM.containsKey(t);
    }

    static String extractName(String input) {
        String[] tok = input.replaceAll("[,;.!?]", " ").trim().split("\\s+");
        List<String> name = new ArrayList<>();
        boolean prefixMode = false;
        String firstOriginal = null;
        String firstNorm = null;

        for (int i = 0; i < tok.length; i++) {
            String orig = tok[i];
            String nt = norm(orig);
            String next = i + 1 < tok.length ? norm(tok[i + 1]) : "";
            // Input made only of punctuation leaves one empty token, which is no name word.
            if (orig.isEmpty()) continue;

            // Stop words, numbers, and "de", "e" or "a" before a number or time word, as in "de 6
            // em 6", end the name; before the first name word they are simply skipped.
            if (STOPS.contains(nt) || isNumberish(nt)
                    || ((nt.equals("de") || nt.equals("e") || nt.equals("a"))
                    && (isNumberish(next) || STOPS.contains(next) || next.equals("cada") || next.equals("hora")))) {
                if (name.isEmpty()) continue;
                break;
            }

            // gatilho antes do nome reinicia a captura; depois do nome, só um genérico reinicia
            if (TRIGGERS.contains(nt) && (!prefixMode || name.size() > 1)) {
                // A non-generic trigger after a name ends capture; a generic one discards the
                // words so far and starts again.
                if (!name.isEmpty() && !GENERIC.contains(nt)) break;
                name.clear();
                prefixMode = false;
                firstOriginal = orig;
                firstNorm = nt;
                continue;
            }

            if (name.isEmpty()) {
                // "remédio para gripe"
                if (firstNorm != null && GENERIC.contains(firstNorm) && PREPS.contains(nt)) {
                    name.add(orig);
                    prefixMode = true;
                    continue;
                }
                // Fillers before the first name word are skipped.
                if (FILLERS.contains(nt)) continue;
            } else if (name.size() == 1 && prefixMode && FILLERS.contains(nt) && !PREPS.contains(nt)) {
                // "remédio para a gripe": ignora o artigo logo após a preposição
                continue;
            }
            name.add(orig);
            // The name is capped at five words.
            if (name.size() >= 5) break;
        }

        // Trailing fillers such as "da" or "o" are trimmed.
        while (!name.isEmpty() && FILLERS.contains(norm(name.get(name.size() - 1)))) {
            name.remove(name.size() - 1);
        }
        // In prefix mode, a lone preposition with nothing after it yields no name.
        if (name.isEmpty() || (prefixMode && name.size() == 1)) return "";

        StringBuilder sb = new StringBuilder();
        if (prefixMode && firstOriginal != null) {
            // The trigger is lowercased here; the capitalization below restores its first letter,
            // giving "Remédio para gripe".
            sb.append(firstOriginal.toLowerCase(Locale.ROOT)).append(' ');
        }
        for (int i = 0; i < name.size(); i++) {
            if (i > 0) sb.append(' ');
            sb.append(name.get(i));
        }
        String spoken = sb.toString().trim();
        // Only the first character is uppercased; the rest keeps its spoken form.
        return spoken.substring(0, 1).toUpperCase(Locale.ROOT) + spoken.substring(1);
    }

    /* ------------------------------------------------------------------ */
    /* Resumo do que foi entendido (para confirmar ao usuário)             */
    /* ------------------------------------------------------------------ */
    public static String describe(Result r) {
        StringBuilder sb = new StringBuilder();
        sb.append("Entendi: ").append(r.name);
        if (r.every > 0 && r.every < 24) sb.append(", de ").append(r.every).append(" em ").append(r.every).append(" horas");
        else if (r.every == 24) sb.append(", uma vez por dia");
        sb.append(". Horários: ");
        // Repeating schedules keep generation order so the start time comes first; other lists go
        // through Schedule.sortedUnique.
        List<Integer> shown = (r.every > 0 && r.every < 24) ? r.times : Schedule.sortedUnique(r.times);
        for (int i = 0; i < shown.size(); i++) {
            // Commas between items and "e" before the last: "8 horas, 16 horas e meia-noite".
            if (i > 0) sb.append(i == shown.size() - 1 ? " e " : ", ");
            sb.append(spokenTime(shown.get(i)));
        }
        sb.append(".");
        return sb.toString();
    }

    public static String spokenTime(int minOfDay) {
        int h = minOfDay / 60, mi = minOfDay % 60;
        // 0 becomes "meia-noite", 720 becomes "meio-dia", 60 becomes "1 hora"; 12:15 is said as
        // "12 horas" because "meio-dia" is used only on the hour.
        String hh = h == 0 ? "meia-noite"
                : (h == 12 && mi == 0) ? "meio-dia"
                : h + (h == 1 ? " hora" : " horas");
        if (mi == 0) return hh;
        // 510 becomes "8 e meia" and 30 becomes "meia-noite e meia"; other minutes give forms like
        // "8 horas e 15 minutos".
        if (mi == 30) return (h == 0 ? "meia-noite" : String.valueOf(h)) + " e meia";
        return hh + " e " + mi + " minutos";
    }
}
