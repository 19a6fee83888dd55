// Stand-in for React Native's ReactActivity: a plain Activity that gives the
// host's context the current activity and the activity results.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

public abstract class ReactActivity extends Activity {
    protected String getMainComponentName() {
        return null;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactNativeHost().getReactInstanceManager().getCurrentReactContext().onHostResume(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getReactNativeHost().getReactInstanceManager().getCurrentReactContext().onActivityResult(this, requestCode, resultCode, data);
    }
}
