/*
 * Polls the server for updates on a Timer. onCreate creates a static timer only when the "poll"
 * preference parses to a positive number of seconds. The timer calls fetchUpdates at once and then
 * at each interval, on the timer's own thread. fetchUpdates sends get_updates with lastTimestamp,
 * stores the returned timestamp, sums voicemails and faxes over the directory elements, and raises
 * notifications for voicemail, fax and missedcall updates. All message notifications share one id
 * and all missed-call notifications share another, so later ones replace earlier ones. onDestroy
 * cancels the timer.
 */
package com.tallerix.enswitch.client.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nomado.nnumber.R;

import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateService extends Service {
	/**
	 * Static so it is shared across service instances; onCreate creates one only while it is null,
	 * and onDestroy resets it to null.
	 */
	private static Timer timer = null;
	private static long iterationCount = 0;
	/**
	 * Static running total of missed-call updates across polls; it grows until
	 * resetMissedCallCount sets it back to 0.
	 */
	private static int missedCallCount = 0;
	/**
	 * Empty on each new instance, so the first request sends an empty start; each response with an
	 * updates element replaces it.
	 */
	private String lastTimestamp = "";
	
	private Context context = this;
	private int messageNotificationId = 1;
	private int missedCallNotificationId = 2;

	public static void resetMissedCallCount() {
		missedCallCount = 0;
	}

	public void fetchUpdates() {
		// Runs on the Timer thread from the TimerTask, not on the main thread.
		iterationCount++;
		
		Log.d("EnswitchClient", "UpdateService.getUpdates() iteration " + iterationCount + " starting, start=" + lastTimestamp);
		
		ServerRequest serverRequest = new ServerRequest(context);
		
		serverRequest.addParam("action", "get_updates");
		serverRequest.addParam("start", lastTimestamp);
		
		Document document = serverRequest.send();
		
		if (!ResponseHelper.checkResponse(context, document, false)) {
			Element updatesElement = (Element) document.getElementsByTagName("updates").item(0);
			
			// Without an updates element the previous timestamp is kept, so the next poll repeats
			// the same start.
			if (updatesElement != null) 
				lastTimestamp = updatesElement.getAttribute("timestamp");
			
			NodeList nodeList;
			Element element;

			nodeList = document.getElementsByTagName("directory");
			int messageCount = 0;

			for (int i = 0; i < nodeList.getLength(); i++) {
				element = (Element) nodeList.item(i);
				// getAttribute returns "" for a missing attribute, and parseInt then throws
				// NumberFormatException. For example, directories with voicemails=2, faxes=1 and
				// voicemails=0, faxes=0 give messageCount 3.
				messageCount += Integer.parseInt(element.getAttribute("voicemails")) + Integer.parseInt(element.getAttribute("faxes"));
			}

			nodeList = document.getElementsByTagName("update");

			for (int i = 0; i < nodeList.getLength(); i++) {
				element = (Element) nodeList.item(i);
				
				String type = element.getAttribute("type");
				String mailboxName = element.getAttribute("mailbox");
				String callerId = element.getAttribute("callerid");
				
				String messageNotification = getString(R.string.new_messages);
				
				// The singular string is used only for exactly 1; 0 and larger counts use the
				// plural.
				if ( messageCount == 1 )
					messageNotification = getString(R.string.new_message);
				
				// Each voicemail or fax update reposts under messageNotificationId with the same
				// total, so the last such update in the response is the one shown; types other
				// than the three handled here are ignored.
				if ( type.equals("voicemail") ) {
					MessagesActivity.resetLoadTime();

					String duration = element.getAttribute("duration_hms");
					
					ResponseHelper.showNotification(
							context, 
							messageNotificationId,
							MessagesActivity.class.getName(), 
							mailboxName, 
							R.drawable.ic_voicemail, 
							getString(R.string.voicemail_from) + " " + callerId, 
							messageCount + " " + messageNotification,		
							getString(R.string.last_from) + " " + callerId + ", " + duration + " " + getString(R.string.call_long));
				} else if ( type.equals("fax") ) {
					MessagesActivity.resetLoadTime();

					ResponseHelper.showNotification(
							context,
							messageNotificationId,
							MessagesActivity.class.getName(), 
							mailboxName,
							R.drawable.ic_fax, 
							getString(R.string.fax_from) + " " + callerId, 
							messageCount + " " + messageNotification, 
							getString(R.string.last_from) + " " + callerId);
				} else if ( type.equals("missedcall") ) {
					MissedActivity.resetLoadTime();

					// Counts across polls, not per response. For example, one missed call in each
					// of two polls shows "2" with the plural string.
					missedCallCount++;
					
					String missedCallsNotification = getString(R.string.missed_calls);
					
					if ( missedCallCount == 1 )
						missedCallsNotification = getString(R.string.missed_call);

					ResponseHelper.showNotification(
							context,
							missedCallNotificationId,
							MissedActivity.class.getName(), 
							"",
							R.drawable.ic_phone_missed, 
							getString(R.string.missed_call_from) + " " + callerId, 
							missedCallCount + " " + missedCallsNotification, 
							getString(R.string.last_from) + " " + callerId);
				}
			}
		
			Log.d("EnswitchClient", "UpdateService.getUpdates() iteration " + iterationCount + " finished, new start=" + lastTimestamp);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("EnswitchClient", "UpdateService.onBind()");
		
		// Returning null means clients cannot bind; the service is used only through startService.
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("EnswitchClient", "UpdateService.onCreate()");
		
		super.onCreate();
		
		if ( timer == null ) {
            // "poll" defaults to "0"; zero or a negative value leaves polling off, and a
            // non-numeric value makes parseInt throw.
            int timerIntervalSeconds = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("poll", "0"));

            // If poll interval is greater than 0 then enable polling
            if ( timerIntervalSeconds > 0 ) {
                timer = new Timer();

                // The first run has zero delay, and the period is the interval in milliseconds;
                // for example, 60 seconds gives 60000.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        fetchUpdates();
                    }
                }, 0, timerIntervalSeconds * 1000);
            }
        }
	}
	
	@Override
	public void onDestroy() {
		Log.d("EnswitchClient", "UpdateService.onDestroy()");
		
		super.onDestroy();
		
		// Cancelling and nulling the shared timer lets the next onCreate build a new one with the
		// current poll interval.
		if ( timer != null ) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
}
