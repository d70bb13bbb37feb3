// Stand-in for the game's Intel server (intel.ingress.com and www.ingress.com over HTTPS), which
// can't be had here. It serves the portals, links and fields of intel-data.json: getEntities by
// tile key, getPortalDetails by guid, the sign-in page and the portal images. Like the real one it
// answers gzip-compressed, with its HTML login page to a request without a csrftoken cookie and
// with {"error": "out of date"} to a request whose "v" is not its version.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IntelServer implements HttpHandler {
    public static final File DATA = new File("stubs/standin/intel-data.json");
    static final String LOGIN_PAGE = "<!DOCTYPE html>\n<html><body><a href=\"/login\">Sign in</a></body></html>";

    private final JSONObject data;
    private final Map<String, JSONObject> portals = new HashMap<String, JSONObject>();
    private final HttpsServer server;

    /** Serves on port 443 with the key in the trust store that the JVM was given. */
    public static IntelServer start() throws Exception {
        return new IntelServer(443);
    }

    IntelServer(int port) throws Exception {
        // The portals, links and fields are read once here, so unlike the live server its answers
        // never change while it runs; edits to the file need a new server.
        data = new JSONObject(new String(Files.readAllBytes(DATA.toPath()), "UTF-8"));
        JSONArray list = data.getJSONArray("portals");
        for (int i = 0; i < list.length(); i++) {
            portals.put(list.getJSONObject(i).getString("guid"), list.getJSONObject(i));
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this);
        server.start();
    }

    /** TLS with the key in the trust store that the JVM was given. */
    static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType"));
        InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    public String getVersion() throws JSONException {
        return data.getString("version");
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                byte[] png = Files.readAllBytes(new File(DATA.getParentFile(), "portal.png").toPath());
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
            } else if (path.equals("/intel")) {
                exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=standin" + Long.toHexString(System.nanoTime()) + "; Path=/");
                reply(exchange, "<!DOCTYPE html>\n<html><head><script src=\"/jsc/gen_dashboard_" + getVersion()
                        + ".js\"></script></head><body>Intel</body></html>");
            } else {
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                JSONObject request = new JSONObject(read(exchange.getRequestBody()));
                if (!hasCsrfToken(cookie)) {
                    reply(exchange, LOGIN_PAGE);
                } else if (!getVersion().equals(request.optString("v"))) {
                    reply(exchange, "{\"error\": \"out of date\"}");
                } else if (path.equals("/r/getEntities")) {
                    boolean www = "www.ingress.com".equals(exchange.getRequestHeaders().getFirst("Host"));
                    reply(exchange, getEntities(request.getJSONArray("tileKeys"), www ? 9000 : 32000).toString());
                } else if (path.equals("/r/getPortalDetails")) {
                    reply(exchange, new JSONObject().put("result", details(portals.get(request.getString("guid")))).toString());
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private static boolean hasCsrfToken(String cookie) {
        for (String pair : cookie == null ? new String[0] : cookie.split(";")) {
            if (pair.trim().startsWith("csrftoken=")) {
                return true;
            }
        }
        return false;
    }

    /** The tile key of a point, in the client's maths: "17_x_y_0_8_100" over tiles columns and rows. */
    static String tileKey(double lat, double lng, int tiles) {
        int x = (int) Math.floor((lng + 180) / 360 * tiles);
        double phi = lat * Math.PI / 180;
        int y = (int) Math.floor((1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * tiles);
        return "17_" + x + "_" + y + "_0_8_100";
    }

    private static String tileOf(JSONObject portal, int tiles) throws JSONException {
        return tileKey(portal.getLong("latE6") / 1e6, portal.getLong("lngE6") / 1e6, tiles);
    }

    /**
     * Each asked tile with what lies in it: portals by position, links by their origin and fields
     * by their first point. The www scheme has portals only, as objects.
     */
    JSONObject getEntities(JSONArray tileKeys, int tiles) throws JSONException {
        JSONObject map = new JSONObject();
        for (int i = 0; i < tileKeys.length(); i++) {
            map.put(tileKeys.getString(i), new JSONObject().put("gameEntities", new JSONArray()));
        }
        for (JSONObject p : portals.values()) {
            JSONObject tile = map.optJSONObject(tileOf(p, tiles));
            if (tile == null) {
                continue;
            }
            Object entity;
            int resCount = p.getJSONArray("resonators").length();
            if (tiles == 9000) {
                entity = new JSONObject().put("type", "portal").put("latE6", p.getLong("latE6")).put("lngE6", p.getLong("lngE6"))
                        .put("title", p.getString("title")).put("image", p.getString("image")).put("level", p.getInt("level"))
                        .put("resCount", resCount).put("health", p.getInt("health")).put("team", p.getString("team"));
            } else {
                entity = new JSONArray().put("p").put(p.getString("team")).put(p.getLong("latE6")).put(p.getLong("lngE6"))
                        .put(p.getInt("level")).put(p.getInt("health")).put(resCount).put(p.getString("image")).put(p.getString("title"));
            }
            tile.getJSONArray("gameEntities").put(new JSONArray().put(p.getString("guid")).put(0).put(entity));
        }
        if (tiles == 32000) {
            JSONArray links = data.getJSONArray("links");
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.getJSONObject(i);
                JSONObject from = portals.get(link.getString("from"));
                JSONObject to = portals.get(link.getString("to"));
                JSONObject tile = map.optJSONObject(tileOf(from, tiles));
                if (tile != null) {
                    JSONArray entity = new JSONArray().put("e").put(link.getString("team"))
                            .put(from.getString("guid")).put(from.getLong("latE6")).put(from.getLong("lngE6"))
                            .put(to.getString("guid")).put(to.getLong("latE6")).put(to.getLong("lngE6"));
                    tile.getJSONArray("gameEntities").put(new JSONArray().put(link.getString("guid")).put(0).put(entity));
                }
            }
            JSONArray fields = data.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                JSONArray guids = field.getJSONArray("points");
                JSONObject tile = map.optJSONObject(tileOf(portals.get(guids.getString(0)), tiles));
                if (tile != null) {
                    JSONArray points = new JSONArray();
                    for (int j = 0; j < guids.length(); j++) {
                        JSONObject p = portals.get(guids.getString(j));
                        points.put(new JSONArray().put(p.getString("guid")).put(p.getLong("latE6")).put(p.getLong("lngE6")));
                    }
                    JSONArray entity = new JSONArray().put("r").put(field.getString("team")).put(points);
                    tile.getJSONArray("gameEntities").put(new JSONArray().put(field.getString("guid")).put(0).put(entity));
                }
            }
        }
        return new JSONObject().put("result", new JSONObject().put("map", map));
    }

    /**
     * A portal's details, positional: 1 team, 2 and 3 latE6 and lngE6, 4 level, 5 health,
     * 6 resonator count, 7 image, 8 title, 14 mods, 15 resonators as [owner, level, energy],
     * 16 owner.
     */
    static JSONArray details(JSONObject p) throws JSONException {
        JSONArray result = new JSONArray().put("p").put(p.getString("team")).put(p.getLong("latE6")).put(p.getLong("lngE6"))
                .put(p.getInt("level")).put(p.getInt("health")).put(p.getJSONArray("resonators").length())
                .put(p.getString("image")).put(p.getString("title"));
        for (int i = 9; i < 14; i++) {
            result.put(JSONObject.NULL);
        }
        return result.put(p.getJSONArray("mods")).put(p.getJSONArray("resonators")).put(p.optString("owner", ""));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(zipped);
        gzip.write(body.getBytes("UTF-8"));
        gzip.close();
        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        exchange.sendResponseHeaders(200, zipped.size());
        OutputStream out = exchange.getResponseBody();
        out.write(zipped.toByteArray());
    }
}
