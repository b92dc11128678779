/*
 * Starts the app's background services once the device has finished booting: the SIP service only
 * when "alwayssip" is on, and the update service in every case. Any other action is ignored.
 */
package com.tallerix.enswitch.client.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

public class Receiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context,Intent intent) {
    if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
      if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alwayssip", false)) {
        // A failure to start the SIP service is only logged, so the update service still starts.
        try { context.startService(new Intent().setComponent(new ComponentName(context.getPackageName(), SIPService.class.getName()))); }
        catch (Exception e) { Log.d("EnswitchClient", "Receiver.onReceive() Exception: "+e.getMessage()); }
      }
      context.startService(new Intent().setComponent(new ComponentName(context.getPackageName(),UpdateService.class.getName())));
    }
  }
}
