/*
 * Tests OZMARIADBHandler's metadata calls against a live MariaDB. One static connection is opened
 * in schema, which drops and recreates two databases: a populated one with a table, a view, two
 * procedures and a function, and an empty one. The connection is closed only after all tests. The
 * tests cover table listing per schema, routine lookup by schema prefix and name part, parameter
 * details, the split between procedures and functions, serialization of a routine's info and back,
 * and quote escaping. Two helpers find a routine by qualified name and flatten its parameters into
 * one comparable string.
 */
package com.ralreto.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.test.TestDb;
import oz.util.OZAttributeList;

/** The handler against the live MariaDB. */
class OZMARIADBHandlerTest {
	/**
	 * Shared by every test and by the recording proxy; it is opened once in schema and closed in
	 * close.
	 */
	static Connection conn;
	final OZMARIADBHandler handler = new OZMARIADBHandler();

	@BeforeAll
	static void schema() throws Exception {
		conn = TestDb.connect();
		try (Statement st = conn.createStatement()) {
			// Dropping first lets the suite run again on a server where these databases already
			// exist.
			st.execute("DROP DATABASE IF EXISTS ozmeta_test");
			st.execute("DROP DATABASE IF EXISTS ozmeta_empty");
			st.execute("CREATE DATABASE ozmeta_test");
			st.execute("CREATE DATABASE ozmeta_empty");
			st.execute("CREATE TABLE ozmeta_test.emp (id INT PRIMARY KEY, pay DECIMAL(8,2))");
			st.execute("CREATE VIEW ozmeta_test.emp_view AS SELECT id FROM ozmeta_test.emp");
			// calc_pay has one parameter of each direction, IN, OUT and INOUT, so that each
			// direction code can be checked.
			st.execute("CREATE PROCEDURE ozmeta_test.calc_pay(IN emp_id INT, OUT grade VARCHAR(10), INOUT amount DECIMAL(8,2))"
					+ " BEGIN SET grade = 'A'; END");
			// pay_total is the function case, whose return value must appear as an extra leading
			// parameter.
			st.execute("CREATE FUNCTION ozmeta_test.pay_total(emp_id INT) RETURNS BIGINT RETURN emp_id * 2");
			// no_args covers a routine with an empty parameter list.
			st.execute("CREATE PROCEDURE ozmeta_test.no_args() BEGIN SELECT 1; END");
		}
	}

	@AfterAll
	static void close() throws Exception {
		conn.close();
	}

	/**
	 * Matches on the schema-qualified name. fail throws, so its return value is never used.
	 */
	static OZProcedureInfo named(ArrayList infos, String name) {
		for (Object o : infos) {
			if (((OZProcedureInfo) o).getProcedureName().equals(name)) return (OZProcedureInfo) o;
		}
		return fail(name + " not found");
	}

	/**
	 * Flattens each parameter to "name:sqlType:typeName:direction", separated by spaces with the
	 * trailing space trimmed; a routine without parameters gives "".
	 */
	static String params(OZProcedureInfo info) {
		String s = "";
		for (Object o : info.getParamList()) {
			OZProcedureInfo.ProcedureParamInfo p = (OZProcedureInfo.ProcedureParamInfo) o;
			s += p.getParamName() + ":" + p.getParamType() + ":" + p.getParamTypeName() + ":" + p.getDirection() + " ";
		}
		return s.trim();
	}

	@Test
	void partialTablesListEverySchemaWithItsTablesAndTypes() throws Exception {
		DBMetaInfo info = handler.getPartialTables(conn, "oztest", false, null);
		Vector tables = (Vector) info.getSchemas().get("ozmeta_test");
		// The table comes before the view, and the test expects type 1 for a table and 2 for a
		// view.
		assertEquals(2, tables.size());
		assertEquals("emp", ((OZTableInfo) tables.get(0)).getName());
		assertEquals(1, ((OZTableInfo) tables.get(0)).getType());
		assertEquals("emp_view", ((OZTableInfo) tables.get(1)).getName());
		assertEquals(2, ((OZTableInfo) tables.get(1)).getType());
		// A schema with no tables is still present, with an empty Vector.
		assertTrue(((Vector) info.getSchemas().get("ozmeta_empty")).isEmpty());
		assertEquals(conn.getCatalog(), info.getCurrentSchema());
		assertFalse(info.getStringFunctions().isEmpty());
		assertFalse(info.getNumericFunctions().isEmpty());
		assertFalse(info.getCrossReference());
		// The third argument decides the cross-reference flag reported back.
		assertTrue(handler.getPartialTables(conn, "oztest", true, null).getCrossReference());
		// A null connection gives null instead of an exception.
		assertNull(handler.getPartialTables(null, "oztest", true, null));
	}

