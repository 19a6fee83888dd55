// Stand-in for React Native's ReactNativeHost (obfuscated name d.f.n.r).
package d.f.n;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class r {
    private final Application application;
    private o reactInstanceManager;

    protected r(Application application) {
        this.application = application;
    }

    /** getJSMainModuleName */
    protected String e() {
        return "index.android";
    }

    /** getPackages */
    protected abstract List<s> g();

    /** getUseDeveloperSupport */
    public abstract boolean l();

    /** getReactInstanceManager */
    public o h() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new o(g(), new ReactApplicationContext(application));
        }
        return reactInstanceManager;
    }
}
