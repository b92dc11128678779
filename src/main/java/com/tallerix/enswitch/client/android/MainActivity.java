/*
 * Entry screen that starts the SIP and update services, shows SIP broadcasts as toasts and sends
 * the user to the call screen or to a settings link. onCreate registers two receivers and starts
 * both services. onResume checks the saved account, then binds to the SIP service. onDestroy uses
 * the bound sipService to ask the service to quit unless "alwayssip" is on, and it unregisters the
 * receivers registered in onCreate.
 */
package com.tallerix.enswitch.client.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.nomado.nnumber.R;

public class MainActivity extends AppCompatActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("EnswitchClient", "MainActivity.onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Both receivers stay registered until onDestroy, so SIP registration and server messages
		// are shown for the whole life of the activity, not only while it is visible.
		registerReceiver(registeredReceiver,new IntentFilter("SIPREGISTERED"));
		registerReceiver(serverMessageReceiver, new IntentFilter("SIPSERVER"));
		TextView settings = (TextView)findViewById(R.id.settings);
		settings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.setAction("com.tallerix.enswitch.client.android.SETTINGS");
				startActivity(i);
			}
		});
    // A failure to start the SIP service is only logged, so the update service below still starts.
    try { startService(new Intent().setComponent(new ComponentName(getPackageName(),SIPService.class.getName()))); }
    catch (Exception e) { Log.d("EnswitchClient", "MainActivity.onCreate() Exception: "+e.getMessage()); }
		startService(new Intent().setComponent(new ComponentName(getPackageName(),UpdateService.class.getName())));
	}

	@Override
	public void onDestroy()
	{
		Log.d("EnswitchClient", "MainActivity.onDestroy()");
		unregisterReceiver(registeredReceiver);
		unregisterReceiver(serverMessageReceiver);
    // When "alwayssip" is off, the SIP service is asked to quit with this screen. When it is on,
    // the service keeps running. Before the binding connects it is stopped by its intent.
    if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("alwayssip", false)) {
      if (sipService != null) { sipService.quit(); } else { stopService(new Intent(this,SIPService.class)); }
    }
		unbindService(sipServiceConnection);
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		Log.d("EnswitchClient", "MainActivity.onResume()");
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		TextView settings = (TextView)findViewById(R.id.settings);
		// Go straight to the call screen once the account is configured, otherwise offer the settings link
		if (prefs.getBoolean("useperson", true)) {
			String url = prefs.getString("url","");
			String username = prefs.getString("username","");
			String password = prefs.getString("password","");
			if (url.length() == 0 || url.indexOf("/api/client/") > 0 || username.length() == 0 || password.length() == 0) {
				settings.setVisibility(View.VISIBLE);
			}
			else {
				startActivity(new Intent(this,CallActivity.class));
				finish();
			}
		}
		else {
			// Without the person account, the call screen opens only if "usesip" is on, which
			// defaults to off.
			if (prefs.getBoolean("usesip", false)) {
				startActivity(new Intent(this,CallActivity.class));
				finish();
			}
			else {
				settings.setVisibility(View.VISIBLE);
			}
		}
    // Binding runs on every resume, even right after finish() above, and BIND_AUTO_CREATE creates
    // the service if it is not running.
    bindService(new Intent(this,SIPService.class),sipServiceConnection,BIND_AUTO_CREATE);
	}
	
	private SIPService sipService;
	private ServiceConnection sipServiceConnection=new ServiceConnectionImpl();

	/**
	 * Stores the service instance when the binding connects; a disconnect leaves sipService
	 * unchanged.
	 */
	private class ServiceConnectionImpl implements ServiceConnection
	{
		@Override
		public void onServiceDisconnected(ComponentName name) { }

		@Override
		public void onServiceConnected(ComponentName className,IBinder service)
		{
			// The cast requires the binder handed back for SIPService to be a
			// SIPService.LocalBinder, otherwise a ClassCastException is thrown.
			SIPService.LocalBinder binder=(SIPService.LocalBinder)service;
			sipService = binder.getService();
		}
	};

	private final BroadcastReceiver registeredReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			Log.d("EnswitchClient", "MainActivity.registeredReceiver");
      ResponseHelper.toast(context, context.getString(R.string.sip_registered));
		}
	};

	private final BroadcastReceiver serverMessageReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d("EnswitchClient", "MainActivity.serverReceiver");
      // Shows whatever text the broadcast carries under the "message" extra.
      ResponseHelper.toast(context,intent.getStringExtra("message"));
		}
	};
}
