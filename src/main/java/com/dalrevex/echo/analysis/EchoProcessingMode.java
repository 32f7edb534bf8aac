/*
 * Defines the four processing modes, each with a display title, badge and description. The user's
 * choice is persisted as the enum name under one key in a private SharedPreferences file. current
 * reads it back through fromName, which falls back to BALANCED for anything it does not recognise.
 */
package com.dalrevex.echo.analysis;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public enum EchoProcessingMode {
    BALANCED("Balanced", "Stable pressure", "Default pressure. Runs selected Core Tech with stable lanes while the phone stays usable."),
    TURBO("Turbo Recall", "Faster pressure", "Runs the same selected Core Tech with more lanes while visible/cool. Echo backs off when heat, RAM, or battery says no."),
    APEX("Apex Recall", "Premium max pressure", "Premium maximum safe lanes for selected Core Tech. It does not select extra cores; it only pushes harder while safe."),
    QUIET("Quiet Background", "Gentle pressure", "Slower, safer work for background or low-battery conditions.");

    public static final String PREFS = "echo_performance_governor";
    public static final String KEY_MODE = "core_pressure_mode";

    public final String title;
    public final String badge;
    public final String description;

    EchoProcessingMode(String title, String badge, String description) {
        this.title = title;
        this.badge = badge;
        this.description = description;
    }

    /**
     * A null context or an unrecognised stored value yields BALANCED.
     */
    public static EchoProcessingMode current(Context context) {
        if (context == null) return BALANCED;
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return fromName(prefs.getString(KEY_MODE, BALANCED.name()));
    }

    /**
     * Null context or mode is ignored. apply() commits the write in the background rather than
     * blocking the caller.
     */
    public static void save(Context context, EchoProcessingMode mode) {
        if (context == null || mode == null) return;
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_MODE, mode.name())
                .apply();
    }

    /**
     * Matches either the enum name or the title, case-insensitively after trimming, so " turbo
     * recall " and "TURBO" both give TURBO.
     */
    public static EchoProcessingMode fromName(String value) {
        if (value == null) return BALANCED;
        String clean = value.trim().toUpperCase(Locale.US);
        for (EchoProcessingMode mode : values()) {
            if (mode.name().equals(clean) || mode.title.toUpperCase(Locale.US).equals(clean)) {
                return mode;
            }
        }
        return BALANCED;
    }
}
