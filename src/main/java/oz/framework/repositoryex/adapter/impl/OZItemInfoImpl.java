/*
 * Mutable holder for one repository item's details, filled through setters and read through the
 * IOZItemInfo getters. Fields start as null, false or 0 until they are set.
 */
package oz.framework.repositoryex.adapter.impl;

import oz.framework.repositoryex.info.IOZItemInfo;

/**
 * 아이템 정보.
 */
public class OZItemInfoImpl implements IOZItemInfo {
	/**
	 * When makeItemInfoList fills it, this holds the category's full path rather than a numeric
	 * key.
	 */
	private String categoryID;
	private String categoryName;
	/**
	 * makeItemInfoList sets this true when the row's is_chked_out value is above zero.
	 */
	private boolean checkOut;
	private String checkOutLocalPath;
	private String checkOutUser;
	private String comment;
	/**
	 * makeItemInfoList sets this from the row's u_id column.
	 */
	private String createUserID;
	private String createUserName;
	private boolean deletable;
	private String desc;
	/**
	 * The item's full path as stored in oz_item.full_path, used as its identifier.
	 */
	private String itemID;
	private String itemName;
	/**
	 * Permission bits, of which RdbAuth reads 2 as read and 4 as write.
	 */
	private int perm;
	/**
	 * Milliseconds since the epoch, taken from the row's update_time timestamp.
	 */
	private long updateTime;
	/**
	 * Byte length of the item's current copy on disk. File.length gives 0 when the file is
	 * missing.
	 */
	private long size;

	public String getCategoryID() { return categoryID; }
	public void setCategoryID(String categoryID) { this.categoryID = categoryID; }

	public String getCategoryName() { return categoryName; }
	public void setCategoryName(String categoryName) { this.categoryName = categoryName; }

	public boolean isCheckOut() { return checkOut; }
	public void setCheckOut(boolean checkOut) { this.checkOut = checkOut; }

	public String getCheckOutLocalPath() { return checkOutLocalPath; }
	public void setCheckOutLocalPath(String checkOutLocalPath) { this.checkOutLocalPath = checkOutLocalPath; }

	public String getCheckOutUser() { return checkOutUser; }
	public void setCheckOutUser(String checkOutUser) { this.checkOutUser = checkOutUser; }

	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }

	public String getCreateUserID() { return createUserID; }
	public void setCreateUserID(String createUserID) { this.createUserID = createUserID; }

	public String getCreateUserName() { return createUserName; }
	public void setCreateUserName(String createUserName) { this.createUserName = createUserName; }

	public boolean isDeletable() { return deletable; }
	public void setDeletable(boolean deletable) { this.deletable = deletable; }

	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }

	public String getItemID() { return itemID; }
	public void setItemID(String itemID) { this.itemID = itemID; }

	public String getItemName() { return itemName; }
	public void setItemName(String itemName) { this.itemName = itemName; }

	public int getPerm() { return perm; }
	public void setPerm(int perm) { this.perm = perm; }

	public long getUpdateTime() { return updateTime; }
	public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }

	public long getSize() { return size; }
	public void setSize(long size) { this.size = size; }
}
