package oz.framework.cp.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 문자열은 UTF-8 바이트 수(int, null 은 -1) 다음에 그 바이트들.
 */
public class OZDataOutputStream extends DataOutputStream {
	public OZDataOutputStream(OutputStream out) {
		super(out);
	}

	public void writeString(String s) throws IOException {
		if (s == null) {
			writeInt(-1);
			return;
		}
		byte[] b = s.getBytes("UTF-8");
		writeInt(b.length);
		write(b);
	}
}
