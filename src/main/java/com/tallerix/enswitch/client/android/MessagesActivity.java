/*
 * Lists the voicemail and fax messages of one mailbox and fetches a message when its row is
 * tapped. The list, its adapter, the current mailbox and the last load time are static, so they
 * outlive any single activity instance and are reachable from the load task. onResume reads the
 * mailbox from the launch intent. It reloads at most once a minute, unless the mailbox changed or
 * the screen was opened from a notification. resetLoadTime forces the next resume to reload.
 */
package com.tallerix.enswitch.client.android;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nomado.nnumber.R;

import java.util.ArrayList;

public class MessagesActivity extends AppCompatActivity
{
  /**
   * Zero makes the next onResume reload, because the current time always exceeds 0 plus one
   * minute.
   */
  public static void resetLoadTime() { lastLoadTime = 0l; }

  @Override
  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_list);
		if (getSupportActionBar()!=null) { getSupportActionBar().setDisplayHomeAsUpEnabled(true); }
    ListView listView = (ListView)findViewById(android.R.id.list);
    listView.setEmptyView(findViewById(R.id.empty));
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MessageInfo msg = messages.get(position);
        // The fetch uses the mailbox on screen plus the tapped message's type and file name.
        new MessageFetchTask(MessagesActivity.this,mailbox,msg.type,msg.fileName).execute();
      }
    });
    adapter = new MessagesAdapter(this);
		listView.setAdapter(adapter);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

	@Override
	public void onResume() {
		super.onResume();
    boolean refresh = false;
    Bundle extras = getIntent().getExtras();
    if (extras==null) { ResponseHelper.toast(this,getString(R.string.no_mailbox_specified)); }
    else {
      // Opening from a notification clears notification id 1 and forces a reload even within the
      // minute.
      Boolean fromNotification = extras.getBoolean("notification",false);
      if (fromNotification) {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        refresh = true;
      }
      String newMailbox = extras.getString("mailbox");
      if (newMailbox==null) { ResponseHelper.toast(this,getString(R.string.no_mailbox_specified)); }
      else {
        // Reload when opened from a notification, the mailbox changed, or the list is over a minute old
        if (refresh||!newMailbox.equals(mailbox)||System.currentTimeMillis()>lastLoadTime+DateUtils.MINUTE_IN_MILLIS) {
          mailbox = newMailbox; 
          lastLoadTime = System.currentTimeMillis();
          new MessagesLoadTask(this,mailbox).execute();
        }
        // The title is set on every resume, even when no reload was started.
        setTitle(mailbox);
      }
    }
	}

	public class MessagesAdapter extends ArrayAdapter<MessageInfo>
	{
		private Context context;
		
		/**
		 * The adapter wraps the same static messages list, so changes to that list appear once the
		 * adapter is notified of them.
		 */
		public MessagesAdapter(Context c) { super(c,0,messages); context = c; }
		
		@Override
		public View getView(final int position,View view,ViewGroup parent) {
			if (view==null) {
				view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.messages_item,parent,false);
			}
			
			final MessageInfo msg = messages.get(position);
			((TextView)view.findViewById(R.id.date_time)).setText(msg.dateTime);
			((TextView)view.findViewById(R.id.duration_hms)).setText(msg.duration);
			TextView number = (TextView)view.findViewById(R.id.number);
			ImageView icon = (ImageView)view.findViewById(R.id.icon);
			// Outgoing faxes show the dialed number, and incoming faxes show the caller number.
			// Every non-fax type shows the caller number with the voicemail icon.
			if (msg.type.equals("fax")) {
				if (msg.direction.equals("out")) {
					number.setText(msg.dialedNumber);
					icon.setImageResource(R.drawable.ic_fax);
				}
				else {
					number.setText(msg.callerNumber);
					icon.setImageResource(R.drawable.ic_fax);
				}
			}
			else {
				number.setText(msg.callerNumber);
				icon.setImageResource(R.drawable.ic_voicemail);
			}
      return view;
		}
	}

	public static ArrayList<MessageInfo> messages = new ArrayList<>();
	public static MessagesAdapter adapter;
	public static String mailbox = ""; 
	
	private static long lastLoadTime = 0;
}
