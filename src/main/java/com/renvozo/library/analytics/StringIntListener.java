/*
 * Callback taking a string and an int; MainClient passes GID and status.
 */
package com.renvozo.library.analytics;

public interface StringIntListener {
    void onValue(String result, int count);
}
