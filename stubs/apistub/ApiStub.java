// Stand-in for the app's content server, written for the tests and the start command.
// It is a small working server, not a set of canned replies: it loads stubs/seed.json (relative to
// the working directory) and keeps users, tokens, subscriptions, lists, submissions and counters in
// memory. It listens on 127.0.0.1 only, and every URL it hands out points back at itself.
//
// Public API: start(apiUrl), reset(), baseUrl(). All of its threads are daemon threads, so a
// command that only runs the stand-in must keep its own main thread alive.
//
// Robolectric can load this class in more than one sandbox class loader within one JVM. The first
// copy binds the port; a later copy finds the port held by this same process (GET /__stub/ping
// answers with the pid) and then forwards reset() to it (POST /__stub/reset).
package apistub;

import cn.ralrotra.client55216.json.JSONObject;
import cn.ralrotra.client55216.json.JSONTokener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class ApiStub {
    static final String SEED = "stubs/seed.json";
    private static final String PID = String.valueOf(ProcessHandle.current().pid());

    private static HttpServer server;        // set when this class copy owns the listening socket
    private static boolean remote;           // set when another class copy in this JVM owns it
    private static int port = -1;
    private static volatile StubState state;

    private ApiStub() {
    }

    /** Starts the stand-in on the port of apiUrl (e.g. "http://127.0.0.1:18216"); once per JVM. */
    public static synchronized void start(String apiUrl) {
        if (server != null || remote) return;
        URI uri = URI.create(apiUrl.trim());
        int p = uri.getPort() > 0 ? uri.getPort() : 80;
        StubState s = new StubState(loadSeed(), "http://127.0.0.1:" + p);
        try {
            HttpServer hs = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), p), 0);
            hs.createContext("/", ApiStub::handle);
            hs.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "apistub-worker");
                t.setDaemon(true);
                return t;
            }));
            // HttpServer's dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(hs::start, "apistub-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            state = s;
            server = hs;
            port = p;
        } catch (BindException e) {
            if (!PID.equals(control(p, "GET", "ping")))
                throw new IllegalStateException("ApiStub: port " + p + " on 127.0.0.1 is in use by something other than this JVM's stand-in", e);
            remote = true;
            port = p;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("ApiStub: cannot listen on 127.0.0.1:" + p + ": " + e, e);
        }
    }

    /** Reloads the seed and drops every in-memory change (users, tokens, submissions, counters). */
    public static synchronized void reset() {
        if (server != null) state = new StubState(loadSeed(), baseUrl());
        else if (remote) control(port, "POST", "reset");
        else throw new IllegalStateException("ApiStub.reset(): start(apiUrl) was not called");
    }

    /** "http://127.0.0.1:<port>" of the running stand-in. */
    public static synchronized String baseUrl() {
        if (port < 0) throw new IllegalStateException("ApiStub.baseUrl(): start(apiUrl) was not called");
        return "http://127.0.0.1:" + port;
    }

    private static JSONObject loadSeed() {
        try (Reader r = new InputStreamReader(Files.newInputStream(Paths.get(SEED)), StandardCharsets.UTF_8)) {
            return new JSONObject(new JSONTokener(r));
        } catch (NoSuchFileException e) {
            throw new IllegalStateException("ApiStub: " + Paths.get(SEED).toAbsolutePath() + " not found (run from the project root)", e);
        } catch (IOException e) {
            throw new IllegalStateException("ApiStub: cannot read " + SEED + ": " + e, e);
        }
    }

    private static String control(int p, String method, String what) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + p + "/__stub/" + what).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(5000);
            c.setReadTimeout(20000);
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ HTTP

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String lower = path.toLowerCase(Locale.ROOT);
            StubState.Req r = new StubState.Req();
            parseForm(ex.getRequestURI().getRawQuery(), r.p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) parseMultipart(body, boundary(ct), r);
            else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), r.p);

            if (lower.equals("/__stub/ping")) {
                send(ex, 200, "text/plain; charset=utf-8", PID.getBytes(StandardCharsets.UTF_8));
            } else if (lower.equals("/__stub/reset") && ex.getRequestMethod().equals("POST")) {
                reset();
                send(ex, 200, "text/plain; charset=utf-8", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (lower.equals("/utility/imageshow.ashx")) {
                send(ex, 200, "image/png", image(r));
            } else if (lower.equals("/web/page.html")) {
                send(ex, 200, "text/html; charset=utf-8", page(r.raw("u")).getBytes(StandardCharsets.UTF_8));
            } else if (lower.startsWith("/files/")) {
                StubState s = state;
                Object[] f;
                synchronized (s) {
                    f = s.file(path.substring("/files/".length()));
                }
                if (f == null) notFound(ex);
                else send(ex, 200, (String) f[0], (byte[]) f[1]);
            } else {
                StubState s = state;
                JSONObject reply;
                synchronized (s) {
                    reply = s.api(lower, r);
                }
                if (reply == null) notFound(ex);
                else send(ex, 200, "application/json; charset=utf-8",
                        reply.toString().replace("{BASE}", s.base).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            byte[] msg = ("ApiStub error: " + e).getBytes(StandardCharsets.UTF_8);
            send(ex, 500, "text/plain; charset=utf-8", msg);
        } finally {
            ex.close();
        }
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) ex.getResponseBody().write(data);
    }

    // ------------------------------------------------------------------ request parsing

    /** application/x-www-form-urlencoded; the last value of a repeated name wins. */
    static void parseForm(String s, Map<String, String> out) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!k.isEmpty()) out.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** URL-decodes as UTF-8; a value that does not decode (e.g. a raw "%") is taken as it is. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String boundary(String ct) {
        Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(ct);
        return m.find() ? m.group(1).trim() : "";
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)(?:^|[;\\s])filename=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:\\s*(\\S+)");

    /** multipart/form-data, byte by byte: plain fields go to r.p as UTF-8 text, file parts to r.files. */
    static void parseMultipart(byte[] b, String boundary, StubState.Req r) {
        if (boundary.isEmpty()) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = {'\r', '\n', '\r', '\n'};
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            if (start + 1 < b.length && b[start] == '\r' && b[start + 1] == '\n') start += 2;
            int next = indexOf(b, delim, start);
            if (next < 0) break;
            int end = next;
            if (end - 2 >= start && b[end - 2] == '\r' && b[end - 1] == '\n') end -= 2;
            int hdrEnd = indexOf(b, crlf2, start);
            if (hdrEnd >= 0 && hdrEnd <= end) {
                String headers = new String(b, start, hdrEnd - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(b, Math.min(hdrEnd + 4, end), end);
                Matcher n = NAME.matcher(headers), f = FILENAME.matcher(headers), t = PART_TYPE.matcher(headers);
                String name = n.find() ? n.group(1) : "";
                if (f.find()) {
                    StubState.Upload u = new StubState.Upload();
                    u.field = name;
                    u.name = decode(f.group(1));
                    u.type = t.find() ? t.group(1) : "application/octet-stream";
                    u.data = data;
                    r.files.add(u);
                } else if (!name.isEmpty()) {
                    r.p.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ images and pages

    /** A solid PNG whose colour comes from U's hash. Size: ShowOrg=1 gives 400x300, otherwise
     *  LimitWidth/LimitHeight, or Size=WxH (what the {0} of a ZIMG becomes), clamped to 16..320. */
    static byte[] image(StubState.Req r) {
        String u = r.raw("U");
        int w, h;
        if ("1".equals(r.s("ShowOrg"))) {
            w = 400;
            h = 300;
        } else {
            int sw = 0, sh = 0;
            Matcher m = Pattern.compile("^(\\d+)[xX](\\d+)$").matcher(r.s("Size"));
            if (m.find()) {
                sw = Integer.parseInt(m.group(1));
                sh = Integer.parseInt(m.group(2));
            }
            w = r.i("LimitWidth", sw > 0 ? sw : 64);
            h = r.i("LimitHeight", sh > 0 ? sh : (r.p.containsKey("LimitWidth") ? w * 3 / 4 : w));
            w = Math.max(16, Math.min(320, w));
            h = Math.max(16, Math.min(320, h));
        }
        int hash = u.hashCode() * 0x9E3779B1;
        hash ^= hash >>> 15;
        int rgb = Color.HSBtoRGB((hash & 0xffff) / 65535f, 0.45f + ((hash >>> 16) & 0xff) / 1020f, 0.8f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        Arrays.fill(px, rgb);
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The plain page that WebActivity (ActionType 10) and the OrgHTML/"原始网页" links open. */
    static String page(String u) {
        String e = u.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return "<html><head><meta charset=\"utf-8\"><title>本地页面 " + e + "</title></head><body>"
                + "<h3>本地页面</h3><p>u = " + e + "</p><p><a href=\"/web/page.html?u=next\">下一页</a></p></body></html>";
    }
}
