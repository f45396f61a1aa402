/*
 * Handles POST only. Servlet path /print goes to ServerPrintRequest and any other path to
 * ServerExportRequest, and each builds its properties before producing output.
 */
package oz.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 서버 인쇄(/print)와 서버 내보내기(/export) 요청을 받는다.
 */
public class OZServerServlet extends HttpServlet {
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			if ("/print".equals(req.getServletPath())) {
				ServerPrintRequest print = new ServerPrintRequest(req, resp, this);
				print.exportReport(print.buildProperties());
			} else {
				ServerExportRequest export = new ServerExportRequest(req, resp, this);
				export.serveExport(export.buildViewerProperties());
			}
		} catch (ServletException e) {
			// Rethrown as is, so the general catch below does not wrap it a second time.
			throw e;
		} catch (Exception e) {
			// Any other exception is wrapped with its message and cause.
			throw new ServletException(e.getMessage(), e);
		}
	}
}
