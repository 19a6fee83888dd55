// Stand-in for React Native's ReactApplication (obfuscated name d.f.n.m).
package d.f.n;

public interface m {
    /** getReactNativeHost */
    r a();
}
