/*
 * Lists the supported UI languages, each with a display name and a language code, and maps codes
 * back to values.
 */
package com.lantavio.webcardio.common;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public enum AppLanguage {

    ENGLISH("English", "en"),
    MALAYALAM("മലയാളം", "ml");

    public final String displayName;
    public final String code;

    AppLanguage(final String displayName, final String code) {
        this.displayName = displayName;
        this.code = code;
    }

    /**
     * LinkedHashMap keeps declaration order, so getAll returns ENGLISH then MALAYALAM.
     */
    private static final Map<String, AppLanguage> byCode = new LinkedHashMap<>(AppLanguage.values().length);

    static {
        for (AppLanguage appLanguage : AppLanguage.values()) {
            byCode.put(appLanguage.code, appLanguage);
        }
    }

    @NonNull
    public static AppLanguage fromCode(final String code) {
        AppLanguage appLanguage = byCode.get(code);
        // A null or unknown code, such as "fr", falls back to ENGLISH, so the result is never
        // null.
        return appLanguage == null ? ENGLISH : appLanguage;
    }

    @NonNull
    public static List<AppLanguage> getAll() {
        return new ArrayList<>(byCode.values());
    }
}
