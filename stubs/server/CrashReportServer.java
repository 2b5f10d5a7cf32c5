/*
 * Stand-in for the crash-report server that the app posts crash-loop reports to: the game's server
 * is not rebuilt here. POST /crash-loop gives each report a new tracking code made from the date
 * and a running number, appends the code and the report to crash-reports.log in the working
 * folder, prints them, and answers {"tracking_code": "..."}.
 *
 * Run with the JDK alone: java stubs/server/CrashReportServer.java [port]   (default 8780)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

public class CrashReportServer {
    private static final Path LOG = Path.of("crash-reports.log");
    private static AtomicInteger counter;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
        // One line a report, so the running number goes on from the reports kept before.
        counter = new AtomicInteger(Files.exists(LOG) ? Files.readAllLines(LOG).size() : 0);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/crash-loop", CrashReportServer::handle);
        server.start();
        System.out.println("Crash-report server on http://127.0.0.1:" + port + "/crash-loop");
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\": \"POST only\"}");
            return;
        }
        String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (report.isEmpty()) {
            answer(exchange, 400, "{\"error\": \"empty report\"}");
            return;
        }
        String code = String.format("CR-%s-%04d",
                LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), counter.incrementAndGet());
        String line = code + " " + report.replace('\n', ' ').replace('\r', ' ') + "\n";
        Files.writeString(LOG, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.print("crash-loop report " + line);
        answer(exchange, 200, "{\"tracking_code\": \"" + code + "\"}");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
