/*
 * Loads the mailbox list into MailboxesActivity's static list. On the UI thread, onPreExecute
 * empties that list, refreshes its adapter and shows progress. doInBackground sends a
 * get_mailboxes request. onPostExecute hides progress and, only when ResponseHelper.checkResponse
 * returns false, appends one MailboxInfo per mailbox element and refreshes the adapter again.
 */
package com.tallerix.enswitch.client.android;

import android.content.Context;
import android.os.AsyncTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MailboxesLoadTask extends AsyncTask<Void, Void, Document> {
	private Context context = null;
	
	public MailboxesLoadTask(Context context) {
		this.context = context;
	}
	
	protected Document fetchMailboxes(Void... params) {
		ServerRequest serverRequest = new ServerRequest(context);
		
		serverRequest.addParam("action", "get_mailboxes");
		
		return serverRequest.send();
	}

	protected void handleMailboxes(Document document) {
		ProgressHelper.hideProgress();
		
		if (!ResponseHelper.checkResponse(context, document, true)) {
			NodeList elements = document.getElementsByTagName("mailbox");
			
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);

				MailboxInfo mailboxInfo = new MailboxInfo();
				
				// getAttribute returns an empty string for a missing attribute, so name and
				// display are never null.
				mailboxInfo.name = element.getAttribute("name");
				mailboxInfo.display = element.getAttribute("display");

				MailboxesActivity.mailboxes.add(mailboxInfo);
			}
			
			// Notified once after all rows are appended, rather than once per row.
			MailboxesActivity.adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected Document doInBackground(Void... params) {
		return fetchMailboxes(params);
	}

	@Override
	protected void onPostExecute(Document document) {
		handleMailboxes(document);
	}

	@Override
	protected void onPreExecute() {
		MailboxesActivity.mailboxes.clear();
		MailboxesActivity.adapter.notifyDataSetChanged();

		ProgressHelper.showProgress(context);
	}

}
