/*
 * Collects host details (OS name, hostname, CPU count, IP addresses) and writes them to files. At
 * class load it also picks, through reflection, which OZCategory logging implementation to build.
 * writeSystemInfo rewrites a single info file under the server home, but only when a properties
 * flag enables it. writeClientList adds one encoded, tab-separated line per call next to the file
 * appender's log. The static initializer sets the using* flags and constructors once, and the
 * three create* methods all branch on those flags in the same order: logback first, then ver2,
 * then the original log4oz.
 */
package oz.util;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import oz.framework.db.Auth;
import oz.framework.license.LicenseManager;
import oz.server.ResourceManager;
import oz.server.ClientVersionProvider;
import oz.system2.SystemInfo;
import oz.system2.ClientInfo;
import oz.system2.ClientVersions;

public class SystemInfoLogger {

    /**
     * Property key read from the file at propertyPath; its value must convert to true for
     * writeSystemInfo to write anything, and "false" is used when the key is absent.
     */
    private static String saveInfoKey = "save_system_information";
    /**
     * Appended as-is to serverHome, with backslash separators, to form the info file path.
     */
    private static String infoFileSuffix = "\\license\\ozsystem.info";

    public static final String JAVA_VERSION = System.getProperty("java.version");
    /**
     * Each flag compares java.version as text with String.compareTo, character by character; for
     * "1.8.0_292", '8' exceeds '5' and '7', so isJava15OrLater and isAfterJava17 are both true.
     */
    public final static boolean isJava14OrLater = JAVA_VERSION.compareTo("1.4") >= 0;
    public final static boolean isAfterJava14 = JAVA_VERSION.compareTo("1.4") > 0;
    public final static boolean isBeforeJava15 = JAVA_VERSION.compareTo("1.5") < 0;
    public final static boolean isJava15OrEarlier = JAVA_VERSION.compareTo("1.5") <= 0;
    public final static boolean isJava15OrLater = JAVA_VERSION.compareTo("1.5") >= 0;
    public final static boolean isAfterJava15 = JAVA_VERSION.compareTo("1.5") > 0;
    public final static boolean isAfterJava16 = JAVA_VERSION.compareTo("1.6") > 0;
    public final static boolean isAfterJava17 = JAVA_VERSION.compareTo("1.7") > 0;
    
    public static String oracleDriverClass = "oracle.jdbc.driver.OracleDriver";

    /**
     * File names that isOracleJarClass accepts; the found jar name is lower-cased before it is
     * compared with these.
     */
    private static String oracleJdbc6Jar = "ojdbc6.jar";
    private static String oracleJdbc7Jar = "ojdbc7.jar";

	/**
	 * Single-String constructors filled by the static initializer; at most one lookup succeeds,
	 * and the matching using* flag records which.
	 */
	static Constructor log4ozCtor = null;
	static Constructor log4ozVer2Ctor = null;
	static Constructor logbackCtor = null;
	static boolean usingLog4ozVer2 = false;
	static boolean usingLog4oz = false;
	static boolean usingLogback = false;

    static {
    	// On 1.6 or later (by string comparison) the logback category is tried first, then ver2,
    	// then the original log4oz; any Throwable, such as ClassNotFoundException or
    	// NoSuchMethodException, moves on to the next choice. If all three fail, every flag stays
    	// false and only the last error is printed.
    	if (System.getProperty("java.version").compareTo("1.6") >= 0) {
			try {
				logbackCtor = Class.forName("com.ralreto.logback.OZCategory").getConstructor(String.class);
				usingLogback = true;
			} catch (Throwable t) {
				try { 		
					log4ozVer2Ctor = Class.forName("com.ralreto.log4oz.ver2.OZCategory").getConstructor(String.class);
					usingLog4ozVer2 = true;
				}
				catch (Throwable t2) {
					usingLog4ozVer2 = false;
					try {
						log4ozCtor = Class.forName("com.ralreto.log4oz.OZCategory").getConstructor(String.class);
						usingLog4oz = true;
					}
					catch (Throwable t3) {
						t3.printStackTrace();
					}
				}
			}
		}
		else {
			// Below 1.6 only the original log4oz category is tried.
			usingLog4ozVer2 = false;
			usingLogback = false;
			try {
				log4ozCtor = Class.forName("com.ralreto.log4oz.OZCategory").getConstructor(String.class);
				usingLog4oz = true;
			}
			catch (Throwable t1) {
				t1.printStackTrace();
				usingLog4oz = false;
			}
		}    	
    }    
    
