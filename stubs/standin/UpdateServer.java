// Stand-in for the app's update server (download.portalsmap.example over HTTP), which can't be
// had here: a plain file server over one folder, answering /app/PortalsMap/<name> with that file
// of the folder, 404 when there is none.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer implements HttpHandler {
    public static final File FOLDER = new File("stubs/standin/update");
    private static final String PREFIX = "/app/PortalsMap/";

    private final File folder;
    private final HttpServer server;

    /** Serves the folder on port 80. */
    public static UpdateServer start(File folder) throws IOException {
        return new UpdateServer(folder, 80);
    }

    UpdateServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path.substring(Math.min(path.length(), PREFIX.length())));
            if (!path.startsWith(PREFIX) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }
}
