/*
 * Supplies MariaDB metadata lookups by querying information_schema and mysql.proc directly with
 * SQL. getPartialTables returns a DBMetaInfo. Its schema map is first seeded with every schema
 * name, then filled with table entries read from the SQL that getTables returns. It also gets the
 * driver's function lists and a foreign-key probe result. getProcedures and getProcedureInfo both
 * call getProcedureColumns for one row per routine parameter, group the rows into OZProcedureInfo
 * objects keyed by a catalog-qualified name and map parameter modes to directions;
 * getProcedureInfo also passes the collected list to getReturnValue. escapeString is a standalone
 * static helper for quoting user text.
 */
package com.ralreto.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import oz.server.ResourceManager;
import oz.util.OZAttributeList;
import oz.util.StringUtil;

/**
 * 마리아디비 <br>
 *
 * <p><pre>
 * 1. 개요
 * 		1.1 DBVendor별로의 JDBC 차이점을 보완하기 위한 클래스.
 * </pre></p>
 *
 * @see com.ralreto.db.OZGeneralHandler
 */
public class OZMARIADBHandler extends OZGeneralHandler
{
	boolean nullCatalogMeansCurrent = true;
	
	/**
	 * 사용자가 입력한 값을 escape시킨다. 예를들어 ' 라는 글자가 들어있다면
	 * ''두번 나타나도록 escape시키게 된다. onlyEscapeSingleQuote가 false이면 \ 도 두번 나타나도록 escape시킨다.
	 */
	public static String escapeString(String input, boolean onlyEscapeSingleQuote) {
	  // Fast path: when there is no single quote, the input is returned unchanged if only quotes
	  // are escaped, or if it also has no backslash; the input must not be null, since indexOf is
	  // called on it.
	  if (input.indexOf("'") == -1) {
	    if (onlyEscapeSingleQuote) {
			return input;
		} else if (input.indexOf("\\") == -1) {
			return input;
		}
	  }

	  // Example with onlyEscapeSingleQuote false: a\b' first becomes a\b'' here, then a\\b'' after
	  // the backslash step.
	  input = StringUtil.replace(input, "'", "''");
	  if (onlyEscapeSingleQuote) {
		return input;
	}

	// Backslashes are doubled after quotes; since neither replacement produces the other's
	// character, the order does not change the result.
	return StringUtil.replace(input, "\\", "\\\\");
	}

	/**
	 * INFORMATION_SCHEMA.TABLES에서 전체 테이블 목록을 TABLE_TYPE, TABLE_SCHEMA, TABLE_NAME 순으로
	 * 조회하는 질의를 리턴한다. 파라미터는 사용하지 않는다.
	 */
	public String getTables(Connection conn, String pattern1, String pattern2, String pattern3, String argType[]) throws SQLException
	{
		String retval = null;
		// Every argument is ignored, so this lists all tables of every schema. The schema name is
		// exposed as TABLE_CAT with TABLE_SCHEM null, following the JDBC getTables column layout,
		// so getPartialTables reads the schema from column 1, the name from column 3 and the type
		// from column 4.
		String q_all = "SELECT TABLE_SCHEMA TABLE_CAT, NULL  TABLE_SCHEM,  TABLE_NAME, TABLE_TYPE, TABLE_COMMENT REMARKS, NULL TYPE_CAT, NULL TYPE_SCHEM, NULL TYPE_NAME, NULL SELF_REFERENCING_COL_NAME,  NULL REF_GENERATION FROM INFORMATION_SCHEMA.TABLES ";
		// Sorting by type first keeps each schema's rows together within a type, so
		// getPartialTables switches lists at most once per schema per type.
		retval = q_all + " ORDER BY TABLE_TYPE, TABLE_SCHEMA, TABLE_NAME";
		
		return retval;
	}

