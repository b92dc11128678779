// Stand-in for the support library's AlertDialog: hands on to android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface.OnClickListener;

public class AlertDialog {
    private final android.app.AlertDialog dialog;

    AlertDialog(android.app.AlertDialog d) { dialog = d; }
    public void show() { dialog.show(); }

    public static class Builder {
        private final android.app.AlertDialog.Builder b;

        public Builder(Context c) { b = new android.app.AlertDialog.Builder(c); }
        public Builder setTitle(int res) { b.setTitle(res); return this; }
        public Builder setSingleChoiceItems(CharSequence[] items, int checked, OnClickListener l) { b.setSingleChoiceItems(items, checked, l); return this; }
        public Builder setPositiveButton(int res, OnClickListener l) { b.setPositiveButton(res, l); return this; }
        public AlertDialog create() { return new AlertDialog(b.create()); }
    }
}
