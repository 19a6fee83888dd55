// Stand-in for React Native's autolinked PackageList: no linked libraries here.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
    public PackageList(ReactNativeHost host) {
    }

    /** a list the app appends its own packages to */
    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
