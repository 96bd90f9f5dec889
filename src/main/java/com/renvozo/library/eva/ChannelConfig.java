/*
 * ChannelSource backed by a loaded config map, exposing the value stored under "channel".
 */
package com.renvozo.library.eva;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

class ChannelConfig extends AbstractChannelSource {

    private final Map<String, Object> config;
    private final String channel;

    ChannelConfig(@NonNull Map<String, Object> config) {
        this.config = config;
        // Read once here; a non-String value fails the cast at construction, and a missing key
        // yields null.
        this.channel = (String) config.get("channel");
    }

    @Nullable
    @Override
    public String getChannel() {
        return channel;
    }
}
