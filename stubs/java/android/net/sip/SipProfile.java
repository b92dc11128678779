// Stand-in for the phone's android.net.sip (no network; the far end is driven by calling its methods).
package android.net.sip;

import java.text.ParseException;
import java.util.Locale;

public class SipProfile implements Cloneable {
    String userName, domain, displayName, password, protocol;
    int port = -1;

    SipProfile() {}

    public String getUriString() {
        return "sip:" + userName + "@" + domain + (port > 0 ? ":" + port : "") + (protocol != null ? ";transport=" + protocol : "");
    }
    public String getUserName() { return userName; }
    public String getDisplayName() { return displayName; }
    public String getSipDomain() { return domain; }
    public String getPassword() { return password; }

    public static class Builder {
        private final SipProfile p = new SipProfile();

        public Builder(String username, String domain) throws ParseException {
            if (username == null || username.isEmpty() || domain == null || domain.isEmpty())
                throw new ParseException("user name and domain are required", 0);
            p.userName = username;
            p.domain = domain;
        }
        /**
         * The URI is only split at the first '@' after an optional sip: prefix, so any port or
         * parameters stay in the domain; Android's Builder parses the URI and takes the domain
         * from its host part alone.
         */
        public Builder(String uri) throws ParseException { this(part(uri, true), part(uri, false)); }

        private static String part(String uri, boolean user) throws ParseException {
            String s = uri != null && uri.regionMatches(true, 0, "sip:", 0, 4) ? uri.substring(4) : uri;
            int at = s == null ? -1 : s.indexOf('@');
            if (at < 0) throw new ParseException("not user@domain: " + uri, 0);
            return user ? s.substring(0, at) : s.substring(at + 1);
        }
        public Builder setPassword(String password) { p.password = password; return this; }
        public Builder setPort(int port) {
            if (port < 1 || port > 65535) throw new IllegalArgumentException("bad port: " + port);
            p.port = port;
            return this;
        }
        public Builder setProtocol(String protocol) {
            String s = protocol == null ? "" : protocol.toUpperCase(Locale.ROOT);
            if (!s.equals("UDP") && !s.equals("TCP")) throw new IllegalArgumentException("bad protocol: " + protocol);
            p.protocol = s;
            return this;
        }
        public Builder setDisplayName(String displayName) { p.displayName = displayName; return this; }
        public SipProfile build() {
            try { return (SipProfile) p.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
        }
    }
}
