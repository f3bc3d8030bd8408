/*
 * Stand-in for the update server's module storage, used only for local runs and tests. Reads the
 * module files of a data folder (layout: stubs/data/README.md), builds SQLite files with
 * sqlite-jdbc and applies incremental JSON files the way the plugin's QueryCreator and
 * IncrementalUpdater do, to derive newer databases and the row checksums the plugin verifies.
 */
package no.dordano.fkmobile.stub;

import com.google.gson.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.sql.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

/**
 * Serves module databases from a data folder. stage lists one stage's files as full versions (a
 * .db is preferred over a .sql) and as incremental edges, both capped by setMaxVersion; newest,
 * buildable and chain search those edges upwards. full returns a .db file as it is, or builds one
 * from .sql or through incremental into the temp cache, keyed by the stage stamp so that an edited
 * file gets rebuilt. incremental copies the base database, applies every operation in one
 * transaction, then adds id, versions, missing METADATA values and row checksums to the served
 * JSON. full and incremental call each other and share the cache under the object's lock.
 */
final class ModuleRepository {

    static final String DEFAULT_STAGE = "PRODUCTION";
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]+");
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*");
    private static final Pattern INCREMENTAL = Pattern.compile("(\\d+(?:\\.\\d+)*)-(\\d+(?:\\.\\d+)*)\\.json");

    /** One incremental file: it takes a database from version {@code from} to version {@code to}. */
    record Edge(String from, String to, File file) { }

    /** An incremental file as served (header and row checksums filled in) plus the database it yields. */
    record Incremental(byte[] json, File db) { }

    /** The files of one module stage, listed fresh on every request; stamp changes when a file does. */
    record Stage(String module, String name, Map<String, File> fulls, List<Edge> edges, String stamp) { }

    private final File dataDir;
    final File cacheDir;
    private final Map<String, String> maxVersions = new ConcurrentHashMap<>();
    private final Map<String, Object> cache = new HashMap<>();

    ModuleRepository(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.cacheDir = Files.createTempDirectory("fk-stub-cache").toFile();
    }

    void setMaxVersion(String module, String version) {
        if (version == null) maxVersions.remove(module); else maxVersions.put(module, version);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]));
            if (c != 0) return c;
        }
        return Integer.compare(x.length, y.length);
    }

    static boolean isVersion(String s) {
        return s != null && VERSION.matcher(s).matches();
    }

    /** The requested stage folder if it exists, else PRODUCTION, else the first by name; null if unknown. */
    Stage stage(String module, String requested) {
        if (module == null || !NAME.matcher(module).matches()) return null;
        File dir = new File(dataDir, module);
        String[] names = dir.list((d, n) -> new File(d, n).isDirectory() && NAME.matcher(n).matches());
        if (names == null || names.length == 0) return null;
        Arrays.sort(names);
        List<String> list = Arrays.asList(names);
        String chosen = list.contains(requested) ? requested : list.contains(DEFAULT_STAGE) ? DEFAULT_STAGE : names[0];
        String cap = maxVersions.get(module);
        Map<String, File> fulls = new TreeMap<>(ModuleRepository::compareVersions);
        List<Edge> edges = new ArrayList<>();
        StringBuilder stamp = new StringBuilder();
        File[] files = new File(dir, chosen).listFiles(File::isFile);
        Arrays.sort(files);
        for (File f : files) {
            String n = f.getName(), full = n.replaceFirst("\\.(sql|db)$", "");
            stamp.append(n).append(':').append(f.lastModified()).append(':').append(f.length()).append(';');
            Matcher m = INCREMENTAL.matcher(n);
            if (m.matches() && compareVersions(m.group(1), m.group(2)) < 0 && (cap == null || compareVersions(m.group(2), cap) <= 0)) {
                edges.add(new Edge(m.group(1), m.group(2), f));
            } else if (!full.equals(n) && isVersion(full) && (cap == null || compareVersions(full, cap) <= 0)
                    && (n.endsWith(".db") || !fulls.containsKey(full))) { // a .db wins over a .sql
                fulls.put(full, f);
            }
        }
        return new Stage(module, chosen, fulls, edges, stamp.toString());
    }

    /** The newest version that can be served as a full database, or null. */
    String newest(Stage stage) {
        List<String> candidates = new ArrayList<>(stage.fulls().keySet());
        stage.edges().forEach(e -> candidates.add(e.to()));
        return candidates.stream().filter(v -> buildable(stage, v))
                .max(ModuleRepository::compareVersions).orElse(null);
    }

    private boolean buildable(Stage stage, String version) { // edges only go upwards, so this ends
        return stage.fulls().containsKey(version)
                || stage.edges().stream().anyMatch(e -> e.to().equals(version) && buildable(stage, e.from()));
    }

    /** A chain of incremental files between two versions (largest steps first): empty if equal, null if none. */
    List<Edge> chain(Stage stage, String from, String to) {
        if (from.equals(to)) return new ArrayList<>();
        for (Edge e : stage.edges().stream().sorted((a, b) -> compareVersions(b.to(), a.to())).toList()) {
            List<Edge> rest = e.from().equals(from) ? chain(stage, e.to(), to) : null;
            if (rest != null) {
                rest.add(0, e);
                return rest;
            }
        }
        return null;
    }

    Edge edgeTo(Stage stage, String to) {
        return stage.edges().stream().filter(e -> e.to().equals(to)).findFirst().orElse(null);
    }

    /** The full SQLite file of a version (built from .sql or derived and cached when needed), or null. */
    synchronized File full(Stage stage, String version) throws IOException, SQLException {
        File source = stage.fulls().get(version);
        if (source != null && source.getName().endsWith(".db")) return source;
        String key = stage.module() + "/" + stage.name() + "/" + version + "#" + stage.stamp();
        File db = (File) cache.get(key);
        if (db != null && db.isFile()) return db;
        if (source != null) {
            db = new File(cacheDir, stage.module() + "_" + version + "_" + Math.abs(key.hashCode()) + ".db");
            Files.deleteIfExists(db.toPath());
            try (Connection c = open(db); Statement s = c.createStatement()) {
                s.executeUpdate(Files.readString(source.toPath(), StandardCharsets.UTF_8));
            }
        } else {
            Edge edge = stage.edges().stream().filter(e -> e.to().equals(version) && buildable(stage, e.from())).findFirst().orElse(null);
            if (edge == null) return null;
            db = incremental(stage, edge).db();
        }
        cache.put(key, db);
        return db;
    }

    /** Applies an incremental file to a copy of its base database; the JSON is served with id, baseVersion and
     *  version from the file name, contentRevision/dates from the new METADATA if missing, and row checksums added. */
    synchronized Incremental incremental(Stage stage, Edge edge) throws IOException, SQLException {
        String key = stage.module() + "/" + stage.name() + "/" + edge.file().getName() + "#" + stage.stamp();
        Incremental cached = (Incremental) cache.get(key);
        if (cached != null) return cached;
        File base = full(stage, edge.from());
        if (base == null) throw new IllegalStateException("No base database " + edge.from() + " for " + edge.file());
        File db = new File(cacheDir, stage.module() + "_" + edge.from() + "-" + edge.to() + "_" + Math.abs(key.hashCode()) + ".db");
        Files.copy(base.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        JsonObject json = JsonParser.parseString(Files.readString(edge.file().toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        try (Connection c = open(db)) {
            c.setAutoCommit(false);
            for (JsonElement t : json.getAsJsonArray("tables")) {
                for (JsonElement op : t.getAsJsonObject().getAsJsonArray("operations")) {
                    apply(c, t.getAsJsonObject(), op.getAsJsonObject());
                }
            }
            c.commit();
        }
        Map<String, Object> meta = metadata(db);
        if (!edge.to().equals(meta.get("DB_VERSION"))) {
            System.out.println("[stub] WARNING: " + edge.file() + " leaves METADATA.DB_VERSION=" + meta.get("DB_VERSION"));
        }
        json.addProperty("id", stage.module());
        json.addProperty("baseVersion", edge.from());
        json.addProperty("version", edge.to());
        String[][] fill = {{"contentRevision", "CONTENT_REVISION"}, {"dbDate", "DB_DATE"},
                {"revisionDate", "CONTENT_REVISION_DATE"}, {"displayDate", "DB_DISPLAY_DATE"}};
        for (String[] f : fill) {
            if (!json.has(f[0]) && meta.get(f[1]) instanceof Number n) json.addProperty(f[0], n);
        }
        cached = new Incremental(new Gson().toJson(json).getBytes(StandardCharsets.UTF_8), db);
        cache.put(key, cached);
        return cached;
    }

    /** Mirrors QueryCreator: one INSERT/UPDATE/DELETE, then (INSERT/UPDATE) the row checksum. */
    private static void apply(Connection c, JsonObject table, JsonObject op) throws SQLException {
        String name = table.get("name").getAsString(), type = op.get("type").getAsString();
        List<String> columns = strings(table.getAsJsonArray("columns"));
        List<String> pk = strings(table.getAsJsonArray("primaryKeyColumns"));
        JsonArray data = op.getAsJsonArray("data");
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>(), pkValues = new ArrayList<>();
        if (type.equals("INSERT")) {
            StringJoiner cols = new StringJoiner(", "), values = new StringJoiner(", ");
            for (int i = 0; i < columns.size(); i++) {
                Object v = value(data.get(i));
                cols.add(quote(columns.get(i)));
                values.add(v == null ? "null" : "?");
                if (v != null) params.add(v);
                if (pk.contains(columns.get(i))) pkValues.add(v);
            }
            sql.append("INSERT INTO ").append(quote(name)).append(" (").append(cols).append(") VALUES (").append(values).append(")");
        } else if (type.equals("UPDATE") || type.equals("DELETE")) {
            List<String> opColumns = type.equals("UPDATE") ? strings(op.getAsJsonArray("columns")) : List.of();
            StringJoiner set = new StringJoiner(", ");
            for (int i = 0; i < opColumns.size(); i++) {
                String col = quote(opColumns.get(i));
                JsonElement d = data.get(i);
                Object v = d.isJsonObject() ? null : value(d);
                set.add(col + " = " + (d.isJsonObject() ? diffUpdate(col, d.getAsJsonObject().getAsJsonArray("entries"))
                        : v == null ? "null" : "?"));
                if (v != null) params.add(v);
            }
            sql.append(type.equals("UPDATE") ? "UPDATE " + quote(name) + " SET " + set : "DELETE FROM " + quote(name));
            JsonArray pkJson = op.getAsJsonArray("pkColumnValues");
            for (int i = 0; i < pk.size(); i++) {
                sql.append(i == 0 ? " WHERE " : " AND ").append(quote(pk.get(i))).append(" = ?");
                pkValues.add(value(pkJson.get(i)));
                params.add(value(pkJson.get(i)));
            }
        } else {
            throw new IllegalArgumentException("Unknown operation type: " + type);
        }
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            // Numbers are bound as doubles like the plugin does; INTEGER column affinity stores whole ones as integers.
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            ps.executeUpdate();
        }
        if (type.equals("DELETE")) return; // the plugin has no row content for a DELETE, so no checksum
        String sum = rowChecksum(c, name, columns, pk, pkValues);
        if (!op.has("checksum")) {
            op.addProperty("checksum", sum);
        } else if (!op.get("checksum").getAsString().equalsIgnoreCase(sum)) {
            System.out.println("[stub] WARNING: data checksum of a row in " + name + " differs from computed " + sum);
        }
    }

    /** SHA-1 of the row content as IncrementalUpdater.collectRowContent builds it. */
    private static String rowChecksum(Connection c, String table, List<String> columns, List<String> pk,
                                      List<Object> pkValues) throws SQLException {
        StringJoiner select = new StringJoiner(", ", "SELECT ", " FROM " + quote(table));
        columns.forEach(col -> select.add("typeof(" + quote(col) + "), " + quote(col)));
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "");
        pk.forEach(col -> where.add(quote(col) + " = ?"));
        try (PreparedStatement ps = c.prepareStatement(select + where.toString())) {
            for (int i = 0; i < pkValues.size(); i++) ps.setString(i + 1, pkValues.get(i) == null ? null : pkValues.get(i).toString());
            StringBuilder content = new StringBuilder();
            int rows = 0;
            try (ResultSet rs = ps.executeQuery()) {
                for (; rs.next(); rows++) {
                    for (int i = 0; i < columns.size(); i++) {
                        switch (rs.getString(2 * i + 1)) {
                            case "null" -> content.append("null");
                            case "integer" -> content.append(rs.getLong(2 * i + 2));
                            case "real" -> content.append(Double.doubleToLongBits(rs.getDouble(2 * i + 2)));
                            case "text" -> content.append(rs.getString(2 * i + 2));
                            default -> content.append(new String(rs.getBytes(2 * i + 2), StandardCharsets.UTF_8));
                        }
                    }
                }
            }
            if (rows != 1) throw new IllegalStateException("Select after operation on " + table + " found " + rows + " rows");
            return sha1(content.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The same SQL expression as QueryCreator.diffUpdate. */
    private static String diffUpdate(String column, JsonArray entries) {
        StringBuilder sb = new StringBuilder();
        int copyToken = 1;
        for (JsonElement e : entries) {
            JsonObject diff = e.getAsJsonObject();
            int copyLength = diff.get("startIndex").getAsInt() + 1 - copyToken;
            String modification = diff.get("modification").getAsString();
            if (copyLength != 0) sb.append(" || substr(").append(column).append(",").append(copyToken).append(",").append(copyLength).append(")");
            if (!modification.isEmpty()) sb.append(" || '").append(modification.replace("'", "''")).append("'");
            copyToken = diff.get("endIndex").getAsInt() + 1;
        }
        return sb.append(" || substr(").append(column).append(",").append(copyToken).append(")").substring(4);
    }

    private static String quote(String name) {
        StringJoiner sj = new StringJoiner(".");
        for (String part : name.split("\\.", -1)) sj.add('"' + part.replace("\"", "\"\"") + '"');
        return sj.toString();
    }

    /** A JSON value as Gson hands it to the plugin inside a List<Object>: null, String, Double or Boolean. */
    private static Object value(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isNumber() ? (Object) p.getAsDouble() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
    }

    private static List<String> strings(JsonArray array) {
        return array.asList().stream().map(JsonElement::getAsString).toList();
    }

    /** The first METADATA row by column name; *DATE* columns as epoch ms (read like Metadata.entityFromCursor). */
    static Map<String, Object> metadata(File db) throws SQLException {
        Map<String, Object> result = new HashMap<>();
        try (Connection c = open(db); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT * FROM METADATA LIMIT 1")) {
            if (!rs.next()) return result;
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                String col = rs.getMetaData().getColumnName(i).toUpperCase();
                Object v = rs.getObject(i);
                if (col.contains("DATE") && v != null) {
                    try { // "yyyy-MM-dd HH:mm:ss[.SSS]", local time
                        v = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").parse(v.toString().split("\\.")[0].replace("-", ".")).getTime();
                    } catch (java.text.ParseException e) {
                        System.out.println("[stub] WARNING: METADATA." + col + " not in yyyy-MM-dd HH:mm:ss form: " + v);
                        v = null;
                    }
                }
                result.put(col, v);
            }
        }
        return result;
    }

    private static Connection open(File db) throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
    }

    static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
