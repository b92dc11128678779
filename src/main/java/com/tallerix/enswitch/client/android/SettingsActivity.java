/*
 * Hosts the app's preference screen. SettingsFragment loads settings_edit and disables the SIP
 * category when SipManager.newInstance returns null. It restarts UpdateService when "poll" changes
 * and SIPService when "usesip" changes, and shows the device id as the sipmac summary. The
 * activity adds the fragment on first creation, treats the up arrow as Back, and calls
 * resetLoadTime on five screens whenever it pauses.
 */
package com.tallerix.enswitch.client.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;

import com.nomado.nnumber.R;

public class SettingsActivity extends AppCompatActivity {
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            addPreferencesFromResource(R.xml.settings_edit);

            final Context context = getActivity();

            // SipManager.newInstance returns null on devices without SIP support, which is the
            // case handled next.
            SipManager sipManager = SipManager.newInstance(context);

            if (sipManager == null) {
                PreferenceCategory sipPref = (PreferenceCategory) getPreferenceScreen().findPreference("sip_pref");
                sipPref.setTitle(getString(R.string.sip_not_supported));
                sipPref.setEnabled(false);
            }

            // A stop followed by a start makes UpdateService run onDestroy and then onCreate,
            // which re-reads "poll" and rebuilds its timer. Any exception is only logged, and
            // returning true accepts the new value regardless.
            getPreferenceScreen().findPreference("poll").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        Intent intent = new Intent().setComponent(new ComponentName(context.getPackageName(), UpdateService.class.getName()));
                        context.stopService(intent);
                        context.startService(intent);
                    } catch( Exception e ) {
                        Log.d("EnswitchClient", "SettingsActivity.onCreate Exception: " + e.getMessage());
                    }

                    return true;
                }
            });

            // Same stop-then-start pattern for SIPService when the "usesip" preference changes;
            // failures are logged and the change is still accepted.
            findPreference("usesip").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        Intent intent = new Intent().setComponent(new ComponentName(context.getPackageName(), SIPService.class.getName()));
                        context.stopService(intent);
                        context.startService(intent);
                    } catch( Exception e ) {
                        Log.d("EnswitchClient", "SettingsActivity.onCreate Exception: " + e.getMessage());
                    }

                    return true;
                }
            });

            // The TelephonyManager device id is shown as the summary of the sipmac preference.
            String deviceId = ((TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE)).getDeviceId();

            findPreference("sipmac").setSummary(deviceId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // After recreation the fragment manager restores the existing fragment, so adding another
        // only on first creation avoids a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // The up arrow in the action bar is handled like Back and consumed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, whether or not any setting changed.
        CallActivity.resetLoadTime();
        MailboxesActivity.resetLoadTime();
        MessagesActivity.resetLoadTime();
        NumbersActivity.resetLoadTime();
        PhonesActivity.resetLoadTime();
    }
}
