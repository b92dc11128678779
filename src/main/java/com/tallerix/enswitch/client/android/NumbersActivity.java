/*
 * Lists the account's numbers and opens a routing dialog for the tapped number. The list and
 * adapter are static and shared with the load task that loadNumbers starts. loadNumbers stamps the
 * load time first, so onResume skips reloading for a minute after any load. Saving in the dialog
 * calls onRoutingSaved, which reloads at once regardless of the minute rule.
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

public class NumbersActivity extends BaseDrawerActivity implements RoutingEditDialog.OnRoutingSavedListener
{
  public static void resetLoadTime() { lastLoadTime = 0l; }

  private void loadNumbers() {
    lastLoadTime = System.currentTimeMillis();
    new NumbersListLoadTask(this).execute();
  }

  @Override
  public void onRoutingSaved() {
    loadNumbers();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.numbers_list);
    ListView numbersList = (ListView)findViewById(android.R.id.list);
    numbersList.setEmptyView(findViewById(R.id.empty));
    numbersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        NumberInfo n = numbers.get(i);
        // The dialog gets the number and its extra field, and its save result comes back through
        // onRoutingSaved.
        RoutingEditDialog.newInstance(n.number,n.extra).show(getSupportFragmentManager(), null);
      }
    });
    adapter = new NumbersAdapter(this);
    numbersList.setAdapter(adapter);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Code reading NumbersActivity.adapter after this screen is destroyed sees null rather than an
    // adapter tied to the destroyed activity.
    adapter = null;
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
    if (System.currentTimeMillis()>lastLoadTime+DateUtils.MINUTE_IN_MILLIS) {
      loadNumbers();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    setNavigationSelection(R.id.item_numbers);
  }

  public class NumbersAdapter extends ArrayAdapter<NumberInfo>
  {
    private Context context;

    /**
     * The adapter is backed by the static numbers list itself, and each row shows only the entry's
     * display text.
     */
    public NumbersAdapter(Context c) { super(c,0,numbers); context = c; }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      if (view==null) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.single_line_list_item,parent,false);
      }
      NumberInfo n = numbers.get(position);
      TextView display = (TextView)view.findViewById(R.id.display);
      display.setText(n.display);
      return view;
    }
  }

  public static ArrayList<NumberInfo> numbers = new ArrayList<>();
  public static NumbersAdapter adapter = null;
  private static long lastLoadTime = 0;
}
