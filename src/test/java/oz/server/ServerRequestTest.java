/*
 * Runs an embedded Jetty with OZServerServlet on /print and /export and checks the status, content
 * type, Content-Disposition and body of each answer. The static server is started once before all
 * tests and stopped after them, so every test shares it and its port. Each request is a
 * URL-encoded form built by post(): doc.cnt gives the document count, ozdN carries document N as
 * Base64 text from doc(), and paramN is a JSON array of alternating keys and values for that
 * document. Bodies are read through body(), and only for answers the test expects to succeed.
 */
package oz.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The print and export requests over HTTP, through the servlet in an embedded Jetty. */
class ServerRequestTest {
	static Server server;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port; the real one is read back from the first
		// connector below.
		server = new Server(0);
		// SESSIONS gives the context session support, which the session-key test depends on when
		// it sends no session.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// Both paths map the same servlet class, and the tests expect different answers from each
		// path.
		context.addServlet(OZServerServlet.class, "/print");
		context.addServlet(OZServerServlet.class, "/export");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Base64 of the UTF-8 bytes, e.g. "x" becomes "eA==", as the ozdN fields carry documents.
	 */
	static String doc(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Pairs alternate name and value, so an odd count throws on pairs[i + 1]; only values are
	 * URL-encoded, e.g. ("a", "b c") gives "a=b+c".
	 */
	static HttpURLConnection post(String path, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			if (i > 0) body.append('&');
			body.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod("POST");
		// Needed before getOutputStream; the response is only read later by the caller.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	/**
	 * HttpURLConnection throws from getInputStream on 4xx and 5xx answers, so tests that expect
	 * errors read only getResponseCode.
	 */
	static String body(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void printAnswersThePdfOfTheDocument() throws Exception {
		HttpURLConnection c = post("/print", "doc.cnt", "1", "ozd1", doc("sales.ozr"),
				"param1", "[\"export.filename\",\"sales report.pdf\",\"connection.pcount\",\"1\"]");
		assertEquals(200, c.getResponseCode());
		assertEquals("application/pdf", c.getContentType());
		// Print answers inline, and the space in the file name is expected as %20, not the + of
		// form encoding.
		assertEquals("inline; filename=sales%20report.pdf;", c.getHeaderField("Content-Disposition"));
		String pdf = body(c);
		// The body is decoded as UTF-8, which leaves the PDF's ASCII header and text lines
		// readable.
		assertTrue(pdf.startsWith("%PDF"));
		assertTrue(pdf.contains("document: sales.ozr"));
		assertTrue(pdf.contains("connection.pcount=1"));
	}

	@Test
	void exportOfTwoDocumentsAnswersAZip() throws Exception {
		HttpURLConnection c = post("/export", "doc.cnt", "2",
				"ozd1", doc("first.ozr"), "param1", "[\"export.format\",\"csv\",\"export.filename\",\"a.csv\"]",
				"ozd2", doc("second.ozr"), "param2", "[\"export.format\",\"csv\",\"export.filename\",\"b.csv\"]");
		assertEquals(200, c.getResponseCode());
		assertEquals("application/zip", c.getContentType());
		// The zip takes the first document's file name with its extension replaced: a.csv gives
		// a.zip.
		assertEquals("attachment; filename=a.zip;", c.getHeaderField("Content-Disposition"));
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(c.getInputStream().readAllBytes()));
		String entries = "";
		for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
			// Each entry is recorded as "name:first line;", and the first line names the rendered
			// document, e.g. "a.csv:document: first.ozr;".
			entries += e.getName() + ":" + new String(zip.readAllBytes(), StandardCharsets.UTF_8).split("\n")[0] + ";";
		}
		assertTrue(entries.contains("a.csv:document: first.ozr;"), entries);
		assertTrue(entries.contains("b.csv:document: second.ozr;"), entries);
	}

	@Test
	void exportOfOneDocumentAnswersTheFileWithItsMimeType() throws Exception {
		HttpURLConnection c = post("/export", "doc.cnt", "1", "ozd1", doc("one.ozr"),
				"param1", "[\"export.format\",\"txt\",\"export.filename\",\"one.txt\"]");
		assertEquals(200, c.getResponseCode());
		// startsWith leaves room for a charset after the MIME type.
		assertTrue(c.getContentType().startsWith("text/plain"));
		assertEquals("attachment; filename=one.txt;", c.getHeaderField("Content-Disposition"));
		assertTrue(body(c).startsWith("document: one.ozr\n"));
	}

	@Test
	void exportWithoutADotInTheFileNameAnswersItsZip() throws Exception {
		HttpURLConnection c = post("/export", "doc.cnt", "3",
				"ozd1", doc("first.ozr"), "param1", "[\"export.format\",\"csv\",\"export.filename\",\"report\"]",
				"ozd2", doc("second.ozr"), "param2", "[\"export.format\",\"csv\",\"export.filename\",\"b.csv\"]",
				"ozd3", doc("third.ozr"), "param3", "[\"export.format\",\"csv\",\"export.filename\",\"c.csv\"]");
		assertEquals(200, c.getResponseCode());
		assertEquals("application/zip", c.getContentType());
		// With no dot in "report", .zip is appended to the whole name: report.zip.
		assertEquals("attachment; filename=report.zip;", c.getHeaderField("Content-Disposition"));
	}

	@Test
	void parametersDoNotReplaceTheDocumentOrTheExportPath() throws Exception {
		// These pairs try to set the export path and the opened file; the test expects the posted
		// document to be rendered anyway and the export path to stay C:/.
		String params = "[\"export.format\",\"pdf\",\"export.filename\",\"x.pdf\","
				+ "\"export.path\",\"/tmp/elsewhere/\",\"connection.openfile\",\"other.ozr\"]";
		String pdf = body(post("/print", "doc.cnt", "1", "ozd1", doc("sales.ozr"), "param1", params));
		assertTrue(pdf.contains("document: sales.ozr"), pdf);
		pdf = body(post("/export", "doc.cnt", "1", "ozd1", doc("stock.ozr"), "param1", params));
		assertTrue(pdf.contains("document: stock.ozr"), pdf);
		assertTrue(pdf.contains("export.path=C:/"), pdf);
	}

	@Test
	void requestsWithoutDocumentsOrWithBadParametersFail() throws Exception {
		// In order: no doc.cnt, no ozd1, a param1 that is not JSON, and an array with an odd
		// number of items.
		assertEquals(500, post("/print", "ozd1", doc("x")).getResponseCode());
		assertEquals(500, post("/export", "doc.cnt", "1", "param1", "[]").getResponseCode());
		assertEquals(500, post("/print", "doc.cnt", "1", "ozd1", doc("x"), "param1", "not json").getResponseCode());
		assertEquals(500, post("/export", "doc.cnt", "1", "ozd1", doc("x"), "param1", "[\"odd\"]").getResponseCode());
	}

	@Test
	void printRefusesAFileNameWithAPath() throws Exception {
		HttpURLConnection c = post("/print", "doc.cnt", "1", "ozd1", doc("x"),
				"param1", "[\"export.filename\",\"../etc/out.pdf\"]");
		// A file name holding a path is answered with 404, not 500.
		assertEquals(404, c.getResponseCode());
	}

	@Test
	void sessionKeysRequireASession() throws Exception {
		// sessionKeys is shared state on the ResourceManager singleton, so it is saved here and
		// restored in finally to keep other tests unaffected.
		String[] keys = ResourceManager.getInstance().getSecurityPolicyManagerEx().sessionKeys;
		ResourceManager.getInstance().getSecurityPolicyManagerEx().sessionKeys = new String[] {"userId"};
		try {
			String[] params = {"doc.cnt", "1", "ozd1", doc("x"), "param1", "[\"export.format\",\"pdf\",\"export.filename\",\"x.pdf\"]"};
			// These requests carry no session, so once a session key is required both paths fail
			// with 500.
			assertEquals(500, post("/print", params).getResponseCode());
			assertEquals(500, post("/export", params).getResponseCode());
		} finally {
			ResourceManager.getInstance().getSecurityPolicyManagerEx().sessionKeys = keys;
		}
	}
}
