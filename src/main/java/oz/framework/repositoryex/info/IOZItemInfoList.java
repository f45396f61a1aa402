/*
 * Indexed read access to item infos, with valid indexes 0 to getSize()-1.
 */
package oz.framework.repositoryex.info;

/**
 * 아이템 정보 목록.
 */
public interface IOZItemInfoList {
	public int getSize();

	public IOZItemInfo getItemInfo(int index);
}
