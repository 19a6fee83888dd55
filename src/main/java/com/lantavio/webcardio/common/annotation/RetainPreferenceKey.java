package com.lantavio.webcardio.common.annotation;

import com.lantavio.webcardio.common.PreferencesManager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a preference key field together with the event on which it is cleared in {@link PreferencesManager}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface RetainPreferenceKey {

    // Fields annotated without an explicit clearEvent are kept by clearAllExcept on
    // ON_PATCH_ID_CONFIRMED; the annotation is kept at runtime.
    PreferencesManager.ClearEvent clearEvent()
            default PreferencesManager.ClearEvent.ON_PATCH_ID_CONFIRMED;
}
