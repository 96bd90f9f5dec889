/*
 * Lets a buffering scheduler hand its queued tasks over to a real TaskScheduler.
 */
package com.renvozo.library.analytics.sdk.thread;

interface Attachable {
    void attach(TaskScheduler delegate);
}
