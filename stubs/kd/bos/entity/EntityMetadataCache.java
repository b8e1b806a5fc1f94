// Stand-in for the host platform: reads metadata/<formId>.json from the classpath.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Builds entity types from metadata/<name>.json resources on the classpath instead of from the
 * platform's deployed form metadata, and caches each type by name until reset. A name with no
 * resource gives a schemaless type that holds only id.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType t = CACHE.get(name);
        if (t == null) {
            t = load(name);
            CACHE.put(name, t);
        }
        return t;
    }

    public static synchronized void reset() {
        CACHE.clear();
    }

    /** True when the project has metadata for the form. */
    public static boolean hasMetadata(String formId) {
        return formId != null && !getDataEntityType(formId).isSchemaless();
    }

    private static MainEntityType load(String name) {
        String text = read("metadata/" + name + ".json");
        if (text == null) {
            MainEntityType t = new MainEntityType(name);
            t.properties.add(new FieldProp("id", 0, "id", null, null));
            return t;
        }
        JSONObject json = JSON.parseObject(text);
        String entity = json.getString("entity") != null ? json.getString("entity") : name;
        MainEntityType t = new MainEntityType(entity);
        t.schemaless = false;
        t.formId = json.getString("id") != null ? json.getString("id") : name;
        t.table = json.getString("table") != null ? json.getString("table") : entity;
        t.kind = json.getString("kind") != null ? json.getString("kind") : "bill";
        t.caption = json.getString("name");
        addStrings(t.plugins, json.getJSONArray("plugins"));
        addMap(t.controls, json.getJSONObject("controls"));
        addMap(t.operations, json.getJSONObject("operations"));
        JSONObject list = json.getJSONObject("list");
        if (list != null) {
            addStrings(t.listPlugins, list.getJSONArray("plugins"));
            addStrings(t.listColumns, list.getJSONArray("columns"));
            addMap(t.listOperations, list.getJSONObject("operations"));
        }
        Map<String, Object> fields = new java.util.LinkedHashMap<>();
        fields.put("id", fieldJson("id", null, null));
        if (t.isBill()) {
            fields.put("billno", fieldJson("text", null, null));
            fields.put("billstatus", fieldJson("combo", null, "A"));
            fields.put("createtime", fieldJson("date", null, null));
            fields.put("creator", fieldJson("basedata", "bos_user", null));
        }
        JSONObject declared = json.getJSONObject("fields");
        if (declared != null) {
            fields.putAll(declared);
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            JSONObject f = (JSONObject) e.getValue();
            String type = f.getString("type") == null ? "text" : f.getString("type");
            int ord = t.properties.size();
            if ("basedata".equals(type)) {
                t.properties.add(new BasedataProp(e.getKey(), ord, f.getString("entity"), f.get("default")));
                t.properties.add(new FieldProp(e.getKey() + "_id", ord + 1, "key", f.getString("entity"), null));
            } else if ("mulbasedata".equals(type)) {
                t.properties.add(new MulBasedataProp(e.getKey(), ord, f.getString("entity")));
            } else {
                t.properties.add(new FieldProp(e.getKey(), ord, type, null, f.get("default")));
            }
        }
        return t;
    }

    private static JSONObject fieldJson(String type, String entity, Object def) {
        JSONObject o = new JSONObject();
        o.put("type", type);
        if (entity != null) {
            o.put("entity", entity);
        }
        if (def != null) {
            o.put("default", def);
        }
        return o;
    }

    private static void addStrings(java.util.List<String> to, JSONArray from) {
        if (from != null) {
            for (Object o : from) {
                to.add(String.valueOf(o));
            }
        }
    }

    private static void addMap(Map<String, String> to, JSONObject from) {
        if (from != null) {
            for (Map.Entry<String, Object> e : from.entrySet()) {
                to.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
    }

    private static String read(String path) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = EntityMetadataCache.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }
}
