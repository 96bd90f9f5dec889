/*
 * Source of the channel name; getChannel() may return null.
 */
package com.renvozo.library.eva;

import android.support.annotation.Nullable;

public interface ChannelSource {
    @Nullable
    String getChannel();
}