	@Test
	void proceduresAreFoundBySchemaPrefixAndNamePart() throws Exception {
		// "ozmeta_te" matches ozmeta_test as a prefix, and "PAY" matches both calc_pay and
		// pay_total regardless of case, so two routines come back.
		ArrayList infos = handler.getProcedures(conn, "MARIADB", null, "ozmeta_te", "PAY").getProcedureInfos();
		assertEquals(2, infos.size());
		OZProcedureInfo proc = named(infos, "ozmeta_test.calc_pay");
		// The type codes are java.sql.Types values: 4 INTEGER, 12 VARCHAR, 3 DECIMAL. The expected
		// direction codes are 1 for IN and 2 for both OUT and INOUT.
		assertEquals("emp_id:4:int:1 grade:12:varchar:2 amount:3:decimal:2", params(proc));
		assertEquals(1, proc.getProcedureType());
		// A procedure reports type 1 and return type 0.
		assertEquals(0, proc.getReturnType());
		OZProcedureInfo func = named(infos, "ozmeta_test.pay_total");
		// The function's return value is listed first as RETURN_VALUE with direction 4 and type
		// -5, BIGINT.
		assertEquals("RETURN_VALUE:-5:bigint:4 emp_id:4:int:1", params(func));
		assertEquals(2, func.getProcedureType());
		assertEquals(Types.BIGINT, func.getReturnType());

		OZProcedureInfo noArgs = named(handler.getProcedures(conn, "MARIADB", null, "ozmeta_test", "args").getProcedureInfos(),
				"ozmeta_test.no_args");
		assertEquals("", params(noArgs));
		// An unmatched schema gives an empty list, not null.
		assertTrue(handler.getProcedures(conn, "MARIADB", null, "no_such_schema", "pay").getProcedureInfos().isEmpty());

		// The proxy forwards every call to conn and records the PreparedStatement it returns, so
		// the test can check that the handler closed that statement.
		PreparedStatement[] prepared = new PreparedStatement[1];
		Connection watched = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class},
				(proxy, method, args) -> {
					Object result = method.invoke(conn, args);
					if (result instanceof PreparedStatement) prepared[0] = (PreparedStatement) result;
					return result;
				});
		handler.getProcedures(watched, "MARIADB", null, "ozmeta_test", "pay");
		assertTrue(prepared[0].isClosed());
	}

	@Test
	void withoutFunctionSupportEveryRoutineIsAProcedure() throws Exception {
		// With a database name other than "MARIADB", the function pay_total is reported as
		// procedure type 1.
		ArrayList infos = handler.getProcedures(conn, "OTHER", null, "ozmeta_test", "pay_total").getProcedureInfos();
		assertEquals(1, named(infos, "ozmeta_test.pay_total").getProcedureType());
	}

	@Test
	void procedureInfoGivesTheOneRoutineWithItsReturnValueSettings() throws Exception {
		OZAttributeList request = new OZAttributeList();
		// The request's DAMO_TYPE value "3" should come back as damo type 3.
		request.put(OZGeneralHandler.DAMO_TYPE, "3");
		ArrayList infos = handler.getProcedureInfo(conn, "MARIADB", null, "ozmeta_test", "ozmeta_test.calc_pay", request)
				.getProcedureInfos();
		assertEquals(1, infos.size());
		assertEquals(3, named(infos, "ozmeta_test.calc_pay").getDamoType());
		// A null request gives damo type 0, and a name without its schema prefix still finds the
		// routine.
		assertEquals(0, ((OZProcedureInfo) handler.getProcedureInfo(conn, "MARIADB", null, "ozmeta_test",
				"pay_total", null).getProcedureInfos().get(0)).getDamoType());
	}

	@Test
	void procedureInfoIsWrittenAndReadBack() throws Exception {
		OZProcedureInfo info = named(handler.getProcedures(conn, "MARIADB", null, "ozmeta_test", "pay_total").getProcedureInfos(),
				"ozmeta_test.pay_total");
		info.setDamoType(9);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// write and then damoWrite fill the same buffer, and plain records the size of the first
		// record alone.
		info.write(new OZDataOutputStream(bytes));
		int plain = bytes.size();
		info.damoWrite(new OZDataOutputStream(bytes));
		OZDataInputStream in = new OZDataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		OZProcedureInfo back = new OZProcedureInfo();
		back.read(in);
		assertEquals("ozmeta_test.pay_total", back.getProcedureName());
		assertEquals(2, back.getProcedureType());
		assertEquals(Types.BIGINT, back.getReturnType());
		assertEquals(params(info), params(back));
		OZProcedureInfo damo = new OZProcedureInfo();
		// The second read parses damoWrite's output as a plain record; the damo type follows it as
		// one int.
		damo.read(in);
		assertEquals(params(info), params(damo));
		assertEquals(9, in.readInt());
		// The total size is twice the plain record plus 4 bytes for the damo int.
		assertEquals(2 * plain + 4, bytes.size());
	}

	@Test
	void escapeStringDoublesQuotesAndOptionallyBackslashes() {
		// Single quotes are always doubled, and backslashes are doubled only when the second
		// argument is false; e.g. "a\b" becomes "a\\b" with false.
		assertEquals("it''s a\\b", OZMARIADBHandler.escapeString("it's a\\b", true));
		assertEquals("it''s a\\\\b", OZMARIADBHandler.escapeString("it's a\\b", false));
		assertEquals("a\\\\b", OZMARIADBHandler.escapeString("a\\b", false));
		assertEquals("a\\b", OZMARIADBHandler.escapeString("a\\b", true));
	}
}
