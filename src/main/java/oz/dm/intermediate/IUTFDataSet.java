/*
 * Writes one column value at a time onto a DMOutputStream, picking the wire layout from the JDBC
 * type code, for either an already-fetched Object or a named column of an OZResultSet. The two
 * fillData overloads hand the inherited oStream to the matching fillDataRealTime method. Numbers
 * and dates go out as strings with an empty string for null, character and default types go out as
 * a boolean null flag followed by a string, and binary and LOB types go through DumpStream or
 * DumpReader. When the security policy is active at class load, values pass through
 * securityDataField.convert before being written. The return value is the text that was written,
 * or null for null values and most stream types.
 */
package oz.dm.intermediate;

import com.ralreto.jdbc.OZResultSet;
import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import oz.dm.stream.DMOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.policy.IUserSecurityDataField;
import oz.server.ResourceManager;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

public final class IUTFDataSet extends IDataSet{

	public static final String PROTOCOL_NAME = "UTFSet";

	private static final OZLog logger = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
					+ ".dm.intermediate.IUTFDataSet");

	/**
	 * Set only by the static block below, so every instance shares the state read at class load
	 * and later policy changes are not seen.
	 */
	private static boolean securityEnabled = false;

	private static IUserSecurityDataField securityDataField = null;

	static {
		// Without a ResourceManager instance, or with the policy flag off, both fields keep their
		// defaults and no value is ever converted.
		if (ResourceManager.getInstance() != null
				&& ResourceManager.getInstance().getSecurityPolicyManagerEx().useSecurityDataField) {
			securityEnabled = true;
			securityDataField = ResourceManager.getInstance()
					.getSecurityPolicyManagerEx().securityDataField;
		}
	}

	@Override
	public int GetDataSetType() {
		return 2;
	}

	@Override
	public String GetProtocolName() {
		return PROTOCOL_NAME;
	}

	public Object fillData(Object o, String nName, int colType, boolean bSecure)
			throws SQLException, IOException {
		// Here o is the value, not a stream; the write target is always the inherited oStream.
		return fillDataRealTime(oStream, o, nName, colType, bSecure);
	}

	@Override
	public Object fillDataRealTime(DMOutputStream o, Object oData,
			String nName, int colType, boolean bSecure) throws SQLException,
			IOException {
		// In this overload conversion ignores bSecure and runs before the switch, so null values
		// also reach convert.
		if (securityEnabled) {
			oData = securityDataField.convert(logger, request, ozconn, oData,
					nName, colType);
		}

		switch (colType) {
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.BIT: {
			if (oData == null) {
				o.writeUTF2("");
				return null;
			} else {
				o.writeUTF2(oData.toString());
				return oData.toString();
			}
		}
		case Types.DECIMAL:
		case Types.NUMERIC: {
			if (oData == null) {
				o.writeUTF2("");
				return null;
			} else {
				// The normalized text from getNumericDecimalValue is both written and returned, so
				// the caller sees the same form as the stream.
				String decnum = getNumericDecimalValue(oData.toString());
				o.writeUTF2(decnum);
				return decnum;
			}
		}
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY:
		case Types.BLOB: {
			if (oData == null) {
				// A null binary value is written as int 0, the same marker the result-set BLOB
				// path writes for SQL NULL.
				o.writeInt(0);
				return null;
			} else {
				// The value's text is re-encoded as UTF-8 bytes and passed with length -1.
				InputStream ips = new ByteArrayInputStream(oData.toString()
						.getBytes("UTF8"));
				DumpStream(o, -1L, ips);
				return null;
			}
		}

		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR: {
			if (oData == null) {
				// True marks null; false is always followed by the string, so a reader must read
				// the flag before the text.
				o.writeBoolean(true);
				return null;
			} else {
				o.writeBoolean(false);
				o.writeUTF2(oData.toString());
				return oData.toString();
			}
		}

		// value is a millisecond count given as Double, String or Long
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP: {
			Timestamp ts = null;
			if (oData == null) {
				o.writeUTF2("");
				return null;
			} else {
				try {
					// Example: Long 0L and String "0" both give the epoch instant, while Double
					// 1.9 becomes 1 ms because longValue truncates; any other type, or a String
					// that is no number, goes to the catch, is logged at debug level, writes
					// an empty string as for null and returns null.
					if (oData instanceof Double) {
						ts = new Timestamp(((Double) oData).longValue());
					} else if (oData instanceof String) {
						ts = new Timestamp(Long.parseLong((String) oData));
					} else if (oData instanceof Long) {
						ts = new Timestamp(((Long) oData).longValue());
					} else {
						throw new Exception("");
					}
					o.writeUTF2(ts.toString());
					return ts.toString();
				} catch (Exception e) {
					logger.debug("can't convert '" + oData.toString()
							+ "' to Timestamp", e);
					o.writeUTF2("");
				}
				return null;
			}
		}

		case Types.CLOB: {
			if (oData == null) {
				o.writeBoolean(true);
				return null;
			} else {
				// The length passed is the char count of the value's text.
				Reader rd = new CharArrayReader(oData.toString().toCharArray());
				DumpReader(o, oData.toString().length(), rd);
				return null;
			}
		}

		default: {
			if (oData == null) {
				o.writeBoolean(true);
				return null;
			} else {
				// The encoded text, not the raw text, is what gets written and returned.
				String encoded = encode(oData.toString());
				o.writeBoolean(false);
				o.writeUTF2(encoded);
				return encoded;
			}
		}
		}
	}

	public Object fillData(OZResultSet rs, String nName, int colType, boolean bSecure)
			throws SQLException, IOException {
		return fillDataRealTime(oStream, rs, nName, colType, bSecure);
	}

	@Override
	public Object fillDataRealTime(DMOutputStream o, OZResultSet rs, String nSqlName,
			int nColType, boolean bSecure) throws SQLException, IOException {
		String tmpName = null;

		// The empty case blocks fall through to the BIT branch, so every numeric, date and time
		// type is read with getString.
		switch (nColType) {
		case Types.SMALLINT: {
		}
		case Types.INTEGER: {
		}
		case Types.DOUBLE: {
		}
		case Types.FLOAT: {
		}
		case Types.TIMESTAMP: {
		}
		case Types.TINYINT: {
		}
		case Types.BIGINT: {
		}
		case Types.REAL: {
		}
		case Types.TIME:
		case Types.DATE:
		case Types.BIT: {
			// read as string
			tmpName = rs.getString(nSqlName); 
			// wasNull refers to the getString call just made, so it must come right after it.
			if ((tmpName == null) || rs.wasNull()) {
				o.writeUTF2("");
				return null;
			} else {
				// Unlike the Object overload, conversion here needs both bSecure and the policy,
				// and happens after the null check, so nulls never reach convert.
				if (bSecure && securityEnabled) {
					tmpName = securityDataField.convert(logger, request,
							ozconn, tmpName, nSqlName, nColType).toString();
				}
				o.writeUTF2(tmpName);
				return tmpName;
			}
		}
		// 二进制流类型
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY: {
			try {
				InputStream ips = rs.getBinaryStream(nSqlName);

				if (!rs.wasNull()) {
					if (bSecure && securityEnabled) {
						// The whole column is gathered in memory in bos before convert, whose
						// result is cast to byte[].
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream tmpO = new DataOutputStream(bos);
						StreamUtil.copy(ips, tmpO);
						tmpO.flush();
						try
						{
							byte[] tmpData = (byte[]) securityDataField
									.convert(logger, request, ozconn, bos
											.toByteArray(), nSqlName,
											nColType);
							InputStream secureIps = new ByteArrayInputStream(
									tmpData);

							DumpStream(o, -1L, secureIps);
						} catch (Exception e) {
							// On failure a warning is logged and a null binary is written, as for
							// SQL NULL; the method still returns null.
							logger.warn(e.getMessage());
							DumpStream(o, -1L, null);
						} finally { // closing the stream
							tmpO.close();
							bos.close();
						}
						return null;
					} else {
						DumpStream(o, -1L, ips);
						try
						{
							// After dumping the stream the column is read again as a string for
							// the return value; any failure there gives null without touching the
							// stream.
							return rs.getString(nSqlName);
						}catch(Exception e){
							return null;
						}
					}
				} else {
					// SQL NULL binary is passed to DumpStream as a null stream; the catch below
					// does the same after an error.
					DumpStream(o, -1L, null);
				}
			} catch (Exception e) {
				DumpStream(o, -1L, null);
				logger.debug(e.getMessage(), e);
			}
			// Leads to the final return null.
			break;
		}

		case Types.NUMERIC:
		case Types.DECIMAL: {
			tmpName = rs.getString(nSqlName);

			if ((tmpName == null) || rs.wasNull()) {
				o.writeUTF2("");
				return null;
			} else {
				if (bSecure && securityEnabled) {
					try {
						tmpName = securityDataField.convert(logger, request,
								ozconn, new String(tmpName), nSqlName,
								nColType).toString();
					} catch (Exception e) {
						// A failed conversion writes an empty string, the same output as a null
						// value.
						logger.warn(e.getMessage());
						o.writeUTF2("");
						return null;
					}
				}

				// Normalization runs after security conversion, so the converted text is what
				// getNumericDecimalValue sees.
				tmpName = getNumericDecimalValue(tmpName);
				o.writeUTF2(tmpName);

				return tmpName;
			}
		}

		// BLOB处理分支
		case Types.BLOB: {

			try {
				Blob blob = rs.getBlob(nSqlName);

				// When getBlob gives null but the column is not SQL NULL, the binary stream is
				// used instead, with available() as the length.
				if (blob == null) {
					if (rs.wasNull()) {
						o.writeInt(0);
					} else {
						InputStream bis = rs.getBinaryStream(nSqlName);
						DumpStream(o, bis.available(), bis);
					}
				} else {
					if (bSecure && securityEnabled) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream tmpO = new DataOutputStream(bos);

						StreamUtil.copy(blob.getBinaryStream(), tmpO);
						tmpO.flush();

						try {
							byte[] tmpData = (byte[]) securityDataField
									.convert(logger, request, ozconn, bos
											.toByteArray(), nSqlName,
											nColType);

							InputStream secureIps = new ByteArrayInputStream(
									tmpData);
							DumpStream(o, -1L, secureIps); // length未知
						} catch (Exception e) {
							logger.warn(e.getMessage());
							o.writeInt(0);
						} finally {
							tmpO.close();
							bos.close();
						}
					} else {
						// The BLOB length is narrowed to int before DumpStream.
						DumpStream(o, (int) blob.length(), blob
								.getBinaryStream());
					}
				}
			} catch (Exception e) {
				o.writeInt(0);
				logger.debug(e.getMessage(), e);
			}
			break;
		}

		case Types.CLOB: {

			try {
				Clob clob = rs.getClob(nSqlName);
				// When getClob gives null but the value is not SQL NULL, the character stream is
				// read to the end in 4096-char chunks and the text goes to the one-argument
				// DumpReader, which takes no stream argument.
				if (clob == null) {
					if (!rs.wasNull()) {
						Reader rd = rs.getCharacterStream(nSqlName);
						char[] cbuf = new char[4096];
						int bytes = 0;
						StringBuffer sq = new StringBuffer();

						while ((bytes = rd.read(cbuf)) != -1) {
							sq.append(cbuf, 0, bytes);
						}

						rd.close();
						DumpReader(sq.toString());
					} else {
						o.writeBoolean(true);
					}
				} else {
					if (bSecure && securityEnabled) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream tmpO = new DataOutputStream(bos);

						// The secure path takes the CLOB's ASCII stream, not its character stream.
						StreamUtil.copy(clob.getAsciiStream(), tmpO);
						tmpO.flush();

						try {
							byte[] tmpData = (byte[]) securityDataField
									.convert(logger, request, ozconn, bos
											.toByteArray(), nSqlName,
											nColType);
							InputStream secureIps = new ByteArrayInputStream(
									tmpData);
							DumpStream(o, 1L, secureIps);
						} catch (Exception e) {
							logger.warn(e.getMessage());
							o.writeBoolean(true);
						} finally { // closing the stream
							tmpO.close();
						}
					} else {
						DumpReader(o, clob.length(), clob
								.getCharacterStream());
					}
				}
			} catch (Exception e) {
				o.writeBoolean(true);
				logger.debug(e.getMessage(), e);
			}
			break;
		}

		default: {
			// 其它不支持的类型，以string来取
			if (getBytes() && !getNeedNotEncode()) {
				byte[] tmpValue = rs.getBytes(nSqlName);
				if ((tmpValue == null) || rs.wasNull()) {
					o.writeBoolean(true);
					return null;
				} else {
					// convert byte
					String convertString = encode(tmpValue);
					if (bSecure && securityEnabled) {
						convertString = securityDataField.convert(logger,
								request, ozconn, convertString, nSqlName,
								nColType).toString();
					}

					o.writeBoolean(false); //no null, byte[]
					o.writeUTF2(convertString);
					return convertString;
				}
			} else {
				tmpName = rs.getString(nSqlName);
				if ((tmpName == null) || rs.wasNull()) {
					o.writeBoolean(true);
					return null;
				} else {
					// convert string
					if (bSecure && securityEnabled) {
						tmpName = securityDataField.convert(logger, request,
								ozconn, tmpName, nSqlName, nColType)
								.toString();
					}
					o.writeBoolean(false); //no null, string
					o.writeUTF2(tmpName);
					return tmpName;
				}
			}
		}
		}// switch

		// Reached through the break statements of the binary, BLOB and CLOB branches.
		return null;
	}

	public void fillDataForShadowORG(byte[] data, int offset, int length)
			throws IOException {
		// Copies length bytes of data, from offset on, straight to oStream, with no null flag
		// or length prefix.
		oStream.write(data, offset, length);
	}

	@Override
	public final String encode2(String input) {
		// no need encode..
		return input;
	}

}
