package oz.framework.repositoryex.adapter.rdb;

import oz.util.file.FileUtil;

/**
 * 아이템 권한 (oz_perm_item 의 사용자별 perm 비트: 2 읽기, 4 쓰기).
 */
public class RdbAuth {
	private RdbSupport db;

	public RdbAuth(RdbSupport db) {
		this.db = db;
	}

	/**
	 * user 가 itemPath 아이템에 mask 의 비트를 모두 가졌는지. 찾을 수 없으면 false.
	 */
	public boolean checkPermission(String user, int mask, String itemPath) {
		try {
			int[] perm = db.queryInts("SELECT p.perm FROM oz_perm_item p, oz_item i, oz_user u"
					+ " WHERE p.object_id = i.id AND p.u_id = u.id AND i.full_path = ? AND u.name = ?",
					new String[] {FileUtil.normalizePath(itemPath), user});
			return perm.length > 0 && (perm[0] & mask) == mask;
		} catch (Exception e) {
			return false;
		}
	}
}
