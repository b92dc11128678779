/*
 * Shows missed calls in the drawer layout and lets the user call back any caller whose number is
 * known. The calls live in a static list shared with the adapter and filled by a load task.
 * onResume starts that task at most once a minute, and resetLoadTime forces the next resume to
 * reload. Each resume also clears notification 2 when opened from a notification and calls
 * UpdateService.resetMissedCallCount.
 */
package com.tallerix.enswitch.client.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nomado.nnumber.R;

import java.util.ArrayList;

public class MissedActivity extends BaseDrawerActivity
{
  /**
   * Zeroing the time makes the next onResume reload at once.
   */
  public static void resetLoadTime() { lastLoadTime = 0l; }

  @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.missed_list);
    ListView listView = (ListView)findViewById(android.R.id.list);
    listView.setEmptyView(findViewById(R.id.empty));
		adapter = new MissedCallsAdapter(this);
		listView.setAdapter(adapter);
	}

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

	@Override
	public void onResume() {
		super.onResume();
    Boolean fromNotification = false;
    Bundle extras = getIntent().getExtras();
    if (extras!=null) { fromNotification = extras.getBoolean("notification",false); }
    if (fromNotification) {
      NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
      notificationManager.cancel(2);
    }
    // For example, with lastLoadTime at 0 the first resume always loads, while a resume 30 s after
    // a load keeps the old list.
    if (System.currentTimeMillis()>lastLoadTime+DateUtils.MINUTE_IN_MILLIS) {
      lastLoadTime = System.currentTimeMillis();
      new MissedCallsLoadTask(this).execute();
		}
    UpdateService.resetMissedCallCount();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		setNavigationSelection(R.id.item_missed_calls);
	}


	public class MissedCallsAdapter extends ArrayAdapter<MissedCallInfo>
	{
		private Context context;
		
		public MissedCallsAdapter(Context c) { super(c,0,missedCalls); context = c; }
		
		@Override
    public View getView(int position, View view, ViewGroup parent) {
      if (view==null) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.missed_item,parent,false);
      }
      final MissedCallInfo missedCall = missedCalls.get(position);
      TextView dateTime = (TextView)view.findViewById(R.id.date_time);
      dateTime.setText(missedCall.dateTime);
      TextView caller = (TextView)view.findViewById(R.id.caller);
      // The label falls back from caller name to caller number, and to the withheld text when both
      // are empty.
      if (missedCall.callerName.equals("")) {
        if (missedCall.callerId.equals("")) { caller.setText(getString(R.string.withheld)); }
        else { caller.setText(missedCall.callerId); }
      }
      else { caller.setText(missedCall.callerName); }
      ImageView icon = (ImageView)view.findViewById(R.id.icon);
      icon.setImageResource(R.drawable.ic_phone_missed);

      // Calling back is only possible when the caller's number is known
      if (!missedCall.callerId.equals("")) {
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent i = new Intent("com.tallerix.enswitch.client.android.CALL");
            // The CALL intent carries the number under the "cnumber" extra.
            i.putExtra("cnumber",missedCall.callerId);
            startActivity(i);
          }
        });
      }
      else { view.setOnClickListener(null); }
      return view;
    }
	}

	public static ArrayList<MissedCallInfo> missedCalls = new ArrayList<>();
	public static MissedCallsAdapter adapter;
	private static long lastLoadTime = 0;
}
