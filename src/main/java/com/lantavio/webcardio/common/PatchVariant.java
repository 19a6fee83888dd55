/*
 * Names the two patch variants with the string each is stored under, and maps such strings back to
 * a variant.
 */
package com.lantavio.webcardio.common;

import java.util.HashMap;
import java.util.Map;

public enum PatchVariant {
    DISPOSABLE("disposable_patch"),
    REUSABLE("reusable_patch");

    public final String value;

    PatchVariant(String value) {
        this.value = value;
    }

    private static final Map<String, PatchVariant> byValue = new HashMap<>(PatchVariant.values().length);

    static {
        for (PatchVariant patchVariant : PatchVariant.values()) {
            byValue.put(patchVariant.value, patchVariant);
        }
    }

    public static PatchVariant fromValue(final String value) {
        PatchVariant patchVariant = byValue.get(value);
        // An unknown or null value yields DISPOSABLE, never null.
        return patchVariant == null ? DISPOSABLE : patchVariant;
    }
}
