/*
 * Fills CallActivity's two static parallel lists of caller id values and labels. onPreExecute
 * clears both lists, seeds index 0 with an empty value and the withheld label, and shows progress.
 * doInBackground sends get_numbers. onPostExecute hides progress and, only when
 * ResponseHelper.checkResponse returns false, appends each number element's snumber and display at
 * matching indexes.
 */
package com.tallerix.enswitch.client.android;

import android.content.Context;
import android.os.AsyncTask;

import com.nomado.nnumber.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NumbersLoadTask extends AsyncTask<Void, Void, Document> {
	private Context context = null;

	public NumbersLoadTask(Context context) {
		this.context = context;
	}
	
	protected Document fetchNumbers(Void... params) {
		ServerRequest serverRequest = new ServerRequest(context);

		serverRequest.addParam("action", "get_numbers");

		return serverRequest.send();
	}

	protected void handleNumbers(Document document) {
		ProgressHelper.hideProgress();

		if (!ResponseHelper.checkResponse(context, document, true)) {
			NodeList elements = document.getElementsByTagName("number");

			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);

				NumberInfo numberInfo = new NumberInfo();

				numberInfo.type = element.getAttribute("stype");
				numberInfo.number = element.getAttribute("snumber");
				numberInfo.display = element.getAttribute("display");
				
				// Values and labels are appended together so index i of one matches index i of the
				// other. For example, two numbers give three entries with withheld at index 0.
				CallActivity.callerIdValues.add(numberInfo.number);
				CallActivity.callerIdLabels.add(numberInfo.display);
			}
		}
	}

	@Override
	protected Document doInBackground(Void... params) {
		return fetchNumbers(params);
	}

	@Override
	protected void onPostExecute(Document document) {
		handleNumbers(document);
	}

	@Override
	protected void onPreExecute() {
		CallActivity.callerIdValues.clear();
		CallActivity.callerIdLabels.clear();
		
		// Add a blank as the first caller id value so the caller id can be withheld if not set
		
		CallActivity.callerIdValues.add("");
		// The seed entry stays even when the response fails the check, so the withheld choice is
		// always at index 0.
		CallActivity.callerIdLabels.add(context.getResources().getString(R.string.withheld));

		ProgressHelper.showProgress(context);
	}

}
