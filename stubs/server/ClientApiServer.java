// Stand-in for the phone-system server's client API (api/client/ and provision/android/), for the
// Android client's tests and demo. Every answer is built from in-memory state read from the data
// file; make_call only records what it was asked, no real call is placed.
package server;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ClientApiServer {
    private final Document state;
    private final HttpServer http;
    private final List<Map<String, String>> calls = new ArrayList<>();
    private volatile boolean printCalls;

    private static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private ClientApiServer(int port, File dataFile) throws Exception {
        state = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static ClientApiServer start(int port, File dataFile) throws Exception {
        ClientApiServer server = new ClientApiServer(port, dataFile);
        server.http.start();
        return server;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public List<Map<String, String>> calls() { synchronized (state) { return new ArrayList<>(calls); } }

    public Document state() { return state; }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("[;&]")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!key.isEmpty()) p.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        String xml;
        try {
            Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = (Element) out.appendChild(out.createElement("response"));
            Element action = (Element) root.appendChild(out.createElement("action"));
            set(action, "status", "200", "message", "OK");
            try {
                synchronized (state) { answer(ex.getRequestURI().getPath(), p, root); }
            } catch (Fail f) {
                while (root.getLastChild() != action) root.removeChild(root.getLastChild());
                set(action, "status", String.valueOf(f.status), "message", f.getMessage());
            }
            StringWriter w = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(out), new StreamResult(w));
            xml = w.toString();
        } catch (Exception e) {
            xml = "<response><action status=\"500\" message=\"Internal error\"/></response>";
        }
        byte[] body = xml.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private void answer(String path, Map<String, String> p, Element root) {
        Element account = list(top(), "account").get(0);
        if (!account.getAttribute("username").equals(p.get("username"))
                || !account.getAttribute("password").equals(p.get("password")))
            throw new Fail(401, "Authentication refused");
        if (path.matches("/provision/android/?")) {
            Element device = find(top(), "device", "mac", need(p, "mac"));
            Element sip = add(root, "account", device, "");
            for (String name : "server username password port transport callername".split(" "))
                if (!device.getAttribute(name).isEmpty()) sip.setAttribute(name, device.getAttribute(name));
            return;
        }
        if (!path.matches("/api/client/?")) throw new Fail(404, "Unknown path " + path);
        String action = need(p, "action");
        switch (action) {
            case "get_numbers" -> copyAll("number", root, "stype snumber display routing");
            case "set_number_routing" -> find(top(), "number", "snumber", need(p, "number"))
                    .setAttribute("routing", need(p, "routing"));
            case "get_phones" -> copyAll("phone", root, "name display dnd forwarding");
            case "set_phone_forwarding" -> find(top(), "phone", "name", need(p, "phone"))
                    .setAttribute("forwarding", need(p, "dnumber"));
            case "set_phone_dnd" -> {
                String dnd = need(p, "dnd");
                if (!dnd.matches("[01]")) throw new Fail(400, "dnd must be 0 or 1");
                find(top(), "phone", "name", need(p, "phone")).setAttribute("dnd", dnd);
            }
            case "get_mailboxes" -> copyAll("mailbox", root, "name display");
            case "get_messages" -> {
                for (Element m : list(find(top(), "mailbox", "name", need(p, "mailbox")), "message"))
                    add(root, "message", m, "file type date_time direction callerid called duration_hms");
            }
            case "get_message" -> {
                Element box = find(top(), "mailbox", "name", need(p, "mailbox"));
                Element m = find(box, "message", "file", need(p, "file"));
                String type = p.getOrDefault("type", "");
                if (!type.isEmpty() && !type.equals(m.getAttribute("type")))
                    throw new Fail(404, "Unknown " + type + " " + p.get("file"));
                add(root, "message", m, "file type mimetype base64");
            }
            case "get_missedcalls" -> copyAll("missedcall", root, "date_time callerid callername dnumber");
            case "get_updates" -> updates(p.getOrDefault("start", ""), root);
            case "make_call" -> {
                Map<String, String> call = new LinkedHashMap<>();
                for (String k : "snumber cnumber callerid1 callerid2".split(" "))
                    call.put(k, k.startsWith("callerid") ? p.getOrDefault(k, "") : need(p, k));
                calls.add(call);
                if (printCalls) System.out.println("make_call " + call);
            }
            default -> throw new Fail(400, "Unknown action " + action);
        }
    }

    // Counts per mailbox and lists, oldest first, the messages and missed calls newer than start.
    private void updates(String startText, Element root) {
        if (!startText.matches("\\d{0,18}")) throw new Fail(400, "Invalid start " + startText);
        long start = startText.isEmpty() ? 0 : Long.parseLong(startText), newest = start;
        Element updates = add(root, "updates", null, "");
        List<Element> items = new ArrayList<>();
        for (Element box : list(top(), "mailbox")) {
            int voicemails = 0, faxes = 0;
            for (Element m : list(box, "message")) {
                if (stamp(m) <= start) continue;
                if (m.getAttribute("type").equals("fax")) faxes++; else voicemails++;
                items.add(m);
            }
            set(add(root, "directory", null, ""), "mailbox", box.getAttribute("name"),
                    "voicemails", String.valueOf(voicemails), "faxes", String.valueOf(faxes));
        }
        list(top(), "missedcall").stream().filter(e -> stamp(e) > start).forEach(items::add);
        items.sort(Comparator.comparingLong(ClientApiServer::stamp));
        for (Element e : items) {
            newest = Math.max(newest, stamp(e));
            Element update = add(root, "update", e, "type callerid duration_hms");
            if (e.getTagName().equals("missedcall")) set(update, "type", "missedcall");
            else set(update, "mailbox", ((Element) e.getParentNode()).getAttribute("name"));
        }
        updates.setAttribute("timestamp", String.valueOf(newest));
    }

    private static long stamp(Element e) {
        return e.getAttribute("timestamp").isEmpty() ? 0 : Long.parseLong(e.getAttribute("timestamp"));
    }

    private static String need(Map<String, String> p, String name) {
        if (!p.containsKey(name)) throw new Fail(400, "Missing parameter " + name);
        return p.get(name);
    }

    private Element top() { return state.getDocumentElement(); }

    private static List<Element> list(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) result.add((Element) nodes.item(i));
        return result;
    }

    private static Element find(Element parent, String tag, String attr, String value) {
        return list(parent, tag).stream().filter(e -> e.getAttribute(attr).equals(value))
                .findFirst().orElseThrow(() -> new Fail(404, "Unknown " + tag + " " + value));
    }

    private void copyAll(String tag, Element root, String attrs) {
        for (Element e : list(top(), tag)) add(root, tag, e, attrs);
    }

    // Appends <tag> to root with the named attributes copied from src.
    private static Element add(Element root, String tag, Element src, String attrs) {
        Element e = (Element) root.appendChild(root.getOwnerDocument().createElement(tag));
        for (String name : attrs.split(" "))
            if (!name.isEmpty()) e.setAttribute(name, src.getAttribute(name));
        return e;
    }

    private static Element set(Element e, String... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2)
            e.setAttribute(namesAndValues[i], namesAndValues[i + 1]);
        return e;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java ClientApiServer.java <port> <data file>");
            System.exit(2);
        }
        ClientApiServer server = new ClientApiServer(Integer.parseInt(args[0]), new File(args[1]));
        server.printCalls = true;
        server.http.start();
        System.out.println(server.url());
    }
}
