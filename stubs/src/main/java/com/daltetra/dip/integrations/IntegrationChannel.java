// Stand-in for the platform's integration channel: an id, a channel type and a configuration typed after the registered channel type.
package com.daltetra.dip.integrations;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * JSON: {"id": ..., "type": ..., "configuration": {...}}. The configuration is read as the class
 * registered for the type in {@link IntegrationChannelsRegistry}; for an unregistered type it stays
 * raw JSON.
 */
@JsonAdapter(IntegrationChannel.Adapter.class)
public class IntegrationChannel {
    public String id;
    public String type;
    private IntegrationChannelConfiguration configuration;

    public String getId() {
        return id;
    }

    public IntegrationChannelConfiguration getConfiguration() {
        // a type registered after this channel was read: type the configuration now
        ChannelMeta meta = type == null ? null : IntegrationChannelsRegistry.get(type);
        if (configuration instanceof RawConfiguration && meta != null) {
            configuration = Adapter.GSON.fromJson(((RawConfiguration) configuration).json, meta.getConfigurationClass());
        }
        return configuration;
    }

    public <T extends IntegrationChannelConfiguration> T getConfigurationAs(Class<T> clazz) {
        if (clazz.isInstance(configuration)) {
            return clazz.cast(configuration);
        }
        JsonElement raw = configuration instanceof RawConfiguration ? ((RawConfiguration) configuration).json : Adapter.GSON.toJsonTree(configuration);
        return Adapter.GSON.fromJson(raw, clazz);
    }

    /** What a channel type is: its name and the class of its configuration. */
    public static class ChannelMeta {
        private final String type;
        private final Class<? extends IntegrationChannelConfiguration> configurationClass;

        public ChannelMeta(String type, Class<? extends IntegrationChannelConfiguration> configurationClass) {
            this.type = type;
            this.configurationClass = configurationClass;
        }

        public String getType() {
            return type;
        }

        public Class<? extends IntegrationChannelConfiguration> getConfigurationClass() {
            return configurationClass;
        }
    }

    public abstract static class IntegrationChannelConfiguration {
        /** Encrypts the secret fields that are still in clear text. */
        public void encryptFields(PasswordEncryptionService encryptionService) {
        }

        /** Encrypts value unless it is blank or already encrypted. */
        protected static String encryptIfClear(PasswordEncryptionService encryptionService, String value) {
            if (value == null || value.isEmpty() || encryptionService.isEncrypted(value)) {
                return value;
            }
            return encryptionService.encrypt(value);
        }
    }

    /** Configuration of a channel type that is not registered. */
    static class RawConfiguration extends IntegrationChannelConfiguration {
        final JsonElement json;

        RawConfiguration(JsonElement json) {
            this.json = json;
        }
    }

    static class Adapter implements JsonSerializer<IntegrationChannel>, JsonDeserializer<IntegrationChannel> {
        static final com.google.gson.Gson GSON = new com.google.gson.Gson();

        @Override
        public IntegrationChannel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject o = json.getAsJsonObject();
            IntegrationChannel ch = new IntegrationChannel();
            ch.id = o.has("id") && !o.get("id").isJsonNull() ? o.get("id").getAsString() : null;
            ch.type = o.has("type") && !o.get("type").isJsonNull() ? o.get("type").getAsString() : null;
            JsonElement conf = o.has("configuration") ? o.get("configuration") : new JsonObject();
            ChannelMeta meta = ch.type == null ? null : IntegrationChannelsRegistry.get(ch.type);
            ch.configuration = meta == null ? new RawConfiguration(conf) : context.deserialize(conf, meta.getConfigurationClass());
            return ch;
        }

        @Override
        public JsonElement serialize(IntegrationChannel src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject o = new JsonObject();
            o.addProperty("id", src.id);
            o.addProperty("type", src.type);
            if (src.configuration instanceof RawConfiguration) {
                o.add("configuration", ((RawConfiguration) src.configuration).json);
            } else if (src.configuration != null) {
                o.add("configuration", context.serialize(src.configuration));
            }
            return o;
        }
    }
}
