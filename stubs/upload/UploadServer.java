// Stand-in for the app's backend, which receives the upload (see README).
// Run: java stubs/upload/UploadServer.java PORT FOLDER
package upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** On 127.0.0.1: each POST to /upload is saved as a new file in the folder; anything else is 404. */
public final class UploadServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("listening on http://127.0.0.1:" + args[0] + "/upload");
    }

    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", x -> {
            if (!"POST".equals(x.getRequestMethod()) || !"/upload".equals(x.getRequestURI().getPath())) {
                answer(x, 404, "not found: " + x.getRequestURI().getPath());
                return;
            }
            File saved = File.createTempFile("upload-", ".bin", folder);
            long bytes = Files.copy(x.getRequestBody(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
            answer(x, 200, "{\"file\":" + quote(saved.getName()) + ",\"bytes\":" + bytes + ",\"cookie\":" + header(x, "Cookie")
                + ",\"clip\":" + header(x, "X-Clip") + ",\"prep\":" + header(x, "X-Prep") + ",\"filename\":" + header(x, "X-Filename") + "}");
        });
        server.start();
        return server;
    }

    private static String header(HttpExchange x, String name) {
        String value = x.getRequestHeaders().getFirst(name);
        return value == null ? "null" : quote(value);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange x, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }
}
