/*
 * Sends one set_number_routing request with the given number and routing on a worker thread. Then,
 * on the UI thread, it shows either the error from checkResponse or a saved toast.
 */
package com.tallerix.enswitch.client.android;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.nomado.nnumber.R;

import org.w3c.dom.Document;

// save number routing in a separate thread
public class SetNumberRoutingTask extends AsyncTask<Void,Void,Document> {
    private Context context = null;
    private String number = "";
    private String routing = "";

    public SetNumberRoutingTask(Context aContext, String aNumber, String aRouting) {
        context = aContext;
        number = aNumber;
        routing = aRouting;
    }

    protected Document sendRouting(Void... unused) {
        ServerRequest sr = new ServerRequest(context);

        sr.addParam("action","set_number_routing");
        sr.addParam("number",number);
        sr.addParam("routing",routing);

        return sr.send();
    }

    protected void handleResult(Document document) {
        // checkResponse returns false only for status 200, so the saved message appears only on
        // success. In every other case checkResponse has already shown the error.
        if (!ResponseHelper.checkResponse(context,document,true)) {
            Resources res = context.getResources();
            ResponseHelper.toast(context,res.getString(R.string.saved));
        }
    }

    // AsyncTask's internals
    @Override
    protected Document doInBackground(Void... args) {
        return sendRouting(args);
    }

    @Override
    protected void onPostExecute(Document document) {
        handleResult(document);
    }
}
