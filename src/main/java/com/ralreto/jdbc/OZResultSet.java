/*
 * Wraps a JDBC ResultSet so callers read column values by name. Each getter passes straight to the
 * wrapped set and lets its SQLException propagate.
 */
package com.ralreto.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * java.sql.ResultSet 을 컬럼 이름으로 읽는다.
 */
public class OZResultSet {
	private ResultSet rs;

	/**
	 * The set is kept as given, so moving the cursor and closing the set stay with the caller.
	 */
	public OZResultSet(ResultSet rs) {
		this.rs = rs;
	}

	public String getString(String name) throws SQLException { return rs.getString(name); }
	/**
	 * Reports whether the last value read through any getter here was SQL NULL, because all the
	 * getters share one wrapped set.
	 */
	public boolean wasNull() throws SQLException { return rs.wasNull(); }
	public InputStream getBinaryStream(String name) throws SQLException { return rs.getBinaryStream(name); }
	public Blob getBlob(String name) throws SQLException { return rs.getBlob(name); }
	public Clob getClob(String name) throws SQLException { return rs.getClob(name); }
	public Reader getCharacterStream(String name) throws SQLException { return rs.getCharacterStream(name); }
	public byte[] getBytes(String name) throws SQLException { return rs.getBytes(name); }
}
