package com.renvozo.library.gdprsdk;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Decides whether the app falls under GDPR using the SIM operator's country code or the default
 * locale's country. Both lists are public and mutable, so callers can change them at runtime.
 */
public class GDPRManager {

    /**
     * European Community Member Countries
     */
    public static List<String> GDPR_COUNTRY_CODES = Arrays.asList(
            "AT",    // Austria
            "IT",    // Italy
            "BE",    // Belgium
            "BG",    // Bulgaria
            "LV",    // Latvia
            "LT",    // Lithuania
            "HR",    // Croatia
            "LU",    // Luxembourg
            "CY",    // Cyprus
            "MT",    // Malta
            "CZ",    // Czech Republic
            "CS",
            "NL",    // Netherlands
            "DK",    // Denmark
            "PL",    // Poland
            "EE",    // Estonia
            "PT",    // Portugal
            "FI",    // Finland
            "SF",    // Finland alternate
            "RO",    // Romania
            "SK",    // Slovakia
            "FR",    // France
            "DE",    // Germany
            "SI",    // Slovenia
            "GR",    // Greece
            "ES",    // Spain
            "HU",    // Hungary
            "SE",    // Sweden
            "IE",    // Ireland
            "GB",    // United Kingdom
            "GF"     // French Guiana
    );

    /**
     * Mobile country codes for the same region, matched against the first three digits of the SIM
     * operator string. Some entries cover overseas territories that are absent from the country
     * list above.
     */
    public static List<Integer> GDPR_MCC_CODES = Arrays.asList(
            232, // Austria
            222, // Italy
            206, // Belgium
            284, // Bulgaria
            247, // Latvia
            246, // Lithuania
            219, // Croatia
            270, // Luxembourg
            280, // Cyprus
            278, // Malta
            230, // Czech Republic
            204, // Netherlands
            238, // Denmark
            260, // Poland
            248, // Estonia
            268, // Portugal
            244, // Finland
            226, // Romania
            231, // Slovakia
            208, // France
            340, // French Guiana
            647, // Reunion
            547, // French Polynesia
            546, // New Caledonia
            308, // Saint Pierre and Miquelon
            262, // Germany
            293, // Slovenia
            202, // Greece
            214, // Spain
            216, // Hungary
            240, // Sweden
            272, // Ireland
            234, // UK
            235, // UK
            365, // Anguilla
            995, // British Indian Ocean Territory
            348, // British Virgin Islands
            346, // Cayman Islands
            750, // Falkland Islands
            266, // Gibraltar
            354  // Montserrat
    );

    /**
     * Check if application is in GDPR scope using specified GdprChecker.
     * If checkerOverride is null, then the DEFAULT_CHECKER is used which is (SIM_OR_LOCALE_CHECKER)
     *
     * @return true if app is in GDPR scope, otherwise false.
     */
    public static boolean isInGdpr(Context context) {
        // The override is private and never assigned in this class, so this always uses
        // DEFAULT_CHECKER unless code elsewhere in the class sets it.
        return (checkerOverride != null ? checkerOverride : DEFAULT_CHECKER).check(context);
    }

    private static GdprChecker checkerOverride = null;

    /**
     * Check GDPR state based on current locale.
     */
    public static final GdprChecker LOCALE_CHECKER = new GdprChecker() {
        @Override
        public boolean check(Context context) {
            // From API 24 the first entry of the user's locale list is used. Older versions only
            // expose a single default locale.
            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    LocaleList.getDefault().get(0) : Locale.getDefault();
            // The match is exact and case-sensitive, so a locale with no country ("") never counts
            // as in scope.
            return GDPR_COUNTRY_CODES.contains(locale.getCountry());
        }
    };

    /**
     * GDPR state as returned by a checker.
     */
    public enum GDPR_STATE {
        /**
         * No state information is available.
         */
        UNAVAILABLE,
        /**
         * Available information indicates that given installation is not in GDPR.
         */
        NOT_IN_GDPR,
        /**
         * Available information indicates that given installation is in GDPR.
         */
        IN_GDPR,
    }

    /**
     * GdprChecker with additional method which returns state directly.
     */
    public interface GdprStateChecker extends GdprChecker {

        /**
         * Return GDPR state.
         *
         * @return detected GDPR state
         */
        public GDPR_STATE getState(Context context);
    }

    /**
     * Check GDPR state based on the country code of the SIM operator.
     */
    public static final GdprStateChecker SIM_CHECKER = new GdprStateChecker() {
        @Override
        public boolean check(Context context) {
            final GDPR_STATE state = getState(context);
            // Only IN_GDPR yields true, so an unreadable SIM counts as out of scope for this
            // checker alone.
            return state != GDPR_STATE.UNAVAILABLE && state != GDPR_STATE.NOT_IN_GDPR;
        }

        @Override
        public GDPR_STATE getState(Context context) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without a ready SIM, getSimOperator may be empty, so the state is reported as
            // unavailable.
            if (manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String simCode = manager.getSimOperator();
                if (simCode != null && simCode.length() >= 3) {
                    // Leaving the value at 0 lets a non-numeric prefix fall through to UNAVAILABLE
                    // instead of throwing.
                    int simMcc = 0; // return false if not parseable
                    try {
                        simMcc = Integer.parseInt(simCode.substring(0, 3));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // For example, an operator string starting "262" gives 262, which is listed,
                    // so the result is IN_GDPR. An MCC below 1 is treated as no data rather than
                    // as outside GDPR.
                    return simMcc < 1 ? GDPR_STATE.UNAVAILABLE : GDPR_MCC_CODES.contains(simMcc) ? GDPR_STATE.IN_GDPR : GDPR_STATE.NOT_IN_GDPR;
                }
            }

            return GDPR_STATE.UNAVAILABLE; // available conditions for check not present.
        }
    };

    /**
     * Uses the SIM state when it is available, otherwise the locale.
     */
    public static final GdprChecker SIM_OR_LOCALE_CHECKER = new GdprChecker() {
        @Override
        public boolean check(Context context) {
            GDPR_STATE state = SIM_CHECKER.getState(context);
            // A known SIM answer always wins. The locale is consulted only when the SIM gives no
            // usable state.
            return state != GDPR_STATE.UNAVAILABLE ? state == GDPR_STATE.IN_GDPR : LOCALE_CHECKER.check(context);
        }
    };

    /**
     * GDPR checker interface.
     */
    public interface GdprChecker {
        /**
         * Check if application is in GDPR scope.
         *
         * @param context application/activity context
         *
         * @return true if given installation is in GDPR scope, false otherwise.
         */
        public boolean check(Context context);
    }

    /**
     * Checker used when no override is set.
     */
    public static final GdprChecker DEFAULT_CHECKER = SIM_OR_LOCALE_CHECKER;

}
