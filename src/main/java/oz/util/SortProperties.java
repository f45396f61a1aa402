/*
 * A Hashtable with Properties-style accessors, where only String values count as properties. It
 * can load entries from a properties stream and lists its keys in natural sort order.
 */
package oz.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * 이름 순으로 정렬된 이름 목록을 주는 속성 테이블.
 */
public class SortProperties extends Hashtable {
	public String getProperty(String key) {
		Object value = get(key);
		// A value that is not a String is treated as absent.
		return value instanceof String ? (String) value : null;
	}

	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	public Object setProperty(String key, String value) {
		return put(key, value);
	}

	public void load(InputStream in) throws IOException {
		Properties p = new Properties();
		p.load(in);
		// Loaded entries replace values under the same keys; other existing keys stay.
		putAll(p);
	}

	/**
	 * 정렬된 이름 목록.
	 */
	public Vector propertyNames() {
		Vector names = new Vector(keySet());
		// Uses natural ordering, so all keys must be mutually comparable, e.g. all Strings; mixed
		// key types throw ClassCastException.
		Collections.sort(names);
		return names;
	}
}
