/*
 * Declares a ContextWrapper whose only constructor is protected and passes a null base.
 */
package com.lantavio.webcardio.common;

import android.content.ContextWrapper;

public class LocaleManager extends ContextWrapper {

    protected LocaleManager() {
        super(null);
    }
}
