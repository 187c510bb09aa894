// Stand-in for the platform's typed view over key/value settings (dku.* params).
package com.daltetra.dip.utils;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class Params {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public Params() {
    }

    public Params(Properties props) {
        for (String k : props.stringPropertyNames()) values.put(k, props.getProperty(k));
    }

    public Params(Map<String, String> map) {
        map.forEach((k, v) -> { if (k != null && v != null) values.put(k, v); });
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    public void set(String key, String value) {
        if (value == null) values.remove(key); else values.put(key, value);
    }

    /** The value, or null if not set. */
    public String getParam(String key) {
        return values.get(key);
    }

    public String getParam(String key, String defaultValue) {
        String v = values.get(key);
        return v == null ? defaultValue : v;
    }

    public String getMandatoryParam(String key) {
        String v = values.get(key);
        if (v == null) throw new IllegalArgumentException("Missing mandatory parameter: " + key);
        return v;
    }

    public boolean getBoolParam(String key, boolean defaultValue) {
        String v = values.get(key);
        return v == null || v.isBlank() ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public int getIntParam(String key, int defaultValue) {
        String v = values.get(key);
        return v == null || v.isBlank() ? defaultValue : Integer.parseInt(v.trim());
    }

    public long getLongParam(String key, long defaultValue) {
        String v = values.get(key);
        return v == null || v.isBlank() ? defaultValue : Long.parseLong(v.trim());
    }

    public double getDoubleParam(String key, double defaultValue) {
        String v = values.get(key);
        return v == null || v.isBlank() ? defaultValue : Double.parseDouble(v.trim());
    }

    public Map<String, String> asMap() {
        return Map.copyOf(values);
    }
}
