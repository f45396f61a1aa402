package oz.dm.intermediate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import oz.dm.stream.DMOutputStream;

/** A data set writing into memory, and a reader of what it wrote. */
class ColumnReader {
	final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	final IUTFDataSet set = new IUTFDataSet();
	DataInputStream in;

	ColumnReader() {
		set.setOutputStream(new DMOutputStream(bytes));
	}

	DataInputStream read() {
		if (in == null) in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		return in;
	}

	String utf2() throws IOException {
		return new String(read().readNBytes(read().readInt()), StandardCharsets.UTF_8);
	}

	/** null flag then text; null when the flag says null */
	String text() throws IOException {
		return read().readBoolean() ? null : utf2();
	}

	String stream() throws IOException {
		return new String(read().readNBytes(read().readInt()), StandardCharsets.UTF_8);
	}
}
