// Stand-in for the support library's PreferenceCategory: hands on to android.preference.PreferenceCategory.
package android.support.v7.preference;

public class PreferenceCategory extends Preference {
    PreferenceCategory(android.preference.Preference p) { super(p); }
    public void c(CharSequence title) { p.setTitle(title); }
    public void a(boolean enabled) { p.setEnabled(enabled); }
}
