// Stand-in for the app's update server (download.portalsmap.example over HTTPS), which can't be
// had here: a plain file server over one folder, answering /app/PortalsMap/<name> with that file
// of the folder, 404 when there is none.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer implements HttpHandler {
    public static final File FOLDER = new File("stubs/standin/update");
    private static final String PREFIX = "/app/PortalsMap/";

    private final File folder;
    private final HttpsServer server;

    /**
     * Serves the folder on port 443 of 127.0.0.2, where the test hosts file puts the name, so
     * that it runs beside the Intel stand-in on 127.0.0.1.
     */
    public static UpdateServer start(File folder) throws Exception {
        return new UpdateServer(folder, 443);
    }

    UpdateServer(File folder, int port) throws Exception {
        this.folder = folder;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.2", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(IntelServer.tls()));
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
