/*
 * Stand-in for the report renderer (oz.api.OZReportAPI), which is not part of this project and is
 * not rebuilt here. It keeps the two members that the server requests call by reflection and
 * makes plain text output (a one-page PDF for PDF) from the documents and parameters it is given. It is on the classpath
 * of the tests and of `mvn jetty:run` only, never in the war.
 */
package oz.api;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;

public class OZReportAPI {
	private static final String URL_PREFIX = "data:application/octet-stream;base64,";

	/** A data URL that carries the document bytes. */
	public String MakeOZBinaryURL(byte[] document) {
		return URL_PREFIX + Base64.getEncoder().encodeToString(document);
	}

	/** Renders every document to export.path + export.filename; with export.saveonefile all go to one file. */
	public Hashtable runToServer(Object servlet, Object request, Object response, Hashtable params, Object logger) {
		Hashtable files = new Hashtable();
		int children = Integer.parseInt(String.valueOf(params.getOrDefault("viewer.childcount", "0")));
		boolean oneFile = "true".equals(params.get("export.saveonefile"));
		StringBuilder all = new StringBuilder();
		for (int i = 0; i <= children; i++) {
			String prefix = i == 0 ? "" : "child" + i + ".";
			String text = render(params, prefix);
			if (oneFile) {
				all.append(text);
			} else {
				files.put(value(params, prefix, "export.path") + value(params, prefix, "export.filename"),
						output(value(params, prefix, "export.format"), text));
			}
		}
		if (oneFile) {
			files.put(params.get("export.path") + "" + params.get("export.filename"),
					output((String) params.get("export.format"), all.toString()));
		}
		return files;
	}

	private static String value(Hashtable params, String prefix, String key) {
		Object v = params.get(prefix + key);
		return String.valueOf(v != null ? v : params.get(key));
	}

	private static String render(Hashtable params, String prefix) {
		String url = value(params, prefix, "connection.openfile");
		String document = url.startsWith(URL_PREFIX)
				? new String(Base64.getDecoder().decode(url.substring(URL_PREFIX.length())), StandardCharsets.UTF_8)
				: url;
		StringBuilder sb = new StringBuilder("document: ").append(document).append('\n');
		ArrayList names = new ArrayList(params.keySet());
		Collections.sort(names);
		for (Object name : names) {
			String n = (String) name;
			boolean own = prefix.isEmpty() ? !n.startsWith("child") : n.startsWith(prefix);
			if (own && !n.endsWith("connection.openfile")) {
				sb.append(n.substring(prefix.length())).append('=').append(params.get(n)).append('\n');
			}
		}
		return sb.toString();
	}

	/** The text as it is, or for PDF a one-page PDF that shows the text. */
	private static byte[] output(String format, String text) {
		if (!"pdf".equalsIgnoreCase(format)) return text.getBytes(StandardCharsets.UTF_8);
		StringBuilder page = new StringBuilder("BT /F1 10 Tf 12 TL 40 800 Td");
		for (String line : text.split("\n")) {
			page.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
		}
		page.append(" ET");
		String[] objects = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
			"<< /Length " + page.length() + " >>\nstream\n" + page + "\nendstream",
			"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
