/*
 * Tests the list screens against the stub server: numbers, phones, mailboxes, messages and missed
 * calls. Each test builds an activity and waits until its list adapter holds the expected number
 * of rows. It then taps rows or dialog buttons as a user would. Changes are checked both in the
 * server's state document and on screen after a reload. The server's state is read and edited only
 * inside synchronized blocks on that document, and error cases come from removing elements before
 * the app asks for them. The static helpers are shared by tests that need rows, dialogs, texts and
 * icons.
 */
package com.tallerix.enswitch.client.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nomado.nnumber.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Numbers and routing, telephone lines, mailboxes, messages, opening a message, missed calls. */
public class ListJobsTest extends AppTest {
    @Test
    public void numberRoutingChangeIsSavedAndReloaded() throws Exception {
        // The stub data holds three numbers, so the load counts as done when the adapter has three
        // rows.
        ListView list = loaded(Robolectric.buildActivity(NumbersActivity.class).setup().get(), 3);
        assertEquals(asList("Main office line", "Sales line", "Fax line"), texts(list, R.id.display));

        AlertDialog dialog = tapForDialog(list, 1);
        // The dialog's title is the tapped row's number, and its routing field is filled with that
        // number's routing.
        assertEquals("6491234501", text(dialog, R.id.alertTitle));
        assertEquals("queue:sales", text(dialog, R.id.routing));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming without a change still leaves three entries, so no second copy of the list
        // was added.
        assertEquals(3, NumbersActivity.numbers.size());

        dialog = tapForDialog(list, 1);
        ((EditText) dialog.findViewById(R.id.routing)).setText("phone:102");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(string(R.string.saved));
        // The save triggers a reload, which ends with three rows again.
        loaded(list, 3);
        // Only the saved toast was shown, so the reload raised no error toast.
        assertEquals(1, ShadowToast.shownToastCount());
        // The new routing reached the server's state, not only the screen.
        assertEquals("phone:102", find("number", "snumber", "6491234501").getAttribute("routing"));
        assertEquals("phone:102", text(tapForDialog(list, 1), R.id.routing));

        // Leaving the screen while a load runs: the load still ends without a crash.
        NumbersActivity.resetLoadTime();
        // The lock is held for the screen's whole life, from setup to destroy, so server code
        // reading the state under this lock cannot answer before the screen is gone.
        synchronized (server.state()) {
            Robolectric.buildActivity(NumbersActivity.class).setup().pause().stop().destroy();
        }
        // The answer still refills the static list after the screen's adapter has gone.
        waitFor(() -> NumbersActivity.numbers.size() == 3);
    }

