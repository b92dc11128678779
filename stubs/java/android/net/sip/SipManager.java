// Stand-in for the phone's android.net.sip (no network; the far end is driven by calling its methods).
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import java.text.ParseException;
import java.util.*;

public class SipManager {
    static final String EXTRA_CALL_ID = "sip.callId";
    private final Context context;
    private final Set<String> registered = new HashSet<>();
    private final Map<Integer, SipAudioCall> ringing = new HashMap<>();
    private SipProfile profile;
    private PendingIntent incoming;
    private int nextId = 1;

    private SipManager(Context context) { this.context = context; }

    public static SipManager newInstance(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP_VOIP) ? new SipManager(context) : null;
    }
    /**
     * Only stores the profile and intent; the listener is ignored and nothing registers, unlike
     * Android's open, which registers the profile and reports to that listener.
     */
    public void open(SipProfile local, PendingIntent pendingIntent, SipRegistrationListener l) throws SipException {
        profile = local;
        incoming = pendingIntent;
    }
    public void setRegistrationListener(String uri, SipRegistrationListener l) throws SipException {
        if (l != null) l.onRegistering(uri);
        registered.add(uri);
        if (l != null) l.onRegistrationDone(uri, System.currentTimeMillis() + 3600000L);
    }
    public boolean isRegistered(String uri) { return registered.contains(uri); }
    public SipAudioCall makeAudioCall(String uri, String peerUri, SipAudioCall.Listener l, int timeout) throws SipException {
        try {
            SipAudioCall call = new SipAudioCall(new SipProfile.Builder(peerUri).build(), false);
            call.setListener(l);
            return call;
        } catch (ParseException e) { throw new SipException("bad peer: " + peerUri, e); }
    }
    public SipAudioCall takeAudioCall(Intent intent, SipAudioCall.Listener l) throws SipException {
        SipAudioCall call = intent == null ? null : ringing.remove(intent.getIntExtra(EXTRA_CALL_ID, 0));
        if (call == null) throw new SipException("no such incoming call");
        call.setListener(l);
        return call;
    }
    public void close(String uri) throws SipException {
        registered.remove(uri);
        if (profile != null && profile.getUriString().equals(uri)) incoming = null;
    }

    /**
     * Has no counterpart in Android's SipManager; it plays a call arriving from the network by
     * sending the pending intent given to open.
     */
    public SipAudioCall ringIn(String callerName, String callerNumber) throws PendingIntent.CanceledException {
        if (incoming == null) throw new IllegalStateException("no profile open");
        SipProfile peer = new SipProfile();
        peer.displayName = callerName;
        peer.userName = callerNumber;
        peer.domain = profile.domain;
        SipAudioCall call = new SipAudioCall(peer, true);
        ringing.put(nextId, call);
        incoming.send(context, 0, new Intent().putExtra(EXTRA_CALL_ID, nextId++));
        return call;
    }
}
