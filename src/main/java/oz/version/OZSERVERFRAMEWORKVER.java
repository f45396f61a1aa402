/*
 * Holds the server framework's version strings as public, non-final static fields behind getters.
 * VER joins the major and minor numbers, and getFullVersion adds a label.
 */
package oz.version;

public class OZSERVERFRAMEWORKVER
{
	public static String LOG_VERSION = "oz70";
	public static String MAJOR_VERSION = "7.0.0101";
	public static String MINOR_VERSION = "20211230 17:20.31";
	public static String VER = MAJOR_VERSION + "." + MINOR_VERSION;
	
	public static String getLogVer(){return LOG_VERSION;}
	public static String getMajor(){return MAJOR_VERSION;}
	public static String getMinor(){return MINOR_VERSION;}
	public static String getVersion() {return VER;}
	public static String getFullVersion() {
		return " OZServerFrameWork Version : " + VER;
	}

}
