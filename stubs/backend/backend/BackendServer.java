// Stand-in for the Selbevan REST backend (not available here): a small HTTP server on 127.0.0.1 that answers
// the app's API under /api/mobile/v1/ and the case manager's under /api/web/v1/ (see Api), serves check-in
// pictures for previous_image, and stands in for the billing page at /payment/<user id x 17>, which only shows what is
// due and never takes a payment. Tests start it in-process with BackendServer.start(0) and read state().
// Run alone: java backend.BackendServer [port]   (port 8089 by default, as in the app's settings file).
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final State state;
    private final Api api;
    private boolean verbose;

    private BackendServer(State state, int port) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(pool);
        api = new Api(state, "http://127.0.0.1:" + port() + "/");
        server.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(State.load(), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        s.verbose = true;
        System.out.println("Selbevan backend stand-in at " + s.baseUrl() + " (payment page " + "http://127.0.0.1:" + s.port() + "/payment/)");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api/mobile/v1/";
    }

    public State state() {
        return state;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            synchronized (state) {
                if (path.startsWith("/api/mobile/v1/") || path.startsWith("/api/web/v1/")) {
                    boolean web = path.startsWith("/api/web/");
                    JsonObject body;
                    try {
                        body = api.handle(web, ex.getRequestMethod(), path.substring(web ? 12 : 15), ex.getRequestURI().getRawQuery(),
                                ex.getRequestHeaders(), raw);
                        code = 200;
                    } catch (Api.Failure f) {
                        body = f.body;
                        code = f.code;
                    }
                    out = body.toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/images/")) {
                    out = null;
                    for (State.Checkin c : state.checkins)
                        if (c.pictureKey != null && path.equals("/images/" + c.pictureKey + ".jpg")) out = c.picture;
                    code = out == null ? 404 : 200;
                    type = "image/jpeg";
                    if (out == null) out = new byte[0];
                } else {
                    type = "text/html; charset=utf-8";
                    String page = path.startsWith("/payment/") ? paymentPage(path.substring(9)) : null;
                    code = page == null ? 404 : 200;
                    out = (page == null ? "<html><body><h1>Not found</h1></body></html>" : page).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (RuntimeException e) {
            code = 500;
            out = Api.fail(500, "Server error: " + e).body.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The page payment_url opens: what the user owes, from the billing entries. Nothing here marks anything paid. */
    private String paymentPage(String encodedId) {
        int id = state.user.get("id").getAsInt();
        if (!encodedId.replace("/", "").equals(String.valueOf(id * 17L))) return null;
        StringBuilder rows = new StringBuilder();
        for (JsonObject b : state.billing) {
            if (b.get("paid").getAsBoolean()) continue;
            JsonObject e = state.billingEvent(b);
            rows.append("<tr><td>").append(esc(e.get("event_desc").getAsString())).append("</td><td>").append(e.get("date").getAsString())
                    .append("</td><td>$").append(esc(e.get("amount").getAsString())).append("</td><td>").append(e.get("status").getAsString())
                    .append("</td></tr>\n");
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Make a deposit</title></head><body>\n"
                + "<h1>Make a deposit</h1>\n<p>Account: " + esc(state.user.get("first_name").getAsString() + " "
                + state.user.get("last_name").getAsString()) + "</p>\n"
                + "<table border=\"1\"><tr><th>Item</th><th>Due date</th><th>Amount</th><th>Status</th></tr>\n" + rows + "</table>\n"
                + "<p id=\"total\">Total due: " + Api.money(state.amountDue()) + "</p>\n<p id=\"balance\">Purse balance: "
                + Api.money(state.purseBalance()) + "</p>\n"
                + "<p id=\"status\">Payment status: unpaid</p>\n"
                + "<p>Payments cannot be taken here: this page stands in for the billing site.</p>\n</body></html>\n";
    }
}
