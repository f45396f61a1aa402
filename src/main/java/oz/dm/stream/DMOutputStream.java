package oz.dm.stream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 데이터 모듈 출력 스트림.
 */
public class DMOutputStream extends DataOutputStream {
	public DMOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * 길이 제한 없는 문자열: UTF-8 바이트 수(int) 다음에 그 바이트들.
	 */
	public void writeUTF2(String s) throws IOException {
		byte[] b = s.getBytes("UTF-8");
		writeInt(b.length);
		write(b, 0, b.length);
	}
}
