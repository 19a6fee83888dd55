// Stand-in for React Native's ReactActivity (obfuscated name d.f.n.j_2): a plain Activity that gives the
// host's context the current activity and the activity results.
package d.f.n;

import android.app.Activity;
import android.content.Intent;

public abstract class j_2 extends Activity {
    /** getMainComponentName */
    protected String c0() {
        return null;
    }

    /** getReactNativeHost */
    protected r d0() {
        return ((m) getApplication()).a();
    }

    @Override
    protected void onResume() {
        super.onResume();
        d0().h().x().onHostResume(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        d0().h().x().onActivityResult(this, requestCode, resultCode, data);
    }
}
