/*
 * Provides a shared navigation-drawer shell for several screens. A subclass calls setContentView
 * with its own layout, which is inflated into a container inside the common drawer layout, and
 * then the toolbar, drawer listener and toggle are wired. Choosing a drawer item checks it, builds
 * an Intent for the target screen, posts the launch 250 ms later on a handler and starts closing
 * the drawer. The Intent is skipped when the current activity is already that screen. Pending
 * launches are dropped in onStop, and Back closes an open drawer before leaving the activity.
 */
package com.tallerix.enswitch.client.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.nomado.nnumber.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class BaseDrawerActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;

    /**
     * Created when the activity is constructed and shared with onStop, which clears it, so delayed
     * launches can be cancelled as a group.
     */
    private final Handler handler = new Handler();

    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
    }

    /**
     * Dereferences navigationView, drawerLayout and toolbar, so it must run after bindViews;
     * setContentView keeps that order.
     */
    private void setupDrawer() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Non-checkable items still navigate but leave the current checked item unchanged.
                if (menuItem.isCheckable()) {
                    menuItem.setChecked(true);
                }

                navigateToItem(menuItem.getItemId());

                // Returning true tells NavigationView the selection was handled and should be
                // shown as selected.
                return true;
            }
        });

        // onPostCreate and onConfigurationChanged dereference this toggle, so setContentView must
        // be called before those callbacks run.
        drawerToggle = new DrawerToggle(this, drawerLayout, toolbar);

        drawerLayout.setDrawerListener(drawerToggle);
    }

    private boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(navigationView);
    }

    /**
     * intent stays null when the current activity already is the target, so only the drawer
     * closes; an id not listed here throws IllegalArgumentException.
     */
    private void navigateToItem(int id) {
        Intent intent = null;

        switch (id) {
            case R.id.item_make_call:
                // CLEAR_TOP with SINGLE_TOP removes activities above an existing CallActivity and
                // reuses it instead of stacking a new one; the other screens get only SINGLE_TOP.
                if (!(this instanceof CallActivity)) {
                    intent = new Intent(this, CallActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                break;

            case R.id.item_messages:
                if (!(this instanceof MailboxesActivity)) {
                    intent = new Intent(this, MailboxesActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                break;

            case R.id.item_numbers:
                if (!(this instanceof NumbersActivity)) {
                    intent = new Intent(this, NumbersActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                break;

            case R.id.item_telephone_lines:
                if (!(this instanceof PhonesActivity)) {
                    intent = new Intent(this, PhonesActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                break;

            case R.id.item_missed_calls:
                if (!(this instanceof MissedActivity)) {
                    intent = new Intent(this, MissedActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                break;

            // Web interface and settings launch whatever the current activity is; the web intent
            // is null if encoding failed, and then nothing is launched.
            case R.id.item_web_interface:
                intent = buildWebInterfaceIntent();
                break;

            case R.id.item_settings:
                intent = new Intent(this, SettingsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;

            default:
                throw new IllegalArgumentException("Unknown navigation drawer item id: ".concat(String.valueOf(id)));
        }

        if (intent != null) {
            final Intent launchIntent = intent;

            // The launch runs 250 ms after closeDrawers below is called, so the drawer starts
            // closing first; onStop removes it if the activity stops before then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchDelayed(launchIntent);
                }
            }, 250);
        }

        drawerLayout.closeDrawers();
    }

    private void launchDelayed(Intent intent) {
        startActivity(intent);
        
        // Must follow startActivity to replace the default transition with the fade animations.
        overridePendingTransition(R.anim.activity_fade_enter, R.anim.activity_fade_exit);
    }

    /**
     * Appends "?redirect=/;username=<u>;password=<p>" to the stored "url" preference, with each
     * value URL-encoded as UTF-8. For example, username "a b" becomes "a+b". A missing preference
     * contributes an empty string. On UnsupportedEncodingException it shows a toast and returns
     * null.
     */
    private Intent buildWebInterfaceIntent() {
        Intent intent = null;

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

            StringBuffer navigateUrl = new StringBuffer();

            navigateUrl.append(settings.getString("url", ""));
            navigateUrl.append("?redirect=/;username=" + URLEncoder.encode(settings.getString("username", ""), "UTF-8") + ";password=" + URLEncoder.encode(settings.getString("password", ""), "UTF-8"));

            intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse(navigateUrl.toString()));
        } catch (UnsupportedEncodingException e) {
            ResponseHelper.toast(this,  getString(R.string.unable_to_encode_username_or_password));
        }

        return intent;
    }

    /**
     * Valid only after setContentView has bound navigationView, and itemId must exist in the
     * drawer menu, because findItem is dereferenced directly.
     */
    protected void setNavigationSelection(int itemId) {
        navigationView.getMenu().findItem(itemId).setChecked(true);
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncing after onPostCreate makes the toolbar indicator match the drawer's restored open
        // or closed state.
        drawerToggle.syncState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A null token removes every pending callback on this handler, cancelling any delayed
        // launch.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The id passed in is the subclass's content, not the full layout. The drawer layout is set
     * instead and the content is inflated into layout_container. The views only exist after that,
     * so binding and setup must come after it.
     */
    @Override
    public void setContentView(int id) {
        super.setContentView(R.layout.activity_navigation_drawer);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_container);

        View.inflate(this, id, linearLayout);

        bindViews();
        setupToolbar();
        setupDrawer();
    }

    /**
     * Only supplies the accessibility strings for the open and close states.
     */
    private static class DrawerToggle extends ActionBarDrawerToggle {
        public DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
            super(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        }
    }
}
