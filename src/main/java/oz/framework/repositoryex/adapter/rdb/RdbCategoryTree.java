package oz.framework.repositoryex.adapter.rdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * 카테고리의 중첩 집합 (lft, rgt) 트리.
 */
public class RdbCategoryTree {
	/**
	 * ids 의 카테고리들과 그 아래 모든 카테고리 (P1), lft 순. 첫 컬럼은 아이디이고, columns, tables,
	 * condition 은 질의에 그대로 붙는다.
	 */
	public ResultSet selectDescendants(Statement stmt, String table, Vector ids, String columns, String tables,
			String condition) throws SQLException {
		StringBuffer in = new StringBuffer();
		for (int i = 0; i < ids.size(); i++) {
			in.append(i == 0 ? "?" : ",?");
		}
		PreparedStatement ps = stmt.getConnection().prepareStatement("SELECT P1.id" + columns
				+ " FROM " + table + " P1, " + table + " P2" + tables
				+ " WHERE P2.id IN (" + in + ") AND P1.lft BETWEEN P2.lft AND P2.rgt" + condition
				+ " ORDER BY P1.lft");
		for (int i = 0; i < ids.size(); i++) {
			ps.setInt(i + 1, ((Integer) ids.get(i)).intValue());
		}
		return ps.executeQuery();
	}
}
