// Stand-in for the repository's text-content endpoint
// (GET <context>/service/api/solr/textContent?nodeId=N, shared secret in header X-Alfresco-Search-Secret).
// Serves DIR/N.txt as UTF-8 text; 404 when the file is missing, 403 on a wrong secret.
// Run: java stubs/text-content/TextContentServer.java [--port 8081] [--context /alfresco] [--secret secret] [--dir ./text-content]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class TextContentServer
{
    public static void main(String[] args) throws IOException
    {
        Map<String, String> opts = new HashMap<>(Map.of("--port", "8081", "--context", "/alfresco",
                "--secret", "secret", "--dir", "./text-content"));
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            opts.put(args[i], args[i + 1]);
        }
        String secret = opts.get("--secret");
        Path dir = Path.of(opts.get("--dir"));
        String path = opts.get("--context") + "/service/api/solr/textContent";

        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(opts.get("--port"))), 0);
        server.createContext(path, exchange -> {
            if (!secret.equals(exchange.getRequestHeaders().getFirst("X-Alfresco-Search-Secret")))
            {
                send(exchange, 403, "Forbidden");
                return;
            }
            String nodeId = nodeId(exchange.getRequestURI().getRawQuery());
            Path file = dir.resolve(nodeId + ".txt");
            if (nodeId == null || !Files.isRegularFile(file))
            {
                send(exchange, 404, "Not found");
                return;
            }
            send(exchange, 200, Files.readString(file, StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("Text content stand-in on port " + opts.get("--port") + ", path " + path + ", dir " + dir);
    }

    private static String nodeId(String query)
    {
        for (String pair : query == null ? new String[0] : query.split("&"))
        {
            if (pair.startsWith("nodeId="))
            {
                return pair.substring("nodeId=".length());
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
        exchange.close();
    }
}
