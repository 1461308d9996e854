/*
 * Stores up to two trusted contacts, the user's name and a daily-summary switch in the "dados"
 * preferences, and sends alerts as JSON POSTs to a server. missed sends a not-taken alert and adds
 * the round to the day's tally. taken only adds to it. tally may send one summary per day once no
 * doses remain. send checks contacts and plan on the caller's thread, then posts from a background
 * thread with retries. It logs the outcome through Store.log and, when given a callback, reports
 * on the main looper.
 */
package app.cyrebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Avisa, pelo WhatsApp, as pessoas da confiança quando algum remédio não foi
 * confirmado, e manda o resumo do dia se o interruptor estiver ligado. O envio é
 * feito por um servidor, que recebe:
 *
 *   d        identificador do aparelho
 *   tipo     "nao_tomou", "resumo" ou "teste"
 *   nome     como se chama a pessoa, ou "A pessoa que usa o app"
 *   remedios nomes dos remédios ou texto do resumo; vazio no teste
 *   hora     de agora, HH:MM
 *   numeros  telefones cadastrados
 *
 * Só o plano Full manda o aviso.
 */
final class Alerts {
    /** Até duas pessoas da confiança. */
    static final int MAX_CONTACTS = 2;

    private Alerts() {}

    /**
     * One trusted contact. Both fields start empty, and only a non-empty phone survives
     * contacts().
     */
    static final class Contact {
        String name = "";
        String phone = "";
    }

    /**
     * Called on the main thread with whether at least one contact received the alert, plus a
     * user-facing message.
     */
    interface Result {
        void done(boolean sent, String message);
    }

    // --- Cadastro das pessoas da confiança ---

    private static SharedPreferences prefs(Context context) {
        // The application context is used, so every caller reads and writes the same file no
        // matter which context it holds.
        return context.getApplicationContext().getSharedPreferences("dados", Context.MODE_PRIVATE);
    }

    static List<Contact> contacts(Context context) {
        List<Contact> list = new ArrayList<>();
        try {
            // Contacts are kept as a JSON array string. A missing key parses as an empty array.
            JSONArray all = new JSONArray(prefs(context).getString("alertContacts", "[]"));
            // The loop stops once MAX_CONTACTS phones are collected, so extra stored entries are
            // ignored.
            for (int i = 0; i < all.length() && list.size() < MAX_CONTACTS; i++) {
                JSONObject o = all.getJSONObject(i);
                Contact c = new Contact();
                c.name = o.optString("name");
                c.phone = o.optString("phone");
                // Entries without a phone are skipped and do not count toward the limit. A parse
                // error keeps whatever was read before it.
                if (c.phone.length() > 0) list.add(c);
            }
        } catch (Exception ignored) {}
        return list;
    }

    static void saveContacts(Context context, List<Contact> list) {
        JSONArray all = new JSONArray();
        try {
            for (Contact c : list) {
                JSONObject o = new JSONObject();
                o.put("name", c.name);
                o.put("phone", c.phone);
                all.put(o);
            }
        } catch (Exception ignored) {}
        // commit writes synchronously, so a following contacts() call sees the new list.
        prefs(context).edit().putString("alertContacts", all.toString()).commit();
    }

    static String elderName(Context context) {
        return prefs(context).getString("elderName", "");
    }

    static void setElderName(Context context, String name) {
        // The name is trimmed, so a name of only spaces is stored empty and who() falls back to
        // the default text.
        prefs(context).edit().putString("elderName", name.trim()).apply();
    }

    /** Interruptor "avisar também quando tomou todos os remédios do dia". Vem desligado. */
    static boolean alsoWhenTaken(Context context) {
        return prefs(context).getBoolean("alertTaken", false);
    }

    static void setAlsoWhenTaken(Context context, boolean on) {
        prefs(context).edit().putBoolean("alertTaken", on).apply();
    }

    /**
     * Always returns true.
     */
    static boolean canSend(Context context) { return true; }

    /** Basta ter uma pessoa da confiança cadastrada para o aviso sair. */
    static boolean active(Context context) { return !contacts(context).isEmpty(); }

    private static String who(Context context) {
        String name = elderName(context);
        return name.length() > 0 ? name : "A pessoa que usa o app";
    }

    private static String now() {
        Calendar calendar = Calendar.getInstance();
        // Builds minutes since midnight for Schedule.formatTime. For 14:05 that is 845.
        return Schedule.formatTime(calendar.get(Calendar.HOUR_OF_DAY) * 60
                + calendar.get(Calendar.MINUTE));
    }

    // --- Avisos (rodam em fundo) ---

