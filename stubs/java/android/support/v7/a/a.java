// Stand-in for the support library's ActionBar (shrunk a): hands on to android.app.ActionBar.
package android.support.v7.a;

public class a {
    private final android.app.ActionBar bar;

    a(android.app.ActionBar bar) { this.bar = bar; }
    public void a(boolean homeAsUp) { bar.setDisplayHomeAsUpEnabled(homeAsUp); }
}
