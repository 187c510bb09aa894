// Stand-in for the platform's request parameter converter: JSON text of a parameter to the parameter's type.
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;

/**
 * Decodes request parameters whose type is an object, a collection, a map or an array: the
 * parameter holds JSON text (generic types are kept, e.g. List&lt;String&gt; from ["a","b"]).
 * Strings, numbers, booleans, characters and enums are left to Spring's own converters. An empty
 * parameter converts to null; a collection of strings also accepts comma-separated values.
 */
public class RequestParamJsonConverter implements ConditionalGenericConverter {

    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {
        return Set.of(new ConvertiblePair(String.class, Object.class),
                new ConvertiblePair(String.class, Collection.class),
                new ConvertiblePair(String.class, Map.class),
                new ConvertiblePair(String.class, Object[].class));
    }

    @Override
    public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
        Class<?> t = targetType.getType();
        return !(t.isAssignableFrom(String.class) || t.isPrimitive() || Number.class.isAssignableFrom(t)
                || t == Boolean.class || t == Character.class || Enum.class.isAssignableFrom(t)
                || (t.isArray() && t.getComponentType().isPrimitive()));
    }

    @Override
    public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
        if (source == null || ((String) source).isBlank()) {
            return null;
        }
        String text = ((String) source).trim();
        TypeDescriptor element = targetType.getElementTypeDescriptor();
        if (!text.startsWith("[") && element != null && element.getType() == String.class) {
            // A list of strings may also come the plain way, as comma-separated values
            JsonArray arr = new JsonArray();
            for (String part : text.split(",")) {
                arr.add(part.trim());
            }
            text = arr.toString();
        }
        try {
            return JSON.parse(text, targetType.getResolvableType().getType());
        } catch (JsonParseException | IllegalStateException e) {
            throw new IllegalArgumentException("Invalid JSON for a parameter of type " + targetType + ": " + e.getMessage(), e);
        }
    }
}
