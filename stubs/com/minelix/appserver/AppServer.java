// A small working replacement for the maker's web server (the PHP calls the app posts to), the lead service, the
// image search and the product lookup of PP_PRODUCT's providers, none of which can be had here (see shared/APPSERVER.md).
// It keeps real state: users, elements, positions, a mail outbox, a lead log and a synchronisation log in memory, images
// and PDFs as files under the directory given to start(), and answers the product lookup from the file catalogue.txt
// there (one product a line: barcode;name;price;image file under images/), which a run writes. Runs and tests start it
// on 127.0.0.1 and point the app at it through the system
// property appserver.url read in WebServiceConnection:
//     AppServer server = AppServer.start(dir); System.setProperty("appserver.url", server.url()); ... server.stop();
// Forms are read as ISO-8859-1 url-encoded, replies are ISO-8859-1 text (JSON with \\uXXXX past ASCII); the JDK
// HttpServer itself answers "Expect: 100-continue" (sent by the app's HttpClient) with "100 Continue".
package com.minelix.appserver;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.openhtmltopdf.util.Diagnostic;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class AppServer {
	private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
	private static final int PAGE = 10;

	/** A user account of one app. */
	public static final class User {
		public String app, login, password, email, id, mobileId, position;
	}

	/** An element stored by insertdata06.php. */
	public static final class StoredElement {
		public String app, type, id, xml, owner, dvTag, modificationDate;
		public boolean shared, image;
		long seq;
	}

	/** A message posted to sendmail01.php. */
	public static final class Mail {
		public String subject, body, date;
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final File dir;
	private final String url;
	private final List<User> users = new ArrayList<User>();
	private final List<StoredElement> elements = new ArrayList<StoredElement>();
	private final List<Mail> outbox = new ArrayList<Mail>();
	private final List<Map<String, String>> leads = new ArrayList<Map<String, String>>();
	private final List<String> synchLog = new ArrayList<String>();
	private final List<File> pdfs = new ArrayList<File>();
	private final List<String> pdfDiagnostics = new ArrayList<String>();
	private long seq, userSeq;

	private AppServer(File dir) throws IOException {
		this.dir = dir.getCanonicalFile();
		Files.createDirectories(this.dir.toPath());
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		url = "http://127.0.0.1:" + http.getAddress().getPort();
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "appserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
	}

	/** Starts a server on 127.0.0.1 on a free port, keeping its files under dir; see url(). */
	public static AppServer start(File dir) throws IOException {
		AppServer s = new AppServer(dir);
		s.http.start();
		return s;
	}

	/** The base to give the app as system property appserver.url, for example http://127.0.0.1:40123. */
	public String url() {
		return url;
	}

	public File dir() {
		return dir;
	}

	/** A file the server holds, by its path under the server, for example AppFiles/cashregister/PRODUCT/x_1.jpeg. */
	public File file(String path) {
		return new File(dir, path);
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public synchronized List<User> users() {
		return new ArrayList<User>(users);
	}

	public synchronized List<StoredElement> elements() {
		return new ArrayList<StoredElement>(elements);
	}

	public synchronized List<Mail> outbox() {
		return new ArrayList<Mail>(outbox);
	}

	public synchronized List<Map<String, String>> leads() {
		return new ArrayList<Map<String, String>>(leads);
	}

	public synchronized List<String> synchLog() {
		return new ArrayList<String>(synchLog);
	}

	/** The PDFs made by DisplayPDF3.php, in order. */
	public synchronized List<File> pdfs() {
		return new ArrayList<File>(pdfs);
	}

	/** What the HTML-to-PDF renderer reported (missing images and the like). */
	public synchronized List<String> pdfDiagnostics() {
		return new ArrayList<String>(pdfDiagnostics);
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getRawPath();
			String method = ex.getRequestMethod();
			if (method.equals("POST") && path.endsWith(".php")) {
				Map<String, String> f = parse(new String(body, LATIN1), LATIN1);
				String name = path.substring(1);
				if (name.equals("frameworkqueries/DisplayPDF3.php"))
					reply(ex, 200, "application/pdf", displayPdf(f));
				else
					text(ex, 200, "text/html", call(name, f));
			} else if (method.equals("POST") && path.startsWith("/Api/AddLead")) {
				text(ex, 200, "text/xml", addLead(parse(new String(body, LATIN1), LATIN1)));
			} else if (method.equals("GET") && path.equals("/ajax/services/search/images")) {
				String q = ex.getRequestURI().getRawQuery();
				text(ex, 200, "application/json", imageSearch(parse(q == null ? "" : q, StandardCharsets.UTF_8)));
			} else if (method.equals("GET") && path.equals("/lookup/search")) {
				String q = ex.getRequestURI().getRawQuery();
				text(ex, 200, "application/json", lookupSearch(parse(q == null ? "" : q, StandardCharsets.UTF_8)));
			} else if (method.equals("GET") && path.startsWith("/lookup/product/")) {
				String page = productPage(URLDecoder.decode(path.substring(16), StandardCharsets.UTF_8));
				text(ex, page == null ? 404 : 200, "text/html", page == null ? "no such product" : page);
			} else if (method.equals("GET") && (path.startsWith("/AppFiles/") || path.startsWith("/CamelDroid/") || path.startsWith("/images/"))) {
				File file = inside(URLDecoder.decode(path.substring(1), StandardCharsets.UTF_8));
				if (file == null || !file.isFile())
					text(ex, 404, "text/plain", "no such file");
				else
					reply(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
			} else {
				text(ex, 404, "text/plain", "no such call: " + method + " " + path);
			}
		} catch (BadRequest e) {
			text(ex, 400, "text/plain", e.getMessage());
		} catch (Exception e) {
			text(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private String call(String name, Map<String, String> f) throws IOException {
		String app = app(f);
		switch (name) {
		case "adduser02.php":
			return addUser(app, f);
		case "deleteuser01.php":
			return deleteUser(app, f);
		case "searchuser01.php":
			return searchUser(app, f);
		case "searchuserlogin01.php":
			return searchUserLogin(app, f);
		case "updateuser01.php":
			return updateUser(app, f);
		case "selectlatlng01.php":
			return selectLatLng(app, f);
		case "insertdata06.php":
			return insertData(app, f);
		case "insertImage01.php":
			return insertImage(app, f);
		case "select08.php":
			return select(app, f);
		case "search04.php":
			return search(app, f);
		case "frameworkqueries/beginsynchronization01.php":
		case "frameworkqueries/endsynchronization01.php":
			return synch(app, name, f);
		case "sendmail01.php":
			return sendMail(f);
		default:
			throw new BadRequest("no such call: " + name);
		}
	}

	// ---------------------------------------------------------------- users

	private synchronized String addUser(String app, Map<String, String> f) {
		String login = value(f, "s_login");
		User u = user(app, login);
		if ("true".equalsIgnoreCase(value(f, "s_create"))) {
			if (login.isEmpty() || u != null)
				return obj("LOGIN", "1");
			u = new User();
			u.app = app;
			u.login = login;
			u.password = value(f, "s_password");
			u.email = value(f, "s_email");
			u.mobileId = value(f, "s_mobile_id");
			u.id = String.valueOf(++userSeq);
			users.add(u);
			return obj("LOGIN", "0", "CAMELDROIDIDPKEY", u.id);
		}
		if (u == null)
			return obj("LOGIN", "2");
		if (!u.password.equals(value(f, "s_password")))
			return obj("LOGIN", "3");
		u.mobileId = value(f, "s_mobile_id");
		return obj("LOGIN", "4", "CAMELDROIDIDPKEY", u.id);
	}

	private synchronized String deleteUser(String app, Map<String, String> f) {
		User u = user(app, value(f, "s_login"));
		if (u == null || !u.password.equals(value(f, "s_password")))
			return obj("LOGIN", "1");
		users.remove(u);
		return obj("LOGIN", "0");
	}

	private synchronized String searchUser(String app, Map<String, String> f) {
		Pattern p = like(value(f, "s_login"));
		List<User> hits = new ArrayList<User>();
		for (User u : users)
			if (u.app.equals(app) && p.matcher(u.login).matches())
				hits.add(u);
		hits.sort(Comparator.comparing(u -> u.login));
		StringBuilder sb = new StringBuilder("[");
		for (User u : hits)
			sb.append(sb.length() > 1 ? "," : "").append(obj("user_login", u.login, "user_id_pkey", u.id));
		return sb.append("]").toString();
	}

	private synchronized String searchUserLogin(String app, Map<String, String> f) {
		List<StoredElement> hits = find(app, value(f, "s_element_type_tag"), false, value(f, "s_search"), null);
		String login = "";
		if (!hits.isEmpty())
			for (User u : users)
				if (u.app.equals(app) && u.id.equals(hits.get(0).owner))
					login = u.login;
		return obj("LOGIN", login);
	}

	private synchronized String updateUser(String app, Map<String, String> f) {
		User u = user(app, value(f, "s_login"));
		String pos = value(f, "s_lat_lng");
		if (u == null || !pos.matches("-?\\d+\\|-?\\d+"))
			return obj("RESULT", "1");
		u.position = pos;
		return obj("RESULT", "0");
	}

	private synchronized String selectLatLng(String app, Map<String, String> f) {
		User u = user(app, value(f, "s_login"));
		if (u == null || u.position == null)
			return "[]";
		return "[" + obj("location", u.position) + "]";
	}

	private User user(String app, String login) {
		for (User u : users)
			if (u.app.equals(app) && u.login.equals(login))
				return u;
		return null;
	}

	// ---------------------------------------------------------------- elements

	private String insertData(String app, Map<String, String> f) throws IOException {
		String type = name(value(f, "s_eltttag")), id = name(value(f, "s_cameldroid_id_pkey"));
		String image = value(f, "s_image");
		if (!image.isEmpty())
			write("AppFiles/" + name(app) + "/" + type + "/" + id + ".jpeg", decode(image));
		synchronized (this) {
			StoredElement e = element(app, type, id);
			if (e == null) {
				e = new StoredElement();
				e.app = app;
				e.type = type;
				e.id = id;
				elements.add(e);
			}
			if (e.owner == null || e.owner.isEmpty())
				e.owner = f.get("s_user_id");
			e.xml = value(f, "s_xml");
			e.shared = "1".equals(value(f, "s_isShared"));
			e.image = !image.isEmpty();
			e.dvTag = f.get("s_dvtag");
			e.modificationDate = now();
			e.seq = ++seq;
			return obj("cameldroid_id_pkey", e.id, "modification_date", e.modificationDate);
		}
	}

	private String insertImage(String app, Map<String, String> f) throws IOException {
		String image = value(f, "s_image");
		if (image.isEmpty())
			throw new BadRequest("no s_image");
		String path = "CamelDroid/" + name(app) + "/" + name(value(f, "s_eltttag")) + "/" + name(value(f, "s_cameldroid_id_pkey")) + ".jpeg";
		write(path, decode(image));
		return obj("path", path);
	}

	private synchronized String select(String app, Map<String, String> f) {
		List<StoredElement> hits = find(app, value(f, "s_element_type_tag"), "1".equals(value(f, "s_isShared")), "", null);
		Collections.reverse(hits);
		int from = Math.max(0, number(value(f, "s_nbr_select")));
		StringBuilder sb = new StringBuilder("[");
		for (int i = from; i < Math.min(hits.size(), from + PAGE); i++) {
			StoredElement e = hits.get(i);
			sb.append(sb.length() > 1 ? "," : "").append(obj("element_type_tag", e.type, "xml", e.xml, "cameldroid_id_pkey", e.id, "image", e.image ? "1" : "0"));
		}
		return sb.append("]").toString();
	}

	private synchronized String search(String app, Map<String, String> f) {
		List<StoredElement> hits = find(app, value(f, "s_element_type_tag"), "1".equals(value(f, "s_isShared")), value(f, "s_search"), value(f, "s_lastSynch"));
		StringBuilder sb = new StringBuilder("[");
		for (StoredElement e : hits)
			sb.append(sb.length() > 1 ? "," : "").append(obj("element_type_tag", e.type, "xml", e.xml, "image", e.image ? "1" : "0", "cameldroid_id_pkey", e.id, "modification_date", e.modificationDate));
		return sb.append("]").toString();
	}

	/** The app's elements of a type, oldest change first: shared ones only if asked, xml like %search%, changed after since. */
	private List<StoredElement> find(String app, String type, boolean sharedOnly, String search, String since) {
		Pattern p = like("%" + search + "%");
		List<StoredElement> hits = new ArrayList<StoredElement>();
		for (StoredElement e : elements)
			if (e.app.equals(app) && e.type.equals(type) && (!sharedOnly || e.shared) && p.matcher(e.xml).matches()
					&& (since == null || since.isEmpty() || e.modificationDate.compareTo(since) > 0))
				hits.add(e);
		hits.sort(Comparator.comparing((StoredElement e) -> e.modificationDate).thenComparingLong(e -> e.seq));
		return hits;
	}

	private StoredElement element(String app, String type, String id) {
		for (StoredElement e : elements)
			if (e.app.equals(app) && e.type.equals(type) && e.id.equals(id))
				return e;
		return null;
	}

	// ---------------------------------------------------------------- synchronisation, mail, lead

	private synchronized String synch(String app, String name, Map<String, String> f) {
		String what = name.contains("begin") ? "begin" : "end";
		synchLog.add(now() + " " + what + " " + app + " " + value(f, "s_mobile_id"));
		return obj("RESULT", "0");
	}

	private synchronized String sendMail(Map<String, String> f) {
		Mail m = new Mail();
		m.subject = value(f, "s_subject");
		m.body = value(f, "s_body");
		m.date = now();
		outbox.add(m);
		return obj("RESULT", "0");
	}

	private synchronized String addLead(Map<String, String> f) {
		Map<String, String> lead = new LinkedHashMap<String, String>(f);
		lead.put("date", now());
		leads.add(lead);
		boolean ok = !value(f, "contactName").isEmpty() || !value(f, "email").isEmpty() || !value(f, "phone").isEmpty();
		return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<AddLeadResponse><Status>" + (ok ? "Success" : "Error")
				+ "</Status><LeadId>" + leads.size() + "</LeadId></AddLeadResponse>\n";
	}

	// ---------------------------------------------------------------- image search

	/** Held images (files under images/) whose name holds a word of q; when none is held, makes and keeps one for q. */
	private synchronized String imageSearch(Map<String, String> f) throws IOException {
		List<String> words = new ArrayList<String>();
		for (String w : value(f, "q").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
			if (!w.isEmpty())
				words.add(w);
		int start = Math.max(0, number(value(f, "start")));
		int count = Math.max(1, Math.min(8, f.containsKey("rsz") ? number(value(f, "rsz")) : 1));
		File images = new File(dir, "images");
		List<String> hits = matches(images, words);
		if (hits.isEmpty() && !words.isEmpty()) {
			make(new File(images, String.join("_", words) + ".png"), String.join(" ", words));
			hits = matches(images, words);
		}
		StringBuilder sb = new StringBuilder("{\"responseData\":{\"results\":[");
		for (int i = start; i < Math.min(hits.size(), start + count); i++)
			sb.append(i > start ? "," : "").append(obj("url", url + "/images/" + hits.get(i)));
		return sb.append("]}}").toString();
	}

	private static List<String> matches(File images, List<String> words) {
		List<String> hits = new ArrayList<String>();
		String[] names = images.list();
		if (names == null)
			return hits;
		Arrays.sort(names);
		for (String n : names) {
			if (!n.matches("[A-Za-z0-9_\\-.]+\\.(png|jpe?g|gif)"))
				continue;
			String base = n.substring(0, n.lastIndexOf('.')).toLowerCase(Locale.ROOT);
			for (String w : words)
				if (Arrays.asList(base.split("[_\\-.]+")).contains(w)) {
					hits.add(n);
					break;
				}
		}
		return hits;
	}

	/** A small PNG for q: its colours come from the words, so each q gets its own picture. */
	private static void make(File file, String q) throws IOException {
		if (!file.getName().matches("[a-z0-9_\\-]+\\.png"))
			return;
		file.getParentFile().mkdirs();
		int h = q.hashCode(), a = 0xff000000 | (h & 0xffffff), b = 0xff000000 | (~h & 0xffffff);
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				img.setRGB(x, y, ((x / 8 + y / 8) % 2 == 0) ? a : b);
		ImageIO.write(img, "png", file);
	}

	// ---------------------------------------------------------------- product lookup

	/** The products of catalogue.txt, one a line: barcode;name;price;image file (under images/, may be empty). */
	private List<String[]> catalogue() throws IOException {
		List<String[]> products = new ArrayList<String[]>();
		File file = new File(dir, "catalogue.txt");
		if (file.isFile())
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				if (!line.trim().isEmpty())
					products.add((line + ";;;").split(";", -1));
		return products;
	}

	/** JSON search (provider Type 0): the products whose barcode is q or whose name holds each word of q, 10 from begin. */
	private String lookupSearch(Map<String, String> f) throws IOException {
		String q = value(f, "q").trim().toLowerCase(Locale.ROOT);
		List<String[]> hits = new ArrayList<String[]>();
		for (String[] p : catalogue())
			if (p[0].equals(q) || !q.isEmpty() && Arrays.stream(q.split("\\s+")).allMatch(w -> p[1].toLowerCase(Locale.ROOT).contains(w)))
				hits.add(p);
		int from = Math.max(0, number(value(f, "begin")));
		StringBuilder sb = new StringBuilder("{\"products\":[");
		for (int i = from; i < Math.min(hits.size(), from + PAGE); i++) {
			String[] p = hits.get(i);
			sb.append(i > from ? "," : "").append(obj("barcode", p[0], "name", p[1], "price", p[2], "image", p[3].isEmpty() ? "" : url + "/images/" + p[3]));
		}
		return sb.append("]}").toString();
	}

	/** Product page (provider Type 1): the product with this barcode as HTML (.barcode, h1.name, .price, img), null when unknown. */
	private String productPage(String code) throws IOException {
		for (String[] p : catalogue())
			if (p[0].equals(code)) {
				Document doc = Document.createShell("");
				doc.title(p[1]);
				doc.body().appendElement("span").addClass("barcode").text(p[0]);
				doc.body().appendElement("h1").addClass("name").text(p[1]);
				doc.body().appendElement("span").addClass("price").text(p[2]);
				if (!p[3].isEmpty())
					doc.body().appendElement("img").attr("src", "/images/" + p[3]);
				doc.outputSettings().charset(LATIN1);
				return doc.outerHtml();
			}
		return null;
	}

	// ---------------------------------------------------------------- HTML to PDF

	/** Makes a PDF of s_htmlToPdf: jsoup cleans the page markup (page, page_footer, [[page_cu]]), openhtmltopdf renders it. */
	private byte[] displayPdf(Map<String, String> f) throws IOException {
		String html = value(f, "s_htmlToPdf").replace("[[page_cu]]", "<span class=\"page-cu\"></span>")
				.replace("[[page_nb]]", "<span class=\"page-nb\"></span>");
		Document doc = Jsoup.parse(html);
		String margin = "10mm 20mm 20mm 20mm";
		Element first = doc.selectFirst("page");
		if (first != null)
			margin = size(first, "backtop", "10mm") + " " + size(first, "backright", "20mm") + " " + size(first, "backbottom", "20mm") + " "
					+ size(first, "backleft", "20mm");
		for (Element e : doc.select("page_footer"))
			e.tagName("div").clearAttributes().addClass("page-footer");
		for (Element e : doc.select("page_header"))
			e.tagName("div").clearAttributes().addClass("page-header");
		boolean later = false;
		for (Element e : doc.select("page")) {
			e.tagName("div").clearAttributes().addClass("page");
			if (later)
				e.attr("style", "page-break-before: always");
			later = true;
		}
		doc.head().appendElement("style").appendText("@page { size: A4; margin: " + margin
				+ "; @top-center { content: element(header); } @bottom-center { content: element(footer); } }"
				+ " .page-header { position: running(header); } .page-footer { position: running(footer); width: 100%; }"
				+ " .page-cu::after { content: counter(page); } .page-nb::after { content: counter(pages); }"
				+ " body { font-family: sans-serif; font-size: 10pt; } img { max-width: 100%; } table { border-collapse: collapse; }");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<String> notes = new ArrayList<String>();
		PdfRendererBuilder b = new PdfRendererBuilder();
		b.useFastMode();
		b.withW3cDocument(W3CDom.convert(doc), dir.toURI() + "frameworkqueries/");
		b.useUriResolver((base, uri) -> {
			try {
				URI r = base == null ? new URI(uri) : new URI(base).resolve(uri);
				File file = "file".equals(r.getScheme()) ? inside(dir.toPath().relativize(new File(r).toPath()).toString()) : null;
				return file == null ? null : file.toURI().toString();
			} catch (Exception e) {
				return null;
			}
		});
		b.withDiagnosticConsumer((Diagnostic d) -> {
			if (d.getLevel().intValue() >= Level.WARNING.intValue())
				notes.add(d.getLevel() + " " + d.getFormattedMessage());
		});
		b.toStream(out);
		b.run();
		byte[] pdf = out.toByteArray();
		synchronized (this) {
			File file = new File(dir, "PDF/" + name(value(f, "s_application_name").isEmpty() ? "app" : value(f, "s_application_name")) + "/" + (pdfs.size() + 1) + ".pdf");
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), pdf);
			pdfs.add(file);
			pdfDiagnostics.addAll(notes);
		}
		return pdf;
	}

	private static String size(Element page, String attr, String dflt) {
		String v = page.attr(attr).trim();
		return v.matches("\\d+(\\.\\d+)?(mm|cm|px|pt|in|%)") ? v : dflt;
	}

	// ---------------------------------------------------------------- helpers

	private static final class BadRequest extends RuntimeException {
		BadRequest(String m) {
			super(m);
		}
	}

	/** The app a call belongs to: s_app_name (every appserver POST carries it), else s_application_name, else s_tbl_name. */
	private static String app(Map<String, String> f) {
		for (String k : new String[] { "s_app_name", "s_application_name", "s_tbl_name" })
			if (!value(f, k).isEmpty())
				return value(f, k);
		return "";
	}

	/** A url-encoded form or query; a name without '=' (a null value) maps to null. */
	private static Map<String, String> parse(String s, Charset cs) {
		Map<String, String> f = new LinkedHashMap<String, String>();
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs);
			f.put(k, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), cs));
		}
		return f;
	}

	private static String value(Map<String, String> f, String k) {
		String v = f.get(k);
		return v == null ? "" : v;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** An SQL LIKE pattern (% any run, _ one character), case-insensitive, as a regex. */
	private static Pattern like(String p) {
		StringBuilder re = new StringBuilder();
		for (char c : p.toCharArray())
			re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		return Pattern.compile(re.toString(), Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	/** One path component as given by the app (type, id, app name); nothing that climbs or splits a path. */
	private static String name(String s) {
		if (s.isEmpty() || s.equals(".") || s.equals("..") || s.contains("/") || s.contains("\\") || s.indexOf('\0') >= 0)
			throw new BadRequest("bad name: " + s);
		return s;
	}

	/** The file at path under the server's directory, or null when the path leaves it. */
	private File inside(String path) throws IOException {
		File file = new File(dir, path).getCanonicalFile();
		return file.toPath().startsWith(dir.toPath()) && !file.equals(dir) ? file : null;
	}

	private void write(String path, byte[] data) throws IOException {
		File file = inside(path);
		if (file == null)
			throw new BadRequest("bad path: " + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	private static byte[] decode(String base64) {
		try {
			return Base64.getMimeDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			throw new BadRequest("bad base64 image");
		}
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	/** A JSON object of string members, in order; every character past ASCII is written as \\uXXXX. */
	private static String obj(String... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i > 0 ? "," : "").append(str(kv[i])).append(':').append(str(kv[i + 1]));
		return sb.append('}').toString();
	}

	private static String str(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : (s == null ? "" : s).toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	private static String contentType(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		return n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : n.endsWith(".pdf") ? "application/pdf"
				: n.endsWith(".jpeg") || n.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
	}

	private static void text(HttpExchange ex, int code, String type, String s) throws IOException {
		reply(ex, code, type + "; charset=ISO-8859-1", s.getBytes(LATIN1));
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
