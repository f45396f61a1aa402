/*
 * Holds a client entry's hidden flag and its named values; getValue gives null for any name that
 * is not set.
 */
package oz.system2;

import java.util.Properties;

/**
 * 라이선스의 클라이언트 항목.
 */
public class ClientInfo {
	public boolean hidden = false;
	private Properties values = new Properties();

	public String getValue(String name) {
		return values.getProperty(name);
	}
}
