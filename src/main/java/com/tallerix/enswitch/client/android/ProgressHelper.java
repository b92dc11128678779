/*
 * Keeps at most one progress dialog in a static field, so any caller can hide the dialog that
 * another caller showed.
 */
package com.tallerix.enswitch.client.android;

import android.app.ProgressDialog;
import android.content.Context;

import com.nomado.nnumber.R;

// shows one indeterminate progress dialog while a server request runs
public class ProgressHelper {
    private static ProgressDialog progressDialog = null;

    public static void showProgress(Context context) {
        // Dismissing any earlier dialog first avoids losing the only reference to a dialog that is
        // still showing.
        hideProgress();
        // The final true makes the dialog indeterminate, with no progress value.
        progressDialog = ProgressDialog.show(context, null, context.getString(R.string.loading), true);
    }

    public static void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
