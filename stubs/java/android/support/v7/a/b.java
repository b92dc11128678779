// Stand-in for the support library's ActionBarDrawerToggle (shrunk b): the toolbar's navigation button toggles the drawer.
package android.support.v7.a;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class b implements DrawerLayout.DrawerListener {
    private final DrawerLayout layout;
    private final Toolbar toolbar;
    private final int openRes, closeRes;

    public b(Activity activity, final DrawerLayout layout, Toolbar toolbar, int openRes, int closeRes) {
        this.layout = layout;
        this.toolbar = toolbar;
        this.openRes = openRes;
        this.closeRes = closeRes;
        toolbar.setNavigationOnClickListener(v -> { if (isOpen()) layout.b(); else layout.openDrawer(); });
        a();
    }

    private boolean isOpen() { return layout.j(layout.getDrawer()); }

    public void a() {
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
        toolbar.setNavigationContentDescription(isOpen() ? closeRes : openRes);
    }

    public void a(Configuration c) { a(); }
    @Override public void onDrawerOpened(View drawer) { a(); }
    @Override public void onDrawerClosed(View drawer) { a(); }
}
