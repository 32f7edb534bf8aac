/*
 * Keeps the Apex Recall access gate as two flags in private SharedPreferences: testing-open, which
 * defaults to true, and premium-unlocked, which defaults to false. Apex counts as available when
 * either flag is set. Each setter also stores a short note that report() shows as the last access
 * note. With a null context, reads fall back to the defaults and writes do nothing.
 */
package com.dalrevex.echo.analysis;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Local premium/testing gate for Apex Recall.
 */
public final class ApexAccessManager {
    private static final String PREFS = "echo_apex_access";
    private static final String KEY_TEST_OPEN = "apex_test_open";
    private static final String KEY_PREMIUM_UNLOCKED = "apex_premium_unlocked";
    private static final String KEY_LAST_REASON = "apex_last_reason";

    /**
     * Because the default is true, a fresh install with no stored prefs reports Apex as available
     * through the testing gate.
     */
    private static final boolean DEFAULT_TEST_OPEN = true;

    private ApexAccessManager() {
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so every caller reads and writes the same prefs file
        // whatever Context it passes.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isTestOpen(Context context) {
        if (context == null) return DEFAULT_TEST_OPEN;
        return prefs(context).getBoolean(KEY_TEST_OPEN, DEFAULT_TEST_OPEN);
    }

    public static boolean isPremiumUnlocked(Context context) {
        if (context == null) return false;
        return prefs(context).getBoolean(KEY_PREMIUM_UNLOCKED, false);
    }

    public static boolean isApexAvailable(Context context) {
        // For example, premium false with testing open true returns true; only false for both
        // flags closes Apex.
        return isPremiumUnlocked(context) || isTestOpen(context);
    }

    public static void setTestingOpen(Context context, boolean open) {
        if (context == null) return;
        // apply() writes asynchronously, but later reads through the same SharedPreferences
        // instance already see the new values.
        prefs(context).edit()
                .putBoolean(KEY_TEST_OPEN, open)
                .putString(KEY_LAST_REASON, open ? "Apex testing access opened" : "Apex testing access closed")
                .apply();
    }

    public static void setPremiumUnlockedForTesting(Context context, boolean unlocked) {
        if (context == null) return;
        prefs(context).edit()
                .putBoolean(KEY_PREMIUM_UNLOCKED, unlocked)
                .putString(KEY_LAST_REASON, unlocked ? "Apex premium test entitlement enabled" : "Apex premium test entitlement disabled")
                .apply();
    }

    public static String statusLine(Context context) {
        // Premium is checked before testing, so with both flags set the line reads Premium
        // unlocked. A null context returns a fixed string without consulting the defaults.
        if (context == null) return "Apex Recall: Premium-ready";
        if (isPremiumUnlocked(context)) return "Apex Recall: Premium unlocked";
        if (isTestOpen(context)) return "Apex Recall: Premium mode open for testing";
        return "Apex Recall: Premium locked";
    }

    public static String report(Context context) {
        SharedPreferences p = context == null ? null : prefs(context);
        // The note line appears only after one of the setters has stored a non-blank reason.
        String last = p == null ? "" : p.getString(KEY_LAST_REASON, "");
        return statusLine(context)
                + "\nApex uses the same selected Core Tech as Balance/Turbo. It only increases lane pressure while safe."
                + "\nTesting access: " + (isTestOpen(context) ? "open" : "closed")
                + "\nPremium entitlement: " + (isPremiumUnlocked(context) ? "unlocked" : "not unlocked")
                + (last == null || last.trim().isEmpty() ? "" : "\nLast access note: " + last);
    }
}
