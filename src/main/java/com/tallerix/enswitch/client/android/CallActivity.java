/*
 * Dial screen that takes a number from keypad buttons, a backspace key, the contact picker, the
 * launching intent or the last number stored, then places the call in one of two ways chosen by
 * the "usesip" preference. In SIP mode the call goes through the SIPService bound in onCreate and
 * released in onDestroy. Otherwise a MakeCallTask gets a source number, the dialled number and the
 * stored caller ID. The static prefs, prefsEditor and caller ID lists are shared by the call
 * button and the caller ID dialog, and onResume starts NumbersLoadTask on a timer shared by all
 * instances.
 */
package com.tallerix.enswitch.client.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.nomado.nnumber.R;

import java.util.ArrayList;

public class CallActivity extends BaseDrawerActivity
{
  /**
   * Read at the same index as callerIdLabels, which the dialog shows; index 0 is handled as
   * clearing the caller ID, so its value is never stored.
   */
  public static ArrayList<String> callerIdValues = new ArrayList<String>();
  public static ArrayList<String> callerIdLabels = new ArrayList<String>();
  /**
   * Static, so it stays null until the first onCreate and then holds the store set by the most
   * recently created instance.
   */
  public static SharedPreferences prefs;
  public static SharedPreferences.Editor prefsEditor;
  /**
   * Time in ms of the last reload, shared by all instances; 0 makes the next onResume reload.
   */
  private static long lastCheckTime = 0;
  private EditText numberField;
  private ImageButton overflowButton;
  private SIPService sipService;
  /**
   * Set only by serviceConnection's callbacks.
   */
  private Boolean serviceBound = false;
  /**
   * Read once in onCreate; it selects SIP or MakeCallTask calling and whether the overflow menu is
   * shown.
   */
  private Boolean usesSip = false;

