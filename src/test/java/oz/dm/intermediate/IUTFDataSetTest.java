/*
 * Checks the byte layout IUTFDataSet.fillData writes for each SQL type and the string it returns,
 * first for plain values and then for result-set columns read by name. Numbers and times are
 * written as a length-prefixed UTF-8 string, with "" for null or unparseable input. Character,
 * CLOB and OTHER values are written as a null flag plus text. Binary values are written as a
 * length-prefixed byte stream, and a null binary value is written as a zero length.
 */
package oz.dm.intermediate;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

import com.ralreto.jdbc.OZResultSet;

import oz.test.TestDb;

class IUTFDataSetTest {
	@Test
	void valuesAreWrittenInTheLayoutOfTheirType() throws Exception {
		ColumnReader r = new ColumnReader();
		IUTFDataSet s = r.set;
		assertEquals("42", s.fillData(Integer.valueOf(42), "n", Types.INTEGER, false));
		assertNull(s.fillData((Object) null, "n", Types.BIGINT, false));
		// Trailing zeros are dropped, so "12.500" gives "12.5", and "1E+3" comes out in plain form
		// as "1000".
		assertEquals("12.5", s.fillData("12.500", "d", Types.DECIMAL, false));
		assertEquals("1000", s.fillData("1E+3", "d", Types.NUMERIC, false));
		assertEquals("abc", s.fillData("abc", "c", Types.VARCHAR, false));
		assertNull(s.fillData((Object) null, "c", Types.CHAR, false));
		// A Long is taken as epoch milliseconds; the string "86400000" is also read as
		// milliseconds, one day later, even for DATE.
		assertEquals(new Timestamp(0).toString(), s.fillData(Long.valueOf(0), "t", Types.TIMESTAMP, false));
		assertEquals(new Timestamp(86400000).toString(), s.fillData("86400000", "t", Types.DATE, false));
		// Text that is not a number of milliseconds returns null, and "" is written.
		assertNull(s.fillData("abc", "t", Types.DATE, false));
		// CLOB returns null but still writes its text with a null flag.
		assertNull(s.fillData("clob text", "l", Types.CLOB, false));
		// Binary input returns null and writes its bytes; a null BLOB writes length 0.
		assertNull(s.fillData("xyz", "b", Types.VARBINARY, false));
		assertNull(s.fillData((Object) null, "b", Types.BLOB, false));
		assertEquals("other", s.fillData("other", "o", Types.OTHER, false));
		assertNull(s.fillData((Object) null, "o", Types.OTHER, false));

		// Reads back in call order, e.g. the null BIGINT was written as "".
		assertEquals("42", r.utf2());
		assertEquals("", r.utf2());
		assertEquals("12.5", r.utf2());
		assertEquals("1000", r.utf2());
		assertEquals("abc", r.text());
		assertNull(r.text());
		assertEquals(new Timestamp(0).toString(), r.utf2());
		assertEquals(new Timestamp(86400000).toString(), r.utf2());
		assertEquals("", r.utf2());
		assertEquals("clob text", r.text());
		assertEquals("xyz", r.stream());
		assertEquals(0, r.read().readInt());
		assertEquals("other", r.text());
		assertNull(r.text());
		assertEquals(-1, r.read().read());
	}

	@Test
	void resultSetColumnsAreReadByName() throws Exception {
		try (Connection c = TestDb.connect(); Statement st = c.createStatement()) {
			st.execute("CREATE OR REPLACE TABLE dataset_cols (n INT, d DECIMAL(10,3), c VARCHAR(20), t DATETIME,"
					+ " l TEXT, b VARBINARY(20), o BLOB, x VARCHAR(20))");
			st.execute("INSERT INTO dataset_cols VALUES (7, 3.250, '가나다', '2026-01-02 03:04:05', 'long text', 'bin', 'blob', 'other'),"
					+ " (NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
			ColumnReader r = new ColumnReader();
			// ORDER BY n IS NULL puts the non-null row first, because false sorts before true.
			ResultSet rs = st.executeQuery("SELECT * FROM dataset_cols ORDER BY n IS NULL");
			OZResultSet ors = new OZResultSet(rs);
			while (rs.next()) {
				r.set.fillData(ors, "n", Types.INTEGER, false);
				r.set.fillData(ors, "d", Types.DECIMAL, false);
				r.set.fillData(ors, "c", Types.VARCHAR, false);
				r.set.fillData(ors, "t", Types.TIMESTAMP, false);
				r.set.fillData(ors, "l", Types.CLOB, false);
				r.set.fillData(ors, "b", Types.VARBINARY, false);
				r.set.fillData(ors, "o", Types.BLOB, false);
				r.set.fillData(ors, "x", Types.OTHER, false);
			}
			assertEquals("7", r.utf2());
			// DECIMAL 3.250 is written without its trailing zero.
			assertEquals("3.25", r.utf2());
			assertEquals("가나다", r.text());
			// Only the prefix is compared, because the written timestamp text may carry a
			// fractional-second suffix.
			assertTrue(r.utf2().startsWith("2026-01-02 03:04:05"));
			assertEquals("long text", r.text());
			assertEquals("bin", r.stream());
			assertEquals("blob", r.stream());
			assertEquals("other", r.text());

			// For the all-NULL row, n, d and t are written as "", c, l and x as null flags, and b
			// and o as zero lengths.
			assertEquals("", r.utf2());
			assertEquals("", r.utf2());
			assertNull(r.text());
			assertEquals("", r.utf2());
			assertNull(r.text());
			assertEquals(0, r.read().readInt());
			assertEquals(0, r.read().readInt());
			assertNull(r.text());
			assertEquals(-1, r.read().read());
		}
	}
}
