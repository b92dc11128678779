// Stand-in for the support library's FragmentTransaction (shrunk w): hands on to android.app.FragmentTransaction.
package android.support.v4.b;

public class w {
    private final android.app.FragmentTransaction t;

    w(android.app.FragmentTransaction t) { this.t = t; }
    public w a(int containerId, android.app.Fragment fragment) { t.add(containerId, fragment); return this; }
    public int a() { return t.commit(); }
}
