/*
 * Read-only view of one repository item. makeItemInfoList fills it from an oz_item row, with the
 * item's full path as getItemID and the file's byte length as getSize.
 */
package oz.framework.repositoryex.info;

/**
 * 아이템 정보.
 */
public interface IOZItemInfo {
	public String getCategoryID();
	public String getCategoryName();
	public boolean isCheckOut();
	public String getCheckOutLocalPath();
	public String getCheckOutUser();
	public String getComment();
	public String getCreateUserID();
	public String getCreateUserName();
	public boolean isDeletable();
	public String getDesc();
	public String getItemID();
	public String getItemName();
	public int getPerm();
	public long getUpdateTime();
	public long getSize();
}
