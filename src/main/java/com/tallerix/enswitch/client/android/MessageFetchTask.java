/*
 * Downloads one stored message and opens it in a viewer app. Progress is shown first, and then a
 * get_message request is sent with mailbox, type and file. On the UI thread the first message
 * element is taken and its base64 attribute is decoded into a file under the external storage
 * "enswitch" directory. An ACTION_VIEW Intent is then started with the element's mimetype. A
 * missing element, a directory that cannot be created, no matching viewer or an IOException each
 * end with a toast.
 */
package com.tallerix.enswitch.client.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.nomado.nnumber.R;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MessageFetchTask extends AsyncTask<Void, Void, Document> {
	private Context context = null;
	
	private String mailbox = "";
	private String fileName = "";
	private String type = "";
	
	public MessageFetchTask(Context context, String mailbox, String type, String fileName) {
		this.context = context;
		
		this.mailbox = mailbox;
		this.type = type;
		this.fileName = fileName;
	}
	
	protected Document fetchMessage(Void... params) {
		ServerRequest serverRequest = new ServerRequest(context);
		
		serverRequest.addParam("action", "get_message");

		serverRequest.addParam("mailbox", mailbox);
		serverRequest.addParam("type", type);
		serverRequest.addParam("file", fileName);

		return serverRequest.send();
	}

	protected void openMessage(Document document) {
		try {
			ProgressHelper.hideProgress();

			if (!ResponseHelper.checkResponse(context, document, true)) {
				NodeList elements = document.getElementsByTagName("message");
				
				// item(0) is null when the response holds no message element, which the next check
				// reports.
				Element element = (Element) elements.item(0);
				
				if ( element == null ) {
					ResponseHelper.toast(context, context.getResources().getString(R.string.message_not_found));
				} else {
					String path = Environment.getExternalStorageDirectory() + "/enswitch";

					File pathFile = new File(path);
					
					// The directory is created only when missing; if creation fails, the path is
					// shown in a toast and nothing is written.
					if (!pathFile.exists()) {
						if (!pathFile.mkdirs()) {
							ResponseHelper.toast(context, context.getResources().getString(R.string.unable_to_create_directory) + ": " + path);
							
							return;
						}
					}

					// Try to stop the generation of thumb nails on Android
					
					new File(path + "/.nomedia").createNewFile();

					// Any mimetype not matched below keeps the wav extension. For example,
					// "image/tiff" gives message.tiff, while "audio/mpeg" gives message.wav. The
					// viewer Intent still uses the raw mimetype.
					String extension = "wav";
					
					String mimeType = element.getAttribute("mimetype");
					
					if ( mimeType.equals("application/pdf"))
						extension = "pdf";
					else if ( mimeType.equals("audio/x-gsm"))
						extension = "gsm";
					else if ( mimeType.equals("image/tiff"))
						extension = "tiff";

					// Every fetch reuses the fixed name message.<ext>; the delete removes any
					// earlier file of that name before decoding writes the new one.
					File file = new File(path, "message." + extension );

					file.delete();
					
					Base64Codec.decodeToFile(element.getAttribute("base64"), file.getAbsolutePath());
					
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					
					intent.setDataAndType(Uri.fromFile(file), element.getAttribute("mimetype"));
					
					// Throws ActivityNotFoundException when no installed app handles the mimetype;
					// the outer catch turns that into a toast.
					context.startActivity(intent);
				}
			}
		} catch (ActivityNotFoundException e) {
			ResponseHelper.toast(context, context.getResources().getString(R.string.file_type_no_viewer));
		} catch (IOException e) {
			ResponseHelper.toast(context, context.getResources().getString(R.string.unable_to_create_temporary_file));
		}
	}
	
	@Override
	protected Document doInBackground(Void... params) {
		return fetchMessage(params);
	}

	@Override
	protected void onPostExecute(Document document) {
		openMessage(document);
	}

	@Override
	protected void onPreExecute() {
		// Shown before the request is sent and hidden first thing in openMessage, so it covers the
		// whole download.
		ProgressHelper.showProgress(context);
	}
}
