package oz.framework.repositoryex.adapter.rdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oz.framework.db.OZConnection;

/**
 * 리포지토리 사용자 (oz_user).
 */
public class RdbRepositoryUser {
	private RdbSupport db;

	public RdbRepositoryUser(RdbSupport db) {
		this.db = db;
	}

	/**
	 * 이름이 name 인 사용자가 관리자(oz_user.admin)인지. 찾을 수 없으면 false.
	 */
	public boolean isCheckAdmin(Object user, String name) {
		OZConnection conn = null;
		try {
			conn = db.getConnection();
			PreparedStatement ps = conn.getConnection().prepareStatement("SELECT admin FROM oz_user WHERE name = ?");
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			return rs.next() && rs.getInt(1) != 0;
		} catch (Exception e) {
			return false;
		} finally {
			db.closeConnection(conn);
		}
	}
}
