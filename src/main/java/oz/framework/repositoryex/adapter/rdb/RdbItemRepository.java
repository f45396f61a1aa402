/*
 * Implements the item operations of a repository backed by a relational database: renaming,
 * deleting, reading (the current version, the version valid at a given time, or only when
 * changed), checking out, checking in, describing and listing items. Most methods open their own
 * connection and statement through the shared RdbSupport object taken from the adapter, run SQL
 * against oz_item, oz_item_history_ex, oz_perm_item and oz_user_history, and close everything in a
 * finally block, rolling back in most failure paths. Batch methods loop over the given item paths
 * and record a failure in errorNo and errorMsg at the same index instead of stopping. When
 * syncFiles is set, renames, deletes and check-ins are also applied to a plain file tree under the
 * static itemRootDir, and restricted users in some modes read that tree directly. Item creation
 * and undelete always throw "Not supported.".
 */
package oz.framework.repositoryex.adapter.rdb;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.ItemAccessor;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.adapter.local.LocalFileStore;
import oz.framework.repositoryex.adapter.local.ProtectedFileList;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.server.OZServer;
import oz.util.StringUtil;
import oz.util.file.FileUtil;

/**
 * <FONT COLOR="#F662BA">RDB 아이템 접근 컴포넌트.</FONT><BR><BR>
 * 아이템에 대한 기본적인 기능인 삭제, 조회, 이름변경, 체크인/아웃 기능을 제공한다.
 * 체크인/아웃을 지원하여 같은 아이템에 대해 여러 사람이 작업하는 것을
 * 제한적으로 허용할 수 있다.
 */
public class RdbItemRepository implements ItemAccessor {
    /**
     * Owning adapter; the database helper, admin check, permission check, permission masks and the
     * item-file calls used throughout are all reached through it, so it must be non-null before
     * construction.
     */
    private OZRDBRepositoryAdapter adapter = null;
    /**
     * Public logger given by the constructor; every failure path writes to it before throwing or
     * recording a per-item error.
     */
    public OZLog log = null;

    /**
     * Static, so it is shared by every instance, and each constructor call overwrites it with its
     * own argument.
     */
    static public String basePath = "";
    /**
     * Static like basePath; writeItemFile uses it as the copy buffer length and the
     * restricted-mode readers use it as the BufferedInputStream size.
     */
    static public int bufferSize = 8192;

    /**
     * Root of the local file tree used by renameFile, deleteItemFile, writeItemFile and the
     * restricted-mode readers; it is static and changed only through setItemRootDir.
     */
    public static String itemRootDir = "";
    /**
     * When true, rename, delete and check-in also rename, delete or overwrite the matching file
     * under itemRootDir after their database work succeeds.
     */
    public boolean syncFiles = false;
    /**
     * Created in the constructor from basePath; used only to turn File objects under itemRootDir
     * back into item paths and item names.
     */
    private LocalFileStore fileStore = null;
    /**
     * Consulted by writeItemFile, which refuses to overwrite a file whose item name it reports as
     * protected, failing with 10606030.
     */
    private ProtectedFileList protectedFiles = new ProtectedFileList();

    /**
     * Character set rejected in new item names by renameItem; a name containing any one of these
     * characters fails with error 10607006 before any database access.
     */
    private static final String invalidNameChars = "\\/:*?\ufffd\ufffd>|";

    /**
     * Package-private database helper copied from the adapter in the constructor; every query,
     * update, escape, date format and id lookup in this class goes through it.
     */
    RdbSupport database = null;

    /**
	 * RDB 아이템 접근 컴포넌트의 생성자.
	 *
	 * @param adapter 아답터 인스턴스
	 * @param log 로거
	 * @param basePath 데이터 루트 디렉토리
	 * @param bufferSize 기본 입출력 버퍼의 크기
	 */
	public RdbItemRepository(OZRDBRepositoryAdapter adapter, OZLog log, String basePath, int bufferSize) {
        // The adapter must be assigned first because the database helper below is read from it.
        this.adapter = adapter;
        this.log = log;
        // basePath and bufferSize are static, so these assignments also change the values seen by
        // every other instance.
        this.basePath = basePath;
        this.bufferSize = bufferSize;

        this.database = this.adapter.db;
        // The local file store is rooted at basePath, not at itemRootDir, even though the item
        // paths it produces are computed relative to itemRootDir.
        this.fileStore = new LocalFileStore(basePath);
	}
	
	/**
	 * 아답터 인스턴스를 반환한다.
	 * 
	 * @return IOZRepository 아답터 인스턴스
	 */
	public IOZRepository getOZRepository() {return this.adapter;}

    /**
	 * 아이템 서브 디렉토리 루트 디렉토리를 변경.
	 *
	 * @param _itemRootDir 루트 디렉토리
	 */
	public void setItemRootDir(String _itemRootDir) {itemRootDir = _itemRootDir;}

    /**
     * 현재 접근 권한 Type 을 리턴한다.
     * 
     * @return Access Type
     */
    public int getAccessTypeItem() {
        // Returns the same fixed constant for every caller; it does not depend on the user, item
        // or adapter state.
        return 131062;
    }

	/**
	 * <FONT COLOR="#E3078D">※ RDB 어댑터에서는 지원하지 않는다.</FONT> <BR><BR>
	 *
	 * 아이템을 생성한다.
	 * 
	 * @param user 로그인 사용자
	 * @return String[] 생성된 아이템 이름들
	 * @param itemIDs 생성 대상 항목 아이드들
	 * @param newItemNames 생성할 항목 이름들
	 * @param data 생성할 항목 데이타 스트림들
	 * @param errorNo 항목 에러번호
	 * @param errorMsg 항목 에러메시지
	 * @param comment 의견/설명
	 * @exception OZRepositoryException 아이템 생성 실패 시의 예외
	 */

    public String[] createItemWithComment(Object user, String[] itemIDs, String[] newItemNames, 
                    InputStream[] data, String comment, int[] errorNo, String[] errorMsg, String data_comment)
					throws OZRepositoryException {
        
        // Always throws 10611001; createItem delegates here, so both creation entry points fail
        // the same way.
        throw new OZRepositoryException(10611001, "Not supported.");
    }

    /**
	 * 아이템의 이름을 변경.
	 *
	 * @param user 수행 사용자
	 * @param itemID 대상 항목 아이디
	 * @param newItemName 새 이름
	 * @param comment 이력 코멘트
	 * @return 변경된 전체 경로
	 * @exception OZRepositoryException 아이템 이름 변경 시의 예외
	 */
	public String renameItem(Object user, String itemID, String newItemName, String id, String comment)
					throws OZRepositoryException {
    	// itemID is the item's full path as stored in oz_item.full_path, not its numeric id.
    	if (itemID == null || "".equals(itemID)) throw new OZRepositoryException("ERROR : Item ID :" + itemID);
        // The forbidden-character test runs on the raw name, before the empty-name check and
        // before the adapter trims and sanity-checks it.
        if (StringUtil.containsAny(invalidNameChars, newItemName))
            throw new OZRepositoryException(10607006,
                            "Catagory name can not contain '\\, /, :, *, ?, \ufffd\ufffd <, >, |'  characters.");

        if (newItemName == null || "".equals(newItemName))
			throw new OZRepositoryException("ERROR : New ItemName :" + newItemName);

        // Admins skip the per-item permission check, and only an admin's rename is written to
        // oz_user_history.
        boolean isAdmin = this.adapter.getRepositoryUser().isCheckAdmin(user, user.toString());
		if (!isAdmin && !this.adapter.getAuth().checkPermission(user.toString(),
				this.adapter.makePermMask((byte) 4, 0), itemID))
			throw new OZRepositoryException(10702009,
							user + " is not permission by item : " + itemID);

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String newFullPath = "";

        int[] newID_array = null;
		int oldID = -1;
        int newID = -1;
		int p_id = -1;
		String item_full_path = "";

		// moved_files maps each old version file path to its new path, and history_versions maps
		// the same old path to the item type as text; the catch block uses both to rename files
		// back if any later step fails.
		Hashtable moved_files = new Hashtable();
		Hashtable history_versions = new Hashtable();
		try {
			conn = database.getConnection();
			stmt = conn.createStatement();

			// The adapter's trimmed and checked name replaces newItemName, so the duplicate check,
			// the new full path and the stored name all use the cleaned value.
			newItemName = this.adapter.trimAndSanityCheckPath(newItemName, "can't update itemname", "item");

			String sql = "SELECT id, p_id, name, full_path, version, item_type FROM oz_item "
							+ "WHERE full_path = '" + database.escapeString(itemID) + "'";
			rs = this.database.executeQuery(stmt, sql);
			// This and every other exception thrown inside the try is caught below and rethrown as
			// 10606008, so callers never see 10606006 or 10605010 from this method.
			if (!rs.next())
				throw new OZRepositoryException(10606006, "user has id '" + itemID + "' not found");

            // update old ID
            oldID = rs.getInt(1);
            p_id = rs.getInt(2);
            item_full_path = rs.getString(4);
            int maxVersion = rs.getInt(5);
            int itemType = rs.getInt(6);

            // A name clash is checked only among items with the same parent id, so the same name
            // may exist under other categories.
            sql = "select name from oz_item where p_id = " + p_id + " and name = '" + database.escapeString(newItemName) + "'";
            rs = this.database.executeQuery(stmt, sql);
            if (rs.next())
                throw new OZRepositoryException(10605010, "user has name '" + newItemName + "' already exists.");

            // Drops the last path segment to get the parent path, for example "/reports/sales/q1"
            // becomes "/reports/sales"; buildPath then joins that parent with the new name.
            item_full_path = item_full_path.substring(0, item_full_path.lastIndexOf("/"));

            newFullPath = database.buildPath(item_full_path, newItemName);
            // The ids already tied to the new path are passed to nextId, which picks the id the
            // renamed row will get.
            newID_array = database.findIdsByPath(database.escapeString(newFullPath));
            // get new ID
            newID = this.database.nextId(stmt, "oz_item", newID_array);

            // update oz_item
            sql = "UPDATE oz_item SET  id = ?, name = ?, full_path = ? WHERE id = ?";
            // Parameters bind in order: new id, new name, new full path, then the old id that
            // selects the row.
            this.database.executeUpdate(stmt, sql,
                    new Object[] {newID, newItemName, newFullPath, oldID});

            //모든 version 이동
            sql = "UPDATE oz_item_history_ex SET  id = " + newID + " WHERE id = " + oldID;
            // Moves every stored version's history row to the new id, so getItemsAtTime and
            // getLatestVersion keep finding them.
            this.database.executeUpdate(stmt, sql);

            // Permissions are keyed by id, so without this update the renamed item would lose its
            // item-level permissions.
            sql = "UPDATE oz_perm_item SET  object_id = " + newID + " WHERE object_id = " + oldID;
            this.database.executeUpdate(stmt, sql);

            // Renames the files for every version from -1 through the current version, inclusive;
            // with maxVersion 3 that is -1, 0, 1, 2 and 3, five renames, each keyed by old id to
            // new id.
            for (int tmp_version=-1;tmp_version<=maxVersion;tmp_version++) {
                String[] itemFile = this.adapter.fu.getItemPaths(oldID, tmp_version);
                // 실제 아이템 파일명
                String ver_str = itemFile[0] + "/" +itemFile[1];

                String[] itemFile_new = this.adapter.fu.getItemPaths(newID, tmp_version);
                // 실제 아이템 파일명
                String ver_str_new = itemFile_new[0] + "/" +itemFile_new[1];

                adapter.fu.renameItemFiles(ver_str, ver_str_new, itemType);

                // A pair is recorded only after its rename returns, so a version whose rename
                // throws is not renamed back during recovery.
                moved_files.put(ver_str, ver_str_new);
                history_versions.put(ver_str, itemType + "");
            }

            // 로컬 아이템 파일 이름도 변경
            if (syncFiles) {
                // Runs only after all database and version-file work has succeeded; if the local
                // file is missing or the target exists, renameFile throws and the whole rename is
                // undone.
                this.renameFile(itemID, newItemName);
            }

            // Audit entry with action code 20, recording "Before : old path, After : new path" and
            // the comment, or SQL null when no comment is given.
            if (isAdmin){
                StringBuffer sb = new StringBuffer();
                sb.append("Before : ");
                sb.append(itemID);
                sb.append(", After : ");
                sb.append(newFullPath);

                Date date = new Date();
                sql = "INSERT INTO oz_user_history VALUES("
                          + database.formatDate(date) + ","
                          + 20 + ",'"
                          + database.escapeString(sb.toString()) + "',"
                          + (comment == null ? "null" : "'" + database.escapeString(comment) + "'") + ",'"
                          + database.escapeString(user.toString()) + "')";
                database.executeUpdate(stmt, sql);
            }
		} catch (Exception e) {
			// Recovery renames each moved file back from its new path to its old one, using the
			// recorded item type; a failure here is only logged so the database rollback still
			// happens.
			try {
				Enumeration e1 = moved_files.keys();
				String org_file = null;
				String move_file = null;
				String item_type = null;
				while (e1.hasMoreElements()) {
					org_file = (String)e1.nextElement();
					move_file = (String)moved_files.get(org_file);
					item_type = (String)history_versions.get(org_file);

					this.adapter.fu.renameItemFiles(move_file, org_file, Integer.parseInt(item_type));
				}
			} catch (Exception ex) {
				this.log.error("fail to restore item files: ", ex);
			}

			// Rolls back the id, history and permission updates after the file recovery attempt.
			if (conn != null) conn.rollback();
            String errorString = "fail to update item name: ";
            this.log.error(errorString, e);
			throw new OZRepositoryException(10606008, errorString + e.getMessage());
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {}
			database.closeConnection(conn);
		}
		// Returns the new full path that was stored in oz_item.full_path.
		return newFullPath;
	}

