/*
 * Turns a print request into a PDF response. The constructor reads the numbered "ozd"/"param"
 * request parameters. buildProperties turns them into one SortProperties, with top-level keys for
 * the first document and "childN." keys for the rest. exportReport then merges fixed export
 * settings, calls the report API's runToServer by reflection, and streams the resulting PDF back.
 * Callers must run the constructor, then buildProperties, then exportReport with its result; the
 * reflected methods are cached in static fields shared by every instance.
 */
package oz.server;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
import oz.util.SortProperties;
import oz.util.StringUtil;
import oz.util.URLEncoderUtil;
import oz.util.json.JSONArray;
import oz.util.json.JSONException;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 *
 * 웹서버리포트 사용자가 입력한  데이터를 웹서버리포트 배치리포팅이 사용하는 SortProperties 형태로 변환합니다.
 */
public class ServerPrintRequest {
  //로그 매니저를 가져옵니다.
  private final static OZLog logger =
      OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".RequestServerPrint");

  /**
   * Child keys are built as prefix + child number + "." + name, so the second document's format
   * becomes "child1.export.format".
   */
  private static String childKeyPrefix = "child";
  private static String openFileKey = "connection.openfile";
  private static String openFileSuffixKey = ".connection.openfile";
  private static String childCountKey = "viewer.childcount";

  private HttpServletRequest request = null;
  private HttpServletResponse response = null;
  private HttpServlet servlet = null;

  /**
   * Only the four-argument constructor can turn this off; when true, buildProperties rejects
   * requests whose session holds none of the configured keys.
   */
  private boolean checkSession = true;

  /**
   * Parallel arrays: index i holds the request parameters ozd(i+1) and param(i+1).
   */
  String[] ozdData = null;
  String[] param = null;

  /**
   * Static, so the lookup runs once and is reused by all later requests.
   */
  private static Method runToServerMethod = null;

  private static Method makeBinaryUrlMethod = null;

  private static String encoding = "UTF-8";
  private static Method setCharacterEncodingMethod = null;
  /**
   * Set before getMethod runs, so a failed lookup is never retried and the encoding step is
   * skipped from then on.
   */
  private static boolean charEncodingLookedUp = false;


  public ServerPrintRequest(HttpServletRequest request, HttpServletResponse response,
                            HttpServlet servlet
                            ) throws ServletException {
    this.request = request;
    this.response = response;
    this.servlet = servlet;
    initParameters();
  }

  public ServerPrintRequest(HttpServletRequest request, HttpServletResponse response,
                            boolean checkSession, HttpServlet servlet
                           ) throws ServletException {
    this.request = request;
    this.response = response;
    this.checkSession = checkSession;
    this.servlet = servlet;
    initParameters();
  }

  /**
   * Fails the construction with a ServletException when the document count or any document's pair
   * of parameters is missing.
   */
  private void initParameters() throws ServletException {



    try {
      if (! charEncodingLookedUp && setCharacterEncodingMethod == null) {
        charEncodingLookedUp = true;
        setCharacterEncodingMethod = request.getClass().getMethod("setCharacterEncoding", 
                                                                          new Class[]{String.class});
      }

      if (setCharacterEncodingMethod != null) {
        // Must happen before the first getParameter call, or the container decodes parameters with
        // its default encoding.
        setCharacterEncodingMethod.invoke(request, new Object[]{encoding});
      }
    }
    catch (Exception e) {
      // A failure here only logs; parameter reading still goes ahead.
      logger.warn(e.getMessage(), e);
    }


    // A missing value falls back to 0 via toInt's default, which rejects the request just like an
    // explicit doc.cnt=0.
    int cnt = StringUtil.toInt(request.getParameter("doc.cnt"), 0);
    if (cnt == 0) {
      throw new ServletException("The \"doc.cnt\" parameter not found.");
    }

    ozdData = new String[cnt];
    param = new String[cnt];
    // Parameters are 1-based: doc.cnt=2 reads ozd1, param1, ozd2 and param2.
    for (int index = 0; index < ozdData.length; index++) {

      ozdData[index] = request.getParameter("ozd" + (index + 1));
      param[index] = request.getParameter("param" + (index + 1));


      if( StringUtil.isEmpty(ozdData[index]) || StringUtil.isEmpty(param[index])){
        throw new ServletException("Document parameters not found.");
      }
    }
  }

  public void exportReport(SortProperties prop) {
    Hashtable data = new Hashtable();
    OutputStream out = null;
    try {
      String filename = prop.getProperty("export.filename");
      // Null passes this check and is stored as the file name; anything with a path part is
      // refused before the report runs.
      if (filename != null && !isPlainFileName(filename)) {
        throw new IllegalArgumentException("Invalid export file name.");
      }
      // These are put first, so the copy loop below overwrites any same-named key supplied by the
      // user, except export.path.
      data.put("export.format", "pdf");
      data.put("export.path", "C:/");
      data.put("export.filename", filename);
      data.put("export.saveonefile", "true");

      data.put("information.debug", "debug");


      // Key under which the exported bytes are looked up; on Windows, "a.pdf" gives "C:\a.pdf".
      String fullname = "C:" + File.separator + filename;

      data.put("export.mode", "silent");
      data.put("export.confirmsave", "false");
      data.put("applet.mode", "export");
      data.put("applet.useprogressbar", "false");
      data.put("applet.allowmultiframe", "true");
      data.put("applet.showerrormessage", "false");
      data.put("viewer.errorcommand", "true");
      data.put("html5svgviewer.command", "pdf_print");

      // buildProperties stores the child count as text; a value that does not parse leaves 0, so
      // no child gets export settings.
      int childCount = 0;
      String countStr = prop.getProperty(childCountKey, "0");
      try {
        childCount = Integer.parseInt(countStr);
      }
      catch (NumberFormatException e) {
        //무시합니다.
      }


      // Written into prop rather than data, so the copy loop below carries them into data along
      // with the user's keys.
      for (int index = 1; index <= childCount; index++) {
        prop.put(childKeyPrefix + index + ".export.saveonefile",
                 "true");

        prop.put(childKeyPrefix + index + ".export.format", "pdf");
        prop.put(childKeyPrefix + index + ".export.filename", filename);
        prop.put(childKeyPrefix + index + ".information.debug", "debug");
      }

      String name;
      for (Enumeration e = prop.propertyNames().elements(); e.hasMoreElements(); ) {
        name = (String) e.nextElement();
        // Drops every user-supplied path, top-level or per child, so output always goes to the
        // fixed "C:/".
        if (name.equals("export.path") || name.endsWith(".export.path")) {
          continue;
        }
        data.put(name, prop.getProperty(name, ""));
      }


      Hashtable exported = null;

      logger.debug("OZ Report api server start.");
      Object reportAPIInstance = Class.forName("oz.api.OZReportAPI").newInstance();


      if (runToServerMethod == null) {
        runToServerMethod = reportAPIInstance.getClass().getMethod(
            "runToServer",
            new Class[]{
            Object.class, Object.class, Object.class, Hashtable.class, Object.class
        });
      }
      // Hands the servlet objects, the merged settings and the logger to the report server; the
      // returned table maps output file paths to their bytes.
      exported = (Hashtable) runToServerMethod.invoke(reportAPIInstance,
          new Object[] {
          servlet,request,response,data,logger
      });
      logger.debug("OZ Report api server finish.");


      // If no entry exists, pdfData is null and the later length call throws, which the catch
      // turns into a 404.
      byte[] pdfData = (byte[]) exported.get(fullname);



      String header = this.request.getHeader("user-agent");

      // The client may ask for "attachment"; otherwise the PDF is shown inline.
      String dispositionFlag = request.getParameter("OZ-Content-Disposition-Type");
      if(StringUtil.isEmpty(dispositionFlag) == true){
        dispositionFlag = "inline";
      }

      String cType = "application/pdf";

      String browser = detectBrowser(header);
      setNoCacheHeaders(this.response);


      this.response.setContentType(cType);

      // Form encoding turns spaces into "+", so these are swapped for "%20": "my report.pdf"
      // becomes "my%20report.pdf".
      String encodedFileName = StringUtil.replace(URLEncoderUtil.encode(filename,encoding),"+","%20");

      // IE 5.5 gets a header without a disposition type; the other two branches send the same
      // header.
      if (browser.indexOf("MSIE 5.5") > -1) {
        this.response.setHeader("Content-Disposition",
                                "filename=" + encodedFileName + ";");

      } else if (browser.indexOf("MSIE") > -1) {
        this.response.setHeader("Content-Disposition",
                                dispositionFlag + "; filename=" +
                                encodedFileName + ";");
      } else {

        this.response.setHeader("Content-Disposition",
                                dispositionFlag + "; filename=" +
                                encodedFileName + ";");
      }

      // Sends the exact byte count, then writes the whole PDF in one call.
      this.response.setContentLength(pdfData.length);
      out = this.response.getOutputStream();
      out.write(pdfData);

      logger.debug("write Item size = " + pdfData.length);

      out.close();
    }
    catch (Throwable e) {
      //리포트서버에서 오류가 발생했다면 처리할 내용이 없습니다.
      Throwable t = e;
      // Reflection wraps the report server's exception, so it is unwrapped to log the real cause.
      if (t instanceof java.lang.reflect.InvocationTargetException) {
        if ( ( (InvocationTargetException) t).getTargetException() != null) {
          t = ( ( (InvocationTargetException) t).getTargetException());
        }
      }

      logger.error("ServerPrint Error :" + t.getMessage());
      try {
        // Every failure, including a bad file name or a missing PDF, reaches the client as 404.
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
      catch (IOException ex) {
        //무시합니다.
      }
    }
  }

  /**
   * "report.pdf" passes; "", ".", "..", "a/b.pdf", "..\x" and "C:x" fail, and the final getName
   * check refuses any other name that File would treat as a path.
   */
  private static boolean isPlainFileName(String name) {
    return name.length() > 0
        && name.indexOf('/') < 0
        && name.indexOf('\\') < 0
        && name.indexOf(':') < 0
        && !name.equals(".")
        && !name.equals("..")
        && new File(name).getName().equals(name);
  }

  /**
   * Expires is set to 0, a date in the past, so proxies and browsers treat the PDF as already
   * stale.
   */
  private void setNoCacheHeaders(HttpServletResponse response) {
    response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    response.addHeader("Cache-Control", "post-check=0, pre-check=0");
    response.setHeader("Pragma", "no-cache");
    response.setDateHeader("Expires", 0);
  }

  /**
   * "MSIE 5.5" is tested first because the plain "MSIE" test would also match it; Trident agents
   * count as "MSIE", and a null agent gives "".
   */
  private String detectBrowser(String agent) {
    String browser = "";
    if (agent == null) {
      return browser;
    }
    if (agent.indexOf("MSIE 5.5") > -1) {
      browser = "MSIE 5.5";
    } else if ( (agent.indexOf("MSIE") > -1) || (agent.indexOf("Trident") > -1)) {
      browser = "MSIE";
    } else {
      browser = "";
    }
    return browser;
  }

  /**
   * The first document fills top-level keys; document i+1 (i ≥ 1) fills keys prefixed "child" + i
   * + ".".
   */
  public SortProperties buildProperties() throws Exception {
    if (checkSession) {
      checkSession(request);
    }

    SortProperties prop = new SortProperties();
    JSONArray cons;
    for (int index = 0; index < this.ozdData.length; index++) {
      if (index == 0) {
        // With three documents, ozd1 sets connection.openfile while ozd2 and ozd3 set child1 and
        // child2 connection.openfile.
        prop.setProperty(openFileKey, makeBinaryUrl(this.ozdData[index]));
      }
      else {
        prop.setProperty(childKeyPrefix + index + openFileSuffixKey,
                         makeBinaryUrl(this.ozdData[index]));
      }

      //파라미터를 JSON 어레이에 담는다.
      cons = parseParams(param[index]);

      // Reads name/value pairs; an odd-length array makes the last get(pIndex + 1) throw, failing
      // the whole build.
      for (int pIndex = 0; pIndex < cons.length(); pIndex += 2) {
        if (cons.get(pIndex).toString().equals(openFileKey)) { //문서 위치는 서버가 정한다.
          continue;
        }
        if (index == 0) { //차일드를 생성할 필요가 없다.
          prop.setProperty(cons.get(pIndex).toString(),
                           cons.get(pIndex + 1).toString());
        }
        else {
          prop.setProperty(childKeyPrefix + index + "." +
                           cons.get(pIndex).toString(),
                           cons.get(pIndex + 1).toString());
        }
      }
    }
    // One less than the document count, since the first document is the parent: three documents
    // give "2".
    prop.setProperty(childCountKey, (ozdData.length - 1) + "");
    return prop;
  }

  /**
   * 세션 키를 체크합니다. 만약 session 이 없거나 key 값이 없다면 예외를 발생합니다.
   * @param request
   * @throws ServletException
   */
  private void checkSession(HttpServletRequest request) throws ServletException {
    // Passes when the session holds any one of the keys: the loop stops at the first key present
    // and throws only when every key is absent, naming the last one.
    String[] keys = ResourceManager.getInstance().getSecurityPolicyManagerEx().sessionKeys;
    if (keys.length != 0) {
      HttpSession session = request.getSession(false);
      if (session == null) {
        String message = "session is null.";
        logger.error(message);
        throw new ServletException(message);
      }

      for (int i = 0; i < keys.length; i++) {
        if (session.getAttribute(keys[i]) == null) {
          if (i == keys.length - 1) {
            String message = "Session key [" + keys[i] + "] is null.";
            logger.error(message);
            throw new ServletException(message);
          }
        }
        else {
          break;
        }
      }

      logger.debug("session check is successed.");
    }
    else {
      // An empty key list means the session is not looked at at all.
      logger.debug("Session does not check.");
    }
  }

  /**
   * Base64 로 인코딩된 문서에 접근할수 있는 URL을 생성합니다.
   *
   * @param ozd String                 인코딩된 문서
   * @return String
   *         해당 문서에 접근할 수 있는 URL String
   */
  public String makeBinaryUrl(String ozd) {
    Object oz = null;
    String url = "";
    try {
      // The document arrives Base64-encoded and is decoded to raw bytes before being registered
      // with the report API.
      byte[] bozd = Base64.decode(ozd);
      Object reportAPIInstance = Class.forName("oz.api.OZReportAPI").newInstance();

      if (makeBinaryUrlMethod == null) {
        makeBinaryUrlMethod = reportAPIInstance.getClass().getMethod("MakeOZBinaryURL",
            new Class[]{byte[].class});
      }

      oz = makeBinaryUrlMethod.invoke(reportAPIInstance, new Object[]{bozd});
      url = (String) oz;
    }
    catch (Throwable t) {

      logger.error("OZ Viewer MakeOZBinaryURL Error :" + t.getLocalizedMessage(), t);
      // Any failure, including bad Base64, surfaces as IllegalArgumentException and aborts
      // buildProperties.
      throw new IllegalArgumentException("OZ Viewer MakeOZBinaryURL Error :" + t.getLocalizedMessage(), t);
    }
    return url;
  }

  /**
   * 문서인자값을 파라미터 배열의 형태로 변환합니다.
   * 배열은 [ "param1", "value1", "param2", "value2"... ] 처럼 이름과 값이 번갈아 나옵니다.
   * @param con String json 문자열입니다.
   * @return JSONArray 파라미터 배열의 형태의 json 배열입니다.
   * @throws JSONException
   */
  public JSONArray parseParams(String con) throws JSONException {
    // Malformed JSON throws JSONException, which buildProperties passes on to its caller.
    return new JSONArray(con);
  }
}
