/*
 * Handles a server-side report export request. The constructors read and check a document count
 * and one name/parameter pair per document from the servlet request. buildViewerProperties turns
 * those pairs into one property set, with the first document unprefixed and later ones under
 * numbered child prefixes. serveExport passes that set, plus fixed export settings, to a report
 * API loaded by reflection and writes the result to the response. If exactly one returned file
 * matches the requested format it is sent as is; otherwise every matching file is zipped and sent
 * as a .zip download. Reflected methods are cached in static fields shared by all instances.
 */
package oz.server;

import com.ralreto.log4oz.OZLog;
import com.ralreto.zip.ZipEntry;
import com.ralreto.zip.ZipOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oz.dm.meta.xmldtd.Base64;
import oz.framework.log.OZLogManager;
import oz.framework.svgviewer.ViewerException;
import oz.util.SortProperties;
import oz.util.StringUtil;
import oz.util.URLEncoderUtil;
import oz.util.json.JSONArray;
import oz.util.json.JSONException;
import oz.version.OZSERVERFRAMEWORKVER;

public class ServerExportRequest {

    private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".RequestServerExport");

    /**
     * Child document keys are built as childPrefix + index + suffix, e.g. document index 2 opens
     * via "child2.connection.openfile".
     */
    private static String childPrefix = "child";
    private static String connectionOpenFileKey = "connection.openfile";
    private static String childConnectionOpenFileSuffix = ".connection.openfile";
    private static String childCountKey = "viewer.childcount";
    /**
     * Filled on first use by serveExport and makeBinaryUrl and then reused across all requests and
     * instances.
     */
    private static Method runToServerMethod = null;
    private static Method makeBinaryUrlMethod = null;

    private static String encoding = "UTF-8";

    private static Method setCharacterEncodingMethod = null;
    /**
     * Set before the lookup is tried, so a failed getMethod is not retried on later requests.
     */
    private static boolean charEncodingResolved = false;

    private HttpServletRequest request = null;
    private HttpServletResponse response = null;
    private HttpServlet servlet = null;

    /**
     * When false, buildViewerProperties skips the session key check.
     */
    private boolean checkSession = true;

    /**
     * Parallel arrays: index i holds request parameters ozd(i+1) and param(i+1).
     */
    String[] documentNames = null;
    String[] documentParams = null;

    // zip 출력 시 사용할 인코딩 (없으면 기본값)
    private String zipEncoding = "";
    private static String zipEncodingKey = "zip.encoding";

    /**
     * Parsing runs inside the constructor, so a request with a bad count or missing document
     * parameters fails here with ServletException.
     */
    public ServerExportRequest(HttpServletRequest request, HttpServletResponse response, HttpServlet servlet) throws ServletException {
        this.request = request;
        this.response = response;
        this.servlet = servlet;
        parseRequest();
    }

    public ServerExportRequest(HttpServletRequest request, HttpServletResponse response, boolean checkSession, HttpServlet servlet) throws ServletException {
        this.request = request;
        this.response = response;

        this.checkSession = checkSession;
        this.servlet = servlet;
        parseRequest();
    }

    private void parseRequest() throws ServletException {
        try {
            if (!charEncodingResolved && setCharacterEncodingMethod == null) {
                charEncodingResolved = true;
                Class c = request.getClass();
                // setCharacterEncoding을 reflection으로 찾아 캐쉬
                setCharacterEncodingMethod = c.getMethod("setCharacterEncoding",
                        new Class[] { String.class });
            }

            // Applied to every request, before any parameter is read, so the parameters below are
            // decoded as UTF-8; a failure here is only logged and parsing goes on.
            if (setCharacterEncodingMethod != null)
                setCharacterEncodingMethod.invoke(request, new Object[] { encoding });
        } catch (Exception ex) {
            logger.warn(ex.getMessage(), ex);
        }

        // document Size
        int documentSize = StringUtil.toInt(request.getParameter("doc.cnt"), 0);
        // A count of zero or less is rejected outright.
        if (documentSize <= 0) throw new ServletException("The \"doc.cnt\" parameter not found.");
        // Loose bound: the count may not exceed the number of distinct parameter names, e.g.
        // doc.cnt=5 with only four names fails.
        if (documentSize > countRequestParameters()) throw new ServletException("Document parameters not found.");

        documentNames = new String[documentSize];
        documentParams = new String[documentSize];

        // An empty value is kept as "" so buildArchive uses the default zip constructor.
        zipEncoding = request.getParameter(zipEncodingKey);
        if (StringUtil.isEmpty(zipEncoding)) {
            zipEncoding = "";
        }

        // document parameter
        for (int i = 0; i < documentNames.length; i++) {
            // Names are 1-based: doc.cnt=2 reads ozd1, param1, ozd2 and param2, and any empty one
            // aborts parsing.
            documentNames[i] = request.getParameter("ozd" + (i + 1));
            documentParams[i] = request.getParameter("param" + (i + 1));

            if (StringUtil.isEmpty(documentNames[i]) || StringUtil.isEmpty(documentParams[i])) {
                throw new ServletException("Document parameters not found.");
            }
        }
    }

    /**
     * Counts distinct parameter names, not values; a null enumeration gives 0.
     */
    private int countRequestParameters() {
        int count = 0;
        Enumeration names = request.getParameterNames();
        while (names != null && names.hasMoreElements()) {
            names.nextElement();
            count++;
        }
        return count;
    }

    public void serveExport(SortProperties properties) {

        try {
            // Fixed export defaults go in first; the property copy loop below replaces any default
            // whose key also appears in properties.
            Hashtable diMap = new Hashtable();
            String outputFileName = properties.getProperty("export.filename");
            String outputTypeStr = properties.getProperty("export.format");

            diMap.put("export.format", outputTypeStr);
            diMap.put("export.path", "C:/");
            diMap.put("export.filename", outputFileName);
            diMap.put("information.debug", "debug");
            diMap.put("export.mode", "silent");
            diMap.put("export.confirmsave", "false");
            diMap.put("applet.mode", "export");
            diMap.put("applet.useprogressbar", "false");
            diMap.put("applet.allowmultiframe", "true");
            diMap.put("applet.showerrormessage", "false");
            diMap.put("viewer.errorcommand", "true");

            int childCount = 0;
            // A non-numeric child count is left at 0, so no child export paths are forced.
            String strVal = properties.getProperty(childCountKey, "0");
            try {
                childCount = Integer.parseInt(strVal);
            } catch (NumberFormatException e) {
                // ignore it.
            }

            // Forces each child's export path, e.g. viewer.childcount=2 sets child1.export.path
            // and child2.export.path.
            for (int i = 1; i <= childCount; i++) {
                properties.put(childPrefix + i + ".export.path", "C:/");
            }

            Enumeration en = properties.propertyNames().elements();
            String name = "";
            while (en.hasMoreElements()) {
                name = (String) en.nextElement();
                diMap.put(name, properties.getProperty(name, ""));
            }

            logger.debug("OZ Report api server start.");
            // OZReportAPI is loaded via reflection.
            Object ozReportApi = Class.forName("oz.api.OZReportAPI").newInstance();
            if (runToServerMethod == null)
                runToServerMethod = ozReportApi.getClass().getMethod("runToServer",
                        new Class[] { Object.class, Object.class, Object.class, Hashtable.class, Object.class });

            // The result table is used as file name to file bytes, as the casts in buildArchive
            // require.
            Hashtable infoTable = (Hashtable) runToServerMethod.invoke(ozReportApi, new Object[] { servlet, request, response, diMap, logger });
            logger.debug("OZ Report api server finish.");

            // 결과 파일이 여러 개일 경우
            Enumeration keys = infoTable.keys();
            // Matching is a case-sensitive suffix test on the format string, so format "pdf"
            // matches "a.pdf" but not "a.PDF".
            ArrayList fileNms = new ArrayList();
            while (keys.hasMoreElements()) {
                String fname = (String) keys.nextElement();
                if (fname.endsWith(outputTypeStr)) {
                    fileNms.add(fname);
                }
            }
            // buildArchive repeats the same suffix match, so its choice between raw bytes and zip
            // agrees with the size test below.
            byte[] fileData = buildArchive(infoTable, outputTypeStr);

            // 결과 파일이 하나가 아니면 buildArchive 가 만든 zip으로 내려준다
            if (fileNms.size() != 1) {
                // Renames to .zip whenever the result is not a single file, e.g. "report.pdf"
                // becomes "report.zip" and "report" becomes "report.zip"; zero matches also lead
                // here and an empty zip is sent.
                int dot = outputFileName.lastIndexOf(".");
                outputFileName = (dot < 0 ? outputFileName : outputFileName.substring(0, dot)) + ".zip";
                outputTypeStr = "zip";
            }

            String userAgent = request.getHeader("user-agent");
            // The client may ask for a disposition type such as inline; it defaults to attachment.
            String ozDownloadType = request.getParameter("OZ-Content-Disposition-Type");
            if (StringUtil.isEmpty(ozDownloadType)) {
                ozDownloadType = "attachment";
            }

            // An unknown format gives an empty content type.
            String mime = getContentType(outputTypeStr);
            String browser = detectBrowser(userAgent);

            setNoCacheHeaders(response);
            response.setContentType(mime);

            String encodedFileName = URLEncoderUtil.encode(outputFileName, encoding);
            // The URL encoder turns spaces into "+", which browsers show literally in file names,
            // so they are rewritten as %20.
            encodedFileName = StringUtil.replace(encodedFileName, "+", "%20");

            // Only MSIE 5.5 gets a header without the disposition type; the other two branches
            // send the same header.
            if (browser.indexOf("MSIE 5.5") > -1) {
                response.setHeader("Content-Disposition", "filename=" + encodedFileName + ";");
            } else if (browser.indexOf("MSIE") > -1) {
                response.setHeader("Content-Disposition", ozDownloadType + "; filename=" + encodedFileName + ";");
            } else {
                response.setHeader("Content-Disposition", ozDownloadType + "; filename=" + encodedFileName + ";");
            }

            response.setContentLength(fileData.length);
            OutputStream out = response.getOutputStream();
            out.write(fileData);
            logger.debug("write Item size = " + fileData.length);
            out.close();
        } catch (Throwable th) {
            // Reflection wraps the report API's own exception, so it is unwrapped to log the real
            // message; any failure ends in a 404 response.
            Throwable th2 = th;
            if (th2 instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException) th2;
                if (ite.getTargetException() != null) th2 = ite.getTargetException();
            }
            logger.error("ServerExport Error :" + th2.getMessage());

            try {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            } catch (IOException ioe) {
                // ignore it
            }
        }
    }

    private void setNoCacheHeaders(HttpServletResponse response) {
        // HTTP 1.1 header
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        // addHeader appends a second Cache-Control value instead of replacing the one set above.
        response.addHeader("Cache-Control", "post-check=0, pre-check=0");

        // HTTP 1.0 header
        response.setHeader("Pragma", "no-cache");

        // Proxies
        response.setDateHeader("Expires", 0);
    }

    /**
     * Returns the raw bytes when exactly one result key ends with the format; otherwise returns a
     * zip of all matching entries, which is empty when none match.
     */
    private byte[] buildArchive(Hashtable results, String outputTypeStr) throws ViewerException {
        Enumeration keys = results.keys();

        ArrayList fileNms = new ArrayList();
        while (keys.hasMoreElements()) {
            String fname = (String) keys.nextElement();
            if (fname.endsWith(outputTypeStr)) {
                fileNms.add(fname);
            }
        }

        if (fileNms.size() == 1) {
            return (byte[]) results.get(fileNms.get(0));
        } else {
            ZipOutputStream zout = null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // A non-empty zip.encoding request value is passed to the two-argument
                // ZipOutputStream constructor.
                if (!StringUtil.isEmpty(zipEncoding)) {
                    zout = new ZipOutputStream(new BufferedOutputStream(bos), zipEncoding);
                } else {
                    zout = new ZipOutputStream(new BufferedOutputStream(bos));
                }

                for (int i = 0; i < fileNms.size(); i++) {
                    // Entry names drop the first three characters of the result key, e.g. key
                    // "abcreport.pdf" becomes entry "report.pdf".
                    ZipEntry item = new ZipEntry(((String) fileNms.get(i)).substring(3));
                    item.setMethod(ZipEntry.DEFLATED);
                    zout.putNextEntry(item);
                    byte[] content = (byte[]) results.get(fileNms.get(i));
                    zout.write(content, 0, content.length);
                    zout.flush();
                    zout.closeEntry();
                    zout.flush();
                }
            } catch (FileNotFoundException e) {
                throw new ViewerException("Error occured during compressing file : " + e.getMessage());
            } catch (IOException e) {
                throw new ViewerException("Error occured during compressing file : " + e.getMessage());
            } finally {
                // The stream must be closed before toByteArray below, or data still held by the
                // BufferedOutputStream would be missing from the archive; close errors are
                // ignored.
                try {
                    if (zout != null) {
                        zout.flush();
                        zout.close();
                    }
                } catch (IOException e) {
                    // ignore it
                }
            }
            return bos.toByteArray();
        }
    }

    /**
     * Matching ignores case; a format not listed gives "".
     */
    private String getContentType(String outputTypeStr) {
        String mime = "";

        if (outputTypeStr.equalsIgnoreCase("HTML")) {
            mime = "text/html";
        } else if (outputTypeStr.equalsIgnoreCase("MHT")) {
            mime = "text/html";
        } else if (outputTypeStr.equalsIgnoreCase("PDF")) {
            mime = "application/pdf";
        } else if (outputTypeStr.equalsIgnoreCase("DOC")) {
            mime = "application/doc";
        } else if (outputTypeStr.equalsIgnoreCase("PPT")) {
            mime = "application/ppt";
        } else if (outputTypeStr.equalsIgnoreCase("XLS")) {
            mime = "application/excel";
        } else if (outputTypeStr.equalsIgnoreCase("HWP")) {
            mime = "application/hwp";
        } else if (outputTypeStr.equalsIgnoreCase("TIF")) {
            mime = "image/tiff";
        } else if (outputTypeStr.equalsIgnoreCase("CSV")) {
            mime = "text/plain";
        } else if (outputTypeStr.equalsIgnoreCase("TXT")) {
            mime = "text/plain";
        } else if (outputTypeStr.equalsIgnoreCase("JPG")) {
            mime = "image/jpeg";
        } else if (outputTypeStr.equalsIgnoreCase("GIF")) {
            mime = "image/gif";
        } else if (outputTypeStr.equalsIgnoreCase("PNG")) {
            mime = "image/png";
        } else if (outputTypeStr.equalsIgnoreCase("SVG")) {
            mime = "image/svg+xml";
        } else if (outputTypeStr.equalsIgnoreCase("xlsx")) {
            mime = "application/xlsx";
        } else if (outputTypeStr.equalsIgnoreCase("zip")) {
            mime = "application/zip";
        }

        return mime;
    }

    /**
     * "Trident" is also reported as MSIE; a null user agent gives "".
     */
    private String detectBrowser(String userAgent) {
        String browser = "";

        if (userAgent == null) {
            return browser;
        }

        if (userAgent.indexOf("MSIE 5.5") > -1) {
            browser = "MSIE 5.5";
        } else if (userAgent.indexOf("MSIE") > -1 || userAgent.indexOf("Trident") > -1) {
            browser = "MSIE";
        }

        return browser;
    }

    /**
     * Runs the session check first when enabled. Each document's location is stored as a binary
     * URL, then its JSON parameters are copied under the same prefix.
     */
    public SortProperties buildViewerProperties() throws Exception {
        if (checkSession) {
            checkSession(request);
        }

        SortProperties properties = new SortProperties();
        for (int i = 0; i < documentNames.length; i++) {
            // With three documents the keys are connection.openfile, child1.connection.openfile
            // and child2.connection.openfile.
            if (i == 0) {
                properties.setProperty(connectionOpenFileKey, makeBinaryUrl(documentNames[i]));
            } else {
                properties.setProperty(childPrefix + i + childConnectionOpenFileSuffix, makeBinaryUrl(documentNames[i]));
            }

            // The array holds alternating keys and values, so u steps by 2; an odd-length array
            // has no value for its last key.
            JSONArray params = parseParams(documentParams[i]);

            for (int u = 0; u < params.length(); u = u + 2) {
                // 내보내기 경로와 문서 위치는 서버가 정한다
                String key = params.get(u).toString();
                // The client cannot set these two keys; the export path and document location come
                // from the server.
                if (key.equals("export.path") || key.equals(connectionOpenFileKey)) continue;
                if (i == 0) {
                    properties.setProperty(key, params.get(u + 1).toString());
                } else {
                    properties.setProperty(childPrefix + i + "." + key, params.get(u + 1).toString());
                }
            }
        }
        // Child count excludes the main document, so a single document gives "0".
        properties.setProperty(childCountKey, (documentNames.length - 1) + "");

        return properties;
    }

    /**
     * Passes when no session keys are configured. Otherwise it needs an existing session holding
     * at least one configured key with a non-null attribute.
     */
    private void checkSession(HttpServletRequest req) throws ServletException {
        ResourceManager manager = ResourceManager.getInstance();
        String[] sessionChecks = manager.getSecurityPolicyManagerEx().sessionKeys;
        if (sessionChecks.length != 0) {
            HttpSession session = req.getSession(false);

            if (session != null) {
                // 설정된 키 중 하나라도 세션에 있으면 통과
                for (int i = 0; i < sessionChecks.length && session.getAttribute(sessionChecks[i]) == null; i++) {
                    if (i == sessionChecks.length - 1) {
                        String errorMessage = "Session key [" + sessionChecks[i] + "] is null.";
                        logger.error(errorMessage);
                        throw new ServletException(errorMessage);
                    }
                }
            } else {
                String errorMessage = "session is null.";
                logger.error(errorMessage);
                throw new ServletException(errorMessage);
            }

            logger.debug("session check is successed.");
        } else {
            logger.debug("Session does not check.");
        }
    }

    /**
     * Base64-decodes the document data and passes the bytes to the report API's MakeOZBinaryURL.
     * Any failure, including decoding, is logged and rethrown as IllegalArgumentException with the
     * cause attached.
     */
    public String makeBinaryUrl(String fileData) {
        String retVal = "";
        byte[] compressedBinary = null;
        try {
            compressedBinary = Base64.decode(fileData);
            // OZReportAPI is loaded via reflection.
            Object ozReportApi = Class.forName("oz.api.OZReportAPI").newInstance();
            if (makeBinaryUrlMethod == null)
                makeBinaryUrlMethod = ozReportApi.getClass().getMethod("MakeOZBinaryURL",
                        new Class[] { byte[].class });
            retVal = (String) makeBinaryUrlMethod.invoke(ozReportApi, new Object[] { compressedBinary });
        } catch (Throwable th) {
            logger.error("OZ Viewer MakeOZBinaryURL Error :" + th.getLocalizedMessage(), th);
            throw new IllegalArgumentException("OZ Viewer MakeOZBinaryURL Error :" + th.getLocalizedMessage(), th);
        }
        return retVal;
    }

    /**
     * Parses the whole string as a JSON array; text that is not a JSON array fails with
     * JSONException.
     */
    public JSONArray parseParams(String paramStr) throws JSONException {
        JSONArray retArray = new JSONArray(paramStr);
        return retArray;
    }
}
