// Stand-in for the support library's FragmentManager (shrunk q): hands on to android.app.FragmentManager.
package android.support.v4.b;

public class q {
    final android.app.FragmentManager manager;

    public q(android.app.FragmentManager manager) { this.manager = manager; }
    public w a() { return new w(manager.beginTransaction()); }
}
