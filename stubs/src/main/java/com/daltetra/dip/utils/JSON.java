// Stand-in for the platform's JSON helper: Gson-based parse and serialize, file I/O, JsonBuilder.
package com.daltetra.dip.utils;

import com.daltetra.dip.utils.polyjson.PolyJSONTypeAdapterFactory;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class JSON {
    /** Field left out of what is written to files (still part of API payloads). */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface FileTransient {
    }

    /** Serializer and deserializer in one, for registerAdapter. */
    public interface Adapter<T> extends JsonSerializer<T>, JsonDeserializer<T> {
    }

    /** Concrete list type, for deserializing a list of strings from a context. */
    public static class StringList extends ArrayList<String> {
        private static final long serialVersionUID = 1L;
    }

    private static final Map<Type, Object> adapters = new LinkedHashMap<>();
    private static volatile Gson gson, prettyGson, fileGson, filePrettyGson;

    static {
        rebuild();
    }

    private static GsonBuilder builder(boolean pretty, boolean forFile) {
        GsonBuilder b = new GsonBuilder()
                .disableHtmlEscaping()
                .serializeSpecialFloatingPointValues()
                .registerTypeAdapterFactory(new PolyJSONTypeAdapterFactory())
                // an exception inside an answer (e.g. a per-item failure) is written as the error answers are
                .registerTypeHierarchyAdapter(Throwable.class, (JsonSerializer<Throwable>) (e, type, ctx) ->
                        ctx.serialize(new com.daltetra.common.server.SerializedError(e, false)));
        if (pretty) b.setPrettyPrinting();
        if (forFile) {
            b.addSerializationExclusionStrategy(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getAnnotation(FileTransient.class) != null;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            });
        }
        for (Map.Entry<Type, Object> e : adapters.entrySet()) {
            b.registerTypeAdapter(e.getKey(), e.getValue());
        }
        return b;
    }

    private static synchronized void rebuild() {
        gson = builder(false, false).create();
        prettyGson = builder(true, false).create();
        fileGson = builder(false, true).create();
        filePrettyGson = builder(true, true).create();
    }

    /**
     * Registers a Gson serializer / deserializer / TypeAdapter for a type; every later
     * serialization through this class uses it.
     */
    public static synchronized void registerAdapter(Type type, Object adapter) {
        adapters.put(type, adapter);
        rebuild();
    }

    public static Gson getGson() {
        return gson;
    }

    /* ---------------- serialization ---------------- */

    public static String json(Object o) {
        return gson.toJson(o);
    }

    public static String json(Object o, Type type) {
        return gson.toJson(o, type);
    }

    public static String pretty(Object o) {
        return prettyGson.toJson(o);
    }

    /** For log messages: never throws. */
    public static String log(Object o) {
        try {
            return gson.toJson(o);
        } catch (Exception e) {
            return String.valueOf(o) + " (not serializable: " + e.getMessage() + ")";
        }
    }

    public static String prettyLog(Object o) {
        try {
            return prettyGson.toJson(o);
        } catch (Exception e) {
            return String.valueOf(o) + " (not serializable: " + e.getMessage() + ")";
        }
    }

    public static String forFile(Object o) {
        return filePrettyGson.toJson(o);
    }

    public static String forFileNonPretty(Object o) {
        return fileGson.toJson(o);
    }

    public static JsonElement toJsonElement(Object o) {
        return o == null ? JsonNull.INSTANCE : gson.toJsonTree(o);
    }

    public static JsonObject toJsonObject(Object o) {
        return gson.toJsonTree(o).getAsJsonObject();
    }

    public static JsonArray toJsonArray(Collection<?> elements) {
        return gson.toJsonTree(elements).getAsJsonArray();
    }

    /** The PolyJSON tag of an object's class, or null if no @PolyJSON maps it. */
    public static String getType(Object o) {
        String[] tag = PolyJSONTypeAdapterFactory.tagOf(o.getClass());
        return tag == null ? null : tag[1];
    }

    /* ---------------- parsing ---------------- */

    public static <T> T parse(String s, Class<T> clazz) {
        return gson.fromJson(s, clazz);
    }

    public static <T> T parse(String s, Type type) {
        return gson.fromJson(s, type);
    }

    public static <T> T parse(String s, TypeToken<T> type) {
        return gson.fromJson(s, type.getType());
    }

    public static <T> T parse(JsonElement e, Class<T> clazz) {
        return gson.fromJson(e, clazz);
    }

    public static <T> T parse(JsonElement e, Type type) {
        return gson.fromJson(e, type);
    }

    public static <T> T parse(JsonElement e, TypeToken<T> type) {
        return gson.fromJson(e, type.getType());
    }

    public static <T> T parse(InputStream in, Class<T> clazz) throws IOException {
        return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), clazz);
    }

    public static <T> T parse(InputStream in, Type type) throws IOException {
        return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), type);
    }

    public static JsonElement parse(String s) {
        return JsonParser.parseString(s);
    }

    /* ---------------- files ---------------- */

    public static <T> T parseFile(File f, Class<T> clazz) throws IOException {
        return parse(readFile(f), clazz);
    }

    public static <T> T parseFile(File f, Type type) throws IOException {
        return parse(readFile(f), type);
    }

    public static <T> T parseFile(File f, TypeToken<T> type) throws IOException {
        return parse(readFile(f), type.getType());
    }

    private static String readFile(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Writes the object, pretty-printed, into the file (parent folders are created). */
    public static void prettyToFile(Object o, File f) throws IOException {
        writeFile(filePrettyGson.toJson(o), f);
    }

    public static void toFile(Object o, File f) throws IOException {
        writeFile(fileGson.toJson(o), f);
    }

    private static void writeFile(String content, File f) throws IOException {
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /* ---------------- copies and comparison ---------------- */

    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T o) {
        if (o == null) return null;
        return (T) gson.fromJson(gson.toJsonTree(o), o.getClass());
    }

    public static <T> T deepCopy(T o, TypeToken<T> type) {
        if (o == null) return null;
        return gson.fromJson(gson.toJsonTree(o, type.getType()), type.getType());
    }

    /** Deep copy where the named top-level members are left out (so they get their defaults). */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopyExcept(T o, String... excludedMembers) {
        if (o == null) return null;
        JsonElement tree = gson.toJsonTree(o);
        if (tree.isJsonObject()) {
            for (String m : excludedMembers) tree.getAsJsonObject().remove(m);
        }
        return (T) gson.fromJson(tree, o.getClass());
    }

    /** True if both objects serialize to the same JSON tree. */
    public static boolean jsonEquals(Object a, Object b) {
        return Objects.equals(toJsonElement(a), toJsonElement(b));
    }

    /* ---------------- building ---------------- */

    public static JsonBuilder kv(String key, Object value) {
        return new JsonBuilder().kv(key, value);
    }

    /** Fluent builder of a JsonObject. */
    public static class JsonBuilder {
        private final JsonObject obj;

        public JsonBuilder() {
            this(new JsonObject());
        }

        public JsonBuilder(JsonObject obj) {
            this.obj = obj;
        }

        public JsonBuilder kv(String key, Object value) {
            if (value == null) {
                obj.add(key, JsonNull.INSTANCE);
            } else if (value instanceof JsonElement je) {
                obj.add(key, je);
            } else if (value instanceof JsonBuilder jb) {
                obj.add(key, jb.get());
            } else if (value instanceof String s) {
                obj.addProperty(key, s);
            } else if (value instanceof Number n) {
                obj.addProperty(key, n);
            } else if (value instanceof Boolean bo) {
                obj.addProperty(key, bo);
            } else if (value instanceof Character c) {
                obj.addProperty(key, c);
            } else {
                obj.add(key, gson.toJsonTree(value));
            }
            return this;
        }

        public JsonBuilder with(String key, Object value) {
            return kv(key, value);
        }

        public JsonObject get() {
            return obj;
        }

        public String json() {
            return JSON.json(obj);
        }

        @Override
        public String toString() {
            return json();
        }
    }
}