	/**
	 * 로컬 아이템 파일의 이름을 변경.
	 *
	 * @param ID 대상 항목 아이디
	 * @param itemName 새 이름
	 * @return 변경된 아이템 경로
	 */
	private String renameFile(String ID, String itemName)
					throws OZRepositoryException {
        
    	// Works only on the local tree: ID is a path relative to itemRootDir, and the new name
    	// replaces its last segment inside the same parent directory.
    	if (ID == null || "".equals(ID)) throw new OZRepositoryException("ERROR : Item ID :" + ID);
        if (itemName == null || "".equals(itemName))
			throw new OZRepositoryException("ERROR : New ItemName :" + itemName);

        File itemDir = new File(itemRootDir, ID);

        if (itemDir.exists()) {
            File newDir = new File(itemDir.getParentFile(), itemName);
            // An existing target is an error rather than an overwrite, so two local items never
            // merge under one name.
            if (newDir.exists()) {
                throw new OZRepositoryException("ERROR : Target file name is exists.");
            }
            // File.renameTo reports failure only by returning false, so a false result is turned
            // into an exception here.
            if (!itemDir.renameTo(newDir)) {
                throw new OZRepositoryException("ERROR : fail to rename file.");
            }

            // Returns the new location as an item path computed by the file store relative to
            // itemRootDir.
            return fileStore.toItemPath(itemRootDir, newDir);
        } else {
            throw new OZRepositoryException("ERROR : Source file name is not exists.");
        }
    }

    /**
	 * 아이템을 삭제.
	 *
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이드들
	 * @param recursive 하위 항목 모두 삭제
	 * @param errorNo 항목 에러번호
	 * @param errorMsg 항목 에러메시지
	 * @param item_comment 이력 코멘트
	 * @return boolean 삭제 결과
	 * @exception OZRepositoryException 아이템 삭제 실패 시의 예외
	 */
	public boolean[] deleteItemWithComment(Object user, String[] itemIDs, boolean[] recursive, String comment,
					int[] errorNo, String[] errorMsg, String item_comment) throws OZRepositoryException {

		// errorNo and errorMsg must be at least as long as itemIDs, because failures write to the
		// same index.
		if (itemIDs == null) throw new OZRepositoryException("ERROR : Item ID is null.");

		boolean deleted[] = new boolean[itemIDs.length];
		
        // The admin check is done once for the whole batch, using the user object and its string
        // form.
        boolean isAdmin = this.adapter.getRepositoryUser().isCheckAdmin(user, user.toString());
		for (int i = 0; i < itemIDs.length; i++) {
			try {
                // The restricted-user check sits inside the loop, so for a restricted user each
                // item fails separately with 10702009 and the method still returns normally.
                if (RdbSupport.isRestrictedUser(user.toString())) {
    			    throw new OZRepositoryException(10702009,
	    					user + " is not permission by item : " + itemIDs[i]);
                }
				if (!isAdmin && !this.adapter.getAuth().checkPermission(user.toString(),
									this.adapter.makePermMask((byte) 4, 0), itemIDs[i]))
					throw new OZRepositoryException(10702009,
									user + " is not permission by item : " + itemIDs[i]);
				// removeItem returns true or throws, so deleted[i] is false only when an exception
				// was caught here.
				deleted[i] = removeItem(itemIDs[i], user, item_comment, isAdmin);
			} catch (OZRepositoryException e) {
				deleted[i] = false;
				// The error message stored per item is the exception message, then "//", then its
				// stack trace as text.
				errorNo[i] = e.getErrorCode();

				StringBuffer remsg = new StringBuffer();
				remsg.append(e.getMessage());
				remsg.append("//");
				remsg.append(StringUtil.toStackString(e));
				errorMsg[i] = remsg.toString();
			}
		}
		return deleted;
	}
	
