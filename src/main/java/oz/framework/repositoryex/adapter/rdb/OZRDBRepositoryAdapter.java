package oz.framework.repositoryex.adapter.rdb;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.server.ResourceManager;
import oz.util.StringUtil;

/**
 * RDB 리포지토리 아답터: DB 지원, 아이템 파일, 카테고리 트리, 사용자와 권한.
 */
public class OZRDBRepositoryAdapter implements IOZRepository {
	/** 이 날 수보다 오래된 이전 버전은 체크인할 때 지운다. 0 이면 모두 둔다. */
	public static int HISTORY_ITEM_VALID_DAYS = StringUtil.toInt(
			ResourceManager.getInstance().getProperties().getProperty("repository.history.valid.days"), 0);

	public RdbSupport db;
	public RdbItemFiles fu;
	public RdbCategoryTree dbtree = new RdbCategoryTree();
	private RdbRepositoryUser repositoryUser;
	private RdbAuth auth;

	/**
	 * @param db DB 지원
	 * @param basePath 아이템 파일의 루트 디렉토리
	 */
	public OZRDBRepositoryAdapter(RdbSupport db, String basePath) {
		this.db = db;
		this.fu = new RdbItemFiles(basePath);
		this.repositoryUser = new RdbRepositoryUser(db);
		this.auth = new RdbAuth(db);
	}

	public RdbRepositoryUser getRepositoryUser() {
		return repositoryUser;
	}

	public RdbAuth getAuth() {
		return auth;
	}

	/**
	 * 권한 비트 (2 읽기, 4 쓰기) 에 more 의 비트를 더한다.
	 */
	public int makePermMask(byte perm, int more) {
		return (perm & 0xff) | more;
	}

	/**
	 * 앞뒤 공백을 뺀 이름. 비었거나 경로 문자가 있으면 message 로 실패한다.
	 */
	public String trimAndSanityCheckPath(String name, String message, String kind) throws OZRepositoryException {
		String trimmed = name == null ? "" : name.trim();
		if (trimmed.length() == 0 || trimmed.indexOf('/') >= 0 || trimmed.indexOf('\\') >= 0 || trimmed.equals("..")) {
			throw new OZRepositoryException(message + ": invalid " + kind + " name '" + name + "'");
		}
		return trimmed;
	}

	/**
	 * 아이템 행들 (oz_item.*, chkout_user_name, category_name, category_full_path, chkin_cmt) 을 list 에 더한다.
	 */
	public OZItemInfoListImpl makeItemInfoList(OZItemInfoListImpl list, ResultSet rs, byte perm, String user,
			Vector skip, Hashtable cache) throws SQLException {
		while (rs.next()) {
			OZItemInfoImpl info = new OZItemInfoImpl();
			info.setItemID(rs.getString("full_path"));
			info.setItemName(rs.getString("name"));
			info.setDesc(rs.getString("description"));
			info.setUpdateTime(rs.getTimestamp("update_time").getTime());
			info.setCreateUserID(rs.getString("u_id"));
			info.setCheckOut(rs.getInt("is_chked_out") > 0);
			info.setCheckOutLocalPath(rs.getString("chkout_folder"));
			info.setCheckOutUser(rs.getString("chkout_user_name"));
			info.setCategoryName(rs.getString("category_name"));
			info.setCategoryID(rs.getString("category_full_path"));
			info.setComment(rs.getString("chkin_cmt"));
			String[] file = fu.getItemPaths(rs.getInt("id"), -1);
			info.setSize(new File(file[0], file[1]).length());
			list.addItemInfo(info);
		}
		return list;
	}
}
