package oz.framework.repositoryex.adapter.rdb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import com.ralreto.db.OZMARIADBHandler;

import oz.framework.db.OZConnection;
import oz.framework.repositoryex.OZRepositoryException;
import oz.server.ResourceManager;

/**
 * RDB 리포지토리의 DB 지원: 연결, 질의, 따옴표 처리, 경로와 아이디 찾기.
 */
public class RdbSupport {
	private String url;
	private String user;
	private String password;

	public RdbSupport(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	/**
	 * 새 연결. 그 위의 작업은 closeConnection 까지 하나의 트랜잭션이다.
	 */
	public OZConnection getConnection() throws SQLException {
		return new OZConnection(DriverManager.getConnection(url, user, password));
	}

	/**
	 * 작업을 commit 하고 연결을 닫는다. rollback 된 작업은 남지 않는다.
	 */
	public void closeConnection(OZConnection conn) {
		if (conn == null) return;
		try {
			conn.getConnection().commit();
		} catch (SQLException e) {
			conn.rollback();
		}
		try {
			conn.getConnection().close();
		} catch (SQLException e) {
		}
	}

	public ResultSet executeQuery(Statement stmt, String sql) throws SQLException {
		return stmt.executeQuery(sql);
	}

	public int executeUpdate(Statement stmt, String sql) throws SQLException {
		return stmt.executeUpdate(sql);
	}

	/**
	 * stmt 의 연결에서 values 를 파라미터로 넘겨 sql 을 실행한다.
	 */
	public int executeUpdate(Statement stmt, String sql, Object[] values) throws SQLException {
		try (PreparedStatement ps = stmt.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			return ps.executeUpdate();
		}
	}

	/**
	 * SQL 문자열 안에 넣을 값: ' 와 \ 를 두 번 쓴다. null 은 빈 문자열.
	 */
	public String escapeString(String s) {
		return s == null ? "" : OZMARIADBHandler.escapeString(s, false);
	}

	public String escapeText(String s) {
		return escapeString(s);
	}

	/**
	 * SQL 날짜 값. 예: '2026-01-02 03:04:05.006'
	 */
	public String formatDate(Date date) {
		return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date) + "'";
	}

	/**
	 * 부모 경로 아래 name 의 전체 경로. 예: ("/a", "b") 는 "/a/b", ("", "b") 는 "/b".
	 */
	public String buildPath(String parent, String name) {
		return (parent.endsWith("/") ? parent : parent + "/") + name;
	}

	/**
	 * 전체 경로가 path 인 table 의 행 아이디들. 없으면 OZRepositoryException.
	 */
	public int[] findIds(Statement stmt, String path, String table) throws SQLException, OZRepositoryException {
		int[] ids = selectIds(stmt.getConnection(), "SELECT id FROM " + table + " WHERE full_path = ?", new String[] {path});
		if (ids.length == 0) throw new OZRepositoryException(10606006, "'" + path + "' not found in " + table);
		return ids;
	}

	/**
	 * 이름이 name 인 사용자의 아이디들. 없으면 OZRepositoryException.
	 */
	public int[] findUserIds(Statement stmt, String name) throws SQLException, OZRepositoryException {
		int[] ids = selectIds(stmt.getConnection(), "SELECT id FROM oz_user WHERE name = ?", new String[] {name});
		if (ids.length == 0) throw new OZRepositoryException(10606006, "user '" + name + "' not found");
		return ids;
	}

	/**
	 * 전체 경로가 path 인 아이템 아이디들 (없으면 빈 배열).
	 */
	public int[] findIdsByPath(String path) throws SQLException {
		return queryInts("SELECT id FROM oz_item WHERE full_path = ?", new String[] {path});
	}

	/**
	 * 새 연결에서 sql 의 첫 컬럼 정수들. values 는 파라미터로 넘긴다.
	 */
	public int[] queryInts(String sql, String[] values) throws SQLException {
		OZConnection conn = getConnection();
		try {
			return selectIds(conn.getConnection(), sql, values);
		} finally {
			closeConnection(conn);
		}
	}

	private int[] selectIds(Connection conn, String sql, String[] values) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setString(i + 1, values[i]);
			}
			ResultSet rs = ps.executeQuery();
			int[] ids = new int[0];
			while (rs.next()) {
				ids = Arrays.copyOf(ids, ids.length + 1);
				ids[ids.length - 1] = rs.getInt(1);
			}
			return ids;
		}
	}

	/**
	 * table 에서 아직 쓰이지 않은 아이디: 표의 가장 큰 아이디와 usedIds 보다 크다.
	 */
	public int nextId(Statement stmt, String table, int[] usedIds) throws SQLException {
		int max = 0;
		try (ResultSet rs = stmt.executeQuery("SELECT MAX(id) FROM " + table)) {
			if (rs.next()) max = rs.getInt(1);
		}
		for (int i = 0; i < usedIds.length; i++) {
			max = Math.max(max, usedIds[i]);
		}
		return max + 1;
	}

	/**
	 * 예: ([1, 2], "oz_category.id") 는 "oz_category.id IN (1,2)".
	 */
	public String buildIdCondition(Vector ids, String column) {
		StringBuffer sb = new StringBuffer(column).append(" IN (");
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0) sb.append(',');
			sb.append(((Integer) ids.get(i)).intValue());
		}
		return sb.append(')').toString();
	}

	/**
	 * 설정의 repository.restricted.users 에 있는 사용자.
	 */
	public static boolean isRestrictedUser(String name) {
		return Arrays.asList(ResourceManager.getInstance().getList("repository.restricted.users")).contains(name);
	}
}
