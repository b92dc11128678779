/*
 * Starts the app as the host system would and follows it through each screen it opens. When an
 * account is given, it is saved through the settings screen. One SIPService is then created and
 * registered as the binder for bind requests. The loop launches the package's launch activity and
 * then each activity that the previous one started. After each launch it creates the queued
 * services and lets the main looper run for a while. The last screen reached is drawn to a PNG,
 * and the text of its visible views is printed.
 */
package com.tallerix.enswitch.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, in Robolectric: `mvn test -Dtest=AppStart -Durl=.. -Dusername=.. -Dpassword=..`.
 * It does the host's part only, then saves the screen it lands on as target/start-screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    /**
     * The Robolectric application that every step below reads, binds to and starts things through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SIPService sipService;

    @Test
    public void start() throws Exception {
        // Without -Durl the settings screen is skipped, and the app starts with whatever
        // preferences it already has.
        if (System.getProperty("url") != null) enterAccount();
        sipService = Robolectric.buildService(SIPService.class).create().get();
        // Bind requests for SIPService receive this instance's binder, so bound activities and the
        // started-service path share one object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SIPService.class), sipService.onBind(null));

        Activity screen = null;
        // The launch intent comes first; each later pass takes the next activity the app started,
        // and the loop ends when none is queued, leaving screen as the last one built.
        for (Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()); intent != null;
             intent = shadowOf(app).getNextStartedActivity()) {
            String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            // setup() takes the activity through create, start and resume before the services and
            // looper are handled.
            screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            startServices();
            settle();
        }

        View root = screen.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, which comes from the w360dp-h640dp
        // qualifier.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen.getClass().getSimpleName() + " saved as target/start-screen.png; its texts:");
        printTexts(root);
    }

    /** Enters the account in the settings screen's fields. */
    private void enterAccount() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        for (String key : new String[] {"url", "username", "password"}) {
            ((EditTextPreference) fragment.findPreference(key)).setText(System.getProperty(key, ""));
        }
        settings.finish();
    }

    /** Creates the services that the app started, as Android would. */
    private void startServices() {
        // Drains the started-service queue, so a service started twice is handled twice.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SIPService.class.getName())) {
                // Started SIPService intents go to the instance that is already bound, instead of
                // building a second one.
                sipService.onStartCommand(intent, 0, 1);
            } else {
                // Any service other than SIPService is built as UpdateService.
                Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Lets the app's server requests answer. */
    private static void settle() throws InterruptedException {
        // Idles the main looper 100 times with 20 ms sleeps, about two seconds at least, so
        // background requests can post their results back.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void printTexts(View view) {
        // An invisible view is skipped along with everything inside it.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
