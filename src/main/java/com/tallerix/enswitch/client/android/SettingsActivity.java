package com.tallerix.enswitch.client.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipManager;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;

import com.nomado.nnumber.R;

public class SettingsActivity extends android.support.v7.a.f {
    public static class SettingsFragment extends android.support.v7.preference.d {
        @Override
        public void a(Bundle bundle, String rootKey) {
            b(R.xml.settings_edit);

            final Context context = i();

            SipManager sipManager = SipManager.newInstance(context);

            if (sipManager == null) {
                PreferenceCategory sipPref = (PreferenceCategory) a().a((CharSequence) "sip_pref");
                sipPref.c(a(R.string.sip_not_supported));
                sipPref.a(false);
            }

            a().a((CharSequence) "poll").a(new Preference.c() {
                @Override
                public boolean a(Preference preference, Object newValue) {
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

            a("usesip").a(new Preference.c() {
                @Override
                public boolean a(Preference preference, Object newValue) {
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

            String deviceId = ((TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE)).getDeviceId();

            a("sipmac").a(deviceId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (g() != null) {
            g().a(true);
        }

        if (savedInstanceState == null) {
            f().a()
                    .a(android.R.id.content, new SettingsFragment())
                    .a();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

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

        CallActivity.resetLoadTime();
        MailboxesActivity.resetLoadTime();
        MessagesActivity.resetLoadTime();
        NumbersActivity.resetLoadTime();
        PhonesActivity.resetLoadTime();
    }
}
