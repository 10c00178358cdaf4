/*
 * Stand-in for the BI server that com.tordevex.serverapi administers (the real server is not
 * available). One HTTP server on loopback serving the three wire forms of the library's Client
 * classes over one dispatch (Store): BiServlet for SocketClient, Axis SOAP for AxisClient and
 * Apache SOAP RPC for SoapClient. Written from the library's callers; JDK classes only.
 */
package biserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BiServer {

	/** answers whose results together pass this many characters go zipped to SocketClient */
	public int zipOver = 4096;
	static final String OK = "0000";
	static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";

	/** One client's session. */
	public static class Session {
		final String id;
		int user = -1;
		boolean admin = false;
		int cube = -1;

		Session(String id) {
			this.id = id;
		}
	}

	/** A failed call: the client gets [code, message]. */
	public static class Fault extends Exception {
		final String code;

		public Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final HttpServer http;
	private final Store store;
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, String[]> jobs = new HashMap<String, String[]>();
	private int counter = 0;
	private int noops = 0;

	public BiServer(int port) throws Exception {
		store = new Store(BiServer.class.getResourceAsStream("seed.xml"));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/axis/BiServlet", ex -> answer(ex, () -> biServlet(parse(ex.getRequestBody()))));
		http.createContext("/axis/services/", ex -> answer(ex, () -> axis(parse(ex.getRequestBody()))));
		http.createContext("/soap/servlet/rpcrouter", this::apacheSoap);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** how many noop heartbeats arrived */
	public synchronized int getNoops() {
		return noops;
	}

	/** how many sessions are open */
	public synchronized int getSessions() {
		return sessions.size();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		BiServer server = new BiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("BI server stand-in listening on 127.0.0.1:" + server.getPort());
	}

	// ------------------------------------------------------------------ dispatch

	private synchronized Session newSession() {
		Session s = new Session("C" + (++counter));
		sessions.put(s.id, s);
		return s;
	}

	/** runs one call: ["0000", results...] or [code, message] */
	private synchronized String[] run(Session s, String manager, String[] call) {
		try {
			if (s == null) throw new Fault("0001", "Session not found");
			if (call.length < 1) throw new Fault("0003", "No method named");
			String[] args = new String[call.length - 1];
			System.arraycopy(call, 1, args, 0, args.length);
			String[] rtn = store.call(s, manager, call[0].toLowerCase(), args);
			String[] answer = new String[rtn.length + 1];
			answer[0] = OK;
			System.arraycopy(rtn, 0, answer, 1, rtn.length);
			return answer;
		} catch (Fault f) {
			return new String[] { f.code, f.getMessage() };
		} catch (Exception e) {
			return new String[] { "9999", String.valueOf(e) };
		}
	}

	/** the job steps of SocketClient and AxisClient: open a session, RUNJOB, GETJOBRUNRESULT */
	private synchronized String[] job(String[] p) {
		if (p.length == 0) return new String[] { newSession().id };
		if (p.length >= 3 && p[1].equals("RUNJOB")) {
			String[] call = new String[p.length - 3];
			System.arraycopy(p, 3, call, 0, call.length);
			String jobID = "J" + (++counter);
			jobs.put(jobID, with(run(sessions.get(p[0]), p[2], call), p[0]));
			return new String[] { jobID };
		}
		if (p.length >= 3 && p[1].equals("GETJOBRUNRESULT")) {
			String[] kept = jobs.remove(p[2]);
			return kept != null ? kept : new String[] { "0005", "Job not found", "" };
		}
		return new String[] { "0003", "Unknown request", "" };
	}

	/** appends the session id: a kept job remembers whose it is */
	private static String[] with(String[] answer, String clientID) {
		String[] rtn = new String[answer.length + 1];
		System.arraycopy(answer, 0, rtn, 0, answer.length);
		rtn[answer.length] = clientID;
		return rtn;
	}

	// ------------------------------------------------------------------ BiServlet (SocketClient)

	private String biServlet(Document req) throws Exception {
		String[] rtn = job(texts(req.getElementsByTagName("param")));
		if (rtn.length > 2 && rtn[0].equals(OK)) {
			int size = 0;
			for (int i = 1; i < rtn.length - 1; i++) size += rtn[i].length();
			if (size > zipOver) rtn = zip(rtn);
		}
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
		sb.append("<rescount>").append(rtn.length).append("</rescount>");
		for (int i = 0; i < rtn.length; i++) {
			sb.append("<res><![CDATA[").append(rtn[i]).append("]]></res>");
		}
		return sb.append("</result>").toString();
	}

	/** ["0000", results..., clientID] to ["RkZGRg==", base64(zip of "0000", results...), clientID] */
	private static String[] zip(String[] answer) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < answer.length - 1; i++) {
			zip.putNextEntry(new ZipEntry(Integer.toString(i)));
			zip.write(answer[i].getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		zip.close();
		String base64 = Base64.getMimeEncoder().encodeToString(bytes.toByteArray());
		return new String[] { "RkZGRg==", base64, answer[answer.length - 1] };
	}

	// ------------------------------------------------------------------ Axis SOAP (AxisClient)

	private String axis(Document req) {
		Element op = operation(req);
		List<Element> params = children(op);
		if (op.getLocalName().equals("noop")) {
			String clientID = params.isEmpty() ? null : params.get(0).getTextContent();
			synchronized (this) {
				if (sessions.containsKey(clientID)) noops++;
			}
			return envelope("noopResponse", "http://manager", null);
		}
		String[] p = params.isEmpty() ? new String[0] : items(req, params.get(0));
		String[] rtn = job(p);
		if (p.length >= 3 && p[1].equals("GETJOBRUNRESULT")) { // Axis takes no trailing clientID
			String[] answer = new String[rtn.length - 1];
			System.arraycopy(rtn, 0, answer, 0, answer.length);
			rtn = answer;
		}
		return envelope("invokeMethodResponse", "http://manager", rtn);
	}

	// ------------------------------------------------------------------ Apache SOAP (SoapClient)

	private void apacheSoap(HttpExchange ex) {
		try {
			Document req = parse(ex.getRequestBody());
			Session s = null;
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (cookie != null && cookie.contains("BISESSION=")) {
				String id = cookie.substring(cookie.indexOf("BISESSION=") + 10).split(";")[0].trim();
				synchronized (this) {
					s = sessions.get(id);
				}
			}
			String setCookie = null;
			if (s == null) {
				s = newSession();
				setCookie = "BISESSION=" + s.id + "; Path=/";
			}
			String ns = "urn:biofficeserver-service";
			Element op = operation(req);
			String name = op.getLocalName();
			String body;
			if (name.equals("invokeMethod")) {
				List<Element> params = children(op);
				String[] p = params.isEmpty() ? new String[0] : items(req, params.get(0));
				for (int i = 1; i < p.length; i++) { // undo the client's ISO8859-1 conversion
					p[i] = new String(p[i].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				}
				String[] call = new String[Math.max(p.length - 1, 0)];
				System.arraycopy(p, 1, call, 0, call.length);
				body = envelope("invokeMethodResponse", ns, run(s, p.length > 0 ? p[0] : "", call));
			} else {
				synchronized (this) {
					if (name.equals("remove")) sessions.remove(s.id);
					if (name.equals("noop")) noops++;
				}
				body = envelope(name + "Response", ns, null);
			}
			reply(ex, body, setCookie);
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	// ------------------------------------------------------------------ SOAP and HTTP helpers

	/** an rpc/encoded answer, holding a soapenc:Array of xsd:string when items is not null */
	private static String envelope(String response, String ns, String[] items) {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"");
		sb.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		sb.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		sb.append(" xmlns:soapenc=\"" + SOAP_ENC + "\"><soapenv:Body>");
		sb.append("<ns1:" + response + " soapenv:encodingStyle=\"" + SOAP_ENC + "\" xmlns:ns1=\"" + ns + "\">");
		if (items != null) {
			sb.append("<return xsi:type=\"soapenc:Array\" soapenc:arrayType=\"xsd:string[" + items.length + "]\">");
			for (int i = 0; i < items.length; i++) {
				sb.append("<item xsi:type=\"xsd:string\">").append(escape(items[i])).append("</item>");
			}
			sb.append("</return>");
		}
		sb.append("</ns1:" + response + "></soapenv:Body></soapenv:Envelope>");
		return sb.toString();
	}

	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Element operation(Document req) {
		Element body = (Element) req.getElementsByTagNameNS("*", "Body").item(0);
		return children(body).get(0);
	}

	private static List<Element> children(Element e) {
		List<Element> rtn = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) rtn.add((Element) n);
		}
		return rtn;
	}

	/** the strings of a soapenc:Array parameter, following an href to its multiRef */
	private static String[] items(Document req, Element array) {
		String href = array.getAttribute("href");
		if (href.startsWith("#")) {
			NodeList all = req.getElementsByTagNameNS("*", "*");
			for (int i = 0; i < all.getLength(); i++) {
				Element e = (Element) all.item(i);
				if (e.getAttribute("id").equals(href.substring(1))) array = e;
			}
		}
		List<Element> items = children(array);
		String[] rtn = new String[items.size()];
		for (int i = 0; i < rtn.length; i++) rtn[i] = items.get(i).getTextContent();
		return rtn;
	}

	private static String[] texts(NodeList nodes) {
		String[] rtn = new String[nodes.getLength()];
		for (int i = 0; i < rtn.length; i++) rtn[i] = nodes.item(i).getTextContent();
		return rtn;
	}

	static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new InputSource(in));
	}

	private interface Handler {
		String answer() throws Exception;
	}

	private static void answer(HttpExchange ex, Handler handler) {
		try {
			reply(ex, handler.answer(), null);
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, String body, String setCookie) throws Exception {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		if (setCookie != null) ex.getResponseHeaders().set("Set-Cookie", setCookie);
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
