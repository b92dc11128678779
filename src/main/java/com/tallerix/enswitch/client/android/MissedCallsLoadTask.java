/*
 * Loads missed calls into MissedActivity's static list. onPreExecute empties the list, refreshes
 * its adapter and shows progress. doInBackground sends get_missedcalls. onPostExecute hides
 * progress and, only when ResponseHelper.checkResponse returns false, adds one MissedCallInfo per
 * missedcall element and refreshes the adapter.
 */
package com.tallerix.enswitch.client.android;

import android.content.Context;
import android.os.AsyncTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MissedCallsLoadTask extends AsyncTask<Void, Void, Document> {
	private Context context = null;
	
	public MissedCallsLoadTask(Context context) {
		this.context = context;
	}

	protected Document fetchMissedCalls(Void... params) {
		ServerRequest serverRequest = new ServerRequest(context);

		serverRequest.addParam("action", "get_missedcalls");
		
		return serverRequest.send();
	}

	protected void handleMissedCalls(Document document) {
		ProgressHelper.hideProgress();
		
		if (!ResponseHelper.checkResponse(context, document, true)) {
			NodeList elements = document.getElementsByTagName("missedcall");
			
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				
				MissedCallInfo missedCallInfo = new MissedCallInfo(); 
				
				// Each field copies one attribute verbatim; an absent attribute yields an empty
				// string.
				missedCallInfo.dateTime = element.getAttribute("date_time");
				missedCallInfo.callerId = element.getAttribute("callerid");
				missedCallInfo.callerName = element.getAttribute("callername");
				missedCallInfo.dnumber = element.getAttribute("dnumber");

				MissedActivity.missedCalls.add(missedCallInfo);
			}
			
			// A single refresh after the loop covers all appended rows.
			MissedActivity.adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected Document doInBackground(Void... params) {
		return fetchMissedCalls(params);
	}

	@Override
	protected void onPostExecute(Document document) {
		handleMissedCalls(document);
	}

	@Override
	protected void onPreExecute() {
		// Clearing happens on the UI thread before the background request, so the list is empty
		// while loading and stays empty if the response fails the check.
		MissedActivity.missedCalls.clear();
		MissedActivity.adapter.notifyDataSetChanged();

		ProgressHelper.showProgress(context);
	}

}
