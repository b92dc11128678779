// Stand-in for the phone's android.net.sip (no network; the far end is driven by calling its methods).
package android.net.sip;

public interface SipRegistrationListener {
    void onRegistering(String uri);
    void onRegistrationDone(String uri, long expiryTime);
    void onRegistrationFailed(String uri, int errorCode, String errorMessage);
}
