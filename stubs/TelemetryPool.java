/*
 * Stand-in for the telemetry pool, the server outside this project that receives the app's
 * telemetry. It listens on 127.0.0.1, accepts POST /v1/events with a gzipped JSON body, prints each
 * batch it decodes and answers every batch the same way, as its command line says:
 *
 *   java stubs/TelemetryPool.java PORT [status] [retryAfter] [flushSeconds] [rule | name=number]...
 *
 * status defaults to 200; a retryAfter above 0 is sent as the Retry-After header; a flushSeconds
 * above 0 goes into the answer's JSON; each further word joins the diag off list, and each
 * name=number joins the diag limits (for example tvFlapCount=2). It stops by itself after an hour.
 * The app is pointed at it with -Dnino.pool=http://127.0.0.1:PORT.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** Prints the batches POSTed to /v1/events and answers with a fixed status and config. */
public final class TelemetryPool {

    private TelemetryPool() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/TelemetryPool.java PORT [status] [retryAfter]"
                    + " [flushSeconds] [rule | name=number]...");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        int status = args.length > 1 ? Integer.parseInt(args[1]) : 200;
        long retryAfter = args.length > 2 ? Long.parseLong(args[2]) : 0;
        long flushSeconds = args.length > 3 ? Long.parseLong(args[3]) : 0;
        List<String> off = new ArrayList<>();
        List<String> limits = new ArrayList<>();
        for (int i = 4; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 0) {
                off.add("\"" + args[i] + "\"");
            } else {
                double value = Double.parseDouble(args[i].substring(eq + 1));
                limits.add("\"" + args[i].substring(0, eq) + "\":" + value);
            }
        }
        List<String> fields = new ArrayList<>();
        if (flushSeconds > 0) fields.add("\"flushSeconds\":" + flushSeconds);
        if (!off.isEmpty() || !limits.isEmpty()) {
            fields.add("\"diag\":{\"off\":[" + String.join(",", off) + "],\"limits\":{"
                    + String.join(",", limits) + "}}");
        }
        String config = "{" + String.join(",", fields) + "}";
        byte[] answer = (config + "\n").getBytes(StandardCharsets.UTF_8);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The default executor runs every exchange on one thread, so the count needs no lock.
        int[] batches = {0};
        server.createContext("/v1/events", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, 0, new byte[0]);
                return;
            }
            InputStream in = new GZIPInputStream(exchange.getRequestBody());
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("batch " + (++batches[0]) + ": " + body);
            reply(exchange, status, retryAfter, answer);
        });
        server.start();
        System.out.println("telemetry pool on http://127.0.0.1:" + port + "/v1/events, answering "
                + status + (retryAfter > 0 ? " with Retry-After " + retryAfter : "")
                + " and " + config);
        Thread.sleep(3_600_000L);
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, long retryAfter, byte[] body)
            throws IOException {
        if (retryAfter > 0) {
            exchange.getResponseHeaders().set("Retry-After", Long.toString(retryAfter));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