    /**
     * Loads the properties at propertyPath and, only when saveInfoKey is true, overwrites
     * serverHome + infoFileSuffix with the OS name, hostname, CPU count and one IP per line. A
     * missing or unreadable properties file is swallowed and leaves saveInfo false, so nothing is
     * written; write failures go to log as warnings.
     */
    public static void writeSystemInfo(OZLog log, String serverHome, String propertyPath) {
        PrintWriter pw = null;
        boolean saveInfo = false;
        try {
            SortProperties p = new SortProperties();
            File pf = new File(propertyPath);        
            // For a missing file this constructor already throws FileNotFoundException, an
            // IOException, so control reaches the catch with saveInfo still false.
            FileInputStream fis = new FileInputStream(pf);
            
            try {
                if (pf.exists()) {
                    p.load(fis);
                }
            } finally {
                if (fis != null) fis.close();
            }
            
            saveInfo = StringUtil.toBoolean(p.getProperty(saveInfoKey, "false"));
            p.clear(); p = null;
        }
        catch (IOException e) {}
        
        if (!saveInfo) return;
        
        String osName = System.getProperty("os.name");
        String hostName = SystemInfo.getHostname();
        String[] ips = SystemInfo.getIpAddresses();
        int cpuCnt = SystemInfo.getCpuCount();
        
        try {
            String filePath = serverHome + infoFileSuffix;
            File ozSystemInfoFile = new File(filePath);
            // createNewFile only makes an empty file; the FileOutputStream below truncates and
            // rewrites it on every call.
            if (!ozSystemInfoFile.exists()) {
                ozSystemInfoFile.createNewFile();
            }
            ozSystemInfoFile = null;
            
            pw = new PrintWriter(new FileOutputStream(filePath));
            pw.println("OS Name    : " + osName);
            pw.println("Hostname   : " + hostName);
            pw.println("CPU count  : " + cpuCnt);
            // The first IP shares the label line and later ones are indented beneath it, so two
            // addresses a and b give "System IPs : a" and then a line of spaces followed by b.
            pw.println("System IPs : " + ips[0]);
            for (int i=1; i<ips.length; i++) {
                pw.println("             " + ips[i]);
            }
            pw.flush();
            pw.close();
        }
        catch(FileNotFoundException e) {
            log.warn("Error saving system informatio : " + e.getMessage());
        }
        catch(IOException e) {
            log.warn("Error saving system informatio : " + e.getMessage());
        }
        finally {
            if (pw != null) {
                pw = null;
            }
        }
    }

    /**
     * Looks up the .class resource through thisObj's class loader and returns true only when the
     * path's jar name is ojdbc6.jar or ojdbc7.jar, ignoring case. Example: a URL file
     * "file:/lib/ojdbc7.jar!/oracle/jdbc/driver/OracleDriver.class" is cut after ".jar" to
     * "file:/lib/ojdbc7.jar", giving "ojdbc7.jar" and true. A path without ".jar" makes indexOf
     * return -1, keeping only three characters, which never match.
     */
    public static boolean isOracleJarClass(Object thisObj, String className) 
    {  
        // Dots become slashes and the leading "/" below makes the lookup absolute, not relative to
        // thisObj's package.
        className	= className.replace('.', '/').trim();
		final String resourcePath = "/" + className + ".class";
	
        URL url = thisObj.getClass().getResource(resourcePath);
		if (url==null)		
        {
			return false;
		}
		else
        {
			String jarLocation = url.getFile();
			String truncatedJarLocation = jarLocation.substring(0,jarLocation.indexOf(".jar")+4);

			String jarName = truncatedJarLocation.substring(truncatedJarLocation.lastIndexOf("/")+1).toLowerCase();
			if (!jarName.equals(oracleJdbc6Jar) && !jarName.equals(oracleJdbc7Jar))
            {
				return false;
			}
			else 
			    return true;
		}
	}

	/**
	 * Builds a category named arg with the constructor the static initializer chose. Only the
	 * original-log4oz branch catches failures, printing them and returning null. That branch also
	 * runs when nothing loaded, and then the null constructor throws inside the try.
	 */
	public static Object createCategory(String arg) throws Throwable {
		if (usingLogback) 
			return  logbackCtor.newInstance(arg);
		else if (usingLog4ozVer2) 
			return  log4ozVer2Ctor.newInstance(arg);
		else try { 		
			return  log4ozCtor.newInstance(arg);
		}
    	catch (Throwable t) {
    		t.printStackTrace();
    	}
   		return(null);
	}
	
