/*
 * Holds a null String used as a missing-value default.
 */
package com.renvozo.library.analytics.migrate.upload;

public class Constants {
    final static String nullValue = null;
}
