package oz.framework.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 하나의 트랜잭션인 DB 연결. commit 은 연결을 돌려줄 때 한다.
 */
public class OZConnection {
	private Connection connection;

	public OZConnection(Connection connection) throws SQLException {
		this.connection = connection;
		connection.setAutoCommit(false);
	}

	public Connection getConnection() {
		return connection;
	}

	public Statement createStatement() throws SQLException {
		return connection.createStatement();
	}

	/**
	 * 이 연결의 작업을 되돌린다. 실패는 무시한다.
	 */
	public void rollback() {
		try {
			connection.rollback();
		} catch (SQLException e) {
		}
	}
}
