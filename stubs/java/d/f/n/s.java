// Stand-in for React Native's ReactPackage (obfuscated name d.f.n.s).
package d.f.n;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface s {
    /** createNativeModules */
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
