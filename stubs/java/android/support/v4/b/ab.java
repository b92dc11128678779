// Stand-in for the support library's NotificationCompat (shrunk ab): hands on to android.app.Notification.Builder.
package android.support.v4.b;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class ab {
    public static class c {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();
        public c a(CharSequence text) { style.bigText(text); return this; }
    }

    public static class d {
        private final Notification.Builder b;

        public d(Context context) { b = new Notification.Builder(context); }
        public d a(int icon) { b.setSmallIcon(icon); return this; }
        public d a(CharSequence title) { b.setContentTitle(title); return this; }
        public d b(CharSequence text) { b.setContentText(text); return this; }
        public d a(c style) { b.setStyle(style.style); return this; }
        public d a(boolean autoCancel) { b.setAutoCancel(autoCancel); return this; }
        public d a(PendingIntent intent) { b.setContentIntent(intent); return this; }
        public Notification a() { return b.build(); }
    }
}
