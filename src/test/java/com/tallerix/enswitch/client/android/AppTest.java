/*
 * Base for the Robolectric tests. Before each test it starts a ClientApiServer from the stub data
 * file and saves that server's url and a demo account in the default preferences. It grants the
 * phone-state permission, sets a device id and resets the screens' load times. It also creates one
 * SIPService and registers its binder for bind requests. After each test the server is stopped.
 * The static helpers let tests wait on the main looper for results from background work and find
 * buttons by their visible text.
 */
package com.tallerix.enswitch.client.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.ClientApiServer;

/** The host's part for every test: the server replacement, the account in the settings, the services bound. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The default device id; SipJobsTest changes it to provision other devices or an unknown one.
     */
    static final String DEVICE_ID = "359881030314356";

    ClientApiServer server;
    Application app;
    SharedPreferences prefs;
    SIPService sipService;

    @Before
    public void startHost() throws Exception {
        server = ClientApiServer.start(0, new File("stubs/server/data.xml"));
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes at once, so activities and services created later in the test read this
        // account.
        prefs.edit().putString("url", server.url()).putString("username", "demo").putString("password", "secret").commit();
        // Reading the device id through TelephonyManager needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setDeviceId(DEVICE_ID);
        // Gives every media source empty media info, so MediaPlayer accepts any data source the
        // app sets.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        CallActivity.resetLoadTime();
        MailboxesActivity.resetLoadTime();
        MessagesActivity.resetLoadTime();
        MissedActivity.resetLoadTime();
        NumbersActivity.resetLoadTime();
        PhonesActivity.resetLoadTime();
        // Android creates the bound SIPService and hands its binder to the activities that bind it.
        sipService = Robolectric.buildService(SIPService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SIPService.class), sipService.onBind(null));
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: the app's AsyncTasks answer from the server on other threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks about every 10 ms for up to 10 seconds, idling the main looper before each check
        // so results posted from worker threads can run.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        fail("timed out");
    }

    static void waitForToast(String text) throws Exception {
        // Only the latest toast counts, so an earlier toast with the same text satisfies this only
        // if nothing was shown after it.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The button that shows exactly this text, as a user finds it on the screen. */
    static View button(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the search text, ignoring
        // case, so the exact, case-sensitive check on Button below filters those matches.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return view;
        // The error carries the searched text, so a failure shows which button was missing.
        throw new AssertionError(text);
    }

    void setDeviceId(String id) {
        // Changing the device id in the middle of a test affects the next lookup the app makes.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
    }

    String string(int id) {
        return app.getString(id);
    }
}
