/*
 * Turns server replies into feedback for the user. checkResponse reads the status of the first
 * action element, and toast and showNotification display messages. Callers treat a true result
 * from checkResponse as failure.
 */
package com.tallerix.enswitch.client.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.nomado.nnumber.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// basic helper class to factor out duplicated code
public class ResponseHelper {
    /**
     * Builds an auto-cancelling notification that opens targetActivity in this package, with a
     * notification extra and, when mailbox is non-empty, a mailbox extra. mailbox must not be
     * null. Every call uses request code 0 with FLAG_UPDATE_CURRENT, so intents for the same
     * activity share one PendingIntent, and the latest call replaces its extras.
     */
    public static void showNotification(Context context, int notificationId, String targetActivity, String mailbox, int iconRes, String message, String title, String bigMessage) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(iconRes).setContentTitle(title).setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(bigMessage)).setAutoCancel(true);

        ComponentName name = new ComponentName(context.getPackageName(),targetActivity);
        Intent intent = new Intent().setComponent(name);

        intent.putExtra("notification",true);
        if (!mailbox.equals("")) intent.putExtra("mailbox",mailbox);

        PendingIntent pIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pIntent);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId,builder.build());
    }

    public static void toast(Context aContext, String aMessage) {
        Toast.makeText(aContext,aMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false only when the reply has an action element whose status is "200". Every other
     * case returns true, and when showError is set a toast explains the error.
     */
    public static boolean checkResponse(Context context, Document document, boolean showError) {
        Resources resources = null;

        Element action = (Element)document.getElementsByTagName("action").item(0);
        if (action == null) { // invalid response
            resources = context.getResources();
            if (showError) toast(context,resources.getString(R.string.server_response_invalid));
            return true;
        }

        String sStatus = action.getAttribute("status");
        if (sStatus.equals("200")) {
            return false;
        }
        else {
            if (showError) {
                resources = context.getResources();

                // Example: status "500" with message "Bad number" shows the server_returned text
                // followed by ": 500 Bad number". An empty or "0" status, as in the error
                // documents that ServerRequest builds, shows the message alone.
                if (!sStatus.equals("") && !sStatus.equals("0")) {
                    if (sStatus.equals("401")) {
                        toast(context,resources.getString(R.string.server_authentication_refused));
                    }
                    else {
                        String message = resources.getString(R.string.server_returned)+": "+sStatus+" "+
                                action.getAttribute("message");

                        toast(context,message);
                    }
                }
                else {
                    String message = action.getAttribute("message");

                    toast(context,message);
                }
            }

            return true;
        }
    }
}
