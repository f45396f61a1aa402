package oz.dm.intermediate;

import com.ralreto.jdbc.OZResultSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;

import oz.dm.stream.DMOutputStream;
import oz.util.StreamUtil;

/**
 * 데이터셋의 기반 클래스. 컬럼 값을 oStream 에 쓴다.
 */
public abstract class IDataSet {
	protected DMOutputStream oStream = null;
	protected Object request = null;
	protected Object ozconn = null;
	/** 기타 타입 컬럼을 바이트로 읽을지, 그 바이트를 인코딩하지 않을지 */
	protected boolean bytes = false;
	protected boolean needNotEncode = false;

	public abstract int GetDataSetType();

	public abstract String GetProtocolName();

	public abstract Object fillDataRealTime(DMOutputStream o, Object oData, String nName, int colType, boolean bSecure)
			throws SQLException, IOException;

	public abstract Object fillDataRealTime(DMOutputStream o, OZResultSet rs, String nSqlName, int nColType, boolean bSecure)
			throws SQLException, IOException;

	public abstract String encode2(String input);

	/**
	 * 값을 쓸 스트림을 정한다.
	 */
	public void setOutputStream(DMOutputStream o) {
		oStream = o;
	}

	/**
	 * 바이트 수(int) 다음에 스트림의 바이트들. null 스트림은 0 만 쓴다.
	 */
	protected void DumpStream(DMOutputStream o, long length, InputStream in) throws IOException {
		if (in == null) {
			o.writeInt(0);
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		StreamUtil.copy(in, bos);
		o.writeInt(bos.size());
		bos.writeTo(o);
	}

	/**
	 * 문자 컬럼처럼 null 플래그 false 다음에 읽은 글.
	 */
	protected void DumpReader(DMOutputStream o, long length, Reader reader) throws IOException {
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[4096];
		for (int n; (n = reader.read(buf)) != -1; ) {
			sb.append(buf, 0, n);
		}
		o.writeBoolean(false);
		o.writeUTF2(sb.toString());
	}

	protected void DumpReader(String text) throws IOException {
		oStream.writeBoolean(false);
		oStream.writeUTF2(text);
	}

	/**
	 * 소수 표기를 정규화한다: 지수 없이, 끝의 0 없이 ("12.500" 은 "12.5", "1E+3" 은 "1000").
	 */
	protected String getNumericDecimalValue(String value) {
		try {
			return new BigDecimal(value.trim()).stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			return value;
		}
	}

	protected String encode(String value) {
		return encode2(value);
	}

	protected String encode(byte[] value) throws IOException {
		return encode2(new String(value, "UTF-8"));
	}

	protected boolean getBytes() {
		return bytes;
	}

	protected boolean getNeedNotEncode() {
		return needNotEncode;
	}
}