    @Test
    public void phoneForwardingAndDndAreSavedAndReloaded() throws Exception {
        ListView list = loaded(Robolectric.buildActivity(PhonesActivity.class).setup().get(), 2);
        assertEquals(asList("Reception desk", "Sales desk"), texts(list, R.id.display));

        AlertDialog dialog = tapForDialog(list, 1);
        assertEquals("102", text(dialog, R.id.alertTitle));
        assertEquals("6421555123", text(dialog, R.id.forwarding));
        // Position 1 of the dnd spinner matches the stored dnd value of phone 102, which is read
        // back as 0 after the change.
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.dnd)).getSelectedItemPosition());
        ((EditText) dialog.findViewById(R.id.forwarding)).setText("6421555000");
        ((Spinner) dialog.findViewById(R.id.dnd)).setSelection(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(string(R.string.saved));
        loaded(list, 2);
        Element phone = find("phone", "name", "102");
        // Both attributes are joined into one string, so one assertion checks both saved values.
        assertEquals("6421555000 0", phone.getAttribute("forwarding") + " " + phone.getAttribute("dnd"));
        dialog = tapForDialog(list, 1);
        assertEquals("6421555000", text(dialog, R.id.forwarding));
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.dnd)).getSelectedItemPosition());
    }

    @Test
    public void phoneForwardingRefusedStopsDndAndShowsServerMessage() throws Exception {
        ListView list = loaded(Robolectric.buildActivity(PhonesActivity.class).setup().get(), 2);
        AlertDialog dialog = tapForDialog(list, 0);
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.dnd)).getSelectedItemPosition());
        // Phone 101 is removed after its dialog opened, so the save asks the server for a phone it
        // no longer knows.
        remove(find("phone", "name", "101"));
        ((Spinner) dialog.findViewById(R.id.dnd)).setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(string(R.string.server_returned) + ": 404 Unknown phone 101");
        // The reload shows one phone, because 101 is gone.
        loaded(list, 1);
        // Only the server's error toast was shown, and no saved toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void mailboxTapOpensItsMessages() throws Exception {
        Activity activity = Robolectric.buildActivity(MailboxesActivity.class).setup().get();
        ListView list = loaded(activity, 2);
        assertEquals(asList("Reception", "Sales"), texts(list, R.id.display));
        tap(list, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tallerix.enswitch.client.android.MESSAGES", intent.getAction());
        // Row 1 is the second mailbox in the data, so its messages screen is asked for mailbox
        // 200.
        assertEquals("200", intent.getStringExtra("mailbox"));
        assertEquals(MessagesActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    @Test
    public void messagesListCallerDateDurationAndIconUnderMailbox() throws Exception {
        Activity activity = messages("100");
        ListView list = loaded(activity, 2);
        assertEquals("100", activity.getTitle().toString());
        assertEquals(asList("6421555777", "6495550100"), texts(list, R.id.number));
        assertEquals(asList("2024-05-02 09:15:00", "2024-05-02 10:02:30"), texts(list, R.id.date_time));
        assertEquals(asList("0:00:03", "0:00:41"), texts(list, R.id.duration_hms));
        // The icon is chosen from each message's type: voicemail for the first row, fax for the
        // second.
        assertEquals(asList(R.drawable.ic_voicemail, R.drawable.ic_fax), icons(list));

        activity = messages("200");
        list = loaded(activity, 1);
        assertEquals("200", activity.getTitle().toString());
        assertEquals(asList("6495550100"), texts(list, R.id.number));
        assertEquals(asList(R.drawable.ic_fax), icons(list));
    }

    @Test
    public void messagesWithoutMailboxLoadNothing() throws Exception {
        // Neither intent has a mailbox extra; one also carries the notification flag.
        for (Intent intent : asList(new Intent(), new Intent().putExtra("notification", true))) {
            Robolectric.buildActivity(MessagesActivity.class, intent).setup();
            assertEquals(string(R.string.no_mailbox_specified), ShadowToast.getTextOfLatestToast());
        }
        // No dialog appeared, so neither screen started a load.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void messageTapWritesFileWithItsTypeAndViewsIt() throws Exception {
        Activity activity = messages("100");
        ListView list = loaded(activity, 2);
        Element message = find("message", "file", "msg0001");
        byte[] content = Base64.getDecoder().decode(message.getAttribute("base64"));
        // Each pair holds the MIME type the server reports and the file extension the app is
        // expected to use for it.
        String[][] types = {{"audio/x-wav", "wav"}, {"application/pdf", "pdf"}, {"audio/x-gsm", "gsm"}, {"image/tiff", "tiff"}};
        for (String[] type : types) {
            // The type is changed in the server's state before each tap, so each tap downloads the
            // same content under a new type.
            synchronized (server.state()) { message.setAttribute("mimetype", type[0]); }
            tap(list, 0);
            Intent[] view = new Intent[1];
            // A one-element array lets the lambda hand back the intent it took from the queue.
            waitFor(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null);
            File file = new File(Environment.getExternalStorageDirectory(), "enswitch/message." + type[1]);
            assertEquals(Intent.ACTION_VIEW, view[0].getAction());
            assertEquals(Uri.fromFile(file), view[0].getData());
            assertEquals(type[0], view[0].getType());
            // The bytes written must equal the message's base64 attribute decoded.
            assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void messageWithoutViewerOrMissingShowsWhy() throws Exception {
        Activity activity = messages("100");
        ListView list = loaded(activity, 2);
        // With activity checks on, starting an activity that no installed app handles fails, so
        // the app falls back to its no-viewer toast.
        shadowOf(app).checkActivities(true);
        tap(list, 1);
        waitForToast(string(R.string.file_type_no_viewer));

        // With the fax gone from the server, tapping it yields the server's 404 text.
        remove(find("message", "file", "fax0001"));
        tap(list, 1);
        waitForToast(string(R.string.server_returned) + ": 404 Unknown message fax0001");
    }

    @Test
    public void missedCallTapCallsBackOnlyAKnownNumber() throws Exception {
        Activity activity = Robolectric.buildActivity(MissedActivity.class).setup().get();
        ListView list = loaded(activity, 3);
        // The third caller has no number, so the row shows the withheld text.
        assertEquals(asList("Alice Example", "6495550123", string(R.string.withheld)), texts(list, R.id.caller));
        row(list, 2).performClick();
        // A tap on the withheld row starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A row of a known number recycled for the withheld caller calls no one.
        list.getAdapter().getView(2, row(list, 1), list).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Row 1 has a plain number, so tapping it calls that number back.
        row(list, 1).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tallerix.enswitch.client.android.CALL", call.getAction());
        assertEquals(CallActivity.class.getName(), app.getPackageManager().resolveActivity(call, 0).activityInfo.name);
        Activity callActivity = Robolectric.buildActivity(CallActivity.class, call).setup().get();
        // The call screen opens with the missed number already in its field.
        assertEquals("6495550123", ((EditText) callActivity.findViewById(R.id.phone_number)).getText().toString());
    }

    /**
     * Builds the messages screen with the action and mailbox extra that MailboxesActivity sends.
     */
    Activity messages(String mailbox) {
        Intent intent = new Intent("com.tallerix.enswitch.client.android.MESSAGES").putExtra("mailbox", mailbox);
        return Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
    }

    static ListView loaded(Activity activity, int count) throws Exception {
        return loaded((ListView) activity.findViewById(android.R.id.list), count);
    }

    static ListView loaded(ListView list, int count) throws Exception {
        // Waits for an exact row count, so a list that only passes through that count still
        // matches.
        waitFor(() -> list.getAdapter().getCount() == count);
        return list;
    }

    static View row(ListView list, int position) {
        // Passing no convertView builds a new row view each time, separate from any row on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static void tap(ListView list, int position) {
        // The position is also passed as the row id.
        list.performItemClick(row(list, position), position, position);
    }

    static AlertDialog tapForDialog(ListView list, int position) {
        tap(list, position);
        // Idling runs the posted work, so the dialog exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes whichever dialog was shown last, so a tap that opens no dialog returns an earlier
        // one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Each row is built again through the adapter, so the texts come from the current data.
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        return texts;
    }

    static List<Integer> icons(ListView list) {
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            icons.add(shadowOf(((ImageView) row(list, i).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        return icons;
    }

    Element find(String tag, String attribute, String value) {
        synchronized (server.state()) {
            NodeList nodes = server.state().getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++)
                if (((Element) nodes.item(i)).getAttribute(attribute).equals(value)) return (Element) nodes.item(i);
        }
        // The thrown error names the tag and value that were not found.
        throw new AssertionError(tag + " " + value);
    }

    void remove(Element element) {
        // Removed under the state lock, so the server sees the element either present or gone.
        synchronized (server.state()) { element.getParentNode().removeChild(element); }
    }
}
