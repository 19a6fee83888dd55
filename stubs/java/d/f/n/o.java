// Stand-in for React Native's ReactInstanceManager (obfuscated name d.f.n.o): holds the package list and the context.
package d.f.n;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class o {
    private final List<s> packages;
    private final ReactApplicationContext reactContext;

    o(List<s> packages, ReactApplicationContext reactContext) {
        this.packages = packages;
        this.reactContext = reactContext;
    }

    public List<s> getPackages() {
        return packages;
    }

    /** getCurrentReactContext */
    public ReactApplicationContext x() {
        return reactContext;
    }
}
