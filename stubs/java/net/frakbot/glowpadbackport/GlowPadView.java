// Stand-in for the GlowPadBackport library's GlowPadView: an Answer button (target 0) and a Decline button (target 2).
package net.frakbot.glowpadbackport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.*;
import android.widget.*;

/**
 * Clicking a button fires onTrigger at once with target 0 or 2, unlike the library's widget, which
 * needs a drag to a ring target; the other listener callbacks never fire here.
 */
public class GlowPadView extends LinearLayout {
    public interface OnTriggerListener {
        void onGrabbed(View v, int handle);
        void onReleased(View v, int handle);
        void onTrigger(View v, int target);
        void onGrabbedStateChange(View v, int handle);
        void onFinishFinalAnimation();
    }

    private OnTriggerListener listener;

    public GlowPadView(Context c) { this(c, null); }

    public GlowPadView(Context c, AttributeSet attrs) {
        super(c, attrs);
        setGravity(Gravity.CENTER);
        target("Answer", 0xFF2E7D32, 0);
        target("Decline", 0xFFC62828, 2);
    }

    private void target(String word, int colour, int index) {
        Button button = new Button(getContext());
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        button.setText(word);
        button.setTextColor(0xFFFFFFFF);
        button.setBackgroundColor(colour);
        button.setPadding(pad, pad, pad, pad);
        button.setOnClickListener(v -> { if (listener != null) listener.onTrigger(this, index); });
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(pad, pad, pad, pad);
        addView(button, lp);
    }

    public void setOnTriggerListener(OnTriggerListener l) { listener = l; }

    // The nudge: a short fade-in pulse on both targets.
    public void ping() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(0.5f);
            getChildAt(i).animate().alpha(1f).setDuration(400);
        }
    }
}
