/*
 * Encodes a string as standard Base64 of its UTF-8 bytes, e.g. "ab" gives "YWI=".
 */
package oz.framework.db;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 저장할 문자열을 인코딩한다.
 */
public class Auth {
	public static String encode(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
