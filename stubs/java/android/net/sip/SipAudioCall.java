// Stand-in for the phone's android.net.sip (no network; the far end is driven by calling its methods).
package android.net.sip;

import java.util.*;

public class SipAudioCall {
    public static class Listener {
        public void onRinging(SipAudioCall call, SipProfile caller) {}
        public void onCallEstablished(SipAudioCall call) {}
        public void onCallBusy(SipAudioCall call) {}
        public void onCallEnded(SipAudioCall call) {}
        public void onError(SipAudioCall call, int errorCode, String errorMessage) {}
        public void onChanged(SipAudioCall call) {}
    }

    private static final Listener NONE = new Listener();
    private final SipProfile peer;
    private final boolean incoming;
    private final List<Integer> dtmf = new ArrayList<>();
    private Listener listener = NONE;
    private boolean ringing, established, ended, closed, muted, onHold, speaker;

    SipAudioCall(SipProfile peer, boolean incoming) {
        this.peer = peer;
        this.incoming = ringing = incoming;
    }

    public void setListener(Listener l) { setListener(l, false); }
    public void setListener(Listener l, boolean callbackImmediately) {
        listener = l == null ? NONE : l;
        if (!callbackImmediately || ended) return;
        if (ringing) listener.onRinging(this, peer);
        else if (established) listener.onCallEstablished(this);
    }
    /**
     * Starts no audio, unlike Android's SipAudioCall, which starts the call's audio stream here.
     */
    public void startAudio() { }
    public void setSpeakerMode(boolean on) { speaker = on; }
    public boolean isMuted() { return muted; }
    public void toggleMute() { muted = !muted; }
    public void answerCall(int timeout) throws SipException {
        if (!ringing) throw new SipException("not ringing");
        ringing = false;
        established = true;
        listener.onCallEstablished(this);
    }
    public void endCall() throws SipException { farEndHangsUp(); }
    public void close() { closed = true; end(); }
    public void holdCall(int timeout) throws SipException { inCall(); onHold = true; }
    public void continueCall(int timeout) throws SipException { inCall(); onHold = false; }
    public boolean isOnHold() { return onHold; }
    public void sendDtmf(int code) { dtmf.add(code); }

    public boolean isInCall() { return established && !ended; }
    public SipProfile getPeerProfile() { return peer; }
    public boolean isSpeakerMode() { return speaker; }
    public List<Integer> getDtmfSent() { return Collections.unmodifiableList(dtmf); }
    public boolean isClosed() { return closed; }

    /**
     * This and the three methods below have no counterpart in Android's SipAudioCall; tests call
     * them to act as the remote side, each firing the listener callback the network would trigger.
     */
    public void farEndAnswers() { dialing(); established = true; listener.onCallEstablished(this); }
    public void farEndBusy() { dialing(); end(); listener.onCallBusy(this); }
    public void farEndHangsUp() { if (!ended) { end(); listener.onCallEnded(this); } }
    public void farEndFails(int errorCode, String message) { if (!ended) { end(); listener.onError(this, errorCode, message); } }

    private void end() { ended = true; ringing = established = false; }
    private void inCall() throws SipException { if (!isInCall()) throw new SipException("not in call"); }
    private void dialing() { if (incoming || established || ended) throw new IllegalStateException("not dialing"); }
}
