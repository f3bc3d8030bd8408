/*
 * Stand-in for the update server (/fk), the report server (/mobile/report), the diagnostic upload
 * (/debug-center/upload) and the AeroGear UnifiedPush registry (/rest/registry/device), used only
 * for local runs and tests. Listens on 127.0.0.1; module data layout: stubs/data/README.md.
 */
package no.dordano.fkmobile.stub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import static no.dordano.fkmobile.stub.ReportStore.obj;

public class StubServer {

    public static final String VARIANT_ID = "fk-variant";
    public static final String VARIANT_SECRET = "fk-secret";
    /** Path of the plugin setting serverUrl = http://localhost:PORT/fk */
    public static final String UPDATE_PATH = "/fk";

    private static final Pattern DOWNLOAD = Pattern.compile("/fk/download/[^/]+/([^/]+)/([^/]+)/([0-9.]+)(/incremental)?");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final byte[] NONE = new byte[0];

    private final File dataDir;
    private final int requestedPort;
    private final ModuleRepository modules;
    private final ReportStore report = new ReportStore();
    private HttpServer server;
    private ExecutorService executor;
    private volatile String latestAppVersion;
    private volatile long chunkPauseMillis;
    private static final String VARIANT_AUTH = basic(VARIANT_ID, VARIANT_SECRET);

    private final Set<String> issuedDownloadIds = ConcurrentHashMap.newKeySet();
    private final List<String> acknowledgedDownloadIds = new CopyOnWriteArrayList<>();
    private final List<byte[]> diagnosticZips = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> pushDevices = new ConcurrentHashMap<>();
    private final List<String> pushMetrics = new CopyOnWriteArrayList<>();

