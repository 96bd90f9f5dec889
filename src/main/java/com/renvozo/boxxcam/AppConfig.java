/*
 * Exposes a single debug flag, fixed to true when the class loads.
 */
package com.renvozo.boxxcam;

public final class AppConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
