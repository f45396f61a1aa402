/*
 * Ordered list of item infos, kept in insertion order in a synchronized Vector. getItemInfo throws
 * for an index outside 0 to getSize()-1.
 */
package oz.framework.repositoryex.adapter.impl;

import java.util.Vector;

import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;

/**
 * 아이템 정보 목록.
 */
public class OZItemInfoListImpl implements IOZItemInfoList {
	private Vector items = new Vector();

	public void addItemInfo(IOZItemInfo info) {
		items.add(info);
	}

	public int getSize() {
		return items.size();
	}

	public IOZItemInfo getItemInfo(int index) {
		return (IOZItemInfo) items.get(index);
	}
}
