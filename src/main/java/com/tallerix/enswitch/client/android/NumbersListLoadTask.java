/*
 * Fetches the account's numbers from the server and rebuilds the list shared through
 * NumbersActivity.numbers. AsyncTask runs onPreExecute on the main thread, which empties the list
 * and shows the progress dialog. doInBackground then sends the get_numbers request on a worker
 * thread. onPostExecute, back on the main thread, hides the dialog and refills the list from the
 * returned document. The list and the adapter are static members of NumbersActivity, so a load
 * finishing after its screen has gone still updates the same list.
 */
package com.tallerix.enswitch.client.android;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.EditText;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// load numbers in a separate thread
public class NumbersListLoadTask extends AsyncTask<Void,Void,Document> {
    private Context context = null;
    private String selectedNumber = "";
    private EditText routingField = null;

    public NumbersListLoadTask(Context aContext) {
        context = aContext;
        selectedNumber = "";
        routingField = null;
    }

    /**
     * Builds a single-action request and returns whatever Document send() yields; called only from
     * doInBackground, so it runs off the main thread.
     */
    protected Document fetchNumbers(Void... unused) {
        ServerRequest sr = new ServerRequest(context);

        sr.addParam("action","get_numbers");

        return sr.send();
    }

    protected void populateNumbers(Document document) {
        // Hidden before the response is checked, so the dialog closes on failures too.
        ProgressHelper.hideProgress();

        // The list is rebuilt only when checkResponse returns false; otherwise it stays as
        // onPreExecute left it, empty.
        if (!ResponseHelper.checkResponse(context,document,true)) {
            NodeList numberList = document.getElementsByTagName("number");
            // Cleared again here, so a second load that ran alongside does not add the numbers twice.
            NumbersActivity.numbers.clear();

            for (int i = 0; i < numberList.getLength(); i++) {

                Element item = (Element)numberList.item(i);
                NumberInfo numberInfo = new NumberInfo();

                // DOM getAttribute returns an empty string for a missing attribute, so each field
                // ends up as text and never null.
                numberInfo.type = item.getAttribute("stype");
                numberInfo.number = item.getAttribute("snumber");
                numberInfo.display = item.getAttribute("display");
                numberInfo.extra = item.getAttribute("routing");

                NumbersActivity.numbers.add(numberInfo);

                // since we load numbers anyway, might as well fill routing here
                if (routingField != null) {
                    if (numberInfo.number.equals(selectedNumber)) {
                        routingField.setText(numberInfo.extra);
                    }
                }
            }

            // The adapter is gone once the screen is destroyed.
            if (NumbersActivity.adapter != null) {
                NumbersActivity.adapter.notifyDataSetChanged();
            }
        }
    }

    // AsyncTask's internals
    @Override
    protected Document doInBackground(Void... args) {
        return fetchNumbers(args);
    }

    @Override
    protected void onPostExecute(Document document) {
        populateNumbers(document);
    }

    @Override
    protected void onPreExecute() {
        // Emptying the list before the fetch keeps the screen from showing stale rows while the
        // request runs.
        NumbersActivity.numbers.clear();
        NumbersActivity.adapter.notifyDataSetChanged();

        ProgressHelper.showProgress(context);
    }
}
