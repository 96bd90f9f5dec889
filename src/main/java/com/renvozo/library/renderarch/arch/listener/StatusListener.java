/*
 * Callback that receives events as a numeric id paired with a name.
 */
package com.renvozo.library.renderarch.arch.listener;

public interface StatusListener {

    void onEvent(int eventId, String eventName);
}
