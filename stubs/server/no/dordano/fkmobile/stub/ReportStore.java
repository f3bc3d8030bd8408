/*
 * Stand-in for the report server (an Elasticsearch-like API under /mobile/report), used only for
 * local runs and tests. Documents live in memory, so ReportServer reads back what it wrote.
 */
package no.dordano.fkmobile.stub;

import com.google.gson.*;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class ReportStore {

    /** Status and JSON answer of one call. */
    record Reply(int status, JsonObject body) { }

    private record Doc(String type, JsonObject source, int version) { }

    private final Map<String, Map<String, Doc>> indices = new LinkedHashMap<>();

    /** Builds a JSON object from name/value pairs (String, Number, Boolean or JsonElement values). */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement e ? e : v instanceof Number n ? new JsonPrimitive(n)
                    : v instanceof Boolean b ? new JsonPrimitive(b) : v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    /** Copies of the stored sources of one index, by id. */
    synchronized Map<String, JsonObject> documents(String index) {
        Map<String, JsonObject> result = new LinkedHashMap<>();
        indices.getOrDefault(index, Map.of()).forEach((id, doc) -> result.put(id, doc.source().deepCopy()));
        return result;
    }

    /** path is what follows /mobile/report/: _bulk, {index}/_search, {index}/{type}, {index}/{type}/{id}/_update. */
    synchronized Reply handle(String method, String path, String body) {
        String[] p = path.split("/");
        JsonObject json = body.isBlank() || p[0].equals("_bulk") ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        // Only POST is accepted, unlike Elasticsearch, which also takes GET for _search and PUT
        // for indexing.
        if (!method.equals("POST")) return error(405, "method_not_allowed", method);
        if (p.length == 1 && p[0].equals("_bulk")) return bulk(body);
        if (p.length == 2 && p[1].equals("_search")) return search(p[0], term(json));
        if (p.length == 2) return index(p[0], p[1], null, json);
        if (p.length == 4 && p[3].equals("_update")) return update(p[0], p[1], p[2], json);
        // A path {index}/{type}/{id} without _update gets 400 here, while Elasticsearch indexes a
        // document under that id.
        return error(400, "invalid_request", "unsupported path " + path);
    }

    /** Exact match on every field of the term filter ({"query":{"constant_score":{"filter":{"term":{...}}}}}). */
    private Reply search(String index, JsonObject term) {
        JsonArray hits = new JsonArray();
        indices.getOrDefault(index, Map.of()).forEach((id, doc) -> {
            // A write shows up in the very next search, whereas Elasticsearch shows it only after
            // a refresh; every match is returned, where Elasticsearch returns ten hits unless
            // asked for more.
            if (term == null || term.entrySet().stream().allMatch(e -> e.getValue().equals(doc.source().get(e.getKey())))) {
                hits.add(obj("_index", index, "_type", doc.type(), "_id", id, "_score", 1.0, "_source", doc.source().deepCopy()));
            }
        });
        return new Reply(200, obj("took", 1, "timed_out", false, "_shards", shards(),
                "hits", obj("total", hits.size(), "max_score", 1.0, "hits", hits)));
    }

    /**
     * Queries other than a constant_score term filter are not evaluated and match every document,
     * unlike Elasticsearch, which applies them.
     */
    private static JsonObject term(JsonObject query) {
        try {
            return query.getAsJsonObject("query").getAsJsonObject("constant_score").getAsJsonObject("filter").getAsJsonObject("term");
        } catch (RuntimeException e) {
            return null; // no term filter: everything matches
        }
    }

    /** Creates (id null: a new id) or replaces a document. */
    private Reply index(String index, String type, String id, JsonObject source) {
        Map<String, Doc> docs = indices.computeIfAbsent(index, k -> new LinkedHashMap<>());
        String docId = id != null ? id : UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        Doc old = docs.get(docId), doc = new Doc(type, source, old == null ? 1 : old.version() + 1);
        docs.put(docId, doc);
        return written(index, doc, docId, old == null ? "created" : "updated");
    }

    /** {"doc":{...}} is merged into the stored source; "doc_as_upsert":true creates a missing document. */
    private Reply update(String index, String type, String id, JsonObject request) {
        JsonObject partial = request.getAsJsonObject("doc");
        Doc old = indices.getOrDefault(index, Map.of()).get(id);
        if (partial == null) return error(400, "action_request_validation_exception", "doc is missing");
        if (old == null) {
            boolean upsert = request.has("doc_as_upsert") && request.get("doc_as_upsert").getAsBoolean();
            return upsert ? index(index, type, id, partial.deepCopy())
                    : error(404, "document_missing_exception", "[" + type + "][" + id + "]: document missing");
        }
        JsonObject merged = old.source().deepCopy();
        merge(merged, partial);
        if (merged.equals(old.source())) return written(index, old, id, "noop");
        Doc doc = new Doc(old.type(), merged, old.version() + 1);
        indices.get(index).put(id, doc);
        return written(index, doc, id, "updated");
    }

    private static void merge(JsonObject target, JsonObject partial) {
        for (Map.Entry<String, JsonElement> e : partial.entrySet()) {
            JsonElement current = target.get(e.getKey());
            if (current != null && current.isJsonObject() && e.getValue().isJsonObject()) {
                merge(current.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                target.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    /** Newline-delimited action/source pairs with index and update actions; one result item per action. */
    private Reply bulk(String body) {
        JsonArray items = new JsonArray();
        boolean errors = false;
        String[] lines = body.lines().filter(l -> !l.isBlank()).toArray(String[]::new);
        for (int i = 0; i < lines.length; i++) {
            JsonObject action = JsonParser.parseString(lines[i]).getAsJsonObject();
            String name = action.keySet().iterator().next();
            JsonObject m = action.getAsJsonObject(name);
            String index = m.get("_index").getAsString(), type = m.has("_type") ? m.get("_type").getAsString() : "_doc";
            String id = m.has("_id") ? m.get("_id").getAsString() : null;
            // The next line is always taken as a source, so a delete action, which has no source
            // line in Elasticsearch, would swallow the following action; create and delete get an
            // error item here.
            JsonObject source = i + 1 < lines.length ? JsonParser.parseString(lines[++i]).getAsJsonObject() : new JsonObject();
            Reply r = name.equals("index") ? index(index, type, id, source)
                    : name.equals("update") && id != null ? update(index, type, id, source)
                    : error(400, "illegal_argument_exception", "unsupported bulk action " + name);
            errors |= r.status() >= 300;
            JsonObject item = r.status() >= 300 ? obj("_index", index, "_type", type, "_id", id, "error", r.body().get("error")) : r.body();
            item.addProperty("status", r.status());
            items.add(obj(name, item));
        }
        return new Reply(200, obj("took", 1, "errors", errors, "items", items));
    }

    private static Reply written(String index, Doc doc, String id, String result) {
        return new Reply(result.equals("created") ? 201 : 200, obj("_index", index, "_type", doc.type(), "_id", id,
                "_version", doc.version(), "result", result, "created", result.equals("created"), "_shards", shards()));
    }

    private static JsonObject shards() {
        return obj("total", 1, "successful", 1, "failed", 0);
    }

    private static Reply error(int status, String type, String reason) {
        return new Reply(status, obj("error", obj("type", type, "reason", reason), "status", status));
    }
}