    /** Rodada com remédios não confirmados: avisa as pessoas da confiança e soma no placar. */
    static void missed(Context context, List<String> names) {
        // The tally runs after send returns. send only starts the network thread, so counting does
        // not wait for delivery.
        send(context, "nao_tomou", Schedule.joinNames(names),
                "Aviso de remédio não tomado", null);
        tally(context, names, false);
    }

    /** Rodada resolvida com todos tomados: só soma no placar do dia. */
    static void taken(Context context, List<String> names) {
        tally(context, names, true);
    }

    private static int today() {
        Calendar c = Calendar.getInstance();
        // Gives a day key of year times 1000 plus day of year. DAY_OF_YEAR is at most 366, so keys
        // never collide across years.
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Soma a rodada no placar do dia e, se ligado e sem mais doses hoje, manda o resumo.
     * `allTaken` diz se os `names` foram tomados ou não confirmados.
     */
    private static synchronized void tally(Context context, List<String> names, boolean allTaken) {
        SharedPreferences prefs = prefs(context);
        int day = today();
        int taken = 0, missed = 0;
        boolean sent = false;
        String missedNames = "";
        // The saved counters count only if they belong to today. On a new day they restart at
        // zero, and sumSent starts false again.
        if (prefs.getInt("sumDay", -1) == day) {
            taken = prefs.getInt("sumTaken", 0);
            missed = prefs.getInt("sumMissed", 0);
            sent = prefs.getBoolean("sumSent", false);
            missedNames = prefs.getString("sumMissedNames", "");
        }
        if (allTaken) {
            taken += names.size();
        } else {
            missed += names.size();
            // Missed names build one string with "|" between them. The summary later splits it
            // back.
            for (String n : names) missedNames += (missedNames.length() > 0 ? "|" : "") + n;
        }
        prefs.edit().putInt("sumDay", day).putInt("sumTaken", taken).putInt("sumMissed", missed)
                .putString("sumMissedNames", missedNames).putBoolean("sumSent", sent).commit();
        // The summary goes out only if none was sent today, the switch is on and no dose or snooze
        // remains.
        if (sent || !alsoWhenTaken(context) || moreDosesToday(context)) return;
        // Marca antes de enviar, para o resumo sair uma vez só por dia.
        prefs.edit().putBoolean("sumSent", true).commit();
        int total = taken + missed;
        // With 3 taken and 1 missed this reads "3 de 4 remédios". A total of 1 uses the singular.
        String summary = taken + " de " + total + (total == 1 ? " remédio" : " remédios");
        if (missed > 0) {
            List<String> unique = new ArrayList<>();
            // Empty pieces and repeats are dropped, and first-seen order is kept.
            for (String n : missedNames.split("\\|"))
                if (n.length() > 0 && !unique.contains(n)) unique.add(n);
            summary += ". Não confirmou: " + Schedule.joinNames(unique);
        }
        send(context, "resumo", summary, "Resumo do dia", null);
    }

    /**
     * Sobra dose de hoje, ou um adiamento até o fim do dia? Adiamentos de até 30 min
     * atrás ainda contam.
     */
    static boolean moreDosesToday(Context context) {
        Calendar calendar = Calendar.getInstance();
        // The current time in minutes since midnight, for comparing with reminder slots. At 14:30
        // this is 870.
        int nowMin = calendar.get(Calendar.HOUR_OF_DAY) * 60
                + calendar.get(Calendar.MINUTE);
        for (Reminder reminder : Store.load(context))
            for (int slot : reminder.times)
                if (slot > nowMin) return true;
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        long endOfDay = calendar.getTimeInMillis();
        long now = System.currentTimeMillis();
        for (Schedule.Snooze snooze : Store.snoozes(context))
            if (snooze.at > now - Schedule.STALE_SNOOZE_MS && snooze.at <= endOfDay) return true;
        return false;
    }

    /** "Testar aviso": manda uma mensagem de teste para as pessoas cadastradas. */
    static void test(Context context, Result result) {
        send(context, "teste", "", "Aviso de teste", result);
    }

    /**
     * Manda o aviso pelo servidor: até 3 tentativas (na hora, depois de 1 min e depois
     * de mais 5 min). O teste não tenta de novo: tem que acabar na hora.
     */
    private static void send(Context context, final String tipo, final String extra, String what,
                             final Result callback) {
        // The application context is used because it outlives the caller and is captured by the
        // background thread.
        final Context c = context.getApplicationContext();
        final List<Contact> list = contacts(c);
        if (list.isEmpty()) {
            post(callback, false, "Cadastre pelo menos 1 WhatsApp.");
            return;
        }
        // Fora do plano Full não sai nada; só fica registrado.
        if (!Plan.full(c)) {
            Store.log(c, what + " NÃO enviado (aviso é do Premium)", new ArrayList<String>());
            post(callback, false, "O aviso pelo WhatsApp é do Premium.");
            return;
        }
        final String name = who(c);
        // The time is taken once, before the thread starts, so retries report when the alert was
        // raised.
        final String time = now();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = "Sem internet agora.";
                // A test, which has a callback, tries once. Background alerts try immediately,
                // after 1 minute, and after 5 more minutes.
                long[] waits = callback != null ? new long[]{0} : new long[]{0, 60_000, 300_000};
                for (long wait : waits) {
                    if (wait > 0) {
                        // An interrupt ends the retries and falls through to the failure log.
                        try { Thread.sleep(wait); } catch (InterruptedException ignored) { break; }
                    }
                    try {
                        JSONObject body = new JSONObject();
                        body.put("d", Plan.deviceId(c));
                        body.put("tipo", tipo);
                        body.put("nome", name);
                        body.put("remedios", extra);
                        body.put("hora", time);
                        JSONArray numeros = new JSONArray();
                        for (Contact p : list) numeros.put(p.phone);
                        body.put("numeros", numeros);
                        int[] status = new int[1];
                        String reply = postJson(System.getProperty("cyrebex.avisos", "https://avisos.example") + "/api/aviso",
                                body.toString(), status);
                        // This is set only after the request returned, so a reply that is not JSON
                        // retries with the service-down message.
                        error = "O serviço de aviso está fora do ar agora.";
                        JSONObject response;
                        try { response = new JSONObject(reply); } catch (Exception e) { continue; }
                        if (status[0] == 200) {
                            List<String> enviados = new ArrayList<>();
                            JSONArray envio = response.optJSONArray("enviados");
                            // Result i is matched to contact i in list order, stopping at the
                            // shorter of the two lists.
                            for (int i = 0; envio != null && i < envio.length() && i < list.size(); i++)
                                if (envio.getJSONObject(i).optBoolean("ok")) enviados.add(label(list.get(i)));
                            boolean all = enviados.size() == list.size();
                            // With no successes the log names every contact. Otherwise it names
                            // only those that received the alert.
                            Store.log(c, what + (enviados.isEmpty() ? " NÃO enviado" : " enviado no WhatsApp para"),
                                    enviados.isEmpty() ? labels(list) : enviados);
                            post(callback, !enviados.isEmpty(), enviados.isEmpty()
                                    ? "O WhatsApp não aceitou o envio. Confira os números."
                                    : all ? "Aviso enviado no WhatsApp."
                                          : "Enviado só para " + Schedule.joinNames(enviados) + ".");
                            return;
                        }
                        error = response.optString("erro", "Não consegui enviar agora.");
                        // Statuses 400, 402 and 429 end the retries at once. Any other non-200
                        // status tries again with the server's "erro" text.
                        if (status[0] == 400 || status[0] == 402 || status[0] == 429) break;
                    } catch (Exception e) { error = "Sem internet agora."; }
                }
                // The message's final period is removed before it goes inside parentheses.
                Store.log(c, what + " NÃO enviado (" + error.replaceAll("[.]$", "") + ")", labels(list));
                post(callback, false, error);
            }
        }).start();
    }

    private static String label(Contact c) {
        // The name is shown when present, otherwise the phone.
        return c.name.length() > 0 ? c.name : c.phone;
    }

    private static List<String> labels(List<Contact> list) {
        List<String> out = new ArrayList<>();
        for (Contact c : list) out.add(label(c));
        return out.isEmpty() ? Collections.<String>emptyList() : out;
    }

    /**
     * Background alerts pass no callback, so nothing is reported. Otherwise the result is
     * delivered on the main thread.
     */
    private static void post(final Result callback, final boolean sent, final String message) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() { callback.done(sent, message); } });
    }

    /**
     * The HTTP status is returned through status[0], and the body is the return value.
     */
    private static String postJson(String address, String body, int[] status) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            status[0] = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, so the server's error JSON
            // still reaches the caller.
            InputStream in = status[0] < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reading continues until read returns zero or less. A null stream leaves the reply
            // empty.
            for (int n; in != null && (n = in.read(buffer)) > 0;) reply.write(buffer, 0, n);
            String text = reply.toString("UTF-8");
            // An empty body becomes "{}", so the caller's JSON parse succeeds and the status
            // decides the outcome.
            return text.length() > 0 ? text : "{}";
        } finally { connection.disconnect(); }
    }
}
