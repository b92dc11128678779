// Stand-in for the support library's AlertDialog (shrunk e) and its Builder (e.a): hands on to android.app.AlertDialog.Builder.
package android.support.v7.a;

import android.app.*;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.view.View;

public class e {
    public static class a {
        private final AlertDialog.Builder b;

        public a(Context c) { b = new AlertDialog.Builder(c); }
        public a a(CharSequence title) { b.setTitle(title); return this; }
        public a b(View view) { b.setView(view); return this; }
        public a a(int res, OnClickListener l) { b.setPositiveButton(res, l); return this; }
        public a b(int res, OnClickListener l) { b.setNegativeButton(res, l); return this; }
        public Dialog b() { return b.create(); }
    }
}
