// Stand-in for the react-native-splash-screen module: shows no splash dialog.
package org.devio.rn.splashscreen;

import android.app.Activity;

public class SplashScreen {
    public static void show(Activity activity) {
    }
}
