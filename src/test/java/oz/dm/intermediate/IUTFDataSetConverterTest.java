/*
 * Checks which IUTFDataSet.fillData paths send values through the configured security converter.
 * Before any test, a Masking converter is set on the shared ResourceManager policy and the
 * policy's flag is switched on. Each call's return value is asserted at once, and the bytes
 * written to memory are then read back in call order through ColumnReader.
 */
package oz.dm.intermediate;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ralreto.jdbc.OZResultSet;
import com.ralreto.log4oz.OZLog;

import oz.framework.policy.IUserSecurityDataField;
import oz.framework.policy.SecurityPolicyManagerEx;
import oz.server.ResourceManager;
import oz.test.TestDb;

/** A converter in the settings, supplied before IUTFDataSet is loaded (this class runs in its own JVM). */
class IUTFDataSetConverterTest {
	/**
	 * Marks converted text as "*value*" and null as "null:" plus the column name. Binary input
	 * becomes "masked", except bytes reading "bad", which throw so that a converter failure can be
	 * observed.
	 */
	public static class Masking implements IUserSecurityDataField {
		public Object convert(OZLog logger, Object request, Object ozconn, Object value, String name, int type) {
			if (value instanceof byte[] && new String((byte[]) value).equals("bad")) throw new IllegalStateException("bad");
			if (value instanceof byte[]) return "masked".getBytes();
			return value == null ? "null:" + name : "*" + value + "*";
		}
	}

	@BeforeAll
	static void supplyConverter() {
		SecurityPolicyManagerEx policy = ResourceManager.getInstance().getSecurityPolicyManagerEx();
		policy.securityDataField = new Masking();
		policy.useSecurityDataField = true;
	}

	@Test
	void valuesPassThroughTheConverterWhereTheCodeSaysSo() throws Exception {
		ColumnReader r = new ColumnReader();
		// The plain-value overload converts even when the last argument is false.
		assertEquals("*abc*", r.set.fillData("abc", "c", Types.VARCHAR, false));
		assertEquals("null:c", r.set.fillData((Object) null, "c", Types.VARCHAR, false));
		try (Connection c = TestDb.connect(); Statement st = c.createStatement()) {
			st.execute("CREATE OR REPLACE TABLE dataset_secure (c VARCHAR(20), d DECIMAL(6,2), b VARBINARY(20), o BLOB, l TEXT)");
			st.execute("INSERT INTO dataset_secure VALUES ('abc', 1.50, 'raw', NULL, NULL), (NULL, NULL, 'bad', 'bad', 'bad')");
			ResultSet rs = st.executeQuery("SELECT * FROM dataset_secure ORDER BY c IS NULL");
			rs.next();
			OZResultSet ors = new OZResultSet(rs);
			// For a result-set column, conversion happens only when the last argument is true.
			assertEquals("abc", r.set.fillData(ors, "c", Types.VARCHAR, false));
			assertEquals("*abc*", r.set.fillData(ors, "c", Types.VARCHAR, true));
			assertEquals("1.5", r.set.fillData(ors, "d", Types.DECIMAL, false));
			// Read as INTEGER with conversion, the raw column text "1.50" is converted, while
			// DECIMAL without conversion gives "1.5".
			assertEquals("*1.50*", r.set.fillData(ors, "d", Types.INTEGER, true));
			assertEquals("raw", r.set.fillData(ors, "b", Types.VARBINARY, false));
			// Converted binary returns null, while "masked" is what gets written.
			assertNull(r.set.fillData(ors, "b", Types.VARBINARY, true));
			// On the second row, b, o and l hold "bad", which makes Masking throw for binary
			// values.
			rs.next();
			r.set.fillData(ors, "b", Types.VARBINARY, true);
			r.set.fillData(ors, "o", Types.BLOB, true);
			r.set.fillData(ors, "l", Types.CLOB, true);
			r.set.fillData(ors, "c", Types.VARCHAR, false);
		}
		assertEquals("*abc*", r.text());
		assertEquals("null:c", r.text());
		assertEquals("abc", r.text());
		assertEquals("*abc*", r.text());
		assertEquals("1.5", r.utf2());
		assertEquals("*1.50*", r.utf2());
		assertEquals("raw", r.stream());
		assertEquals("masked", r.stream());
		// The converter failures on b and o are expected to leave zero-length streams.
		assertEquals(0, r.read().readInt());
		assertEquals(0, r.read().readInt());
		// The expected text for l and the null c is a null flag.
		assertNull(r.text());
		assertNull(r.text());
		// -1 shows that nothing was written beyond the values read.
		assertEquals(-1, r.read().read());
	}
}
