/*
 * Stores app_start and app_end events for LaunchTracker, which treats a returned value of zero or
 * less as failure.
 */
package com.renvozo.library.analytics.core.provider;

import android.content.ContentValues;

interface LaunchRecorder {
    long recordLaunchEnd(boolean isCold, long stopTime, String intent, ContentValues values);

    long recordLaunchStart(boolean isCold, boolean isFirstStart, long startTime, String intent, String exposeSource, ContentValues values);
}