    public StubServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        this.requestedPort = port;
        this.modules = new ModuleRepository(dataDir);
    }

    /** Arguments: dataDir [port] (default 8089). Runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) throw new IllegalArgumentException("usage: StubServer dataDir [port]");
        StubServer stub = new StubServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        stub.start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("[stub] listening on 127.0.0.1:" + stub.getPort() + ", serverUrl http://localhost:"
                + stub.getPort() + UPDATE_PATH + ", data " + stub.dataDir.getAbsolutePath());
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "fk-stub"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        File[] cached = modules.cacheDir.listFiles();
        for (File f : cached == null ? new File[0] : cached) f.delete();
        modules.cacheDir.delete();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // ---- settings and accessors for tests ----

    /** The app version the update server regards as newest; drives updateAvaiable (null: never). */
    public void setLatestAppVersion(String version) { latestAppVersion = version; }
    /** Pause after each 1 KiB of a full download (0, the default, sends at once). */
    public void setChunkPauseMillis(long millis) { chunkPauseMillis = millis; }
    /** Hides the versions of a module above this one (null shows all again). */
    public void setMaxModuleVersion(String moduleId, String version) { modules.setMaxVersion(moduleId, version); }
    public List<String> getAcknowledgedDownloadIds() { return List.copyOf(acknowledgedDownloadIds); }
    /** Report-server documents of an index ("devices", "applications", "logs", "updatestatistics") by _id. */
    public Map<String, JsonObject> getReportDocuments(String index) { return report.documents(index); }
    public List<byte[]> getDiagnosticZips() { return List.copyOf(diagnosticZips); }
    /** Registered devices: deviceToken -> registration JSON. */
    public Map<String, JsonObject> getPushDevices() { return new LinkedHashMap<>(pushDevices); }
    /** Push message ids received as metrics. */
    public List<String> getPushMetrics() { return List.copyOf(pushMetrics); }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        int status;
        try {
            status = route(ex, method, path, body);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            status = send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String text = type.startsWith("multipart/") ? "[multipart, " + body.length + " bytes]"
                : new String(body, StandardCharsets.UTF_8).replaceAll("\\s+", " ");
        System.out.println("[stub] " + method + " " + path + " -> " + status + " "
                + (text.length() > 160 ? text.substring(0, 160) + "..." : text));
        ex.close();
    }

    private int route(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        Matcher download = DOWNLOAD.matcher(path);
        if (method.equals("POST") && path.startsWith("/fk/latestversion/")) {
            return send(ex, 200, latestVersion(path.substring("/fk/latestversion/".length()), text));
        } else if (method.equals("POST") && path.startsWith("/fk/download/ack/")) {
            return acknowledge(ex, path.substring("/fk/download/ack/".length()));
        } else if (method.equals("GET") && download.matches()) {
            return download(ex, download.group(1), download.group(2), download.group(3), download.group(4) != null);
        } else if (method.equals("POST") && path.equals("/debug-center/upload")) {
            return upload(ex, body);
        } else if (path.startsWith("/mobile/report/")) {
            ReportStore.Reply r = report.handle(method, path.substring("/mobile/report/".length()), text);
            return send(ex, r.status(), r.body());
        } else if (path.startsWith("/rest/registry/device")) {
            return push(ex, method, path.substring("/rest/registry/device".length()), text);
        }
        return send(ex, 404, "text/plain", ("no stub for " + method + " " + path).getBytes(StandardCharsets.UTF_8));
    }

    // ---- update server ----

    /** Body {version, modules:[{id, version, stage, minMappingVersion}]} as UpdateServer sends it. */
    private JsonObject latestVersion(String appId, String body) throws Exception {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String appVersion = string(request, "version");
        JsonArray answer = new JsonArray();
        if (request.has("modules")) {
            for (JsonElement e : request.getAsJsonArray("modules")) {
                JsonObject m = e.getAsJsonObject();
                answer.add(moduleStatus(string(m, "id"), string(m, "version"), string(m, "stage")));
            }
        }
        boolean newer = ModuleRepository.isVersion(latestAppVersion) && ModuleRepository.isVersion(appVersion)
                && ModuleRepository.compareVersions(appVersion, latestAppVersion) < 0;
        return obj("id", appId, "version", latestAppVersion != null ? latestAppVersion : appVersion,
                "updateAvaiable", newer, "modules", answer);
    }

    private JsonObject moduleStatus(String id, String version, String stageName) throws Exception {
        ModuleRepository.Stage stage = modules.stage(id, stageName);
        String newest = stage == null ? null : modules.newest(stage);
        if (newest == null) return obj("id", id, "status", "NOT_FOUND"); // not "OK": UpdateEngine skips it
        File full = modules.full(stage, newest);
        Map<String, Object> meta = ModuleRepository.metadata(full);
        byte[] bytes = Files.readAllBytes(full.toPath());
        JsonObject out = obj("id", id, "status", "OK", "version", newest, "stage", stage.name(),
                "checksum", ModuleRepository.sha1(bytes), "fileSize", bytes.length, "test", false, "validation", false,
                "contentRevision", meta.get("CONTENT_REVISION") instanceof Number n ? n.intValue() : 0);
        String[][] dates = {{"dbDate", "DB_DATE"}, {"revisionDate", "CONTENT_REVISION_DATE"}, {"displayDate", "DB_DISPLAY_DATE"}};
        for (String[] d : dates) {
            if (meta.get(d[1]) instanceof Number n) out.addProperty(d[0], n); // epoch ms
        }
        JsonArray files = new JsonArray();
        List<ModuleRepository.Edge> chain = ModuleRepository.isVersion(version) && stage.name().equals(stageName)
                ? modules.chain(stage, version, newest) : null;
        for (ModuleRepository.Edge edge : chain == null ? List.<ModuleRepository.Edge>of() : chain) {
            byte[] json = modules.incremental(stage, edge).json();
            files.add(obj("name", id + "_" + edge.from() + "-" + edge.to() + ".json",
                    "checksum", ModuleRepository.sha1(json), "fileSize", json.length, "version", edge.to()));
        }
        out.add("updateFiles", files);
        return out;
    }

    /** The full SQLite file, or the incremental JSON leading to this version; honours Range and If-Range. */
    private int download(HttpExchange ex, String module, String stageName, String version, boolean incremental) throws Exception {
        ModuleRepository.Stage stage = modules.stage(module, stageName);
        byte[] bytes = null;
        if (stage != null && stage.name().equals(stageName) && ModuleRepository.isVersion(version)) {
            ModuleRepository.Edge edge = incremental ? modules.edgeTo(stage, version) : null;
            File full = incremental ? null : modules.full(stage, version);
            bytes = edge != null ? modules.incremental(stage, edge).json() : full != null ? Files.readAllBytes(full.toPath()) : null;
        }
        if (bytes == null) return send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        String etag = "\"" + ModuleRepository.sha1(bytes) + "\"", downloadId = UUID.randomUUID().toString();
        issuedDownloadIds.add(downloadId);
        ex.getResponseHeaders().set("X-FK-Download-Id", downloadId);
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String type = incremental ? "application/json" : "application/octet-stream";
        String range = ex.getRequestHeaders().getFirst("Range"), ifRange = ex.getRequestHeaders().getFirst("If-Range");
        Matcher r = RANGE.matcher(range == null ? "" : range.trim());
        if (!r.matches() || (ifRange != null && !ifRange.trim().equals(etag))) {
            return chunkPauseMillis > 0 ? sendSlowly(ex, type, bytes) : send(ex, 200, type, bytes);
        }
        long start = Long.parseLong(r.group(1));
        long end = r.group(2).isEmpty() ? bytes.length - 1 : Math.min(Long.parseLong(r.group(2)), bytes.length - 1);
        if (start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            return send(ex, 416, "text/plain", NONE);
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        return send(ex, 206, type, Arrays.copyOfRange(bytes, (int) start, (int) end + 1));
    }

    /** Records the acknowledgement (its body is AcknowledgementResponse JSON); UpdateServer reads only the status. */
    private int acknowledge(HttpExchange ex, String downloadId) throws IOException {
        if (!issuedDownloadIds.contains(downloadId)) {
            return send(ex, 404, obj("status", "FAILED", "message", "unknown download id " + downloadId));
        }
        acknowledgedDownloadIds.add(downloadId);
        return send(ex, 200, obj("status", "OK"));
    }

    /** multipart/form-data with text fields and one file part (packageData), which is kept; 204 is the only success. */
    private int upload(HttpExchange ex, byte[] body) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!type.startsWith("multipart/form-data") || !b.find()) {
            return send(ex, 400, "text/plain", "multipart/form-data with a boundary expected".getBytes(StandardCharsets.UTF_8));
        }
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] zip = null;
        for (int pos = indexOf(body, delimiter, 0), next; pos >= 0; pos = next) {
            int start = pos + delimiter.length, headersEnd = indexOf(body, blank, start);
            next = indexOf(body, delimiter, start);
            if (body.length > start + 1 && body[start] == '-' && body[start + 1] == '-' || next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, end));
            if (headers.contains("filename=")) zip = content;
        }
        if (zip == null) return send(ex, 400, "text/plain", "no file part".getBytes(StandardCharsets.UTF_8));
        diagnosticZips.add(zip);
        return send(ex, 204, null, NONE);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- push registry (what AeroGearFCMPushRegistrar sends; it takes 200, 201 and 204 as success) ----

    private int push(HttpExchange ex, String method, String rest, String body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only the fixed VARIANT_ID and VARIANT_SECRET pair passes, unlike the UnifiedPush server,
        // which checks the credentials of each registered variant.
        if (auth == null || !auth.trim().equals(VARIANT_AUTH)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"AeroGear UnifiedPush Server\"");
            return send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
        }
        if (method.equals("POST") && rest.isEmpty()) {
            JsonElement parsed = JsonParser.parseString(body.isBlank() ? "{}" : body);
            JsonObject device = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            String token = string(device, "deviceToken"), oldToken = ex.getRequestHeaders().getFirst("x-ag-old-token");
            if (token == null || token.isBlank()) return send(ex, 400, "text/plain", "deviceToken missing".getBytes(StandardCharsets.UTF_8));
            if (oldToken != null && !oldToken.equals(token)) pushDevices.remove(oldToken);
            pushDevices.put(token, device);
            return send(ex, 200, device);
        } else if (method.equals("PUT") && rest.matches("/pushMessage/[^/]+")) {
            // The message id is only recorded, while the UnifiedPush server counts it toward the
            // opened-push metrics of the variant.
            pushMetrics.add(rest.substring("/pushMessage/".length()));
            return send(ex, 200, null, NONE);
        } else if (method.equals("DELETE") && rest.matches("/[^/]+")) {
            return send(ex, pushDevices.remove(rest.substring(1)) != null ? 204 : 404, null, NONE);
        }
        return send(ex, 405, "text/plain", NONE);
    }

    // ---- helpers ----

    private static String basic(String id, String secret) {
        return "Basic " + Base64.getEncoder().encodeToString((id + ":" + secret).getBytes(StandardCharsets.UTF_8));
    }

    private static String string(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int send(HttpExchange ex, int status, JsonObject body) throws IOException {
        return send(ex, status, "application/json; charset=UTF-8", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** A full download written in 1 KiB chunks with a pause after each, so that a test can act while it runs. */
    private int sendSlowly(HttpExchange ex, String type, byte[] body) throws IOException, InterruptedException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < body.length; i += 1024) {
                out.write(body, i, Math.min(1024, body.length - i));
                out.flush();
                Thread.sleep(chunkPauseMillis);
            }
        } catch (IOException e) {
            // the client went away (e.g. a cancelled download)
        }
        return 200;
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }
}
