// Stand-in for the support library's PreferenceScreen (shrunk h): hands on to android.preference.PreferenceScreen.
package android.support.v7.preference;

public class h {
    private final android.preference.PreferenceScreen screen;

    h(android.preference.PreferenceScreen screen) { this.screen = screen; }
    public Preference a(CharSequence key) { return screen == null ? null : Preference.wrap(screen.findPreference(key)); }
}
