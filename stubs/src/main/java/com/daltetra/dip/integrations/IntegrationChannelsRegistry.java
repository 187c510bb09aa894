// Stand-in for the platform's registry of integration channel types.
package com.daltetra.dip.integrations;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IntegrationChannelsRegistry {
    private static final Map<String, IntegrationChannel.ChannelMeta> metas = new ConcurrentHashMap<>();

    /** Registers a channel type; registering the same type again replaces it. */
    public static void register(IntegrationChannel.ChannelMeta meta) {
        metas.put(meta.getType(), meta);
    }

    /** The registered channel type, or null. */
    public static IntegrationChannel.ChannelMeta get(String type) {
        return metas.get(type);
    }
}
