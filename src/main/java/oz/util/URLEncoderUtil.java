/*
 * URL-encodes a string using the named charset and throws UnsupportedEncodingException when the
 * charset name is unknown.
 */
package oz.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 주어진 인코딩으로 URL 인코딩한다.
 */
public class URLEncoderUtil {
	public static String encode(String s, String encoding) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, encoding);
	}
}
