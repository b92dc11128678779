// Stand-in for the support library's DrawerLayout: a FrameLayout whose start-gravity child is a drawer, hidden until opened.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.*;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public interface DrawerListener {
        void onDrawerOpened(View drawer);
        void onDrawerClosed(View drawer);
    }

    private DrawerListener listener;

    public DrawerLayout(Context c) { super(c); }
    public DrawerLayout(Context c, AttributeSet attrs) { super(c, attrs); }

    private static boolean isDrawer(View v) {
        int g = ((LayoutParams) v.getLayoutParams()).gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
        return g == Gravity.START || g == Gravity.LEFT;
    }

    @Override public void onViewAdded(View child) { if (isDrawer(child)) child.setVisibility(GONE); }

    public View getDrawer() {
        for (int i = 0; i < getChildCount(); i++) if (isDrawer(getChildAt(i))) return getChildAt(i);
        return null;
    }

    public void setDrawerListener(DrawerListener l) { listener = l; }
    public boolean j(View v) { return v != null && v == getDrawer() && v.getVisibility() == VISIBLE; }

    public void openDrawer() {
        View d = getDrawer();
        if (d == null || j(d)) return;
        d.setVisibility(VISIBLE);
        d.bringToFront();
        if (listener != null) listener.onDrawerOpened(d);
    }

    public void b() {
        View d = getDrawer();
        if (!j(d)) return;
        d.setVisibility(GONE);
        if (listener != null) listener.onDrawerClosed(d);
    }
}
