// Stand-in for the support library's Preference: hands on to android.preference.Preference.
package android.support.v7.preference;

public class Preference {
    public interface c { boolean a(Preference preference, Object newValue); }

    final android.preference.Preference p;

    Preference(android.preference.Preference p) { this.p = p; }

    static Preference wrap(android.preference.Preference p) {
        return p == null ? null : p instanceof android.preference.PreferenceCategory ? new PreferenceCategory(p) : new Preference(p);
    }

    public void a(final c l) {
        p.setOnPreferenceChangeListener((x, v) -> l.a(this, v));
    }

    public void a(CharSequence summary) { p.setSummary(summary); }
}
