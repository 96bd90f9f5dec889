package com.renvozo.library.eva;

/**
 * Base of the channel sources; the channel value itself comes from the subclass.
 */
abstract class AbstractChannelSource implements ChannelSource {
}
