/*
 * Every request goes through handle, whose branches are tried in order. The ads path wins over an
 * image file of the same name, an existing image wins over a monitor ping, and a GET never reaches
 * the 404. The lists are copy-on-write and statResponse is volatile because both the server's
 * thread and the caller touch them.
 */
package com.talderex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the company's servers (ad server, help server, ad monitor and image host), meant to
 * be the HTTP proxy target of a run, so it routes by path whatever the host. It serves GET
 * /ad/api/ads from the ads JSON file (read at each request) and, for a GET whose last path segment
 * names a file in the images folder, that file; it records each POST to /ad/api/stats (answering
 * {"response":N}, N = statResponse, 0 by default), each POST to /help/api/questions (answering OK)
 * and any other GET as a monitor ping, printing what it records. Start it with
 * {@code java stubs/java/com/talderex/stub/StubServer.java PORT ADS_JSON IMAGES_DIR} and run the
 * app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
public class StubServer {

    public final List<String> adRequests = new CopyOnWriteArrayList<String>();
    public final List<Map<String, String>> statReports = new CopyOnWriteArrayList<Map<String, String>>();
    public final List<Map<String, String>> feedbacks = new CopyOnWriteArrayList<Map<String, String>>();
    public final List<String> monitorPings = new CopyOnWriteArrayList<String>();
    public volatile int statResponse = 0;

    private final HttpServer mServer;
    private final File mAds;
    private final File mImages;

    private StubServer(int port, File ads, File images) throws IOException {
        mAds = ads;
        mImages = images;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * Port 0 takes a free port.
     */
    public static StubServer start(int port, File ads, File images) throws IOException {
        return new StubServer(port, ads, images);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("StubServer listening on 127.0.0.1:" + server.port());
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        // Through a proxy the request URI is absolute; only its path matters here.
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        File image = new File(mImages, path.substring(path.lastIndexOf('/') + 1));
        if (method.equals("GET") && path.equals("/ad/api/ads")) {
            record(adRequests, "ad request", ex.getRequestURI().toString());
            answer(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(mAds.toPath()));
        } else if (method.equals("GET") && image.isFile()) {
            answer(ex, 200, Files.probeContentType(image.toPath()), Files.readAllBytes(image.toPath()));
        } else if (method.equals("POST") && path.equals("/ad/api/stats")) {
            record(statReports, "stats", form(ex));
            answer(ex, 200, "application/json", ("{\"response\":" + statResponse + "}").getBytes());
        } else if (method.equals("POST") && path.equals("/help/api/questions")) {
            record(feedbacks, "feedback", form(ex));
            answer(ex, 200, "text/plain", "OK".getBytes());
        } else if (method.equals("GET")) {
            record(monitorPings, "monitor", ex.getRequestURI().toString());
            answer(ex, 200, "text/plain", new byte[0]);
        } else {
            answer(ex, 404, "text/plain", ("no " + method + " " + path).getBytes());
        }
    }

    private static <T> void record(List<T> list, String what, T item) {
        list.add(item);
        System.out.println("StubServer " + what + ": " + item);
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void answer(HttpExchange ex, int status, String type, byte[] body)
            throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
