/*
 * Asks the server to place a call. doInBackground sends a make_call request with snumber, cnumber
 * and the caller id. onPostExecute shows the call_requested toast only when
 * ResponseHelper.checkResponse returns false. Unlike the load tasks, it shows no progress
 * indicator.
 */
package com.tallerix.enswitch.client.android;

import android.content.Context;
import android.os.AsyncTask;

import com.nomado.nnumber.R;

import org.w3c.dom.Document;

public class MakeCallTask extends AsyncTask<Void, Void, Document> {
	private Context context = null;
	
	private String snumber = "";
	private String cnumber = "";
	private String callerId = "";

	public MakeCallTask(Context context, String snumber, String cnumber, String callerId) {
		this.context = context;
		
		this.snumber = snumber;
		
		this.cnumber = cnumber;
		this.callerId = callerId;
	}
	
	protected Document requestCall(Void... params) {
		ServerRequest serverRequest = new ServerRequest(context);
		
		serverRequest.addParam("action", "make_call");
		
		serverRequest.addParam("snumber", snumber);
		
		serverRequest.addParam("cnumber", cnumber);
		
		// The same caller id goes under both parameters; an empty value, which NumbersLoadTask
		// offers as the withheld choice, is passed through unchanged.
		serverRequest.addParam("callerid1", callerId);
		serverRequest.addParam("callerid2", callerId);

		return serverRequest.send();
	}

	protected void showCallResult(Document document) {
		if( !ResponseHelper.checkResponse(context, document, true) ) {
			ResponseHelper.toast(context, context.getResources().getString(R.string.call_requested));
		}
	}

	@Override
	protected Document doInBackground(Void... params) {
		return requestCall(params);
	}

	@Override
	protected void onPostExecute(Document document) {
		showCallResult(document);
	}
}
