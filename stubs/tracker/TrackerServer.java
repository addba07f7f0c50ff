/*
 * Stand-in for the tracker server that UploadScheduler talks to, which cannot be had here.
 * A small HTTP server on the JDK's com.sun.net.httpserver, on a given address and port (0 for a
 * free one):
 *   GET  /mb_track/get_campaign_info  gives each app key (ak) its own activity id
 *   POST /mb_track/push                keeps and prints each report, and answers 200
 * Point UploadScheduler.reportHost and UploadScheduler.trackHost at url().
 */
package tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class TrackerServer {
    /** The query of each campaign info request, as it came. */
    public final List<String> queries = new CopyOnWriteArrayList<String>();
    /** The body of each report received, in order. */
    public final List<String> reports = new CopyOnWriteArrayList<String>();
    private final Map<String, String> activityIds = new HashMap<String, String>();
    private final HttpServer server;

    public TrackerServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/mb_track/get_campaign_info", this::campaignInfo);
        server.createContext("/mb_track/push", this::push);
        server.start();
    }

    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The activity id given to an app key, the same one each time. */
    public synchronized String activityId(String appKey) {
        String id = activityIds.get(appKey);
        if (id == null) {
            id = String.valueOf(1000 + activityIds.size() + 1);
            activityIds.put(appKey, id);
        }
        return id;
    }

    private void campaignInfo(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        queries.add(String.valueOf(query));
        String appKey = null;
        for (NameValuePair pair : URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8)) {
            if ("ak".equals(pair.getName())) {
                appKey = pair.getValue();
            }
        }
        if (appKey == null || appKey.isEmpty()) {
            answer(exchange, 200, "{\"success\":false,\"message\":\"no app key\"}");
        } else {
            answer(exchange, 200, "{\"success\":true,\"data\":\"" + activityId(appKey) + "\"}");
        }
    }

    private void push(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        reports.add(body);
        System.out.println("tracker received report:\n" + body);
        answer(exchange, 200, "{\"success\":true}");
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
