// Stand-in for the react-native-splash-screen module: shows no splash dialog.
package org.devio.rn.splashscreen;

import android.app.Activity;

public class SplashScreen {
    /** show(activity) */
    public static void f(Activity activity) {
    }
}
