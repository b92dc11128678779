// Stand-in for the support library's PreferenceFragmentCompat (shrunk d): hands on to android.preference.PreferenceFragment.
package android.support.v7.preference;

import android.app.Activity;
import android.os.Bundle;

public class d extends android.preference.PreferenceFragment {
    @Override public void onCreate(Bundle s) { super.onCreate(s); a(s, null); }
    public void a(Bundle s, String rootKey) { }
    public void b(int xmlRes) { addPreferencesFromResource(xmlRes); }
    public Activity i() { return getActivity(); }
    public h a() { return new h(getPreferenceScreen()); }
    public Preference a(CharSequence key) { return Preference.wrap(findPreference(key)); }
    public String a(int stringRes) { return getString(stringRes); }
}
