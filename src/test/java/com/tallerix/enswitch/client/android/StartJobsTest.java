package com.tallerix.enswitch.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.nomado.nnumber.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1-J7: first start, settings, drawer, web interface, call through the server, caller ID, contacts. */
public class StartJobsTest extends AppTest {
    @Test
    public void launcherWithoutAccountShowsSettingsLinkToSettings() {
        prefs.edit().clear().commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        bindSipService();
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        View link = main.findViewById(R.id.settings);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), app.getPackageManager().resolveActivity(settings, 0).activityInfo.name);
        assertTrue(!main.isFinishing());
    }
}