	/**
	 * Instantiates one of the three given class names with its no-argument constructor, using the
	 * same flag order as createCategory; failures propagate to the caller.
	 */
	public static Object createCategoryFor(String classNameV2, String className, String classNameLogback) throws Throwable {
		if (usingLogback) 
			return Class.forName(classNameLogback).newInstance();
		else if (usingLog4ozVer2) 
			return Class.forName(classNameV2).newInstance();
		else
			return Class.forName(className).newInstance();
	}	
	
	/**
	 * Like createCategoryFor, except that the logback choice is built through its String
	 * constructor with an empty string.
	 */
	public static Object createCategoryWithArg(String classNameV2, String className, String classNameLogback) throws Throwable {
		if (usingLogback) 
			return Class.forName(classNameLogback).getConstructor(String.class).newInstance("");
		else if (usingLog4ozVer2) 
			return Class.forName(classNameV2).newInstance();
		else
			return Class.forName(className).newInstance();
	}
	
    /**
     * 접속한 클라이언트 정보를 로그 디렉토리 하단에 ClientList.info 파일에 logging한다.
     */
	public static synchronized void writeClientList() {
		// Synchronized on the class, so concurrent calls cannot interleave writes to the one file;
		// host details are gathered before the file is opened.
		String osName = System.getProperty("os.name");
        String hostName = SystemInfo.getHostname();
        String[] ips = SystemInfo.getIpAddresses();
        int cpuCnt = SystemInfo.getCpuCount();
        PrintWriter pw = null;
		try {
            DateFormat fmt = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
            File f;
            boolean apd;
            
            // Keeps the appender file's directory up to and including the last '/', so
            // "/logs/oz.log" gives "/logs/ClientList.info"; a name without '/' gives just
            // "ClientList.info".
            String filePath = ResourceManager.getInstance().getLogManager().getFileAppenderFileName();
            filePath = filePath.substring(0, filePath.lastIndexOf("/")+1) + "ClientList.info";
            apd = true;
            
            f = new File(filePath);
            if (!f.exists()) {
            	f.createNewFile();
            }
            else if(f.length() > 50*1024*1024) {
	    		apd = false;
            }
            f = null;

			// apd serves as both the append flag and PrintWriter's auto-flush flag, so truncating
			// writes rely on the explicit flush.
			pw = new PrintWriter(new FileOutputStream(filePath, apd), apd);
            
            StringBuffer buff = new StringBuffer();
            buff.append("Time:");
            buff.append(fmt.format(new Date()));
            buff.append("\t");
            buff.append("OS Name:" + osName);
            buff.append("\t");
            buff.append("Hostname:" + hostName);
            buff.append("\t");
            buff.append("CPU count:" + cpuCnt);
            buff.append("\t");
            buff.append("System IPs:" + ips[0]);
            for (int i=1; i<ips.length; i++) {
                buff.append("," + ips[i]);
            }
            buff.append("\t");
            buff.append("MAX-CLIENT:");
            // MAX-CLIENT values of every non-hidden license client are joined with no separator.
            ClientInfo[] m = LicenseManager.getClients();
            for(int i=0;i < m.length; i++) {
            	if(!m[i].hidden)
                    buff.append(m[i].getValue("MAX-CLIENT"));
            }
            buff.append("\t");
            ClientVersions cv = ClientVersionProvider.getClientVersions();
            buff.append("Registered-Client:IOS-" + cv.getIosVersion());
            buff.append(",ANDROID-" + cv.getAndroidVersion());
            buff.append(",WINRT-" + cv.getWinrtVersion());
            
            // The whole line passes through Auth.encode, so the file holds its output, one line
            // per call, not the plain text.
            pw.println(Auth.encode(buff.toString()));
            pw.flush();
        }
        catch(FileNotFoundException e) {
            // Failures go to standard output rather than a logger; the finally block still flushes
            // and closes the writer.
            System.out.println("Error saving system informatio : " + e.getMessage());
        }
        catch(IOException e) {
            System.out.println("Error saving system informatio : " + e.getMessage());
        }
        finally {
            if (pw != null) {
            	pw.flush();
            	pw.close();
            	pw = null;
            }
        }
	}

}
