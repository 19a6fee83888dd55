// Stand-in for React Native's autolinked PackageList (obfuscated name d.f.n.f_2): no linked libraries here.
package d.f.n;

import java.util.ArrayList;

public class f_2 {
    public f_2(r host) {
    }

    /** getPackages: a list the app appends its own packages to */
    public ArrayList<s> a() {
        return new ArrayList<>();
    }
}
