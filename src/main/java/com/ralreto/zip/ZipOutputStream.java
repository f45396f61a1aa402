package com.ralreto.zip;

import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 엔트리 이름의 인코딩을 고를 수 있는 zip 출력 스트림.
 */
public class ZipOutputStream extends java.util.zip.ZipOutputStream {
	public ZipOutputStream(OutputStream out) {
		super(out);
	}

	public ZipOutputStream(OutputStream out, String encoding) {
		super(out, Charset.forName(encoding));
	}
}
