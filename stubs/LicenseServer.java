/*
 * Stand-in for the licence and version server behind Plan.SITE. /api/licenca always refuses:
 * there is no payment here, so no token is ever issued and the app stays on its trial or on the
 * basic plan. /versao.json gives the version set on the command line, so the update notice can be
 * seen. Every other page (checkout, privacy, terms) is a plain page that says what this is and
 * links back to the app (lembredio://pago opens the Plans screen, which checks the payment).
 * Run (see README): java -cp target/stubs stubs.LicenseServer [port] [versionCode] [versionName],
 * then point the app at it with -Dcyrebex.site=http://127.0.0.1:<port>.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public final class LicenseServer {
    public static HttpServer start(int port, int code, String name) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/licenca", ex -> AlertServer.reply(ex, 402,
                "{\"erro\":\"Nenhum pagamento encontrado para este aparelho.\"}"));
        server.createContext("/versao.json", ex -> AlertServer.reply(ex, 200,
                "{\"code\":" + code + ",\"nome\":\"" + name + "\"}"));
        server.createContext("/", ex -> {
            byte[] page = ("<html><body>Stand-in site: no payment can be made here. "
                    + "<a href=\"lembredio://pago\">Voltar ao app</a></body></html>").getBytes("UTF-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18092;
        start(port, args.length > 1 ? Integer.parseInt(args[1]) : 1, args.length > 2 ? args[2] : "1.0");
        System.out.println("Licence stand-in listening on 127.0.0.1:" + port);
    }
}