  /**
   * The listener ignores which item was tapped, so every item in the popup opens the caller ID
   * dialog.
   */
  private void showOverflowMenu(View view)
  {
    PopupMenu popup = new PopupMenu(this, view);
    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.call_overflow_popup_menu, popup.getMenu());
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
    {
      @Override
      public boolean onMenuItemClick(MenuItem item)
      {
        showCallerIdDialog();
        return true;
      }
    });
    popup.show();
  }

  // Resets the refresh timer so the next resume reloads the numbers
  public static void resetLoadTime()
  {
    lastCheckTime = 0;
  }

  // Shows the caller ID picker; the first entry clears the stored caller ID
  private void showCallerIdDialog()
  {
    // For example, if the stored caller ID equals callerIdValues.get(2), entry 2 starts checked.
    int position = storedCallerIdPosition();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.callerid);
    // Preselects the stored caller ID. A tap only stages the value on this dialog's own editor.
    final SharedPreferences.Editor choice = prefs.edit();
    builder.setSingleChoiceItems(callerIdLabels.toArray(new CharSequence[callerIdLabels.size()]), position,
      new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int item)
        {
          if (item == 0)
          {
            // An empty string is staged rather than a removal, so storedCallerIdPosition later
            // skips its search and returns 0.
            choice.putString("callerid", "");
          }
          else
            choice.putString("callerid", callerIdValues.get(item));
        }
      });
    builder.setPositiveButton(android.R.string.ok,
      new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          // The staged choice is written only here. If the dialog is dismissed instead, the value
          // is dropped with the dialog's editor.
          choice.commit();
          dialog.dismiss();
        }
      });
    AlertDialog alert = builder.create();
    alert.show();
  }

  // Index of the stored caller ID in the list, or 0 if none matches
  private int storedCallerIdPosition()
  {
    int position = 0;
    String callerId = prefs.getString("callerid", "");
    // An empty stored ID skips the loop. Otherwise the first exact match wins: for a stored "555"
    // that sits at index 2 the result is 2, and for no match it stays 0, the "clear" entry.
    if (!TextUtils.isEmpty(callerId))
    {
      for (int i = 0; i < callerIdValues.size(); i++)
      {
        if (callerId.equals(callerIdValues.get(i)))
        {
          position = i;
          break;
        }
      }
    }
    return position;
  }

  // Opens the contact picker for phone numbers
  public void pickContact()
  {
    // Setting the phone MIME type limits the picker to phone entries; the choice comes back to
    // onActivityResult with request code 1001.
    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
    startActivityForResult(intent, 1001);
  }

  @Override
  protected void onActivityResult(int reqCode, int resultCode, Intent data)
  {
    // 1001 matches the request code passed in pickContact.
    if ((resultCode == RESULT_OK) && (reqCode == 1001))
    {
      Cursor cursor = null;
      String phoneNumber = "";
      int numberColumnIndex = 0;
      try
      {
        // The picked URI is queried for all columns, and only the first row's number is read. Any
        // exception is swallowed, which leaves phoneNumber empty.
        Uri result = data.getData();
        cursor = getContentResolver().query(result, null, null, null, null);
        numberColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        if ((cursor != null) && (cursor.moveToFirst()))
          phoneNumber = cursor.getString(numberColumnIndex);
      }
      catch (Exception e)
      {
      }
      finally
      {
        if (cursor != null)
          cursor.close();
        // This runs in finally, so it also runs after a swallowed exception. Formatting is
        // removed, for example "(555) 123-4567" becomes "5551234567". An empty result clears the
        // field and shows the no-phone toast.
        phoneNumber = phoneNumber.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
        numberField.setText(phoneNumber);
        if (phoneNumber.length() == 0)
          Toast.makeText(this, R.string.no_contact_phone, Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.call_edit);
    numberField = (EditText) findViewById(R.id.phone_number);
    overflowButton = (ImageButton) findViewById(R.id.overflow_menu);
    ImageButton backspace = (ImageButton) findViewById(R.id.backspace);
    backspace.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        CharSequence oldText = numberField.getText();
        // Drops the last character; Math.max keeps the end index at 0 when the field is already
        // empty.
        numberField.setText(oldText.subSequence(0, Math.max(0, oldText.length() - 1)));
      }
    });
    backspace.setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View v)
      {
        numberField.setText("");
        return true;
      }
    });
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // The call button's editor. Staged values persist until it commits.
    prefsEditor = prefs.edit();
    // serviceConnection fills sipService once the bind completes, which may be after the call
    // button is already usable.
    bindService(new Intent(this, SIPService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    Intent launchingIntent = getIntent();
    String phoneNumber = null;
    if (launchingIntent != null)
    {
      // A number passed by the launching intent takes priority over the last number dialled, which
      // is kept under "cnumber".
      phoneNumber = launchingIntent.getStringExtra("cnumber");
    }
    if (phoneNumber == null)
    {
      phoneNumber = prefs.getString("cnumber", "");
    }
    numberField.setText(phoneNumber);
    usesSip = prefs.getBoolean("usesip", false);
    if (usesSip)
    {
      ((View) overflowButton.getParent()).setVisibility(View.GONE);
    }
    else
    {
      overflowButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          showOverflowMenu(v);
        }
      });
    }
    Button call = (Button) findViewById(R.id.call);
    call.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        String cnumber = numberField.getText().toString();
        if ((cnumber != null) && (cnumber.length() != 0))
        {
          // In callback mode with no source number found, this staged value is not committed here
          // and waits on the shared editor for a later commit.
          prefsEditor.putString("cnumber", cnumber);
          if (usesSip)
          {
            prefsEditor.commit();
            // Before the binding connects, or after it is lost, there is no service to call through.
            if (serviceBound) { sipService.initiateCall(cnumber); }
          }
          else
          {
            // The source number comes from the stored "snumber" or else from the SIM's line
            // number, and either may be null. Once found, it is stored so later calls skip the
            // TelephonyManager lookup.
            String snumber = prefs.getString("snumber", "");
            if ((snumber == null) || (snumber.length() == 0))
            {
              TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
              snumber = telephonyManager.getLine1Number();
            }
            if ((snumber == null) || (snumber.length() == 0))
            {
              ResponseHelper.toast(CallActivity.this, getString(R.string.no_snumber));
            }
            else
            {
              prefsEditor.putString("snumber", snumber);
              prefsEditor.commit();
              // The stored caller ID is passed as is, so it is "" after the dialog's first entry
              // was chosen.
              new MakeCallTask(CallActivity.this, snumber, cnumber, prefs.getString("callerid", "")).execute();
            }
          }
        }
        else
        {
          ResponseHelper.toast(CallActivity.this, getString(R.string.no_cnumber));
        }
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.activity_call, menu);
    return true;
  }

  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The cast only works if SIPService returns a LocalBinder from its bind. On disconnect only
      // the flag is cleared, and sipService keeps the old reference.
      SIPService.LocalBinder binder = (SIPService.LocalBinder) service;
      sipService = binder.getService();
      serviceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Pairs with the bindService call in onCreate.
    unbindService(serviceConnection);
  }

  public void onDigitClick(View v)
  {
    // The button's own label is appended, so each keypad button's text must be exactly the
    // character to dial.
    numberField.append(((Button) v).getText());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      // Only the contacts item is handled here; the rest go to the base drawer activity.
      case R.id.item_contacts:
        pickContact();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Reloads at most every 5 minutes (300000 ms) across all instances, unless resetLoadTime resets
    // the timer to 0. The timer still advances in SIP mode, where nothing is loaded.
    if (System.currentTimeMillis() > lastCheckTime + 300000)
    {
      if (!usesSip)
      {
        new NumbersLoadTask(CallActivity.this).execute();
      }
      lastCheckTime = System.currentTimeMillis();
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Highlights this screen's entry in the navigation drawer.
    setNavigationSelection(R.id.item_make_call);
  }
}
