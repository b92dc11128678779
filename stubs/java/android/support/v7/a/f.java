// Stand-in for the support library's AppCompatActivity (shrunk f): hands on to android.app.Activity.
package android.support.v7.a;

public class f extends android.app.Activity {
    public void a(android.support.v7.widget.Toolbar toolbar) { setActionBar(toolbar); }
    public a g() { return getActionBar() == null ? null : new a(getActionBar()); }
    public android.support.v4.b.q f() { return new android.support.v4.b.q(getFragmentManager()); }
}
