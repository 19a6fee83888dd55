// Stand-in for Splunk MINT crash reporting (discontinued, not served): opens one local session and reports nothing.
package com.splunk.mint;

import android.app.Application;
import android.util.Log;

public final class Mint {

    private static String sessionKey;

    private Mint() {
    }

    /**
     * Starts the session once per key; later calls with the same key (every activity start) do
     * nothing.
     */
    public static synchronized void initAndStartSession(Application application, String apiKey) {
        if (apiKey == null || apiKey.equals(sessionKey)) {
            return;
        }
        sessionKey = apiKey;
        Log.i("Mint", "Session started for " + application.getPackageName());
    }
}
