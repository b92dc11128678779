/*
 * Tests the UpdateService notifications and the boot receiver against the stub server. The polling
 * test creates the service with poll set to 1 and waits for the first notifications. It then adds
 * newer records to the server's state document with addNewer and checks that each later poll
 * reports only those records. It also checks that opening the matching screens clears the
 * notifications and that no polls run after the service is destroyed. Notification id 1 carries
 * the messages and id 2 the missed calls. The boot test reads the order of started services from
 * the application's queue.
 */
package com.tallerix.enswitch.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.nomado.nnumber.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.w3c.dom.Element;

/** Update notifications and start at boot. */
public class BackgroundJobsTest extends AppTest {
    @Test
    public void pollingNotifiesNewMessagesAndMissedCallsUntilStopped() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // Set before create(), so the new service reads this poll value when it starts.
        prefs.edit().putString("poll", "1").commit();
        // The missed-call count is static, so an earlier test in the same run could otherwise
        // raise the "3" expected below.
        UpdateService.resetMissedCallCount();
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();

        // The first poll (start empty) reports everything: the newest message is mailbox 200's outgoing fax.
        String threeMissed = "3 " + string(R.string.missed_calls);
        // The title is checked along with the notification, because a notification posted before
        // the count reaches three would not match.
        waitFor(() -> notifications.getNotification(2) != null && threeMissed.equals(text(notifications.getNotification(2), Notification.EXTRA_TITLE)));
        Notification missed = notifications.getNotification(2);
        assertEquals(MissedActivity.class.getName(), shadowOf(missed.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(string(R.string.fax_from) + " 6491234599", text(notifications.getNotification(1), Notification.EXTRA_TEXT));

        // Nothing new: the next polls post nothing.
        manager.cancelAll();
        // At least one more poll runs during this wait; it must post nothing, because nothing on
        // the server is newer.
        Thread.sleep(1500);
        assertEquals(0, notifications.size());

        addNewer("message", "callerid", "6421555999");
        waitFor(() -> notifications.getNotification(1) != null);
        Notification voicemail = notifications.getNotification(1);
        assertEquals("1 " + string(R.string.new_message), text(voicemail, Notification.EXTRA_TITLE));
        assertEquals(string(R.string.voicemail_from) + " 6421555999", text(voicemail, Notification.EXTRA_TEXT));
        assertEquals(string(R.string.last_from) + " 6421555999, 0:00:07 " + string(R.string.call_long), text(voicemail, Notification.EXTRA_BIG_TEXT));
        Intent open = shadowOf(voicemail.contentIntent).getSavedIntent();
        // The copied element is the first message in the data, so the notification opens mailbox
        // 100.
        assertEquals("100", open.getStringExtra("mailbox"));

        // Opening the notifications clears them; the missed-call count starts again.
        Robolectric.buildActivity(MessagesActivity.class, open).setup();
        // Mailbox 100 lists two messages in the data; the copy added above makes three.
        waitFor(() -> MessagesActivity.messages.size() == 3);
        assertNull(notifications.getNotification(1));
        Robolectric.buildActivity(MissedActivity.class, shadowOf(missed.contentIntent).getSavedIntent()).setup();
        assertNull(notifications.getNotification(2));
        addNewer("missedcall", "callerid", "6421555000");
        waitFor(() -> notifications.getNotification(2) != null);
        assertEquals("1 " + string(R.string.missed_call), text(notifications.getNotification(2), Notification.EXTRA_TITLE));

        service.destroy();
        // After destroy, cancelAll clears anything that poll posted, so the later count checks
        // only polls after the stop.
        Thread.sleep(300); // a poll already under way when the timer stops still finishes
        manager.cancelAll();
        addNewer("missedcall", "callerid", "6421555001");
        Thread.sleep(1500);
        assertEquals(0, notifications.size());
    }

    @Test
    public void pollZeroStartsNoPolling() throws Exception {
        prefs.edit().putString("poll", "0").commit();
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
        Thread.sleep(500);
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        service.destroy();
    }

    @Test
    public void bootStartsUpdatesAndSipOnlyWhenAlwaysOn() {
        // Without alwayssip, a boot starts UpdateService and nothing else, as the null on the
        // following check shows.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitForIdle();
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putBoolean("alwayssip", true).commit();
        // With alwayssip on, SIPService is queued before UpdateService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitForIdle();
        assertEquals(SIPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Any action other than boot completion starts no service.
        new Receiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Base timestamp for added records; each call adds 60 before using it, so the first copy gets
     * 1800000060 and the second 1800000120.
     */
    private long newest = 1800000000;

    /** Adds a copy of the first element of that kind, newer than everything, as the server would record it. */
    private void addNewer(String tag, String attribute, String value) {
        // Edits the server's state under the same lock that find and remove in ListJobsTest use.
        synchronized (server.state()) {
            Element copy = (Element) server.state().getElementsByTagName(tag).item(0).cloneNode(true);
            copy.setAttribute(attribute, value);
            // The file name, for example "new6421555999", is unique for each added value.
            copy.setAttribute("file", "new" + value);
            // The fixed duration shows up in the big text check as "0:00:07".
            copy.setAttribute("duration_hms", "0:00:07");
            copy.setAttribute("timestamp", String.valueOf(newest += 60));
            // The copy goes under the same parent as the original, so it counts as the same kind
            // of record.
            server.state().getElementsByTagName(tag).item(0).getParentNode().appendChild(copy);
        }
    }

    private static String text(Notification notification, String extra) {
        // String.valueOf turns a missing extra into "null", so a comparison fails instead of
        // throwing.
        return String.valueOf(notification.extras.getCharSequence(extra));
    }

    private static void waitForIdle() {
        // Runs only the tasks already due on the main looper and does not wait for background
        // work.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