	/**
	 * 스키마별 테이블 목록과 DB 함수 정보를 조회한다.
	 * 스키마 이름을 key로, 해당 스키마에 속한 OZTableInfo의 Vector를 value로 하는 HashMap을 구성한다.
	 */
	public DBMetaInfo getPartialTables(Connection conn, String user, boolean returnCrossReference, String tableTypes[])
			throws VendorHandlerException
	{
		// A null connection yields null rather than an empty DBMetaInfo, so callers must check for
		// null.
		if (conn == null) {
			return null;
		}
		DBMetaInfo retval = new DBMetaInfo();
		// When no types are given, the seven standard JDBC type names are used. getTables does not
		// read the array, so the only effective filter is the type mapping inside the row loop.
		if (tableTypes == null)
		{
			tableTypes = new String[7];
			tableTypes[0] = "TABLE";
			tableTypes[1] = "VIEW";
			tableTypes[2] = "SYSTEM TABLE";
			tableTypes[3] = "GLOBAL TEMPORARY";
			tableTypes[4] = "LOCAL TEMPORARY";
			tableTypes[5] = "ALIAS";
			tableTypes[6] = "SYNONYM";
		}

		// tn is declared outside the loop because the last table name read is reused afterwards in
		// the cross-reference probe.
		int type = -1;
		String tn = "";

		ResultSet rs = null;

		Statement stmt = null;
		try
		{
			DatabaseMetaData dbmd = conn.getMetaData();

			if( StringUtil.isEmpty( user ) ) {
				dbmd.getUserName();
			}
			
			// 마지막으로 조회된 스키마 이름
			String nowSearching = "";
			String defaultCatalog = "";
			HashMap schemas = new HashMap();
			
			defaultCatalog = conn.getCatalog();
				try
				{
					String tempQuery = "select SCHEMA_NAME from information_schema.SCHEMATA ORDER BY SCHEMA_NAME";
					stmt = conn.createStatement();
					rs = stmt.executeQuery(tempQuery);
					while (rs.next())
					{
						nowSearching = rs.getString(1);
						// Every schema gets an empty Vector up front, so schemas without tables
						// still appear in the result map.
						schemas.put(nowSearching, new Vector());
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// If listing schemas fails, the current schema falls back to the last schema
					// name read, or the empty string if none was read, and the table pass still
					// runs.
					defaultCatalog = nowSearching;
				}
				finally
				{
					// The statement is closed and nulled so the table query below runs on a new
					// statement.
					if (stmt != null)
					{
						try
						{
							stmt.close();
							stmt = null;
						}
						catch (SQLException se)
						{
						}
					}
				}
			
			
			stmt = conn.createStatement();
			rs = stmt.executeQuery(getTables(conn, null, null, null, tableTypes));
			
			// 현재 처리중인 schema name이 직전 schema name과 다를때, schemas hashmap에
			// 그 값이 존재한다면 그것을 꺼내오고, 없으면 newTableList를 생성하여 put시켜 준다.
			Vector newTableList = null;
			// 직전에 처리한 schema
			String oldSchema = "";
			// 현재 처리중인 schema
			String newSchema = "";

			OZTableInfo tableInfo = null;
			
			// 현재 카탈로그가 비어 있으면 첫 행에서 반드시 새 Vector를 잡도록 어떤 스키마 이름과도 다른 값으로 시작한다.
			if( defaultCatalog == null || defaultCatalog.length() ==0  ) oldSchema = "현재 스키마가 공백일 경우 vector를 새로 만드는 케이스를 위해서";
			while (rs.next())
			{
				newSchema = rs.getString(1);
				// A null schema is mapped to the empty key so the comparison below never sees
				// null.
				if( newSchema == null ) newSchema = "";
				tn = rs.getString(3);

				String tableType = rs.getString(4);
				// MariaDB reports ordinary tables as BASE TABLE, so both spellings map to 1; the
				// other codes are distinct powers of two, and any type string not listed skips the
				// row entirely.
				if (tableType.equals("TABLE") || tableType.equals("BASE TABLE")) type = 1;
				else if (tableType.equals("VIEW")) type = 2;
				else if (tableType.equals("SYSTEM TABLE")) type = 4;
				else if (tableType.equals("GLOBAL TEMPORARY")) type = 8;
				else if (tableType.equals("LOCAL TEMPORARY")) type = 16;
				else if (tableType.equals("ALIAS")) type = 32;
				else if (tableType.equals("SYNONYM")) type = 64;
				else continue;

				tableInfo = new OZTableInfo(tn, type);
				// A schema can recur after the type changes. The containsKey lookup then reuses
				// the stored Vector, so one schema's tables of all types end in one list. Example
				// rows (BASE TABLE, db1, a), (BASE TABLE, db2, b), (VIEW, db1, v) leave db1
				// holding a and v and db2 holding b.
				if (oldSchema.compareTo(newSchema) != 0)
				{
					oldSchema = newSchema;
					if (schemas.containsKey(newSchema))
						newTableList = (Vector) schemas.get(newSchema);
					else
					{
						newTableList = new Vector();
						schemas.put(newSchema, newTableList);
					}
				}

				newTableList.add(tableInfo);
			}

			retval.setSchemas(schemas);
			retval.setCurrentSchema(defaultCatalog);

			// The probe uses the last table name read, or the empty string if there were no rows.
			// Support is reported as true whenever the call and the first next() do not throw,
			// whether or not any row exists.
			if (returnCrossReference)
			{
				try
				{
					rs = dbmd.getCrossReference(null, null, tn, null, null, null);
					rs.next();
					retval.setCrossReference(true);
				}
				catch (SQLException se)
				{
					retval.setCrossReference(false);
					se.printStackTrace();
				}
				catch (NullPointerException npe)
				{
					retval.setCrossReference(false);

					npe.printStackTrace();

				}
			}
			else retval.setCrossReference(false);
			
			// Function lists come straight from the driver; if one call throws, the error is only
			// printed and that string and the ones after it stay null.
			try
			{
				retval.setNumericFunctions(dbmd.getNumericFunctions());

				retval.setStringFunctions(dbmd.getStringFunctions());

				retval.setSystemFunctions(dbmd.getSystemFunctions());

				retval.setTimeDateFunctions(dbmd.getTimeDateFunctions());
			}
			catch (SQLException se)
			{
				se.printStackTrace();
			}
		}
		catch (Exception sqle)
		{
			// Any other failure, including errors from the table query, is rethrown with only its
			// toString text, so the original exception is not chained.
			throw new VendorHandlerException(sqle.toString());
		}
		finally
		{
			if (stmt != null) try
			{
				stmt.close();
				stmt = null;
			}
			catch (SQLException e)
			{
			}
			// rs may still refer to the cross-reference result from the metadata object, which no
			// statement created here owns, so it is closed separately.
			if (rs != null) try
			{
				rs.close();
				rs = null;
			}
			catch (SQLException e)
			{
			}
		}
		return retval;
	}

	/**
	 * 프로시져 정보 얻기
	 *
	 * @param catalog   사용하지 않음
	 * @param schemaPattern  프로시져가 속한 스키마 이름의 앞부분
	 * @param procedureNamePattern  프로시져 이름에 포함된 문자열
	 *
	 * @return 검색된 프로시져 정보
	 *
	 * @exception VendorHandlerException
	 */
	public DBMetaInfo getProcedures(Connection conn, String vendorName, String catalog, String schemaPattern, String procedureNamePattern) throws VendorHandlerException
	{
		ResultSet rs = null;
		Statement stmt = null;
		try
		{
			String schemaName;
			// The schema is used as a prefix and the name as a substring: schema hr and name pay
			// become the LIKE patterns hr% and %pay%, and getProcedureColumns then uppercases the
			// name pattern to %PAY%. Empty values match everything.
			if(StringUtil.isEmpty(schemaPattern)) schemaName = "%";
			else schemaName = schemaPattern+"%";
			if(StringUtil.isEmpty(procedureNamePattern)) procedureNamePattern = "%";
			else procedureNamePattern = "%"+procedureNamePattern+"%";
			
			rs = getProcedureColumns(conn, catalog, schemaName, procedureNamePattern, null);

			boolean supportfunction = false;
			
			
			// Whether functions are told apart from procedures comes from vendor configuration,
			// not from the database.
			supportfunction = ResourceManager.getInstance().getOZDBConfigManager().getVendor(vendorName).getSupportfunction();
			

			ArrayList procedureInfos = new ArrayList();
			OZProcedureInfo procedureInfo = null;
			boolean recordFlag = false;
			int currentNo = 1;
			while(rs.next()){
				String procedureName = rs.getString("PROCEDURE_NAME");
				
				// Names are qualified as database.routine, for example hr.calc_pay, so same-named
				// routines in different databases stay separate entries in procedureInfos.
				String qualifiedName = rs.getString("procedure_cat")+"."+procedureName;
			
				procedureInfo = getOZProcedureInfo(procedureInfos, qualifiedName);

				if(procedureInfo == null){
				
					procedureInfo = new OZProcedureInfo();
					procedureInfo.setProcedureName(qualifiedName);
					
					procedureInfos.add(procedureInfo);
					
					// recordFlag is reset only when a new routine entry is created, so it carries
					// over across all later rows of that routine.
					recordFlag = false;
				}	
				
				String columnName = rs.getString("COLUMN_NAME");
				if(columnName == null) columnName = "EMPTY"; //반환값이 없을경우에 컬럼 이름이 null로 나와서 임의로 넣어줌.
				int columnType = rs.getInt("COLUMN_TYPE");
				int dataType = rs.getInt("DATA_TYPE");
				String typeName = rs.getString("TYPE_NAME");
				int direction = 1;
				
				// After a parameter whose type name contains RECORD, that parameter is dropped.
				// For the rest of the routine, only IN parameters (column type 1) and those with
				// data type OTHER are kept.
				if(typeName.toUpperCase().indexOf("RECORD") >= 0){
					recordFlag = true;
					continue;					
				}				
				
				if(recordFlag && dataType != Types.OTHER  && columnType != 1 ){
					continue;
				}
				
				
				// A routine with no parameters produces one left-join row with type name RESULTSET
				// and data type 1111, so it is skipped here; the routine still keeps the entry
				// created above, with no parameters.
				if(dataType == Types.OTHER && typeName.equalsIgnoreCase("RESULTSET")) continue;
				
				// The query's CASE gives IN 1, INOUT 2, OUT 4 and any other mode 5. These become
				// directions 1 for IN, 2 for both INOUT and OUT, 3 for type 3, and 4 for the
				// return value, whose data type also becomes the routine's return type.
				switch(columnType){
					case 1:
						direction = 1;
						break;
					case 2:
					case 4:
						direction = 2;
						break;
					case 3:
						direction = 3;
						break;
					case 5:
						direction = 4;
						procedureInfo.setReturnType(dataType);
						break;
					default:
						break;						
				}
				
				
				// Without function support every routine is marked type 1. With it, a routine
				// becomes type 2 once a return-value row appears; otherwise it keeps the default 1
				// set in OZProcedureInfo.
				if(!supportfunction){
					procedureInfo.setProcedureType(1);
				}else{
					if(columnType == 5){
						procedureInfo.setProcedureType(2);
					}
				}

				// The return value is also added as a parameter, with direction 4.
				procedureInfo.addParam(columnName, dataType, typeName, direction, currentNo);
				
			}
			
			DBMetaInfo rtnInfo = new DBMetaInfo();
			rtnInfo.setProcedureInfos(procedureInfos);
			
			return rtnInfo;
			
		}
		catch (Exception sqle)
		{
			sqle.printStackTrace();
			throw new VendorHandlerException(sqle.toString());
		}
		finally
		{
			try{
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
			}catch(Exception ee){
				ee.printStackTrace();				
			}
		}
	}	
	
	/**
	 * 프로시져 정보 얻기
	 *
	 * @param catalog   사용하지 않음
	 * @param schemaPattern  프로시져가 속한 스키마 이름
	 * @param fullName  스키마 이름이 붙은 프로시져 이름
	 *
	 * @return 검색된 프로시져 정보
	 *
	 * @exception VendorHandlerException
	 */
	public DBMetaInfo getProcedureInfo(Connection conn, String vendorName, String catalog, String schemaPattern, String fullName, OZAttributeList procedureRequest) throws VendorHandlerException
	{
		ResultSet rs = null;
		Statement stmt = null;
		try
		{
			// Only the text after the last dot of fullName is used, with no added % signs, so
			// hr.calc_pay searches for CALC_PAY. A name without a dot is used whole, because
			// lastIndexOf gives -1. schemaPattern is passed as given.
			rs = getProcedureColumns(conn, catalog, schemaPattern, fullName.substring(fullName.lastIndexOf(".")+1), null);
			

			boolean supportfunction = false;
			
			
			supportfunction = ResourceManager.getInstance().getOZDBConfigManager().getVendor(vendorName).getSupportfunction();
		

			ArrayList procedureInfos = new ArrayList();
			OZProcedureInfo procedureInfo = null;
			
			boolean recordFlag = false;
			int currentNo = 1;
			// This row loop matches the one in getProcedures, so changes to parameter filtering
			// need to be made in both.
			while(rs.next()){
				String procedureName = rs.getString("PROCEDURE_NAME");
				
				String qualifiedName = rs.getString("procedure_cat")+"."+procedureName;
			
				procedureInfo = getOZProcedureInfo(procedureInfos, qualifiedName);

				if(procedureInfo == null){
				
					procedureInfo = new OZProcedureInfo();
					procedureInfo.setProcedureName(qualifiedName);
					
					procedureInfos.add(procedureInfo);
					
					recordFlag = false;
				}	
				
				String columnName = rs.getString("COLUMN_NAME");
				if(columnName == null) columnName = "EMPTY"; //반환값이 없을경우에 컬럼 이름이 null로 나와서 임의로 넣어줌.
				int columnType = rs.getInt("COLUMN_TYPE");
				int dataType = rs.getInt("DATA_TYPE");
				String typeName = rs.getString("TYPE_NAME");
				int direction = 1;
				
				if(typeName.toUpperCase().indexOf("RECORD") >= 0){
					recordFlag = true;
					continue;					
				}				
				
				if(recordFlag && dataType != Types.OTHER  && columnType != 1 ){
					continue;
				}
				
				
				if(dataType == Types.OTHER && typeName.equalsIgnoreCase("RESULTSET")) continue;
				
				switch(columnType){
					case 1:
						direction = 1;
						break;
					case 2:
					case 4:
						direction = 2;
						break;
					case 3:
						direction = 3;
						break;
					case 5:
						direction = 4;
						procedureInfo.setReturnType(dataType);
						break;
					default:
						break;						
				}
				
				
				if(!supportfunction){
					procedureInfo.setProcedureType(1);
				}else{
					if(columnType == 5){
						procedureInfo.setProcedureType(2);
					}
				}
				
				procedureInfo.addParam(columnName, dataType, typeName, direction, currentNo);
			}
			
			DBMetaInfo rtnInfo = new DBMetaInfo();
			rtnInfo.setProcedureInfos(procedureInfos);
			// getReturnValue receives the same list stored in rtnInfo, so changes it makes to
			// those entries show up in the returned object.
			getReturnValue(conn, procedureRequest, procedureInfos);
			
			return rtnInfo;
			
		} catch (Exception sqle) {
			sqle.printStackTrace();
			throw new VendorHandlerException(sqle.toString());
		} finally {
			try{
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
			}catch(Exception ee){
				ee.printStackTrace();				
			}
		}
	}	

	/**
	 * 스키마 이름과 프로시져 이름으로 프로시져의 파라미터 목록을 조회한다.
	 * catalog와 columnNamePattern은 사용하지 않으며, 컬럼 이름은 항상 전체를 조회한다.
	 */
	private ResultSet getProcedureColumns(Connection conn, String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException{
		// Joins each routine in mysql.proc to its rows in information_schema.PARAMETERS, giving
		// one row per parameter. Modes and type names are translated into JDBC-style codes, for
		// example varchar to 12 (Types.VARCHAR) and unknown types to 1111 (Types.OTHER). The left
		// join still yields one row for a routine with no parameters.
		String select = "select *  from(select n.db AS procedure_cat," +
				"'' AS procedure_schem," +
				"n.specific_name AS procedure_name,"+
				"ifnull(PARAMETER_NAME,'RETURN_VALUE') AS 'column_name'," +
				"CASE p.PARAMETER_MODE WHEN 'IN' THEN 1 WHEN 'OUT' THEN 4 WHEN 'INOUT' THEN 2 ELSE 5 END AS column_type," +
				"CASE p.DATA_TYPE WHEN 'tinyint' THEN -6 WHEN 'smallint' THEN 5 WHEN 'int' THEN 4 WHEN 'integer' THEN 4 WHEN 'decimal' THEN 3 " +
				"WHEN 'bigint' THEN -5 WHEN 'float' THEN 6 WHEN 'double' THEN 8 WHEN 'bit' THEN -7 WHEN 'date' THEN 91 WHEN 'time' THEN 92 " +
				"WHEN 'timestamp' THEN 93 WHEN 'char' THEN 1 WHEN 'varchar' THEN 12 WHEN 'blob' THEN 2004 WHEN 'clob' THEN 2005 ELSE " +
				"1111 END AS data_type,"+
				"ifnull(DATA_TYPE,'RESULTSET') AS TYPE_NAME,"+
				"n.type AS ROUTINE_TYPE, p.ORDINAL_POSITION "+
	 			" FROM mysql.proc n "+
				"left join information_schema.PARAMETERS p on n.db=p.SPECIFIC_SCHEMA and n.specific_name =p.SPECIFIC_NAME "+
	 			") as parameters ";

		// The filter uses the aliased columns, which SQL only allows outside the select that
		// defines them, hence the derived table; column_name is always matched with %.
		String where = " where procedure_cat LIKE ? AND (procedure_name LIKE ?) " +
				" AND column_name LIKE ?  ";
		// procedure_schem is the constant empty string, so rows are effectively ordered by routine
		// name, then parameter position.
		String order = " ORDER BY procedure_schem, procedure_name" +
				", ORDINAL_POSITION";
		if(StringUtil.isEmpty(schemaPattern)) schemaPattern = "%";
		String procedureName = procedureNamePattern.toUpperCase();
		if(StringUtil.isEmpty(procedureNamePattern)) procedureName = "%";
		String columnName = "%";
		
		select += where + order;
		
		PreparedStatement pstmt = null;
		
		pstmt = conn.prepareStatement(select);
		pstmt.closeOnCompletion();
		
		pstmt.setString(1, schemaPattern);
		pstmt.setString(2, procedureName);
		pstmt.setString(3, columnName);
		
		
		// The caller owns the returned result set; getProcedures and getProcedureInfo close it in
		// their finally blocks, which also closes pstmt.
		ResultSet rs = pstmt.executeQuery();
		
		return rs;
	}


}
