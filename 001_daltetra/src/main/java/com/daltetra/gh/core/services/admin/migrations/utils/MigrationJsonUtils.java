/*
 * Reads typed values out of nested Gson trees by following a chain of object keys. getSubpath does
 * the walk, and the typed getters only check and convert the element it finds. A missing key, a
 * non-object step or a wrong leaf type gives an empty Optional or the default rather than an
 * exception.
 */
package com.daltetra.gh.core.services.admin.migrations.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;

import org.apache.commons.lang.math.NumberUtils;

public class MigrationJsonUtils {

    public static Optional<JsonObject> getObjectSubpath(JsonElement element, String ... path) {
        return getSubpath(element, path).filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject);
    }

    public static Optional<JsonArray> getArraySubpath(JsonElement element, String ... path) {
        return getSubpath(element, path).filter(JsonElement::isJsonArray).map(JsonElement::getAsJsonArray);
    }

    public static Optional<String> getStringSubpath(JsonElement element, String ... path) {
        return getSubpath(element, path).filter(JsonElement::isJsonPrimitive).map(JsonElement::getAsString);
    }

    /**
     * Only a real JSON boolean counts; the string "true" or a number falls back to defaultIfNull.
     */
    public static boolean getUnboxedBooleanSubpath(JsonElement element, boolean defaultIfNull, String ... path) {
        return getSubpath(element, path)
                               .filter(JsonElement::isJsonPrimitive)
                               .filter(p -> p.getAsJsonPrimitive().isBoolean())
                               .map(JsonElement::getAsBoolean).orElse(defaultIfNull);
    }

    /**
     * Accepts both JSON numbers and numeric strings: "42" gives 42 through NumberUtils, a
     * fractional value such as 1.9 loses its fraction to give 1, and non-numeric text gives empty.
     */
    public static Optional<Long> getLongSubpath(JsonElement element, String ... path) {
        return getSubpath(element, path)
                               .filter(JsonElement::isJsonPrimitive)
                               .filter(primitiveElement -> NumberUtils.isNumber(primitiveElement.getAsString()))
                               .map(p -> p.getAsJsonPrimitive().isNumber()
                                       ? p.getAsLong()
                                       : NumberUtils.createNumber(p.getAsString()).longValue());
    }

    /**
     * Each key steps one level down only while the current element is a JsonObject. An empty path
     * returns the element itself. A key holding JSON null yields a JsonNull element, which every
     * typed getter then rejects.
     */
    public static Optional<JsonElement> getSubpath(JsonElement element, String ... path) {
        Optional<JsonElement> oElement = Optional.ofNullable(element);

        for (String subPath : path) {
            oElement = oElement.filter(JsonElement::isJsonObject)
                        .map(JsonElement::getAsJsonObject)
                        .map(o -> o.get(subPath));
        }

        return oElement;
    }
}
