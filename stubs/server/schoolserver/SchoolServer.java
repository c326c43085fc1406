/*
 * Stand-in for the app's school server (which can't be had): the frame.
 * An HTTP server on 127.0.0.1 (sockets and Exchange) with a small path router, a log, the seed loader
 * and the list of areas.
 * Spec: /work/shared/notes/server.md (section 0 = transport, envelope, session, images, uploads).
 *
 * Adding an area: write a class with `static void register(SchoolServer server)` that calls
 * server.get(...) / server.upload(...), and add one line for it in the constructor below. Data an
 * area puts in the store at start (from the seed) goes in server.onSeed(...), so that reset() brings it back.
 */
package schoolserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SchoolServer {

    /** What an area does for one request. Throw Call.Fail("text") to reply {"s":false,"m":"text"}. */
    public interface Handler {
        void handle(Call call) throws Exception;
    }

    private static final class Route {
        final List<String> methods;
        final String[] segments;
        final Handler handler;
        final int literals;

        Route(String methods, String pattern, Handler handler) {
            this.methods = Arrays.asList(methods.split(","));
            this.segments = split(pattern);
            this.handler = handler;
            int n = 0;
            for (String s : segments) if (!isParam(s)) n++;
            this.literals = n;
        }

        /** Path params if the (raw, leading-slash-stripped) segments match, else null. */
        Map<String, String> match(String[] raw) {
            if (raw.length != segments.length) return null;
            Map<String, String> params = new HashMap<String, String>();
            for (int i = 0; i < raw.length; i++) {
                String value = Call.decode(raw[i]);
                if (isParam(segments[i])) params.put(segments[i].substring(1, segments[i].length() - 1), value);
                else if (!segments[i].equals(value)) return null;
            }
            return params;
        }

        static boolean isParam(String s) {
            return s.length() >= 2 && s.startsWith("{") && s.endsWith("}");
        }
    }

    /** All data; reset() replaces it. */
    public volatile Store store = new Store();
    private final List<Runnable> seeders = new ArrayList<Runnable>();
    private final ServerSocket socket;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<Route>();
    private final List<String> logLines = new ArrayList<String>();
    private final File logFile;
    private JsonObject seed = new JsonObject();
    private File seedDir = new File(".");
    private volatile String latestVersion;
    private volatile String advertFileId = "";

    public SchoolServer(int port) throws IOException {
        String logPath = System.getProperty("schoolserver.log");
        logFile = logPath == null || logPath.isEmpty() ? null : new File(logPath);
        loadSeed();

        // Areas: one line each.
        AccountApi.register(this);
        FileApi.register(this);
        SettingApi.register(this);
        ScoreApi.register(this);
        SchoolApi.register(this);
        NoticeApi.register(this);
        WonderfulMomentApi.register(this);
        RecipeApi.register(this);
        TeacherApi.register(this);
        ClassApi.register(this);
        TeachingApi.register(this);
        FamilyApi.register(this);
        FindSchoolApi.register(this);
        EvaluationApi.register(this);
        VideoApi.register(this);

        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "schoolserver");
            t.setDaemon(true);
            return t;
        });
    }

    public void start() {
        executor.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    final Socket s = socket.accept();
                    executor.execute(() -> serve(s));
                } catch (IOException e) {
                    if (!socket.isClosed()) log("accept failed: " + e);
                }
            }
        });
        log("listening at " + getBaseUrl());
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        executor.shutdownNow();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    /** Runs now and again after each reset(): puts an area's seed data into the store. */
    public void onSeed(Runnable seeder) {
        seeders.add(seeder);
        seeder.run();
    }

    /** Forgets all data (users, sessions, files, ...) and puts the seed data back. */
    public synchronized void reset() {
        store = new Store();
        synchronized (logLines) {
            logLines.clear();
        }
        for (Runnable seeder : seeders) seeder.run();
        log("reset");
    }

    private void serve(Socket s) {
        try {
            Exchange ex = Exchange.read(s);
            if (ex != null) dispatch(ex);
        } catch (IOException e) {
            log("connection failed: " + e);
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
                // gone
            }
        }
    }

    // ---- settings read by areas (tests set them) ----

    public void setLatestVersion(String version) { latestVersion = version; }
    public String getLatestVersion() { return latestVersion; }
    public void setAdvertFileId(String fileId) { advertFileId = fileId == null ? "" : fileId; }
    public String getAdvertFileId() { return advertFileId; }

    // ---- router ----

    /** GET (POST too) handler for a pattern like "/login/{mobile}/{pwd}/page.do". */
    public void get(String pattern, Handler handler) { route("GET,POST", pattern, handler); }

    /** Upload handler (PUT and POST, multipart/form-data). */
    public void upload(String pattern, Handler handler) { route("PUT,POST", pattern, handler); }

    public synchronized void route(String methods, String pattern, Handler handler) {
        routes.add(new Route(methods, pattern, handler));
    }

    /** Strip only the leading run of slashes; keep inner empty segments. */
    static String[] split(String path) {
        int i = 0;
        while (i < path.length() && path.charAt(i) == '/') i++;
        return path.substring(i).split("/", -1);
    }

    private void dispatch(Exchange ex) {
        String target = ex.getRequestTarget(); // as sent: "//login/..." must not become an authority
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        String rawPath = q < 0 ? target : target.substring(0, q);
        String rawQuery = q < 0 ? null : target.substring(q + 1);
        log(ex.getRequestMethod() + " " + rawPath + (rawQuery == null ? "" : "?" + rawQuery));
        Call call = null;
        try {
            String[] raw = split(rawPath);
            Route best = null;
            Map<String, String> bestParams = null;
            boolean otherMethod = false;
            synchronized (this) {
                for (Route r : routes) {
                    Map<String, String> p = r.match(raw);
                    if (p == null) continue;
                    if (!r.methods.contains(ex.getRequestMethod())) { otherMethod = true; continue; }
                    if (best == null || r.literals > best.literals) { best = r; bestParams = p; }
                }
            }
            call = new Call(this, ex, bestParams, rawQuery);
            String shown = "/" + String.join("/", raw);
            if (best == null) {
                String m = (otherMethod ? "method " + ex.getRequestMethod() + " not allowed: " : "not found: ") + shown;
                log(m);
                call.fail(m);
            } else {
                try {
                    best.handler.handle(call);
                } catch (Call.Fail f) {
                    if (!call.replied()) call.fail(f.getMessage());
                }
                if (!call.replied()) call.fail("no reply from handler: " + shown);
            }
        } catch (Throwable t) {
            log("error on " + rawPath + ": " + t);
            try {
                if (call == null) call = new Call(this, ex, null, null);
                if (!call.replied()) call.fail("server error: " + t);
            } catch (Throwable ignored) {
                // connection gone
            }
        }
    }

    // ---- log ----

    /** Writes one line to stdout, the in-memory log and (if -Dschoolserver.log=FILE) that file. */
    public void log(String line) {
        synchronized (logLines) {
            logLines.add(line);
            System.out.println("[schoolserver] " + line);
            if (logFile != null) {
                try (Writer w = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
                    w.write(line + "\n");
                } catch (IOException e) {
                    System.out.println("[schoolserver] cannot write log file: " + e);
                }
            }
        }
    }

    /** A copy of the log lines so far. */
    public List<String> log() {
        synchronized (logLines) {
            return new ArrayList<String>(logLines);
        }
    }

    /** The last check code "sent" to this mobile, read from the log (null if none). */
    public String lastCheckCode(String mobile) {
        String prefix = "check code for " + mobile + ": ";
        List<String> lines = log();
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith(prefix)) return lines.get(i).substring(prefix.length()).trim();
        }
        return null;
    }

    // ---- seed ----

    /**
     * Optional seed data: -Dschoolserver.seed=FILE, else stubs/server/seed.json under the working directory.
     * Areas read their own keys from seed() in register().
     */
    private void loadSeed() {
        String path = System.getProperty("schoolserver.seed", "stubs/server/seed.json");
        File f = new File(path);
        if (path.isEmpty() || !f.isFile()) {
            log("no seed file (" + f.getAbsolutePath() + ")");
            return;
        }
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
            seedDir = f.getAbsoluteFile().getParentFile();
            log("seed loaded from " + f.getAbsolutePath());
        } catch (Exception e) {
            log("cannot read seed " + f.getAbsolutePath() + ": " + e);
        }
    }

    public JsonObject seed() { return seed; }

    /** A seed string value, or null when absent. */
    public String seedString(String key) {
        return seed.has(key) && !seed.get(key).isJsonNull() ? seed.get(key).getAsString() : null;
    }

    /** Stores a file named in the seed (relative to the seed's folder) as an upload; its id, or null. */
    public String storeSeedFile(String name) {
        if (name == null || name.isEmpty()) return null;
        File f = new File(name);
        if (!f.isAbsolute()) f = new File(seedDir, name);
        try {
            byte[] bytes = Files.readAllBytes(f.toPath());
            return store.putFile(bytes, Store.contentType(bytes, null, f.getName()), f.getName(), f.getName());
        } catch (IOException e) {
            log("cannot read seed file " + f + ": " + e);
            return null;
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("schoolserver.port", 8090);
        SchoolServer server = new SchoolServer(port);
        server.start();
        System.out.println(server.getBaseUrl());
        new java.util.concurrent.CountDownLatch(1).await(); // runs until killed
    }
}
