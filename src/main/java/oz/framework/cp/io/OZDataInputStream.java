/*
 * Reads a string as an int byte count followed by that many UTF-8 bytes. A negative count yields
 * null, and readFully throws if the stream ends early.
 */
package oz.framework.cp.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * OZDataOutputStream 이 쓴 것을 읽는다.
 */
public class OZDataInputStream extends DataInputStream {
	public OZDataInputStream(InputStream in) {
		super(in);
	}

	public String readString() throws IOException {
		int length = readInt();
		if (length < 0) return null;
		byte[] b = new byte[length];
		readFully(b);
		return new String(b, "UTF-8");
	}
}
