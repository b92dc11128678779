/*
 * Lists the telephone lines and opens an edit dialog for the tapped line's forwarding and
 * do-not-disturb settings. The lines and adapter are static and shared with the load task started
 * by loadPhones. loadPhones records the load time first, so onResume reloads at most once a
 * minute. When the dialog saves, onForwardingSaved reloads straight away.
 */
package com.tallerix.enswitch.client.android;

import android.content.Context;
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

public class PhonesActivity extends BaseDrawerActivity implements PhoneEditDialogFragment.ForwardingListener
{
  public static void resetLoadTime() { lastLoadTime = 0l; }

  private void loadPhones() {
    lastLoadTime = System.currentTimeMillis();
    new PhonesLoadTask(this).execute();
  }

  @Override
  public void onForwardingSaved() {
    loadPhones();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.phones_list);
		ListView phonesListView = (ListView)findViewById(android.R.id.list);
    phonesListView.setEmptyView(findViewById(R.id.empty));
    phonesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        PhoneEntry phoneEntry = phoneLines.get(i);
        // dnd is unboxed here, so every entry needs a non-null dnd value or the tap throws a
        // NullPointerException.
        PhoneEditDialogFragment.newInstance(phoneEntry.name,phoneEntry.forwarding,phoneEntry.dnd.booleanValue()).show(getSupportFragmentManager(), null);
      }
    });
    adapter = new PhonesAdapter(this);
    phonesListView.setAdapter(adapter);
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
    // For example, after a load at t=0, resumes up to t=60000 ms reuse the list, and the first
    // later one reloads.
    if (System.currentTimeMillis()>lastLoadTime+DateUtils.MINUTE_IN_MILLIS) {
      loadPhones();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    setNavigationSelection(R.id.item_telephone_lines);
  }

  public class PhonesAdapter extends ArrayAdapter<PhoneEntry>
  {
		private Context context;
		
		/**
		 * Backed by the static phoneLines list; taps are handled by the list's item listener, not
		 * by the row views.
		 */
		public PhonesAdapter(Context c) { super(c,0,phoneLines); context = c; }
		
		@Override
    public View getView(int position, View view, ViewGroup parent) {
      if (view==null) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.single_line_list_item,parent,false);
      }
      PhoneEntry phoneEntry = phoneLines.get(position);
      TextView display = (TextView)view.findViewById(R.id.display);
      display.setText(phoneEntry.display);
      return view;
    }
	}

	public static ArrayList<PhoneEntry> phoneLines = new ArrayList<>(); 
	public static PhonesAdapter adapter;
	private static long lastLoadTime = 0;
}
