// Stand-in for the phone's android.net.sip (no network; the far end is driven by calling its methods).
package android.net.sip;

public class SipException extends Exception {
    public SipException(String message) { super(message); }
    public SipException(String message, Throwable cause) { super(message, cause); }
}
