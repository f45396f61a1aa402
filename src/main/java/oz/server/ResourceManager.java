/*
 * Lazily builds one shared object that loads ozserver.properties from the classpath root and
 * derives the security policy, the log manager and the DB config manager from it. The constructor
 * loads the properties first because every later step reads them. It then sets the session keys
 * and an optional data-field converter on the policy object, and builds the log and DB managers
 * from the same properties. getInstance is synchronized, so concurrent first calls still create
 * only one instance.
 */
package oz.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oz.framework.db.OZDBConfigManager;
import oz.framework.log.OZLogManager;
import oz.framework.policy.IUserSecurityDataField;
import oz.framework.policy.SecurityPolicyManagerEx;

/**
 * 서버 설정 파일(ozserver.properties)을 읽어 각 매니저를 제공한다.
 */
public class ResourceManager {
	/**
	 * Null until the first getInstance call creates the single instance.
	 */
	private static ResourceManager instance = null;

	private Properties properties = new Properties();
	private SecurityPolicyManagerEx securityPolicyManagerEx = new SecurityPolicyManagerEx();
	private OZLogManager logManager;
	private OZDBConfigManager dbConfigManager;

	private ResourceManager() {
		try (InputStream in = ResourceManager.class.getResourceAsStream("/ozserver.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("can't read ozserver.properties : " + e.getMessage());
		}
		// Split by getList, so an absent or blank session.keys gives an empty array.
		securityPolicyManagerEx.sessionKeys = getList("session.keys");
		// When the setting is blank or absent, no converter is created and the flag is not set
		// here.
		String converter = properties.getProperty("security.datafield.class", "").trim();
		if (converter.length() > 0) {
			try {
				// The named class needs a public no-argument constructor and must implement
				// IUserSecurityDataField. Any failure, including a failed cast, becomes an
				// IllegalStateException, so a wrong class name stops construction.
				securityPolicyManagerEx.securityDataField = (IUserSecurityDataField) Class.forName(converter).newInstance();
				securityPolicyManagerEx.useSecurityDataField = true;
			} catch (Exception e) {
				throw new IllegalStateException("can't create " + converter + " : " + e);
			}
		}
		// Falls back to logs/oz.log when log.file is not set.
		logManager = new OZLogManager(properties.getProperty("log.file", "logs/oz.log"));
		dbConfigManager = new OZDBConfigManager(properties);
	}

	public static synchronized ResourceManager getInstance() {
		if (instance == null) instance = new ResourceManager();
		return instance;
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * 쉼표로 구분된 설정 값. 비었거나 없으면 빈 배열.
	 */
	public String[] getList(String key) {
		String value = properties.getProperty(key, "").trim();
		// Splits on commas and drops the whitespace around them, e.g. " a , b,c " trims to "a ,
		// b,c" and gives {"a","b","c"}; "a,,b" gives {"a","","b"}.
		return value.length() == 0 ? new String[0] : value.split("\\s*,\\s*");
	}

	public SecurityPolicyManagerEx getSecurityPolicyManagerEx() {
		return securityPolicyManagerEx;
	}

	public OZLogManager getLogManager() {
		return logManager;
	}

	public OZDBConfigManager getOZDBConfigManager() {
		return dbConfigManager;
	}
}
