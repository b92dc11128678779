// Stand-in for the design library's NavigationView: a vertical list of rows for the menu named by app:menu.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.*;
import android.util.AttributeSet;
import android.view.*;
import android.widget.*;

public class NavigationView extends LinearLayout {
    public interface a { boolean a(MenuItem item); }

    private final Menu menu;
    private a listener;

    public NavigationView(Context c) { this(c, null); }

    public NavigationView(Context c, AttributeSet attrs) {
        super(c, attrs);
        setOrientation(VERTICAL);
        if (getBackground() == null) setBackgroundColor(0xFFFFFFFF);
        menu = new PopupMenu(c, this).getMenu();
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            int res = "menu".equals(attrs.getAttributeName(i)) ? attrs.getAttributeResourceValue(i, 0) : 0;
            if (res != 0) new MenuInflater(c).inflate(res, menu);
        }
        addRows(menu);
    }

    // One row per item; a submenu gives a plain title row followed by its items.
    private void addRows(Menu m) {
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            TextView row = item.hasSubMenu() ? new TextView(getContext()) : new CheckedTextView(getContext());
            row.setText(item.getTitle());
            row.setTag(item);
            row.setTextColor(0xFF000000);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(3 * pad);
            row.setPadding(pad, 0, pad, 0);
            addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            if (item.hasSubMenu()) { addRows(item.getSubMenu()); continue; }
            StateListDrawable bg = new StateListDrawable();
            bg.addState(new int[] {android.R.attr.state_checked}, new ColorDrawable(0x33000000));
            row.setBackground(bg);
            row.setOnClickListener(v -> { if (listener != null) listener.a(item); sync(); });
        }
    }

    // Rows follow the menu: hidden items hide their row, the checked item is shaded.
    private void sync() {
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            MenuItem item = (MenuItem) row.getTag();
            row.setVisibility(item.isVisible() ? VISIBLE : GONE);
            if (row instanceof CheckedTextView) ((CheckedTextView) row).setChecked(item.isChecked());
        }
    }

    @Override protected void onMeasure(int w, int h) { sync(); super.onMeasure(w, h); }
    @Override protected void dispatchDraw(Canvas canvas) { sync(); super.dispatchDraw(canvas); }
    public Menu getMenu() { return menu; }
    public void setNavigationItemSelectedListener(a l) { listener = l; }
}
