/*
 * Picks the update-document address from the default locale and a test flag. Chinese language with
 * country CN gets the main feed, Chinese with any other country gets a second Chinese feed, and
 * every other language gets the English feed. Each feed has a test variant and a production
 * variant.
 */
package com.renvozo.boxxcam.pull;

import com.renvozo.boxxcam.config.ApplicationConfigure;

import java.util.Locale;

public class UpdateUrls {
    /**
     * Read once when the class loads; a later change to the configuration does not affect the
     * chosen address.
     */
    private static final boolean isTestEnv = ApplicationConfigure.getInstance().isTestConfig();

    public static String getUpdateUrl() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if (language.equals(Locale.CHINA.getLanguage())) {
            if (country.equals(Locale.CHINA.getCountry())) {
                return isTestEnv ? "https://test.update.example/app/update/android_test.json"
                        : "https://update.example/app/update/android.json";
            } else {
                return isTestEnv ? "https://test.update.example/app/update/android_tw_test.json"
                        : "https://update.example/app/update/android_tw.json";
            }
        } else {
            return isTestEnv ? "https://test.update.example/app/update/android_en_test.json"
                    : "https://update.example/app/update/android_en.json";
        }
    }
}
