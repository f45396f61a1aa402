package oz.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** The test MariaDB, where -Doz.test.db.url says (.ci/run starts it). */
public class TestDb {
	public static final String URL = System.getProperty("oz.test.db.url",
			"jdbc:mariadb://127.0.0.1:3306/oztest?user=oztest&password=oztest");

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(URL);
	}
}
