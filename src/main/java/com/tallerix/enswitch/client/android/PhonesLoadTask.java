/*
 * Fetches the account's phones from the server on a worker thread and loads them into the shared
 * list that PhonesActivity displays. AsyncTask calls onPreExecute on the UI thread to empty the
 * list and show progress. It then calls doInBackground to send a get_phones request, and
 * onPostExecute back on the UI thread to turn each phone element into a PhoneEntry and refresh the
 * adapter.
 */
package com.tallerix.enswitch.client.android;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.Spinner;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// load phones in a separate thread
public class PhonesLoadTask extends AsyncTask<Void,Void,Document> {
    private Context context = null;
    private String selectedName = "";
    private EditText forwardingField = null;
    private Spinner dndSpinner = null;

    public PhonesLoadTask(Context aContext) {
        context = aContext;
        selectedName = "";
        forwardingField = null;
        dndSpinner = null;
    }

    protected Document fetchPhones(Void... unused) {
        ServerRequest sr = new ServerRequest(context);

        sr.addParam("action","get_phones");

        return sr.send();
    }

    protected void populatePhones(Document document) {
        // Progress is hidden before the reply is checked, so it goes away on failure as well as on
        // success.
        ProgressHelper.hideProgress();

        // checkResponse returns true on error and has already shown a toast by then. So the list
        // is rebuilt only for a status 200 reply.
        if (!ResponseHelper.checkResponse(context,document,true)) {
            NodeList phoneList = document.getElementsByTagName("phone");
            // Cleared again here, so a second load that ran alongside does not add the phones twice.
            PhonesActivity.phoneLines.clear();

            for (int i = 0; i < phoneList.getLength(); i++) {
                Element item = (Element)phoneList.item(i);
                PhoneEntry phone = new PhoneEntry();

                phone.name = item.getAttribute("name");
                phone.display = item.getAttribute("display");

                // Only the exact string "1" turns DND on. "0", an empty or missing attribute, or
                // any other value gives false.
                if (item.getAttribute("dnd").equals("1")) {
                    phone.dnd = true;
                }
                else {
                    phone.dnd = false;
                }

                phone.forwarding = item.getAttribute("forwarding");

                PhonesActivity.phoneLines.add(phone);

                // since we load phones anyway, might as well fill forwarding here
                if (phone.name.equals(selectedName)) {
                    if (forwardingField!=null) {
                        forwardingField.setText(phone.forwarding);
                    }

                    if (dndSpinner!=null) {
                        if (phone.dnd) {
                            dndSpinner.setSelection(1);
                        }
                        else {
                            dndSpinner.setSelection(0);
                        }
                    }
                }
            }

            // The adapter is refreshed here only on success. On failure the list stays empty, as
            // onPreExecute left it.
            PhonesActivity.adapter.notifyDataSetChanged();
        }
    }

    // AsyncTask's internals
    @Override
    protected Document doInBackground(Void... args) {
        return fetchPhones(args);
    }

    @Override
    protected void onPostExecute(Document document) {
        populatePhones(document);
    }

    @Override
    protected void onPreExecute() {
        // This runs on the UI thread before the request starts, so the old entries disappear while
        // loading.
        PhonesActivity.phoneLines.clear();
        PhonesActivity.adapter.notifyDataSetChanged();

        ProgressHelper.showProgress(context);
    }
}
