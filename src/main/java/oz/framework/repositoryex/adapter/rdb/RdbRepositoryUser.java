package oz.framework.repositoryex.adapter.rdb;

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
		try {
			int[] admin = db.queryInts("SELECT admin FROM oz_user WHERE name = ?", new String[] {name});
			return admin.length > 0 && admin[0] != 0;
		} catch (Exception e) {
			return false;
		}
	}
}
