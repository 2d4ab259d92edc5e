// Stand-in for the online subtitle service that the player's "online subtitle" dialog asks; the
// real service is on the internet and can't be had here. It serves a folder of subtitle files:
//   GET /search?q=<video name>    the names of the files that hold every word of the name, a line each
//   GET /download?name=<file>     that file's bytes
// Run: java stubs/subtitles/SubtitleServer.java <folder> [port]   (it listens on 127.0.0.1)
package subtitles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class SubtitleServer {
    private final File folder;
    private final HttpServer server;

    public SubtitleServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/search", this::search);
        server.createContext("/download", this::download);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String parameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return "";
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length == 2) return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
        }
        return "";
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) words.add(word);
        }
        return words;
    }

    private void search(HttpExchange exchange) throws IOException {
        List<String> wanted = words(parameter(exchange, "q"));
        StringBuilder found = new StringBuilder();
        File[] files = folder.listFiles(File::isFile);
        if (files != null && !wanted.isEmpty()) {
            Arrays.sort(files);
            for (File file : files) {
                if (words(file.getName()).containsAll(wanted)) found.append(file.getName()).append('\n');
            }
        }
        send(exchange, 200, found.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        File file = new File(folder, new File(parameter(exchange, "name")).getName());
        if (file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath()));
        else send(exchange, 404, new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        SubtitleServer server = new SubtitleServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("Serving " + args[0] + " at " + server.address());
    }
}
