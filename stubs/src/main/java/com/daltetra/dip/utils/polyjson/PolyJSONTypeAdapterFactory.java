// Stand-in for the platform's polymorphic JSON support: a Gson factory honouring @PolyJSON/@Mapping.
package com.daltetra.dip.utils.polyjson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes an instance of a mapped subtype with its tag as first member, and reads it back as the
 * subtype named by the tag. Works for any class that has a @PolyJSON on itself or on an ancestor
 * (superclass or interface); nested @PolyJSON levels are followed.
 */
public class PolyJSONTypeAdapterFactory implements TypeAdapterFactory {

    /** A @PolyJSON found on an ancestor, with the ancestor holding it. */
    private record Found(Class<?> base, PolyJSON ann) {}

    /** All @PolyJSON annotations on cls and its ancestors, nearest first. */
    private static List<Found> annotations(Class<?> cls) {
        List<Found> ret = new ArrayList<>();
        collect(cls, ret);
        return ret;
    }

    private static void collect(Class<?> cls, List<Found> ret) {
        if (cls == null || cls == Object.class) return;
        PolyJSON ann = cls.getDeclaredAnnotation(PolyJSON.class);
        if (ann != null && ret.stream().noneMatch(f -> f.base == cls)) ret.add(new Found(cls, ann));
        collect(cls.getSuperclass(), ret);
        for (Class<?> i : cls.getInterfaces()) collect(i, ret);
    }

    /** The tag of a class and the property holding it, or null if no ancestor maps it. */
    public static String[] tagOf(Class<?> cls) {
        for (Found f : annotations(cls)) {
            for (Mapping m : f.ann.value()) {
                if (m.value() == cls) return new String[] {f.ann.typeProperty(), m.type()};
            }
        }
        return null;
    }

    /** The most specific mapped class named by the tags in obj, starting from cls. */
    static Class<?> resolve(Class<?> cls, JsonObject obj) {
        for (int depth = 0; depth < 16; depth++) {
            Class<?> next = null;
            for (Found f : annotations(cls)) {
                JsonElement tag = obj.get(f.ann.typeProperty());
                if (tag == null || !tag.isJsonPrimitive()) continue;
                for (Mapping m : f.ann.value()) {
                    if (m.type().equals(tag.getAsString()) && m.value() != cls && cls.isAssignableFrom(m.value())) {
                        next = m.value();
                        break;
                    }
                }
                if (next != null) break;
            }
            if (next == null) return cls;
            cls = next;
        }
        return cls;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        if (raw.isEnum() || raw.isPrimitive() || raw.isArray() || Map.class.isAssignableFrom(raw)
                || Iterable.class.isAssignableFrom(raw) || annotations(raw).isEmpty()) {
            return null;
        }
        TypeAdapterFactory self = this;
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                Class<?> runtime = value.getClass();
                if (runtime != raw) {
                    // the runtime class gets its own adapter (its own tag, or a registered adapter)
                    ((TypeAdapter<Object>) gson.getAdapter(runtime)).write(out, value);
                    return;
                }
                TypeAdapter<Object> delegate = (TypeAdapter<Object>) gson.getDelegateAdapter(self, type);
                JsonElement tree = delegate.toJsonTree(value);
                String[] tag = tagOf(runtime);
                if (tag != null && tree.isJsonObject()) {
                    JsonObject withTag = new JsonObject();
                    withTag.addProperty(tag[0], tag[1]);
                    for (Map.Entry<String, JsonElement> e : tree.getAsJsonObject().entrySet()) {
                        if (!e.getKey().equals(tag[0])) withTag.add(e.getKey(), e.getValue());
                    }
                    tree = withTag;
                }
                Streams.write(tree, out);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                JsonElement tree = Streams.parse(in);
                Class<?> target = raw;
                if (tree.isJsonObject()) {
                    target = resolve(raw, tree.getAsJsonObject());
                }
                if (target.isInterface() || Modifier.isAbstract(target.getModifiers())) {
                    throw new JsonParseException("Cannot find the concrete type of " + raw.getName() + " from JSON: " + tree);
                }
                TypeAdapter<?> delegate = target == raw ? gson.getDelegateAdapter(self, type) : gson.getAdapter(target);
                return (T) delegate.fromJsonTree(tree);
            }
        }.nullSafe();
    }
}
