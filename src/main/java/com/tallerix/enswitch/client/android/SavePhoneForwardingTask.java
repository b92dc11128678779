/*
 * Saves one phone's forwarding number and DND flag as two server requests in sequence on a worker
 * thread, then reports the outcome on the UI thread.
 */
package com.tallerix.enswitch.client.android;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.nomado.nnumber.R;

import org.w3c.dom.Document;

// save phone forwarding in a separate thread
public class SavePhoneForwardingTask extends AsyncTask<Void,Void,Document> {
    private Context context = null;
    private String name = "";
    private String forwarding = "";
    private Boolean dnd = false;

    public SavePhoneForwardingTask(Context aContext, String aName, String aForwardingNumber, Boolean aDnd) {
        context = aContext;
        name = aName;
        forwarding = aForwardingNumber;
        dnd = aDnd;
    }

    /**
     * The DND request is sent only if the forwarding request succeeded. The returned document is
     * the last reply received, so handleResult reports whichever step failed first.
     */
    protected Document sendUpdates(Void... unused) {
        ServerRequest sr = new ServerRequest(context);

        sr.addParam("action","set_phone_forwarding");
        sr.addParam("phone",name);
        sr.addParam("dnumber",forwarding);

        Document resultDocument = sr.send();

        // showError is false because this runs on the worker thread. Errors are shown later, on
        // the UI thread, by handleResult.
        if (!ResponseHelper.checkResponse(context,resultDocument,false)) {
            // okay, we set forwarding - now set DND
            sr = new ServerRequest(context);

            sr.addParam("action","set_phone_dnd");
            sr.addParam("phone",name);

            if (dnd) sr.addParam("dnd","1");
            else sr.addParam("dnd","0");

            resultDocument = sr.send();
        }

        return resultDocument;
    }

    protected void handleResult(Document document) {
        // The saved toast appears only when the final reply has status 200.
        if (!ResponseHelper.checkResponse(context,document,true)) {
            Resources res = context.getResources();
            ResponseHelper.toast(context,res.getString(R.string.saved));
        }
    }

    // AsyncTask's internals
    @Override
    protected Document doInBackground(Void... args) {
        return sendUpdates(args);
    }

    @Override
    protected void onPostExecute(Document document) {
        handleResult(document);
    }
}
