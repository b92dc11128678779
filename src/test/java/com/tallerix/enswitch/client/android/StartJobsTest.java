/*
 * Robolectric tests that drive the app's screens through their real views and check the intents,
 * services, toasts, preferences and server requests that result. Each test builds activities with
 * Robolectric, acts by clicking views or calling listeners directly, then reads the effects from
 * the shadows of the application, activity and main looper. prefs, app, server, DEVICE_ID and the
 * waitFor, waitForToast, string and button helpers come from AppTest. A test that needs a
 * different account overwrites or clears prefs before building its first screen. Some results
 * arrive later, so tests poll with waitFor or idle the main looper before asserting. The private
 * helpers settle the drawer's slide, reach the settings fragment, tap drawer rows and fake a
 * contacts cursor.
 */
package com.tallerix.enswitch.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.nomado.nnumber.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** First start, settings, drawer, web interface, call through the server, caller ID, contacts. */
public class StartJobsTest extends AppTest {
    @Test
    public void launcherWithoutAccountShowsSettingsLinkToSettings() {
        // Clearing prefs removes the account the shared setup stored; without this MainActivity
        // would forward to CallActivity, as the next test shows.
        prefs.edit().clear().commit();
        // Going through the launcher intent checks that MainActivity is the real first-start
        // entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // getNextStartedService pops starts in order, so SIPService must be started before
        // UpdateService.
        assertEquals(SIPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        View link = main.findViewById(R.id.settings);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        // The intent is resolved rather than its component read, so the link may use an implicit
        // intent as long as it reaches SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), app.getPackageManager().resolveActivity(settings, 0).activityInfo.name);
        assertFalse(main.isFinishing());
    }

    @Test
    public void mainWithAccountGoesToCallAndToastsSipBroadcasts() throws Exception {

        // With the default account prefs, main forwards to CallActivity and finishes itself.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(CallActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Android may destroy the finished screen before the SIP binding connects.
        Robolectric.buildActivity(MainActivity.class).create().start().resume().pause().stop().destroy();
        // The full create-to-destroy cycle must still end with SIPService stopped.
        assertEquals(SIPService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Each broadcast action becomes a toast; the SIPSERVER message extra is shown word for
        // word.
        app.sendBroadcast(new Intent("SIPREGISTERED"));
        waitForToast(string(R.string.sip_registered));
        app.sendBroadcast(new Intent("SIPSERVER").putExtra("message", "Unknown device. Ask"));
        waitForToast("Unknown device. Ask");

        // Without useperson, usesip alone decides, whatever the account.
        prefs.edit().putBoolean("useperson", false).commit();
        // usesip is still off here, so main keeps its settings link and stays open.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings).getVisibility());
        assertFalse(main.isFinishing());
        prefs.edit().putBoolean("usesip", true).commit();
        // Turning usesip on is enough to make main forward and finish again.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void settingsShowEverySettingAndRestartServicesOnChange() throws Exception {
        PreferenceFragmentCompat settings = settingsFragment();
        for (String key : new String[] {"url", "username", "password", "snumber", "poll", "useperson", "usesip", "alwayssip"}) {
            // The key is the assert message, so a failure names the missing preference.
            assertNotNull(key, settings.findPreference(key));
        }
        assertEquals(DEVICE_ID, settings.findPreference("sipmac").getSummary());
        // Without the FEATURE_SIP_VOIP flag, which the end of this test turns on, the SIP section
        // says unsupported and usesip is disabled.
        assertEquals(string(R.string.sip_not_supported), settings.findPreference("sip_pref").getTitle());
        assertFalse(settings.findPreference("usesip").isEnabled());

        Preference poll = settings.findPreference("poll");
        // The listener is called as an edit of poll to "60" would call it; returning true keeps
        // the new value.
        assertTrue(poll.getOnPreferenceChangeListener().onPreferenceChange(poll, "60"));
        // A poll change restarts UpdateService: a stop is recorded before the start.
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Preference usesip = settings.findPreference("usesip");
        // A usesip change restarts SIPService the same way.
        assertTrue(usesip.getOnPreferenceChangeListener().onPreferenceChange(usesip, true));
        assertEquals(SIPService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(SIPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, true);
        // A freshly built settings screen is needed, since the feature is read when the screen is
        // built.
        assertTrue(settingsFragment().findPreference("usesip").isEnabled());
    }

    @Test
    public void leavingSettingsMakesListsReloadOnNextResume() throws Exception {
        ActivityController<NumbersActivity> numbers = Robolectric.buildActivity(NumbersActivity.class).setup();
        // The first load from the server gives three numbers.
        waitFor(() -> NumbersActivity.numbers.size() == 3);
        // The server's XML document is changed while holding its monitor, so the rename is not
        // seen half-done by code that locks the same document.
        synchronized (server.state()) {
            ((org.w3c.dom.Element) server.state().getElementsByTagName("number").item(0)).setAttribute("display", "Renamed");
        }
        // A plain pause and resume must not refetch: after 300 ms and an idle looper the first
        // number still has its old name.
        numbers.pause().resume();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Main office line", NumbersActivity.numbers.get(0).display);

        numbers.pause();
        // Setting up and pausing SettingsActivity in between marks the lists stale, so the next
        // resume reloads and the rename appears.
        Robolectric.buildActivity(SettingsActivity.class).setup().pause();
        numbers.resume();
        waitFor(() -> NumbersActivity.numbers.size() == 3 && NumbersActivity.numbers.get(0).display.equals("Renamed"));
    }

    @Test
    public void drawerOpensEachScreenAndMarksItsItem() {
        NumbersActivity numbers = Robolectric.buildActivity(NumbersActivity.class).setup().get();
        DrawerLayout drawer = numbers.findViewById(R.id.drawer_layout);
        NavigationView navigation = numbers.findViewById(R.id.navigation_view);
        assertTrue(navigation.getMenu().findItem(R.id.item_numbers).isChecked());
        Toolbar toolbar = numbers.findViewById(R.id.toolbar);
        // Each ImageButton in the toolbar is clicked, which reaches the navigation button that
        // opens the drawer without an id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(navigation));
        // Back with the drawer open closes the drawer rather than finishing the screen.
        numbers.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(navigation));
        assertFalse(numbers.isFinishing());

        // The two arrays are parallel: tapping items[i] must start screens[i].
        int[] items = {R.id.item_make_call, R.id.item_messages, R.id.item_telephone_lines, R.id.item_missed_calls, R.id.item_settings};
        Class<?>[] screens = {CallActivity.class, MailboxesActivity.class, PhonesActivity.class, MissedActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            Intent intent = tapDrawerItem(numbers, items[i]);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            if (screens[i] != SettingsActivity.class) {
                // Each screen but settings is built from the tapped intent and must check its own
                // drawer item.
                Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
                assertTrue(((NavigationView) screen.findViewById(R.id.navigation_view)).getMenu().findItem(items[i]).isChecked());
            }
        }
    }

    @Test
    public void webInterfaceOpensBrowserWithEncodedAccount() {
        // The space and ampersand test encoding: in the expected URL "ann lee" becomes ann+lee and
        // "p&w" becomes p%26w.
        prefs.edit().putString("username", "ann lee").putString("password", "p&w").commit();
        Intent view = tapDrawerItem(Robolectric.buildActivity(CallActivity.class).setup().get(), R.id.item_web_interface);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Account fields follow redirect=/ and are separated by semicolons.
        assertEquals(server.url() + "?redirect=/;username=ann+lee;password=p%26w", view.getDataString());
    }

    @Test
    public void keypadBuildsNumberAndCallGoesThroughServer() throws Exception {
        // Both numbers are stored, so the call needs no SIM lookup.
        prefs.edit().putString("snumber", "6491234500").putString("callerid", "6491234501").commit();
        CallActivity call = Robolectric.buildActivity(CallActivity.class).setup().get();
        EditText number = call.findViewById(R.id.phone_number);
        // Keys give "021*#"; one backspace drops the last character to leave "021*".
        for (String key : new String[] {"0", "2", "1", "*", "#"}) button(call.getWindow().getDecorView(), key).performClick();
        call.findViewById(R.id.backspace).performClick();
        assertEquals("021*", number.getText().toString());
        // A long press on backspace clears the whole field.
        call.findViewById(R.id.backspace).performLongClick();
        assertEquals("", number.getText().toString());

        // An empty number is refused with the no_cnumber toast.
        call.findViewById(R.id.call).performClick();
        waitForToast(string(R.string.no_cnumber));
        for (String key : new String[] {"5", "5", "5"}) button(call.getWindow().getDecorView(), key).performClick();
        call.findViewById(R.id.call).performClick();
        waitForToast(string(R.string.call_requested));
        // The first recorded call carries the stored snumber and callerid as snumber and
        // callerid1, and the keyed digits as cnumber.
        Map<String, String> placed = server.calls().get(0);
        assertEquals("6491234500", placed.get("snumber"));
        assertEquals("555", placed.get("cnumber"));
        assertEquals("6491234501", placed.get("callerid1"));
    }

    @Test
    public void callTakesSimNumberAndReportsErrors() throws Exception {
        // With no snumber in prefs and no SIM number, the call is refused with no_snumber.
        CallActivity call = Robolectric.buildActivity(CallActivity.class).setup().get();
        ((EditText) call.findViewById(R.id.phone_number)).setText("555");
        call.findViewById(R.id.call).performClick();
        waitForToast(string(R.string.no_snumber));

        // Once the SIM reports a line number, the call uses it and saves it as snumber.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("6491234599");
        call.findViewById(R.id.call).performClick();
        waitForToast(string(R.string.call_requested));
        assertEquals("6491234599", server.calls().get(0).get("snumber"));
        assertEquals("6491234599", prefs.getString("snumber", ""));

        // A wrong password and a stopped server give different toasts, so the two failures are
        // told apart.
        prefs.edit().putString("password", "wrong").commit();
        call.findViewById(R.id.call).performClick();
        waitForToast(string(R.string.server_authentication_refused));
        server.stop();
        call.findViewById(R.id.call).performClick();
        waitForToast(string(R.string.server_unable_to_connect));
    }

    @Test
    public void callerIdListsWithheldAndNumbersAndIsSentWithCall() throws Exception {
        prefs.edit().putString("snumber", "6491234500").putString("callerid", "6491234501").commit();
        CallActivity call = Robolectric.buildActivity(CallActivity.class).setup().get();
        // Four labels are expected: withheld first, then the three numbers.
        waitFor(() -> CallActivity.callerIdLabels.size() == 4);
        call.findViewById(R.id.overflow_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The first popup item is fired through its listener, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        assertEquals(string(R.string.withheld), items.getItemAtPosition(0).toString());
        assertEquals("Main office line", items.getItemAtPosition(1).toString());
        // The stored callerid, 6491234501, is preselected at position 2.
        assertEquals(2, items.getCheckedItemPosition());
        // Choosing row 1, "Main office line", and pressing OK stores its number 6491234500; the
        // looper is idled so the click is handled before prefs are read.
        items.performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6491234500", prefs.getString("callerid", null));

        ((EditText) call.findViewById(R.id.phone_number)).setText("555");
        // The next call sends the newly chosen caller ID.
        call.findViewById(R.id.call).performClick();
        waitForToast(string(R.string.call_requested));
        assertEquals("6491234500", server.calls().get(0).get("callerid1"));
    }

    @Test
    public void contactPickerFillsNumberWithoutFormatting() {
        CallActivity call = Robolectric.buildActivity(CallActivity.class).setup().get();
        // The contacts item starts a pick limited to phone numbers.
        shadowOf(call).clickMenuItem(R.id.item_contacts);
        Intent pick = shadowOf(call).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());

        Uri contact = Uri.parse("content://com.android.contacts/data/7");
        // This cursor stands for the picked data row, with a formatted number.
        shadowOf(app.getContentResolver()).setCursor(contact, new PhoneCursor("(555) 123-4567"));
        shadowOf(call).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        // Formatting is stripped: "(555) 123-4567" becomes "5551234567", and no toast is shown.
        assertEquals("5551234567", ((EditText) call.findViewById(R.id.phone_number)).getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A cursor with no row makes the screen toast no_contact_phone instead.
        shadowOf(app.getContentResolver()).setCursor(contact, new PhoneCursor(null));
        shadowOf(call).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals(string(R.string.no_contact_phone), ShadowToast.getTextOfLatestToast());
    }

    private PreferenceFragmentCompat settingsFragment() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings screen hosts its PreferenceFragmentCompat in android.R.id.content; a new
        // activity each call lets feature changes take effect.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Lets the drawer's slide run to its end, as the frames drawn meanwhile would. */
    private static void settle(DrawerLayout drawer) {
        // A second of looper time lets the drawer's scroller run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No frames are drawn here, so computeScroll is called by hand to move the drawer to where
        // its scroller ended.
        drawer.computeScroll();
        // Idling again runs any work posted by that step before the caller checks isDrawerOpen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a drawer row and returns the intent the screen starts after its delay. */
    private Intent tapDrawerItem(Activity screen, int item) {
        NavigationView navigation = screen.findViewById(R.id.navigation_view);
        String title = navigation.getMenu().findItem(item).getTitle().toString();
        ArrayList<View> rows = new ArrayList<>();
        // The row is found by its title text; the text view sits inside the row, so its parent is
        // clicked.
        navigation.findViewsWithText(rows, title, View.FIND_VIEWS_WITH_TEXT);
        ((View) rows.get(0).getParent()).performClick();
        // 300 ms covers the delay the screen waits after a tap before starting the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(app).getNextStartedActivity();
    }

    /** The contacts provider's answer for a picked phone: one row with its number, or none. */
    private static class PhoneCursor extends BaseCursor {
        private final String number;

        PhoneCursor(String number) { this.number = number; }

        /**
         * Only Phone.NUMBER is known, at index 0; any other column gives -1.
         */
        @Override public int getColumnIndex(String column) { return ContactsContract.CommonDataKinds.Phone.NUMBER.equals(column) ? 0 : -1; }
        /**
         * A null number makes moveToFirst fail, as an empty query result would.
         */
        @Override public boolean moveToFirst() { return number != null; }
        /**
         * Every column index returns the number.
         */
        @Override public String getString(int column) { return number; }
        @Override public void close() { }
    }
}
