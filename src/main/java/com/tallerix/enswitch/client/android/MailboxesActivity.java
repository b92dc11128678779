/*
 * Shows a list of MailboxInfo entries by their display text and, on a tap, starts the activity
 * registered for the MESSAGES action with that entry's name as the "mailbox" extra. The static
 * mailboxes list backs the adapter directly. onResume starts MailboxesLoadTask at most once a
 * minute, on a timer shared by all instances.
 */
package com.tallerix.enswitch.client.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nomado.nnumber.R;

import java.util.ArrayList;

public class MailboxesActivity extends BaseDrawerActivity
{
  /**
   * Static and public, so the list outlives the activity; the adapter and the click handler both
   * index into it.
   */
  public static ArrayList<MailboxInfo> mailboxes = new ArrayList<MailboxInfo>();
  /**
   * Replaced on each onCreate, so it always refers to the adapter of the most recently created
   * list.
   */
  public static MailboxAdapter adapter;
  /**
   * 0 means "never loaded", so the first onResume loads right away.
   */
  private static long lastRefreshTime = 0;

  // Resets the refresh timer so the next resume reloads the mailboxes
  public static void resetLoadTime()
  {
    lastRefreshTime = 0;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mailboxes_list);
    ListView mailboxList = (ListView) findViewById(android.R.id.list);
    mailboxList.setEmptyView(findViewById(R.id.empty));
    mailboxList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> adapter, View anchor, int position, long id)
      {
        // The list position maps directly to an index here because the adapter is backed by this
        // same list.
        MailboxInfo mailbox = mailboxes.get(position);
        Intent intent = new Intent();
        intent.putExtra("mailbox", mailbox.name);
        // An implicit intent with no class, so it relies on an activity that declares this action.
        intent.setAction("com.tallerix.enswitch.client.android.MESSAGES");
        startActivity(intent);
      }
    });
    adapter = new MailboxAdapter(this);
    mailboxList.setAdapter(adapter);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Reloads at most once a minute. The time is recorded before the task starts, so a
    // resume during loading does not start a second load.
    if (System.currentTimeMillis() > lastRefreshTime + DateUtils.MINUTE_IN_MILLIS)
    {
      lastRefreshTime = System.currentTimeMillis();
      new MailboxesLoadTask(this).execute();
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    setNavigationSelection(R.id.item_messages);
  }

  public class MailboxAdapter extends ArrayAdapter<MailboxInfo>
  {
    private Context context;

    public MailboxAdapter(Context ctx)
    {
      // Passing the static list, with resource 0, makes ArrayAdapter count and return its items.
      // Because getView builds its own rows, no layout id is needed here.
      super(ctx, 0, mailboxes);
      this.context = ctx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // Recycled rows are reused as is; only a new row is inflated.
      if (convertView == null)
      {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.single_line_list_item, parent, false);
      }
      // The row is read from the static list by position, the same list the adapter counts.
      MailboxInfo mailbox = mailboxes.get(position);
      TextView display = (TextView) convertView.findViewById(R.id.display);
      display.setText(mailbox.display);
      return convertView;
    }
  }
}
