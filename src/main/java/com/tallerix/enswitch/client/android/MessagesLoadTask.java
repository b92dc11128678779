/*
 * Loads the messages of one mailbox into MessagesActivity's static list. onPreExecute empties the
 * list, refreshes its adapter and shows progress. doInBackground sends get_messages for the
 * mailbox. onPostExecute hides progress and, only when ResponseHelper.checkResponse returns false,
 * converts each message element into a MessageInfo, appends it and refreshes the adapter once.
 */
package com.tallerix.enswitch.client.android;

import android.content.Context;
import android.os.AsyncTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MessagesLoadTask extends AsyncTask<Void, Void, Document> {
	private Context context = null;
	
	private String mailbox = "";
	
	public MessagesLoadTask(Context context, String mailbox) {
		this.context = context;
		
		this.mailbox = mailbox;
	}
	
	protected Document fetchMessages(Void... params) {
		ServerRequest serverRequest = new ServerRequest(context);

		serverRequest.addParam("action", "get_messages");
		
		serverRequest.addParam("mailbox", mailbox);
		
		return serverRequest.send();
	}

	protected void handleMessages(Document document) {
		ProgressHelper.hideProgress();
		
		if (!ResponseHelper.checkResponse(context, document, true)) {
			NodeList elements = document.getElementsByTagName("message");
			
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);

				MessageInfo message = new MessageInfo();

				// Attributes absent from the element come back as empty strings, not null.
				message.fileName = element.getAttribute("file");
				message.type = element.getAttribute("type");
				message.dateTime = element.getAttribute("date_time");
				
				message.direction = element.getAttribute("direction");
				
				// A missing direction attribute reads as "", which is stored as "in"; any other
				// value, such as "out", is kept as given.
				if ( message.direction.equals("") )
					message.direction = "in";
				
				message.callerNumber = element.getAttribute("callerid");
				message.dialedNumber = element.getAttribute("called");
				message.duration = element.getAttribute("duration_hms");
				
				MessagesActivity.messages.add(message);
			}
			
			MessagesActivity.adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected Document doInBackground(Void... params) {
		return fetchMessages(params);
	}

	@Override
	protected void onPostExecute(Document document) {
		handleMessages(document);
	}

	@Override
	protected void onPreExecute() {
		// Emptying the list before the request means a failed response leaves the screen empty
		// rather than showing stale rows.
		MessagesActivity.messages.clear();
		MessagesActivity.adapter.notifyDataSetChanged();

		ProgressHelper.showProgress(context);
	}
}
