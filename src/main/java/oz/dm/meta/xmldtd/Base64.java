package oz.dm.meta.xmldtd;

/**
 * Base64 디코더 (줄바꿈 허용).
 */
public class Base64 {
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
