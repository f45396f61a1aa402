/*
 * Copies every byte from one stream to another in 8192-byte chunks until read returns -1, and
 * leaves both streams open.
 */
package oz.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 스트림 복사.
 */
public class StreamUtil {
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1; ) {
			out.write(buf, 0, n);
		}
	}
}
