/*
 * Stand-in for the WhatsApp alert server (POST /api/aviso) that Alerts posts to. It checks the
 * fields that Alerts sends, writes each message it would send to its output and answers in the
 * form that Alerts reads: {"enviados":[{"numero":...,"ok":true}]}, or status 400 with {"erro":...}.
 * Run (see README): java -cp target/stubs stubs.AlertServer [port], then point the app at it with
 * -Dcyrebex.avisos=http://127.0.0.1:<port>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AlertServer {
    private static final String STRING = "\"((?:[^\"\\\\]|\\\\.)*)\"";

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/aviso", AlertServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18091);
        System.out.println("Alert stand-in listening on 127.0.0.1:" + (args.length > 0 ? args[0] : "18091"));
    }

    private static void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) { reply(ex, 405, "{\"erro\":\"Use POST.\"}"); return; }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String d = field(body, "d"), tipo = field(body, "tipo"), nome = field(body, "nome");
        String remedios = field(body, "remedios"), hora = field(body, "hora");
        List<String> numeros = new ArrayList<>();
        Matcher list = Pattern.compile("\"numeros\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL).matcher(body);
        if (list.find()) {
            Matcher m = Pattern.compile(STRING).matcher(list.group(1));
            while (m.find()) numeros.add(unescape(m.group(1)));
        }
        String error = d == null || d.isEmpty() ? "Aparelho não informado."
                : !List.of("nao_tomou", "resumo", "teste").contains(tipo) ? "Tipo de aviso desconhecido."
                : hora == null || !hora.matches("\\d\\d:\\d\\d") ? "Hora inválida."
                : numeros.isEmpty() ? "Nenhum número informado." : null;
        for (String n : numeros) if (error == null && n.replaceAll("\\D", "").length() < 8) error = "Número inválido: " + n + ".";
        if (error != null) { reply(ex, 400, "{\"erro\":\"" + error + "\"}"); return; }
        String text = tipo.equals("teste") ? "Mensagem de teste: " + nome + " cadastrou você para receber os avisos."
                : tipo.equals("resumo") ? "Resumo do dia de " + nome + ": " + remedios + "."
                : nome + " não confirmou " + remedios + " (alarme das " + hora + ").";
        StringBuilder out = new StringBuilder("{\"enviados\":[");
        for (int i = 0; i < numeros.size(); i++) {
            System.out.println("WhatsApp para " + numeros.get(i) + ": " + text);
            out.append(i > 0 ? "," : "").append("{\"numero\":\"").append(numeros.get(i)).append("\",\"ok\":true}");
        }
        reply(ex, 200, out.append("]}").toString());
    }

    /** The string value of a top-level key in the flat JSON that Alerts sends, or null. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*" + STRING).matcher(json);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) { out.append(c); continue; }
            char e = s.charAt(++i);
            if (e == 'u') { out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
        }
        return out.toString();
    }

    static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