	private boolean removeItem(String itemID, Object user, String item_comment, boolean isAdmin) throws OZRepositoryException {
		int[] itemID_array = null;
		int id = -1;

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "";
		try {
			conn = database.getConnection();
			stmt = conn.createStatement();

			// get ID
			itemID_array = this.database.findIds(stmt, itemID, "oz_item");
			// findIds resolves the full path to numeric ids, and only the first one is used.
			id = itemID_array[0];

			// delete oz_item
			sql = "DELETE FROM oz_item WHERE id = " + id;
			// A zero count means no oz_item row had that id; the resulting exception is rewrapped
			// as 10606002 by the catch below.
			int ret = this.database.executeUpdate(stmt, sql);
			if (ret == 0) {
				throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB(
					"an item", "an id", id+""));
			}

			// delete oz_perm_item
			sql = "DELETE FROM oz_perm_item WHERE object_id = " + id;
			// Permission and history rows are removed after the item row, by the same numeric id.
			ret += this.database.executeUpdate(stmt, sql);

            sql = "DELETE FROM oz_item_history_ex WHERE id = " + id;
            ret += this.database.executeUpdate(stmt, sql);

			// item 정리
			String[] itemFile = adapter.fu.getItemPaths(id, 0);
			File file = new File(itemFile[0]);
            // When isPathUsable is false the folder is skipped, and the method moves on to the
            // parent cleanup.
            if (this.isPathUsable(file)) {
    			String[] fileList = file.list();
	    		if (fileList == null)
		    		throw new OZRepositoryException("can't delete item: "+file.getAbsolutePath());

		    	// Each file is deleted without checking the result; if one remains, the folder
		    	// delete below fails and the item delete throws.
		    	for (int j = 0; j < fileList.length; j++) {
			    	File f = new File(itemFile[0] + "/" + fileList[j]);
				    f.delete();
        		}
		    	if (!file.delete())
			    	throw new OZRepositoryException("can't delete item: "+file.getAbsolutePath());
            }

			// When the folder's parent is now empty it is removed too, and the adapter is asked to
			// clean up further empty directories starting from that parent.
			if (file.getParentFile().exists() && 
					file.getParentFile().list() != null && 
					file.getParentFile().list().length == 0) {
				file.getParentFile().delete();

				// item 정리
				this.adapter.fu.cleanEmptyDir(file.getParentFile());
			}

			// item 정리
			if (syncFiles) {
                // Mirrors the delete on the local tree; deleteItemFile only logs failures, so it
                // cannot make this delete fail.
                this.deleteItemFile(itemID);
			}

            // Audit entry with action code 19, written only for admins and only after the rows and
            // files are gone.
            if (isAdmin){
                Date date = new Date();
                itemID = this.database.escapeString(itemID);
                sql = "INSERT INTO oz_user_history VALUES("
                                     + this.database.formatDate(date) + ","
                                     + 19 + ",'"
                                     + itemID + "','"
                                     + (item_comment == null ? null : this.database.escapeString(item_comment)) + "','"
                                     + this.database.escapeString(user.toString()) + "')";
               this.database.executeUpdate(stmt, sql);
            }
		} catch (Exception e) {
			if (conn != null) conn.rollback();
            String errorString = "fail to delete item: ";
			this.log.error(errorString + e.getMessage(), e);
			throw new OZRepositoryException(10606002, errorString + e.getMessage());
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {}
			database.closeConnection(conn);
		}
		// Success always returns true; every failure is reported as an exception.
		return true;
	}

	private void deleteItemFile(String itemID) throws OZRepositoryException {
        // A null id is ignored silently instead of failing the caller's delete.
        if (itemID == null) { return; }

        try {
            // 원본 파일을 삭제한다.
            File itemDir = new File(RdbItemRepository.itemRootDir, itemID);
            // File.delete succeeds for a file or an empty directory; a false result is only logged
            // as a warning.
            boolean delete_result = itemDir.delete();
            if (!delete_result) log.warn("fail to delete item : " + itemID);
        } catch (Exception e) {
           log.error("fail to delete item : " + e.getMessage());
        }
    }

    /**
     * 파일 접근 가능 여부를 반환한다.<br><br>
     * 
     * 폴더와 부모폴더 모두 없으면 false
     * 폴더는 없고 부모폴더는 있으며 list가 null이 아니면 false
     * 
     * @param targetFile 조사하려는 대상 파일 객체
     * @return boolean 접근 가능 여부
     * @throws OZRepositoryException 파일 접근 불가로 예외를 던진 경우
     */
    protected boolean isPathUsable(File targetFile) throws OZRepositoryException {
        // Decision table: the target exists gives true; target and parent both missing gives
        // false; target missing, parent present and listable gives false; target missing with a
        // parent whose list returns null gives true.
        boolean result = true;
        if (!targetFile.exists() && !targetFile.getParentFile().exists()) {
            result = false;
        } else if (!targetFile.exists() && targetFile.getParentFile().exists() && 
            (targetFile.getParentFile().list() != null)) {
            result = false;
        }
        return result;
    }

    /**
	 * <FONT COLOR="#E3078D">※ RDB 어댑터에서는 지원하지 않는다.</FONT> <BR><BR>
	 *
	 * 삭제된 아이템을 원 위치에 복귀한다.
	 * 
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이드들
	 * @param errorNo 항목 에러번호
	 * @param errorMsg 항목 에러메시지
	 * @exception OZRepositoryException 삭제된 아이템 복귀 실패 시의 예외
	 */
	public boolean[] unDeleteItem(Object user, String[] itemIDs, String uuid, int errorNo[], String errorMsg[])
					throws OZRepositoryException {
        // Always throws 10611001; deleted items cannot be restored through this adapter.
        throw new OZRepositoryException(10611001, "Not supported.");
	}

    public boolean modifyItemDesc(Object user, String itemID, String itemDesc) throws OZRepositoryException {
        // Restricted users are rejected before any connection is opened.
        if (RdbSupport.isRestrictedUser(user.toString())) {
            throw new OZRepositoryException(10702009,
                    user + " is not permission by item : " + itemID);
        } else {
		    OZConnection conn = null;
            Statement stmt = null;
            try {
                conn = database.getConnection();
                stmt = conn.createStatement();

                // Sets the description and stamps update_time with the current time for the row
                // whose full path matches exactly; the update count is not checked, so an unknown
                // path still returns true.
                String sql = " update oz_item set description = '" + database.escapeString(itemDesc) + "' "
                                    + ", update_time =  " + database.formatDate(new Date())
                                    + " where full_path = '" + database.escapeString(itemID) + "'";
				database.executeUpdate(stmt, sql);
            } catch (Exception e) {
				if (conn != null) conn.rollback();
                this.log.error(e.getMessage(), e);
                // Any failure, including escaping or formatting, is rethrown as 10606026 after the
                // rollback.
                throw new OZRepositoryException(10606026, e.getMessage());
            } finally {
				try {
					if (stmt != null) stmt.close();
					stmt = null;
				} catch (Exception e) {}
				database.closeConnection(conn);
			}
            return true;
        }
    }

	/**
	 * 아이템의 정보를 가져온다.
	 *
	 * @param user 수행 사용자
	 * @param itemID 대상 항목 아이디
	 * @return IOZItemInfo 아이템 정보
	 * @exception OZRepositoryException 아이템 정보 요청 시의 예외
	 */
	public IOZItemInfo getItemInfo(Object user, String itemID) throws OZRepositoryException {
		if (itemID == null || "".equals(itemID))
			throw new OZRepositoryException("ERROR : Item ID :" + itemID);

		OZConnection conn = null;
		ResultSet rs = null;
		Statement stmt = null;
		String str = "";
		try {
			conn = database.getConnection();
			stmt = conn.createStatement();

			// Adds a leading slash and normalizes, so "reports/a.ozr" and "/reports/a.ozr" look up
			// the same row.
			if (!itemID.startsWith("/"))
				itemID = "/" + itemID;

			itemID = FileUtil.normalizePath(itemID);
			
			// The item joins its parent category, both user columns and the history row of its
			// current version; if any of these rows is missing, no row comes back and the item is
			// reported as not found.
			String sql = "SELECT oz_item.*, "
					+ "       oz_user1.name  chkout_user_name, "
					+ "       oz_category.name category_name, "
					+ "       oz_category.full_path category_full_path , chkin_cmt "
					+ "  FROM oz_item, oz_user oz_user1, oz_user oz_user2, oz_category ,oz_item_history_ex "
					+ " WHERE oz_item.full_path = '" + database.escapeString(itemID) + "'"
					+ "   AND oz_category.id = oz_item.p_id"
					+ "   AND oz_user1.id = oz_item.chkout_uid "
					+ "   AND oz_user2.id = oz_item.u_id"
                    + " AND (oz_item.id=oz_item_history_ex.id AND oz_item.version=oz_item_history_ex.version) "
					;
			rs = database.executeQuery(stmt, sql);

            OZItemInfoListImpl infoList = new OZItemInfoListImpl();

            // The adapter turns the result set into item info objects; only the first one is
            // returned.
            infoList = this.adapter.makeItemInfoList(infoList, rs, (byte)0,
                        "", new Vector(), new Hashtable());

            if (infoList.getSize() == 0) {
                // Thrown inside the try, so it reaches the caller as 10606028 with "fail to get
                // item info: " before the message.
                throw new OZRepositoryException("item not found");
            } else {
                return infoList.getItemInfo(0);
            }
		} catch (Exception e) {
            String errorString = "fail to get item info: ";
			if (conn != null) conn.rollback();
			this.log.error(errorString + e.getMessage(), e);
			throw new OZRepositoryException(10606028, 
										errorString + e.getMessage());
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {}
			database.closeConnection(conn);
		}
	}
	/**
	 * 아이템이 있는지 조사한다.
	 *
	 * @param user 수행 사용자
	 * @param itemID 대상 항목 아이디
	 * @return boolean
	 * @exception OZRepositoryException
	 */
	public boolean hasTheItem(Object user,String itemID)
					throws OZRepositoryException {
		if (itemID == null || "".equals(itemID))
			throw new OZRepositoryException(10606032, "ERROR : Item ID :" + itemID);

		OZConnection conn = null;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			conn = database.getConnection();
			stmt = conn.createStatement();
			// Unlike getItemInfo, the path is not normalized or given a leading slash, so it must
			// match the stored full path exactly.
			String sql = " select id from oz_item where full_path = '"+ database.escapeString(itemID) +"'";
			rs = database.executeQuery(stmt, sql);	
			if (rs.next()) {
				return true;		 
			} else {
				return false;
			}
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			this.log.error(e.getMessage(), e);
			throw new OZRepositoryException(10606032, e.getMessage());
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {}
			database.closeConnection(conn);
		}
	}
	/**
	 * 아이템을 가져온다.
	 *
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이드들
	 * @param errorNo 항목 에러번호
	 * @param errorMsg 항목 에러메시지
	 * @return InputStream[] 아이템 InputStream
	 * @exception OZRepositoryException 아이템 요청 시의 예외
	 */
	public InputStream[] getItems(Object user, String[] itemIDs, int[] errorNo, String[] errorMsg) throws OZRepositoryException {
        // An atTime of 0 selects the current version of each item.
        return getItemsAtTime(user, itemIDs, errorNo, errorMsg, 0);
	}

    /**
	 * 지정한 시간에 아이템을 가져온다.
	 *
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이드들
	 * @param errorNo 항목 에러번호
	 * @param errorMsg 항목 에러메시지
	 * @param atTime 시간 (0 이하이면 최신 버전)
	 * @return InputStream[] 아이템 InputStream
	 * @exception OZRepositoryException 아이템 요청 시의 예외
	 */
	public InputStream[] getItemsAtTime(Object user, String[] itemIDs, int[] errorNo, String[] errorMsg, long atTime)
					throws OZRepositoryException {
		if (itemIDs == null) throw new OZRepositoryException("ERROR : Item ID is null.");

        OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = database.getConnection();
			stmt = conn.createStatement();

            // Admin status is checked once and then skips every per-item read-permission check.
            boolean isAdmin = this.adapter.getRepositoryUser().isCheckAdmin(user, user.toString());
			InputStream itemStream = null;
			InputStream[] itemStreams = new InputStream[itemIDs.length];
			for (int i = 0; i < itemIDs.length; i++) {
                try {
				    // Normalizes each path in place, so the caller's array holds the normalized
				    // paths after the call.
				    itemIDs[i] = FileUtil.normalizePath(itemIDs[i]);
				    // Reading uses a different permission mask from the one that rename, delete,
				    // check-out and check-in use.
				    if (!isAdmin && !this.adapter.getAuth().checkPermission(user.toString(), 
								this.adapter.makePermMask((byte) 2, 0), itemIDs[i])) {
                        throw new OZRepositoryException(10702008,
	   			    					user + " is not permission by item : " + itemIDs[i]);
                    }

                    int[] itemID_array = null;
			        itemID_array = this.database.findIds(stmt,itemIDs[i], "oz_item");
			        int itemID = itemID_array[0];

					String[] itemFile = null;
					// With a positive atTime, the newest history row checked in at or before that
					// moment is chosen; with check-ins of version 1 at 10:00 and version 2 at
					// 12:00, an atTime of 11:00 returns version 1, and an atTime before 10:00
					// fails with "File Not Found".
					if (atTime > 0) {
						String sql = "SELECT version "
								+ " FROM oz_item_history_ex "
								+ " WHERE oz_item_history_ex.id = " + itemID
                        		+ " and chkin_time <= " + this.database.formatDate(new Date(atTime))
								+ " ORDER BY chkin_time desc"
								;
						rs = this.database.executeQuery(stmt, sql);
						if (rs.next()) {
							int version = rs.getInt(1);
							itemFile = adapter.fu.getItemPaths(itemID, version);
							rs.close();
						    rs = null;						
						} else {
							throw new OZRepositoryException("File Not Found : " + itemIDs[i]);
                        }

					} else {
						// Version -1 is the argument used throughout this class for the item's
						// current file.
						itemFile = this.adapter.fu.getItemPaths(itemID, -1);
					}

			        // The caller receives open streams and is responsible for closing them.
			        itemStream = this.adapter.fu.openItemStream(itemFile[0] + "/" +itemFile[1]);
                    itemStreams[i] = itemStream;
                } catch (OZRepositoryException e) {
                    itemStreams[i] = null;
                    errorNo[i] = e.getErrorCode();

                    StringBuffer remsg = new StringBuffer();
				    remsg.append(e.getMessage());
				    remsg.append("//");
				    remsg.append(StringUtil.toStackString(e));
			        errorMsg[i] = remsg.toString();
					
                    this.log.error(e.getMessage(), e);
                }
			}
			return itemStreams;

		} catch (Exception e) {
			if (conn != null) conn.rollback();
            String errorString = "fail to get item: ";
            this.log.error(errorString + e.getMessage(), e);
			throw new OZRepositoryException(10606004, errorString + e.getMessage());
		} finally {
			try {
				if (rs != null) rs.close();
				rs = null;
				if (stmt != null) stmt.close();
				stmt = null;
			} catch (Exception e) {}
			database.closeConnection(conn);
		}
	}

	/**
	 * 권한 검사 없이 아이템의 최신 버전 스트림을 가져온다.
	 */
	public InputStream[] getItemStreams(String[] itemIDs, int[] errorNo, String[] errorMsg, long atTime) 
		throws OZRepositoryException 
	{
		// Skips both the admin and the permission checks, and always reads the current version,
		// whatever atTime is passed.
		if (itemIDs == null)
			throw new OZRepositoryException("ERROR : Item ID is null.");

		OZConnection conn = null;
		Statement stmt = null;
	   	ResultSet rs = null;
		try {
			conn = database.getConnection();
			stmt = conn.createStatement();

			InputStream iStream = null;
			InputStream[] oStream = new InputStream[itemIDs.length];
			for (int i = 0; i < itemIDs.length; i++) {
			try {
						// As in getItemsAtTime, the caller's path array is normalized in place.
						itemIDs[i] = FileUtil.normalizePath(itemIDs[i]);
						int[] itemIDs_array = this.database.findIds(stmt,itemIDs[i], "oz_item");
						int id = itemIDs_array[0];

						String path[] = this.adapter.fu.getItemPaths(id, -1);
						iStream = this.adapter.fu.openItemStream(path[0] + "/" +path[1]);
						oStream[i] = iStream;
				} catch (OZRepositoryException e) {
						oStream[i] = null;
						errorNo[i] = e.getErrorCode();

						StringBuffer remsg = new StringBuffer();
						remsg.append(e.getMessage());
						remsg.append("//");
						remsg.append(StringUtil.toStackString(e));
						errorMsg[i] = remsg.toString();

						this.log.error(e.getMessage(), e);
					}
			}
			return oStream;
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			String errorString = "fail to get item: ";
			this.log.error(errorString + e.getMessage(), e);
			throw new OZRepositoryException(10606004, errorString + e.getMessage());
		} finally {
			try {
					if (rs != null) rs.close();
					rs = null;
					if (stmt != null) stmt.close();
					stmt = null;
			} catch (Exception e) {}
				database.closeConnection(conn);
		}
	}
	/**
	 * 아이템을 가져온다.
	 *
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이드들
	 * @param isEncrypt 해제 여부
	 * @param updateTime 대상 항목 수정 시간
	 * @param errorNo 항목 에러번호
	 * @param errorMsg 항목 에러메시지
	 * @return InputStream[] 아이템 InputStream
	 * @exception OZRepositoryException 아이템 요청 시의 예외
	 */
	public InputStream[] getItems(Object user, String[] itemIDs, boolean[] isEncrypt, long[] updateTime, int[] errorNo, 
            String[] errorMsg) throws OZRepositoryException {
        
		// Passes atTime 0, so each stream comes from the current version.
		return getItemsIfModified(user, itemIDs, isEncrypt, updateTime, errorNo, errorMsg, 0);
	}

    /**
	 * 아이템이 변경된 경우에만 가져온다.
	 *
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이드들
	 * @param isEncrypt 해제 여부
	 * @param updateTime 대상 항목 수정 시간
	 * @param errorNo 항목 에러번호
	 * @param errorMsg 항목 에러메시지
	 * @param atTime 시간 (0 이하이면 최신 버전)
	 * @return InputStream[] 아이템 InputStream
	 * @exception OZRepositoryException 아이템 요청 시의 예외
	 */
	public InputStream[] getItemsIfModified(Object user, String[] itemIDs, boolean[] isEncrypt, long[] updateTime, 
					int[] errorNo, String[] errorMsg, long atTime)
					throws OZRepositoryException {
        
		if (itemIDs == null) throw new OZRepositoryException("ERROR : Item ID is null.");

        OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = database.getConnection();
			stmt = conn.createStatement();

            boolean isAdmin = this.adapter.getRepositoryUser().isCheckAdmin(user, user.toString());
			File item = null;
			InputStream itemStream = null;
			InputStream[] itemStreams = new InputStream[itemIDs.length];
			for (int i = 0; i < itemIDs.length; i++) {
                try {
				    // Normalizes the caller's path in place before the permission check, so
				    // permission is tested against the normalized path.
				    itemIDs[i] = FileUtil.normalizePath(itemIDs[i]);

		   			 if (!isAdmin && !this.adapter.getAuth().checkPermission(user.toString(), 
												this.adapter.makePermMask((byte) 2, 0), itemIDs[i])) {
   		    			throw new OZRepositoryException(10702008,
	   				    					user + " is not permission by item : " + itemIDs[i]);
		    	    }

				    int [] itemID_array = null;
				    itemID_array = this.database.findIds(stmt,itemIDs[i], "oz_item");
				    int itemID = itemID_array[0];

					String[] itemFile = null;
					// Version selection by time is the same as in getItemsAtTime; a positive
					// atTime with no earlier check-in fails that item.
					if (atTime > 0) {
						String sql = "SELECT version "
								+ " FROM oz_item_history_ex "
								+ " WHERE oz_item_history_ex.id = " + itemID
                        		+ " and chkin_time <= " + this.database.formatDate(new Date(atTime))
								+ " ORDER BY chkin_time desc"
								;
	                    rs = this.database.executeQuery(stmt, sql);
						if (rs.next()) {
							int version = rs.getInt(1);
							itemFile = adapter.fu.getItemPaths(itemID, version);	
							rs.close();
						    rs = null;						
						} else {
							throw new OZRepositoryException("File Not Found : " + itemIDs[i]);
                        }
					} else {
                    	itemFile = adapter.fu.getItemPaths(itemID, -1);
					}

			        item = new File(itemFile[0] + "/" + itemFile[1]);

                    try {
                        // updateTime works as a two-way cache token: when the caller's value
                        // equals the file's stamp, no stream is returned and the slot is set to 0;
                        // otherwise the stream is opened and the slot receives the new stamp for
                        // the next call.
                        if (updateTime[i] == LocalFileStore.fileStamp(item)) {
                            updateTime[i] = 0;
                            itemStreams[i] = null;
                        } else {
                            itemStream = this.adapter.fu.openItemStream(itemFile[0] + "/" +itemFile[1]);

		                    itemStreams[i] = itemStream;
                            updateTime[i] = LocalFileStore.fileStamp(item);
                        }
                    } catch (Exception e) {
                        // Any failure reading the stamp or opening the stream is reported as
                        // 10606004 "File Not Found" with the absolute path.
                        throw new OZRepositoryException(10606004,
                            "File Not Found :" + item.getAbsolutePath());
                    }
                } catch (OZRepositoryException e) {
                    itemStreams[i] = null;
                    errorNo[i] = e.getErrorCode();

                    StringBuffer remsg = new StringBuffer();
				    remsg.append(e.getMessage());
				    remsg.append("//");
				    remsg.append(StringUtil.toStackString(e));
			        errorMsg[i] = remsg.toString();
					
                    this.log.error(e.getMessage(), e);
                }
			}
			return itemStreams;

		} catch (Exception e) {
			if (conn != null) conn.rollback();
            String errorString = "fail to get item: ";
            this.log.error(errorString + e.getMessage(), e);
			throw new OZRepositoryException(10606004, errorString + e.getMessage());
		} finally {
			try {
				if (rs != null) rs.close();
				rs = null;
				if (stmt != null) stmt.close();
				stmt = null;
			} catch (Exception e) {}
			database.closeConnection(conn);
		}
	}

	/**
	 * 아이템을 체크 아웃 한다.
	 *
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이드들
	 * @param targetDirs 경로들
	 * @param updateTime 대상 항목 수정 시간
	 * @param comment 체크아웃 코멘트들
	 * @param errorNo 항목 에러번호
	 * @param errorMsg 항목 에러메시지
	 * @return InputStream[] 아이템 InputStream
	 * @exception OZRepositoryException 아이템 요청 시의 예외
	 */
	public InputStream[] checkOutItemWithComment(Object user, String[] itemIDs, String[] targetDirs, long[] updateTime,
					String[] comment, int[] errorNo, String[] errorMsg, String data_comment)
					throws OZRepositoryException {
        
        if (itemIDs == null) throw new OZRepositoryException("ERROR : Item ID is null.");
		OZConnection conn = null;
		Statement stmt = null;

		try {
			conn = database.getConnection();
			stmt = conn.createStatement();

            // The user's numeric id is looked up once; if that fails, the whole batch fails with
            // 10606011 instead of per-item errors.
            int[] userID_array = this.database.findUserIds(stmt,user.toString());
            int userID = userID_array[0];

            boolean isAdmin = this.adapter.getRepositoryUser().isCheckAdmin(user, user.toString());
			InputStream itemStream = null;
			InputStream[] itemStreams = new InputStream[itemIDs.length];
			for (int i = 0; i < itemIDs.length; i++) {
                try {
		   			if (!isAdmin && !this.adapter.getAuth().checkPermission(user.toString(), 
									this.adapter.makePermMask((byte) 4, 0), itemIDs[i])) {
   		    			throw new OZRepositoryException(10702009,
	   				    					user + " is not permission by item : " + itemIDs[i]);
		    	    }

				    // targetDirs, updateTime and comment are read at the same index, so they must
				    // be at least as long as itemIDs.
				    itemStream = this.checkOutSingleItem(itemIDs[i], userID, targetDirs[i], updateTime[i], comment[i]);
                    itemStreams[i] = itemStream;
                } catch (OZRepositoryException e) {
                    itemStreams[i] = null;
                    errorNo[i] = e.getErrorCode();

                    StringBuffer remsg = new StringBuffer();
				    remsg.append(e.getMessage());
				    remsg.append("//");
				    remsg.append(StringUtil.toStackString(e));
			        errorMsg[i] = remsg.toString();
					
                    this.log.error(e.getMessage(), e);
                }
			}
			return itemStreams;

		} catch (Exception e) {
			if (conn != null) conn.rollback();
            String errorString = "fail to check in item: ";
            this.log.error(errorString + e.getMessage(), e);
			throw new OZRepositoryException(10606011, errorString + e.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close();
				stmt = null;
			} catch (Exception e2) {}
			database.closeConnection(conn);
		}
	}
	
    /**
     * Uses its own connection, separate from the caller's, so each item's check-out commits or
     * rolls back on its own.
     */
    private InputStream checkOutSingleItem(String itemID, int userID, String targetDir, long updateTime,
                String comment) throws OZRepositoryException {
		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		String item_name = "";
		InputStream iStream = null;

		try {
			conn = database.getConnection();
			stmt = conn.createStatement();

            // get userID and itemID
			String sql = "SELECT * FROM oz_item "
					+ " WHERE oz_item.full_path = '" + database.escapeString(itemID) + "'"
					+ "   AND oz_item.org = 1"
					;
			rs = database.executeQuery(stmt, sql);
            int id = -1;
            int chkOutUid = -1;
            long item_time = 0;
            int item_is_chk = 0;
			if (rs.next()) {
                // Columns are read by position from SELECT *: 1 id, 3 name, 6 update time, 10
                // checked-out flag, 12 check-out user id; reordering oz_item's columns would
                // change what these read.
                id = rs.getInt(1);
                chkOutUid = rs.getInt(12);
                item_name = rs.getString(3);
                item_time = rs.getTimestamp(6).getTime();
                item_is_chk = rs.getInt(10);
			} else {
                throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB(
                        "an item", "an id", itemID+""));
            }
            rs.close();

            // Any existing check-out blocks a new one, including one held by the same user.
            if (item_is_chk>0) {
                // 이미 다른 사용자가 체크아웃 하였다면 에러
                StringBuffer sb = new StringBuffer();
                sql = "SELECT * FROM oz_user WHERE id = " + chkOutUid;
                rs = database.executeQuery(stmt, sql);
                if (rs.next()) {
                    sb.append("the item '");
                    sb.append(item_name);
                    sb.append("' is already checked out by user '");
                    sb.append(rs.getString(3));
                    sb.append("'");
                    rs.close();
                    // This message names the holder; like every exception in this method, it
                    // reaches the caller as 10606012.
                    throw new OZRepositoryException(sb.toString());
                } else {
                    rs.close();
                    sb.append("the item '");
                    sb.append(item_name);
                    sb.append("' is already checked out by unknown user");
                    throw new OZRepositoryException(sb.toString());
                }
            }

			if (comment != null) {
				// The comment is turned into an SQL assignment fragment, or an empty string when
				// null, so the update below sets chkout_cmt only when a comment was given.
				comment = "chkout_cmt = '" + database.escapeString(comment) + "', ";
			} else {
				comment = "";
            }

            // chk-out 된 location과 chk-out한 사용자 정보를 업데이트.
			sql = "UPDATE oz_item "
					+ "   SET chkout_folder = '" + database.escapeText(targetDir) + "', "
					+ "       chkout_uid = " + userID + ", "
					+ "       is_chked_out = 1, "
					+ comment
					+ "       update_time = " + database.formatDate(new Date())
					+ " WHERE id = " + id
					+ " AND org = 1"
					;
            database.executeUpdate(stmt, sql);
			// The current file is returned only when the stored update time is newer than the
			// caller's; for example a stored time of 5000 ms and a caller value of 4000 returns a
			// stream, while 5000 returns null, meaning the caller's copy is current.
			if (item_time > updateTime) {
                String[] itemFile = adapter.fu.getItemPaths(id, -1);
		        iStream = this.adapter.fu.openItemStream(itemFile[0] + "/" +itemFile[1]);
            }

            return iStream;

		} catch (Exception e) {
			if (conn != null) conn.rollback();
            String errorString = "fail to check out item: ";
            this.log.error(errorString + e.getMessage(), e);
			throw new OZRepositoryException(10606012, errorString + e.getMessage());
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e2) {}
			database.closeConnection(conn);
		}
    }

	/**
	 * 아이템을 체크인 한다.
	 *
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이드들
	 * @param sourceStream 스트림들
	 * @param comment 체크인 사유
	 * @param keepOut 체크아웃 유지 여부
	 * @param errorNo 항목 에러번호
	 * @param errorMsg 항목 에러메시지
	 * @param data_comment 이력 코멘트
	 * @return boolean[] 체크인 결과
	 * @exception OZRepositoryException 아이템 요청 시의 예외
	 */
	public boolean[] checkInItemWithComment(Object user, String[] itemIDs, InputStream[] sourceStream,
                        String comment, boolean[] keepOut, int[] errorNo, String[] errorMsg, String data_comment)
					throws OZRepositoryException {
        
        if (itemIDs == null) throw new OZRepositoryException("ERROR : Item IDs is null.");
		OZConnection conn = null;
		Statement stmt = null;
		boolean[] checkin_result = null;

		try {
			conn = database.getConnection();
			stmt = conn.createStatement();

            // As in check-out, a failed user-id lookup aborts the whole batch with 10606011.
            int[] userID_array = this.database.findUserIds(stmt,user.toString());
            int userID = userID_array[0];

            boolean isAdmin = this.adapter.getRepositoryUser().isCheckAdmin(user, user.toString());
			checkin_result =  new boolean[itemIDs.length];
			for (int i = 0; i < itemIDs.length; i++) {
                try {
		   			if (!isAdmin && !this.adapter.getAuth().checkPermission(user.toString(), 
									this.adapter.makePermMask((byte) 4, 0), itemIDs[i])) {
   		    			throw new OZRepositoryException(10702009,
	   				    					user + " is not permission by item : " + itemIDs[i]);
		    	    }

				    // The same comment and data_comment are used for every item in the batch; only
				    // the stream and keepOut flag vary per index.
				    checkin_result[i] = this.checkInSingleItem(itemIDs[i], userID, sourceStream[i], 
                            keepOut[i], comment, data_comment);
                    // Audit entry with action code 22 for admins, written only when that item's
                    // check-in succeeded.
                    if (isAdmin && checkin_result[i]) {
                        String path = database.escapeString(itemIDs[i]);
                        Date date = new Date();
                        String sql = "INSERT INTO oz_user_history VALUES("
                                    + database.formatDate(date) + ","
                                    + 22 + ",'"
                                    + path + "','" 
                                    + (data_comment == null ? null : database.escapeString(data_comment)) + "','"
                                    + database.escapeString(user.toString()) + "')";
                        database.executeUpdate(stmt, sql);
                    }
                } catch (OZRepositoryException e) {
                    checkin_result[i] = false;
                    errorNo[i] = e.getErrorCode();

                    StringBuffer remsg = new StringBuffer();
				    remsg.append(e.getMessage());
				    remsg.append("//");
				    remsg.append(StringUtil.toStackString(e));
			        errorMsg[i] = remsg.toString();
					
                    this.log.error(e.getMessage(), e);
                }
			}
			return checkin_result;

		} catch (Exception e) {
			if (conn != null) conn.rollback();
            String errorString = "fail to check in item: ";
            this.log.error(errorString + e.getMessage(), e);
			throw new OZRepositoryException(10606011, errorString + e.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close();
				stmt = null;
			} catch (Exception e2) {}
			database.closeConnection(conn);
		}
	}

    private boolean checkInSingleItem(String itemID, int userID, InputStream newItemStream, 
                boolean keepOut, String comment, String data_comment)
                                throws OZRepositoryException {
        int id = -1;
		String item_name = "";
        int new_version = 0;

		OZConnection conn = null;
		Statement stmt = null;
        ResultSet rs = null;
		
        try {
			conn = database.getConnection();
			stmt = conn.createStatement();

            // check-in 하려는 사용자가 해당 아이템을 소유하고 있는지 조사한다.
            int[] itemID_array = null;
			// Resolves the path to its numeric id; only the first id is used.
			itemID_array = this.database.findIds(stmt,itemID, "oz_item");
			id = itemID_array[0];

			// Joining on chkout_uid = oz_user.id returns a row only if the check-out user id
			// matches a user, so an item that is not checked out fails here with the "checked out
			// by another user" message.
			String sql = "SELECT oz_item.*, oz_user.name FROM oz_item, oz_user "
					+ " WHERE oz_item.id = " + id
					+ " AND oz_item.org = 1"
					+ " AND oz_item.chkout_uid = oz_user.id"
					;
			rs = database.executeQuery(stmt, sql);
			if (!rs.next()) {
                throw new OZRepositoryException(" item '" + itemID
                        + "' is checked out by another user");
            }
            // Positions follow oz_item's column order: 12 check-out user id, 3 name, 13 version, 4
            // full path, 11 check-out folder; 15 is oz_user.name, the first column after oz_item's
            // own.
            int chkOutUid = rs.getInt(12);
            item_name = rs.getString(3);
            new_version = rs.getInt(13);
            // The new version is one past the stored one, for example version 3 becomes 4.
            new_version++;
            String fullPath = rs.getString(4);
            String chkOutUserName = rs.getString(15);
            String itemFolder = rs.getString(11);
            rs.close();

            // Only the user who holds the check-out can check in; admins are not exempt at this
            // point.
            if (chkOutUid != userID) {
                throw new OZRepositoryException("fail to check in item: item '" + item_name
                        + "' is checked out by another user");
            }

            // Without keepOut the check-out is released and the version bumped; with keepOut only
            // the version, comment and update time change, so the user can check in again without
            // a new check-out.
            if (!keepOut) {
                sql = "UPDATE oz_item "
                        + "   SET chkout_folder = '', "
                        + "       chkout_uid = -1, "
                        + "       is_chked_out = 0, "
                        + "       chkout_cmt = '" + database.escapeString(comment) + "',"
                        + "       version = " + new_version + ", "
                        + "       update_time = " + database.formatDate(new Date())
                        + " WHERE id = " + id
                        + " AND org = 1"
                        ;
            } else {
                sql = "UPDATE oz_item "
                        + "   SET version = " + new_version + ", "
                        + "       chkout_cmt = '" + database.escapeString(comment) + "',"
                        + "       update_time = " + database.formatDate(new Date())
                        + " WHERE id = " + id
                        + " AND org = 1"
                        ;
            }
            int ret = database.executeUpdate(stmt, sql);

            // One history row per check-in with id, version, check-out user name, current time,
            // check-out folder and comment; the seventh column stays null.
            sql = "INSERT INTO oz_item_history_ex VALUES(?, ?, ?, ?, ?, ?, null)";
            ret = ret + database.executeUpdate(stmt, sql, new Object[] {id, new_version, chkOutUserName,
                    new Timestamp(System.currentTimeMillis()), itemFolder, comment == null ? "" : comment});

            String versionFolder = "";
            String itemFileName = "";
            // The data is first saved under the new version's location, then copied to the
            // current-version location, so both hold the same content afterwards.
            String[] itemFile = adapter.fu.getItemPaths(id, new_version);
            // Real item data saved..
            adapter.fu.saveItemFile(itemFile[0], itemFile[1], newItemStream, fullPath);

            versionFolder = itemFile[0];
            itemFileName = itemFile[1];

            itemFile = adapter.fu.getItemPaths(id, -1);
            // copy to repository..
            adapter.fu.copyItemFile(versionFolder + "/" + itemFileName,
                    itemFile[0] + "/" + itemFile[1]);

            // 보관 기간이 지난 이전 버전 삭제
            if (OZRDBRepositoryAdapter.HISTORY_ITEM_VALID_DAYS > 0) {
                Calendar cal = new GregorianCalendar();
                cal.add(Calendar.DATE, -1 * OZRDBRepositoryAdapter.HISTORY_ITEM_VALID_DAYS);
                Date day = cal.getTime();

                sql = "SELECT chkin_time, version FROM oz_item_history_ex WHERE id = "
                + id + " ORDER BY version";
                rs = this.database.executeQuery(stmt, sql);

                // Walks history in ascending version order, deleting the files of versions checked
                // in before the cutoff, and stops at the first version that is recent enough; the
                // version just created is never deleted, and version 0 files are kept.
                while (rs.next()) {
                    Date rDay = rs.getDate(1);
                    if (rDay.before(day) && rs.getInt(2)!=new_version) {
                        if (rs.getInt(2) > 0) {
                            this.adapter.fu.deleteVersion(id, rs.getInt(2),rs.getInt(2));	
                        }
                    } else { break; }	
                }

                // The version where the walk stopped marks the first kept version; history rows 1
                // through one less than it are deleted, for example stopping at 3 removes rows for
                // versions 1 and 2.
                int firstVersion = rs.getInt(2);
                rs.close();

                if (firstVersion > 0) {
                    sql = "DELETE   FROM oz_item_history_ex"
                        + "  WHERE id = " + id
                        + "   AND version between " + 1 + " AND " + (firstVersion - 1);
                    this.database.executeUpdate(stmt, sql);
                }
            }

            // 로컬 아이템 파일에도 기록
            if (syncFiles) {
                // Writes the same stream to the local tree, which depends on the stream supporting
                // reset after the save above has read it.
                this.writeItemFile(itemID, newItemStream);
            }
		} catch (Exception e) {
			if (conn != null) conn.rollback();
            String errorString = "fail to check in item: ";
            this.log.error(errorString + e.getMessage(), e);
			throw new OZRepositoryException(10606011, errorString + e.getMessage());
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e2) {}
			database.closeConnection(conn);
		}
        return true;
    }

    private void writeItemFile(String itemName, InputStream dataStream) throws OZRepositoryException {
        if (itemName == null) throw new OZRepositoryException("ERROR : Item IDs is null.");
        BufferedOutputStream outStream = null;
        try {
            // Rewinds the stream to its mark so it can be read a second time; a stream that cannot
            // reset throws here and the check-in fails with 10606011.
            dataStream.reset();
            String newItemName =itemName;
            File itemDir = new File(RdbItemRepository.itemRootDir, newItemName);

            // The protection check uses the file store's item name for the target, not the raw
            // argument.
            if (protectedFiles.isProtected(this.fileStore.toItemName(itemDir))) {
                throw new OZRepositoryException(10606030,
                        "'" + newItemName + "' is System protection file");
            }

            // Opens with append set to false, so an existing local file is overwritten rather than
            // extended.
            outStream = new BufferedOutputStream(new FileOutputStream(itemDir.getAbsolutePath(), false));

            byte[] buff = new byte[this.bufferSize];
            int noread = 0;
            // Copies in chunks of bufferSize bytes until read returns -1.
            while (dataStream != null) {
                if ((noread = dataStream.read(buff)) >= 0) {
                    outStream.write(buff, 0, noread);
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // Every failure, including the protection error, is rethrown as 10606011, so 10606030
            // does not reach the caller.
            throw new OZRepositoryException(10606011, e.getMessage());
        } finally {
            if (outStream != null) {
                try { outStream.close(); } catch(IOException e) {}
            }
        }
    }

    /**
	 * 아이템을 체크아웃 언두 한다.
	 *
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이드들
	 * @param isEncrypt 아이템 스트림 반환 여부
	 * @param errorNo 항목 에러번호
	 * @param errorMsg 항목 에러메시지
	 * @return InputStream[] 아이템 InputStream
	 * @exception OZRepositoryException 아이템 언두 시의 예외
	 */
	public InputStream[] undoCheckOutItem(Object user, String[] itemIDs, boolean[] isEncrypt, int[] errorNo, 
					String[] errorMsg)
					throws OZRepositoryException {
        
		if (itemIDs == null)
			throw new OZRepositoryException("ERROR : Item IDs is null.");

        // Admin status is computed once here and checked again inside undoCheckOutItemFile for
        // each item.
        boolean isAdmin = this.adapter.getRepositoryUser().isCheckAdmin(user, user.toString());
		InputStream[] item_file = new InputStream[itemIDs.length];
		for (int i = 0; i < itemIDs.length; i++) {
            try {
 		        if (!isAdmin && !this.adapter.getAuth().checkPermission(user.toString(), 
						            	this.adapter.makePermMask((byte) 4, 0), itemIDs[i])) {
   	    		   throw new OZRepositoryException(10702009,
   					    					user + " is not permission by item : " + itemIDs[i]);
    			}
				// isEncrypt[i] decides whether the current file is returned as a stream after the
				// check-out is cleared.
				item_file[i] = this.undoCheckOutItemFile(user, itemIDs[i], user.toString(), isEncrypt[i]);
			} catch (OZRepositoryException e) {
				item_file[i] = null;
				errorNo[i] = e.getErrorCode();

				StringBuffer remsg = new StringBuffer();
				remsg.append(e.getMessage());
				remsg.append("//");
				remsg.append(StringUtil.toStackString(e));
				errorMsg[i] = remsg.toString();

				this.log.error(e.getMessage(), e);
			}
		}
		return item_file;
	}
	
    private InputStream undoCheckOutItemFile(Object user, String itemID, String userName, boolean isEncrypt) throws OZRepositoryException {
		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "";

		InputStream result_is = null;
		try {
			conn = database.getConnection();
			stmt = conn.createStatement();

			// For admins the query does not require the item to be checked out by them, only that
			// a user with that name exists, so an admin can release any user's check-out.
			if (this.adapter.getRepositoryUser().isCheckAdmin(user, userName)) {
				sql = " select oz_item.id from oz_item, oz_user "
                			+ " where oz_user.name = '" + database.escapeString(userName) + "'"
        			        + " and oz_item.full_path = '" + database.escapeString(itemID) + "' ";
			} else {
				// For other users the item must be checked out by the user of that name.
				sql = " select oz_item.id from oz_item, oz_user "
                			+ " where oz_item.chkout_uid = oz_user.id "
                			+ " and oz_user.name = '" + database.escapeString(userName) + "'"
        			        + " and oz_item.full_path = '" + database.escapeString(itemID) + "' ";
			}
			rs = database.executeQuery(stmt, sql);
			if (rs.next()) {
				int id = rs.getInt(1);
           		rs.close();
				// Clears all check-out fields but does not change update_time or the version.
				sql = "UPDATE oz_item "
                			+ "   SET chkout_folder = '', "
                			+ "       chkout_uid = -1, "
                    	    + "       chkout_cmt = '',"
                			+ "       is_chked_out = 0 "
                    	    + " WHERE id = " + id
		                    + " AND org = 1"
        		            ;
				database.executeUpdate(stmt, sql);

				// The stream is returned only when requested; otherwise the result is null even on
				// success.
				if (isEncrypt) {
                    String[] itemFile = adapter.fu.getItemPaths(id, -1);
   		   			InputStream item_is = adapter.fu.openItemStream(itemFile[0] + "/" +itemFile[1]);
    					result_is = item_is;
            	}
			} else {
				// No matching row means the user does not hold the check-out; the message is
				// wrapped as 10606013.
				rs.close();
				throw new OZRepositoryException(" item '" + itemID
							                + "' is checked out by another user");
            }
		} catch (Exception e) {
			if (conn != null) conn.rollback();
            String errorString = "fail to undo check out item: ";
            this.log.error(errorString + e.getMessage(), e);
			throw new OZRepositoryException(10606013, errorString + e.getMessage());
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e2) {}
			database.closeConnection(conn);
		}
		return result_is;
    }

	/**
	 * 체크아웃 사용자 여부를 조사한다.
	 *
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이디들
	 * @return boolean[] 결과
	 * @exception OZRepositoryException 조사 시의 예외
	 */
	public boolean[] isCheckOutUser(Object user, String[] itemIDs) throws OZRepositoryException {
		if (itemIDs == null)
			throw new OZRepositoryException("ERROR : Item IDs is null.");

		boolean[] result = new boolean[itemIDs.length];
		for (int i = 0; i < itemIDs.length; i++) {
            try {
				// Any error for an item, including an empty path, is reported as false for that
				// index rather than thrown.
				result[i] = this.isCheckedOutByUser(itemIDs[i], user.toString());
			} catch (OZRepositoryException e) {
				result[i] = false;
			}
		}
		return result;
	}
	
    private boolean isCheckedOutByUser(String itemID, String userName) throws OZRepositoryException {
		if (itemID == null || "".equals(itemID))
			throw new OZRepositoryException(10606032, "ERROR : Item ID :" + itemID);

		OZConnection conn = null;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			conn = database.getConnection();
			stmt = conn.createStatement();
			// True only when the item's check-out user id belongs to a user with exactly this name
			// and the full path matches exactly.
			String sql = " select oz_user.id from oz_item, oz_user "
                			+ " where oz_item.chkout_uid = oz_user.id "
                			+ " and oz_user.name = '" + database.escapeString(userName) + "'"
        			        + " and oz_item.full_path = '" + database.escapeString(itemID) + "' ";
			rs = database.executeQuery(stmt, sql);	
			if (rs.next()) {
				return true;		 
			} else {
				return false;
			}
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			this.log.error(e.getMessage(), e);
			throw new OZRepositoryException(10606032, e.getMessage());
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {}
			database.closeConnection(conn);
		}
	}

    /**
	 * <FONT COLOR="#E3078D">※ RDB 어댑터에서는 지원하지 않는다.</FONT> <BR><BR>
	 *
	 * 생성시간을 지정하여 아이템을 생성한다.
	 *
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이드들
	 * @param itemNames 생성할 항목 이름들
	 * @param sourceStreams 스트림들
	 * @param data_comment 데이터 설명
	 * @param createTimes 생성시간들
	 * @param errorNo 항목 에러번호
	 * @param errorMsg 항목 에러메시지
	 * @exception OZRepositoryException 아이템 생성 실패 시의 예외
	 */
	public String[] createItemWithTimestamp(Object user, String[] itemIDs, String[] itemNames, InputStream[] sourceStreams,
                    String data_comment, long[] createTimes, int[] errorNo, String[] errorMsg)
					throws OZRepositoryException {
        // Always throws 10611001.
        throw new OZRepositoryException(10611001, "Not supported.");
    }

    /**
	 * 아이템 데이터 수정시간을 지정한다.
	 *
	 * @param user 수행 사용자
	 * @param itemID 대상 항목 아이드
	 * @param updateTime 설정하려는 시간
	 * @exception OZRepositoryException 수정시간 설정 실패 시의 예외
	 */
	public boolean setItemUpdateTime(Object user, String itemID, long updateTime)
					throws OZRepositoryException {
        // Restricted users are rejected before any connection is opened.
        if (RdbSupport.isRestrictedUser(user.toString())) {
            throw new OZRepositoryException(10702009,
                    user + " is not permission by item : " + itemID);
        } else {
	    	OZConnection conn = null;
		    Statement stmt = null;
            try {
                conn = database.getConnection();
                stmt = conn.createStatement();

                // updateTime is in milliseconds since the epoch; the update count is not checked,
                // so an unknown path still returns true.
                String sql = " update oz_item set UPDATE_TIME = "
                                + this.database.formatDate(new Date(updateTime))
                                    + " where full_path = '"
                                    + this.database.escapeString(itemID) + "'";
                this.database.executeUpdate(stmt, sql);
            } catch (Exception e) {
				if (conn != null) conn.rollback();
                this.log.error(e.getMessage(), e);
                throw new OZRepositoryException(10606026, e.getMessage());
            } finally {
				try {
					if (stmt != null) stmt.close();
					stmt = null;
				} catch (Exception e) {}
				database.closeConnection(conn);
			}
            return true;
        }
    }

    /**
	 * 아이템을 체크인 한다. 지정한 시간을 수정시간으로 설정한다.
	 *
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이드들
	 * @param sourceStream 스트림들
	 * @param comment 코멘트
	 * @param keepOut 체크 아웃 유지 여부
	 * @param createTimes 수정시간들
	 * @exception OZRepositoryException 아이템 체크인 실패 시의 예외
	 */
	public boolean[] checkInItemWithTimestamp(Object user, String[] itemIDs, InputStream[] sourceStream,
                                   String comment, boolean[] keepOut, long[] createTimes, int[] errorNo, 
                                   String[] errorMsg)
                                   throws OZRepositoryException {
        if (itemIDs == null)
            throw new OZRepositoryException("ERROR : Item IDs is null.");
		OZConnection conn = null;
		Statement stmt = null;
		boolean[] checkin_result = null;

		try {
			conn = database.getConnection();
			stmt = conn.createStatement();

            // Same batch structure as checkInItemWithComment, but no oz_user_history entry is
            // written for admins.
            int[] userID_array = this.database.findUserIds(stmt,user.toString());
            int userID = userID_array[0];

            boolean isAdmin = this.adapter.getRepositoryUser().isCheckAdmin(user, user.toString());
			checkin_result = new boolean[itemIDs.length];
			for (int i = 0; i < itemIDs.length; i++) {
                try {
		   			if (!isAdmin && !this.adapter.getAuth().checkPermission(user.toString(),
									this.adapter.makePermMask((byte) 4, 0), itemIDs[i])) {
   		    			throw new OZRepositoryException(10702009,
	   				    					user + " is not permission by item : " + itemIDs[i]);
		    	    }
				    // createTimes is read per item and becomes both that item's update time and
				    // its check-in time.
				    checkin_result[i] = this.checkInSingleItemAt(itemIDs[i], userID, sourceStream[i],
                                                keepOut[i], comment, createTimes[i]);
                } catch (OZRepositoryException e) {
                    checkin_result[i] = false;
                    errorNo[i] = e.getErrorCode();

                    StringBuffer remsg = new StringBuffer();
				    remsg.append(e.getMessage());
				    remsg.append("//");
				    remsg.append(StringUtil.toStackString(e));
			        errorMsg[i] = remsg.toString();
					
                    this.log.error(e.getMessage(), e);
                }
			}
			return checkin_result;

		} catch (Exception e) {
			if (conn != null) conn.rollback();
            String errorString = "fail to check in item: ";
            this.log.error(errorString + e.getMessage(), e);
			throw new OZRepositoryException(10606011, errorString + e.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close();
				stmt = null;
			} catch (Exception e2) {}
			database.closeConnection(conn);
		}
    }

    private boolean checkInSingleItemAt(String itemID, int userID, InputStream newItemStream, 
                        boolean keepOut, String comment, long createTime)
                                throws OZRepositoryException {
        int id = -1;
		String item_name = "";
        int new_version = 0;

		OZConnection conn = null;
		Statement stmt = null;
        ResultSet rs = null;

        try {
			conn = database.getConnection();
			stmt = conn.createStatement();

            // check-in 하려는 사용자가 해당 아이템을 소유하고 있는지 조사한다.
            int[] itemID_array = null;
			// Resolves the path to its numeric id; only the first id is used.
			itemID_array = this.database.findIds(stmt,itemID, "oz_item");
			id = itemID_array[0];
			String sql = "SELECT oz_item.*, oz_user.name FROM oz_item, oz_user "
					+ " WHERE oz_item.id = " + id
					+ " AND oz_item.org = 1"
					+ " AND oz_item.chkout_uid = oz_user.id"
					;
			rs = database.executeQuery(stmt, sql);
			if (!rs.next()) {
                throw new OZRepositoryException(" item '" + itemID
                        + "' is checked out by another user");
            }
            // Same positional reads as in checkInSingleItem, depending on oz_item's column order.
            int chkOutUid = rs.getInt(12);
            item_name = rs.getString(3);
            new_version = rs.getInt(13);
            new_version++;
            String fullPath = rs.getString(4);
            String chkOutUserName = rs.getString(15);
            String itemFolder = rs.getString(11);
            rs.close();

            // Only the user holding the check-out can check in, admins included.
            if (chkOutUid != userID) {
                throw new OZRepositoryException("fail to check in item: item '" + item_name
                        + "' is checked out by another user");
            }

            if (!keepOut) {
                sql = "UPDATE oz_item "
                        + "   SET chkout_folder = '', "
                        + "       chkout_uid = -1, "
                        + "       is_chked_out = 0, "
                        + "       chkout_cmt = '" + database.escapeString(comment) + "',"
                        + "       version = " + new_version + ", "
                        + "       update_time = " + database.formatDate(new Date(createTime))
                        + " WHERE id = " + id
                        + " AND org = 1"
                        ;
            } else {
                sql = "UPDATE oz_item "
                        + "   SET version = " + new_version + ", "
                        + "       chkout_cmt = '" + database.escapeString(comment) + "',"
                        + "       update_time = " + database.formatDate(new Date(createTime))
                        + " WHERE id = " + id
                        + " AND org = 1"
                        ;
            }
            int ret = database.executeUpdate(stmt, sql);

            sql = "INSERT INTO oz_item_history_ex VALUES(?, ?, ?, ?, ?, ?, null)";
            // The history row's check-in time is the given time, which affects later time-based
            // reads and getLatestVersion.
            ret = ret + database.executeUpdate(stmt, sql, new Object[] {id, new_version, chkOutUserName,
                    new Timestamp(createTime), itemFolder, comment == null ? "" : comment});

            String versionFolder = "";
            String itemFileName = "";
            String[] itemFile = adapter.fu.getItemPaths(id, new_version);
            // Real item data saved..
            adapter.fu.saveItemFile(itemFile[0], itemFile[1], newItemStream, fullPath);

            versionFolder = itemFile[0];
            itemFileName = itemFile[1];

            itemFile = adapter.fu.getItemPaths(id, -1);
            // copy to repository..
            adapter.fu.copyItemFile(versionFolder + "/" + itemFileName,
                    itemFile[0] + "/" + itemFile[1]);

            // 보관 기간이 지난 이전 버전 삭제
            if (OZRDBRepositoryAdapter.HISTORY_ITEM_VALID_DAYS > 0) {
                // The retention cutoff is still measured from the real current time, so a new
                // version dated earlier than the cutoff is kept only because it is excluded by
                // version number.
                Calendar cal = new GregorianCalendar();
                cal.add(Calendar.DATE, -1 * OZRDBRepositoryAdapter.HISTORY_ITEM_VALID_DAYS);
                Date day = cal.getTime();

                sql = "SELECT chkin_time, version FROM oz_item_history_ex WHERE id = "
                + id + " ORDER BY version";
                rs = this.database.executeQuery(stmt, sql);

                // Same retention walk as checkInSingleItem: delete old version files in ascending
                // order until the first recent one, never the new version or version 0.
                while (rs.next()) {
                    Date rDay = rs.getDate(1);
                    if (rDay.before(day) && rs.getInt(2)!=new_version) {
                        if (rs.getInt(2) > 0) {
                            this.adapter.fu.deleteVersion(id, rs.getInt(2),rs.getInt(2));		
                        }
                    } else { break; }	
                }

                // History rows before the first kept version are deleted, as in checkInSingleItem.
                int firstVersion = rs.getInt(2);
                rs.close();

                if (firstVersion > 0) {
                    sql = "DELETE   FROM oz_item_history_ex"
                        + "  WHERE id = " + id
                        + "   AND version between " + 1 + " AND " + (firstVersion - 1);
                    this.database.executeUpdate(stmt, sql);
                }
            }

            // 로컬 아이템 파일에도 기록
            if (syncFiles) {
                // Mirrors to the local tree only when syncFiles is on; the stream must support
                // reset.
                this.writeItemFile(itemID, newItemStream);
            }
		} catch (Exception e) {
			if (conn != null) conn.rollback();
            String errorString = "fail to check in item: ";
            this.log.error(errorString + e.getMessage(), e);
			throw new OZRepositoryException(10606011, errorString + e.getMessage());
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e2) {}
			database.closeConnection(conn);
		}
        return true;
    }

	/**
	 * 아이템 리스트를 리턴한다.
	 *
	 * @param user 수행 사용자
	 * @param strPath 대상 카테고리 경로
	 * @param isRecursive 재귀적 리스팅
	 * @return IOZItemInfoList 아이템 정보 리스트
	 * @exception OZRepositoryException 아이템 정보 리스트 정련시의 예외
	 */
	public IOZItemInfoList getItemListInCategory(Object user,String strPath,boolean isRecursive)
					throws OZRepositoryException {
		OZConnection conn = null;
		Statement stmt = null;
	   	ResultSet rs = null;
        ResultSet rs2 = null;

		int[] catID_array = null;
		String sql = "";

        OZItemInfoListImpl list = new OZItemInfoListImpl();

        try {
			conn = database.getConnection();
			stmt = conn.createStatement();

			// strPath is a category path; only the first resolved category id is used.
			catID_array = this.database.findIds(stmt,strPath, "oz_category");
			int catID = catID_array[0];

            Vector ivCat = new Vector();
            if (isRecursive) {
                Vector ivCatAll = new Vector();
                ivCatAll.addElement(new Integer(catID));

                // For a recursive listing, the descendant rows of the category are selected, with
                // the owner's name joined; the first column of each row is collected as a category
                // id.
                rs = this.adapter.dbtree.selectDescendants(stmt, "oz_category", ivCatAll, ", oz_user.name",
                        ", oz_user", " AND P1.u_id = oz_user.id ");

				while (rs.next()) {
					ivCat.add(new Integer(rs.getInt(1)));
            	}

    	        // When no descendants come back, a single -1 is added so buildIdCondition always
    	        // receives at least one id.
    	        if (ivCat.size() == 0) ivCat.add(new Integer(-1));
                rs.close();
                rs = null;
            } else {
                // A non-recursive listing uses only the category itself.
                ivCat.add(new Integer(catID));
            }

			// Same join as getItemInfo, so an item without a matching user, category or
			// current-version history row is left out; results are sorted by the category's lft
			// value.
			sql = "SELECT oz_item.*, "
					+ "       oz_user1.name chkout_user_name, "
					+ "       oz_category.name category_name, "
					+ "       oz_category.full_path category_full_path , chkin_cmt "
					+ "  FROM oz_item, oz_user oz_user1, oz_user oz_user2, oz_category ,oz_item_history_ex "
					+ " WHERE " + database.buildIdCondition(ivCat, "oz_category.id")
					+ "   AND oz_category.id = oz_item.p_id "
					+ "   AND oz_user1.id = oz_item.chkout_uid "
					+ "   AND oz_user2.id = oz_item.u_id"
                    + " AND (oz_item.id=oz_item_history_ex.id AND oz_item.version=oz_item_history_ex.version) "
					+ " ORDER BY oz_category.lft ASC"
					;
			rs2 = database.executeQuery(stmt, sql);

            list = this.adapter.makeItemInfoList(list, rs2, (byte)0,
                        "", new Vector(), new Hashtable());
        	return list;
		} catch (Exception e) {
			if (conn != null) conn.rollback();
            String errorString = "fail to get item list in category: ";
            this.log.error(errorString + e.getMessage(), e);
			throw new OZRepositoryException(10607016, 
									errorString + e.getMessage());
		} finally {
			try {
				if (rs != null) rs.close();
				if (rs2 != null) rs2.close();
				if (stmt != null) stmt.close();
				rs = null;
				rs2 = null;
				stmt = null;
			} catch (Exception e) {}
			database.closeConnection(conn);
		}
	}

	/**
	 * 아이템 파일의 접근 경로를 얻어온다.
	 * 
	 * @param itemID 대상 항목 아이디
     * @return String 아이템 파일의 접근 경로
	 * @exception OZRepositoryException 요청 처리의 예외
	 */
	public String getItemFilePath(String itemID)
                     throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;

		int[] itemID_array = null;

        try {
			conn = database.getConnection();
			stmt = conn.createStatement();

            // Normalizes the path before looking up its numeric id.
            itemID = FileUtil.normalizePath(itemID);

 			itemID_array = this.database.findIds(stmt,itemID, "oz_item");
			int id = itemID_array[0];

			String[] itemFile = this.adapter.fu.getItemPaths(id, -1);

			// Returns the current-version file location as the folder and file name joined by "/".
			return itemFile[0] + "/" +itemFile[1];

        } catch (Exception e) {
            // Unlike most methods here, no rollback is attempted; every failure becomes 10606004.
            this.log.error(e.getMessage(), e);
            throw new OZRepositoryException(10606004, 
									e.getMessage());
        } finally {
            try { 
				 if (stmt != null) stmt.close();
				 stmt = null;
            } catch(Exception e2) {}
			database.closeConnection(conn);
		}
    }

	/**
	 * 아이템의 최신 버전정보
	 * 
	 * @param user 수행 사용자
     * @param itemID 대상 항목 아이디
     * @return int 버전
     * @exception OZRepositoryException 요청 처리의 예외
	 */
	public int getLatestVersion(Object user, String itemID) throws OZRepositoryException {
        if (itemID == null) throw new OZRepositoryException("ERROR : Item IDs is null.");

		int returnVersion = 0;
        OZConnection conn = null;
		Statement stmt = null;
	   	ResultSet rs = null;

        try {
			conn = database.getConnection();
			stmt = conn.createStatement();

 			// Picks the history row with the latest check-in time, not the highest version number;
 			// after a backdated checkInItemWithTimestamp, an older version can be returned.
 			String sql = "SELECT oz_item_history_ex.version from oz_item_history_ex,oz_item "
						+ " WHERE oz_item.full_path = '" + database.escapeString(itemID) + "'"
						+ " AND oz_item.id=oz_item_history_ex.id "
						+ " ORDER BY oz_item_history_ex.chkin_time DESC "
						;
			// Runs the query directly on the statement rather than through the database helper.
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				returnVersion = rs.getInt(1);
            } else {
                // A path with no history rows is reported as "item not found", wrapped as
                // 10606004.
                throw new OZRepositoryException("item not found");
            }
        } catch (Exception e) {
            this.log.error(e.getMessage(), e);
            throw new OZRepositoryException(10606004, e.getMessage());
        } finally {
            try { if (rs != null) rs.close();
				 if (stmt != null) stmt.close();
				 rs = null;
				 stmt = null;
            } catch(Exception e2) {}
			database.closeConnection(conn);
		}
		return returnVersion;
    }

    /**
	 * 아이템을 생성한다.
	 *
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이드들
	 * @param newItemNames 생성할 항목 이름들
	 * @param data 생성할 항목 데이타 스트림들
	 * @param comment 의견/설명
	 * @param errorNo 항목 에러번호
	 * @param errorMsg 항목 에러메시지
	 * @exception OZRepositoryException 아이템 생성 실패 시의 예외
	 */
	public String[] createItem(Object user, String[] itemIDs, String[] newItemNames, InputStream[] data,
                    String comment, int[] errorNo, String[] errorMsg)
					throws OZRepositoryException {
        
        // Delegates to createItemWithComment, which always throws 10611001.
        return createItemWithComment(user, itemIDs, newItemNames, data, comment, errorNo, errorMsg, "");
    }

    /**
	 * 아이템의 이름을 변경.
	 *
	 * @param user 수행 사용자
	 * @param itemID 대상 항목 아이디
	 * @param userName 새 이름
	 * @param comment comment
	 * @exception OZRepositoryException 아이템 이름 변경 시의 예외
	 */
	public String modifyItemName(Object user,String itemID, String userName, String comment)
					throws OZRepositoryException {
        
        // The third argument is used as the new item name; the id argument is passed as an empty
        // string.
        return renameItem(user, itemID, userName, "", comment);
    }

    /**
	 * 아이템을 삭제.
	 *
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이드들
	 * @param isRecursive 하위 항목 모두 삭제
	 * @param errorNo 항목 에러번호
	 * @param errorMsg 항목 에러메시지
	 * @param comment 코멘트
	 * @return boolean 삭제 결과
	 * @exception OZRepositoryException 아이템 삭제 실패 시의 예외
	 */
	public boolean[] deleteItem(Object user, String[] itemIDs, boolean[] isRecursive, String comment,
					int[] errorNo, String[] errorMsg) throws OZRepositoryException {
        
        // Passes an empty history comment, so admin delete audit entries store an empty comment.
        return deleteItemWithComment(user, itemIDs, isRecursive, comment, errorNo, errorMsg, "");
    }


    /**
	 * 아이템을 체크 아웃 한다.
	 *
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이드들
	 * @param targetDirs 경로들
	 * @param updateTime 대상 항목 수정 시간
	 * @param comment 체크아웃 코멘트들
	 * @param errorNo 항목 에러번호
	 * @param errorMsg 항목 에러메시지
	 * @return InputStream[] 아이템 InputStream
	 * @exception OZRepositoryException 아이템 요청 시의 예외
	 */
	public InputStream[] checkOutItem(Object user, String[] itemIDs, String[] targetDirs, long[] updateTime,
					String[] comment, int[] errorNo, String[] errorMsg)
					throws OZRepositoryException {
        
        // Passes an empty data comment; check-out does not use it.
        return checkOutItemWithComment(user, itemIDs, targetDirs, updateTime, comment, errorNo, errorMsg, "");
    }


    /**
	 * 아이템을 체크인 한다.
	 *
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이드들
	 * @param sourceStream 스트림들
	 * @param comment 체크인 사유
	 * @param keepOut 체크아웃 유지 여부
	 * @param errorNo 항목 에러번호
	 * @param errorMsg 항목 에러메시지
	 * @return boolean[] 체크인 결과
	 * @exception OZRepositoryException 아이템 요청 시의 예외
	 */
	public boolean[] checkInItem(Object user, String[] itemIDs, InputStream[] sourceStream,
                        String comment, boolean[] keepOut, int[] errorNo, String[] errorMsg)
					throws OZRepositoryException {
        
        // Passes an empty data comment, which admin check-in audit entries then record.
        return checkInItemWithComment(user, itemIDs, sourceStream, comment, keepOut, errorNo, errorMsg, "");
    }

	/**
	 * 아이템을 가져온다.
	 *
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이드들
	 * @param isEncrypt 해제 여부
	 * @param updateTime 대상 항목 수정 시간
	 * @param errorNo 항목 에러번호
	 * @param errorMsg 항목 에러메시지
	 * @param timeZone 기준 시간
	 * @param mode mode
	 * @return InputStream[] 아이템 InputStream
	 * @exception OZRepositoryException 아이템 요청 시의 예외
	 */
	public InputStream[] getItemsByMode(Object user, String[] itemIDs, boolean[] isEncrypt, long[] updateTime, 
                            int[] errorNo, String[] errorMsg, long timeZone, int mode)
					throws OZRepositoryException {
		// Restricted users in mode 1 or 16 read directly from the local tree under itemRootDir;
		// every other caller goes through getItemsIfModified, with timeZone passed as the time
		// argument.
		if (RdbSupport.isRestrictedUser(user.toString()) &&
            (mode == 1 || mode == 16)) { 
            if (itemIDs == null) throw new OZRepositoryException("ERROR : Item ID is null.");
            
            InputStream sInputStream = null;
            BufferedInputStream[] sXInputStream = new BufferedInputStream[itemIDs.length];

            for (int i = 0; i < itemIDs.length; i++) {
                try {
                    // Paths containing "../" or "..\\" are rejected so the request cannot reach
                    // outside itemRootDir through these sequences.
                    if (itemIDs[i].indexOf("../") >= 0 || itemIDs[i].indexOf("..\\") >= 0) {
                        throw new OZRepositoryException("ERROR : Item file name is not exists :" + itemIDs[i]);
                    }
                    File sTargetFile = new File(RdbItemRepository.itemRootDir, itemIDs[i]);
            		try {
			    		if (!sTargetFile.exists()) {
        		    		throw new OZRepositoryException(10606004,
								    "File Not Found :" + sTargetFile.getAbsolutePath());
	    	    		}
   			    		// Same cache-token rule as getItemsIfModified: an unchanged stamp yields a
   			    		// null stream and 0, a changed one yields a stream and the new stamp.
   			    		if (updateTime[i] == LocalFileStore.fileStamp(sTargetFile)) {
   				    		//update time not changed
            				updateTime[i] = 0;
				            sXInputStream[i] = null;
			            } else {
			            	sInputStream = new BufferedInputStream(new FileInputStream(sTargetFile), this.bufferSize);
   				            sXInputStream[i] = (BufferedInputStream)sInputStream;
		    	    	    updateTime[i] = LocalFileStore.fileStamp(sTargetFile);
                    	}
               		} catch (Exception ex) {
                        throw new OZRepositoryException(10606004,
	                    "File Not Found :" + sTargetFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    // Every failure in this branch is recorded as 10606004 and resets updateTime
                    // to 0, whatever the original error was.
                    this.log.error(e.getMessage(), e);
                    errorNo[i] = 10606004;

                    StringBuffer remsg = new StringBuffer();
                    remsg.append(e.getMessage());
                    remsg.append("//");
                    remsg.append(StringUtil.toStackString(e));
                    errorMsg[i] = remsg.toString();

                    sXInputStream[i] = null;
                    updateTime[i] = 0;
				}
			}
            return sXInputStream;
        } else {
			return this.getItemsIfModified(user, itemIDs, isEncrypt, updateTime, errorNo, errorMsg, timeZone);
		}
	}

    /**
	 * 지정한 시간에 아이템을 가져온다.
	 *
	 * @param user 수행 사용자
	 * @param itemIDs 대상 항목 아이드들
	 * @param errorNo 항목 에러번호
	 * @param errorMsg 항목 에러메시지
	 * @param timeZone 시간
	 * @param mode mode
	 * @return InputStream[] 아이템 InputStream
	 * @exception OZRepositoryException 아이템 요청 시의 예외
	 */
	public InputStream[] getItemsByModeAtTime(Object user, String[] itemIDs, int[] errorNo, String[] errorMsg,
                long timeZone, int mode) throws OZRepositoryException {

		// Restricted users in mode 1 or 16 read the current local file; otherwise timeZone is
		// passed on as the time for getItemsAtTime.
		if (RdbSupport.isRestrictedUser(user.toString()) && 
            (mode == 1 || mode == 16)) {
            if (itemIDs == null) throw new OZRepositoryException("ERROR : Item ID is null.");
            
            InputStream sInputStream = null;
            BufferedInputStream[] sXInputStream = new BufferedInputStream[itemIDs.length];

            for (int i = 0; i < itemIDs.length; i++) {
                try {
                    // Paths containing "../" or "..\\" are rejected before any file is opened.
                    if (itemIDs[i].indexOf("../") >= 0 || itemIDs[i].indexOf("..\\") >= 0) {
                        throw new OZRepositoryException("ERROR : Item file name is not exists :" + itemIDs[i]);
                    }
                    File sTargetFile = new File(RdbItemRepository.itemRootDir, itemIDs[i]);
                    // There is no explicit existence check; a missing file makes FileInputStream
                    // throw, which is recorded as 10606004.
                    sInputStream = new BufferedInputStream(new FileInputStream(sTargetFile), this.bufferSize);
                    sXInputStream[i] = (BufferedInputStream)sInputStream;
                } catch (Exception e) {
                    this.log.error(e.getMessage(), e);
                    errorNo[i] = 10606004;

                    StringBuffer remsg = new StringBuffer();
                    remsg.append(e.getMessage());
                    remsg.append("//");
                    remsg.append(StringUtil.toStackString(e));
                    errorMsg[i] = remsg.toString();

                    sXInputStream[i] = null;
                }
            }
            return sXInputStream;
        } else {
            return this.getItemsAtTime(user, itemIDs, errorNo, errorMsg, timeZone);
        }
	}

    /**
	 * 아이템 정보를 가져온다.
	 *
	 * @param user 수행 사용자
	 * @param itemID 대상 항목 아이디
	 * @param mode mode
	 * @exception OZRepositoryException 아이템 요청 시의 예외
	 */
	public IOZItemInfo getItemInfoByMode(Object user, String itemID, int mode)
					throws OZRepositoryException {
		// Restricted users in mode 1 or 16 get information built from the local file; all others
		// get the database record from getItemInfo.
		if (RdbSupport.isRestrictedUser(user.toString()) &&
            (mode == 1 || mode == 16)) {
            if (itemID == null || "".equals(itemID)) {
                throw new OZRepositoryException("ERROR : Item ID :" + itemID);
            } else {
                // Rejects "../" and "..\\" sequences before resolving the path under itemRootDir.
                if (itemID.indexOf("../") >= 0 || itemID.indexOf("..\\") >= 0) {
                    throw new OZRepositoryException("ERROR : Item file name is not exists :" + itemID);
                }
                File iterFile = new File(itemRootDir, itemID);
                if (iterFile.exists()) {
                    OZItemInfoImpl itemInfo = new OZItemInfoImpl();

                    // The category id and name come from the file's parent directory, converted
                    // through the file store relative to itemRootDir.
                    itemInfo.setCategoryID(this.fileStore.toItemPath(itemRootDir, iterFile.getParentFile()));
                    itemInfo.setCategoryName(this.fileStore.toItemName(iterFile.getParentFile()));
                    // The item is reported as checked out by the calling user and as not
                    // deletable, with empty description, comment and creator fields.
                    itemInfo.setCheckOut(true);
                    itemInfo.setCheckOutLocalPath("");
                    itemInfo.setCheckOutUser(user.toString());
                    itemInfo.setComment("");
                    itemInfo.setComment("");
                    itemInfo.setCreateUserID("");
                    itemInfo.setCreateUserName("");

                    itemInfo.setDeletable(false);
                    itemInfo.setDesc("");
                    itemInfo.setItemID(this.fileStore.toItemPath(itemRootDir, iterFile));
                    itemInfo.setItemName(this.fileStore.toItemName(iterFile));
                    // Bare stand-alone servers grant permission 7; otherwise a restricted user
                    // gets 3.
                    if (OZServer.isBareStandAlone) {
                        itemInfo.setPerm(7);
                    } else if (RdbSupport.isRestrictedUser(user.toString())) {
                        itemInfo.setPerm(3);
                    } else {
                        itemInfo.setPerm(7);
                    }


                    // Update time and size come from the file system rather than from oz_item.
                    itemInfo.setUpdateTime(iterFile.lastModified());
                    itemInfo.setSize(iterFile.length());
                    return itemInfo;
                } else {
                    throw new OZRepositoryException("ERROR : Item file name is not exists :" + itemID);
                }
            }
		} else {
            return this.getItemInfo(user, itemID);
        }
    }
}
