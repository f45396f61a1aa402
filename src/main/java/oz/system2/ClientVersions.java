/*
 * Reads the registered iOS, Android and WinRT client versions from the given properties; each
 * getter returns an empty string when its key is absent.
 */
package oz.system2;

import java.util.Properties;

/**
 * 등록된 클라이언트 버전.
 */
public class ClientVersions {
	private Properties properties;

	public ClientVersions(Properties properties) {
		// The caller's object is kept, not copied, so later changes to it show in the getters.
		this.properties = properties;
	}

	public String getIosVersion() { return properties.getProperty("client.version.ios", ""); }
	public String getAndroidVersion() { return properties.getProperty("client.version.android", ""); }
	public String getWinrtVersion() { return properties.getProperty("client.version.winrt", ""); }
}
