/*
 * Looks up per-vendor settings in the given properties. A vendor supports functions only when
 * vendor.<name>.supportfunction is "true", in any letter case.
 */
package oz.framework.db;

import java.util.Properties;

/**
 * DB 벤더별 설정. vendor.이름.supportfunction 값을 읽는다.
 */
public class OZDBConfigManager {
	private Properties properties;

	public OZDBConfigManager(Properties properties) {
		this.properties = properties;
	}

	public Vendor getVendor(String vendorName) {
		// A missing key reads as null, which gives false.
		return new Vendor("true".equalsIgnoreCase(properties.getProperty("vendor." + vendorName + ".supportfunction")));
	}

	public static class Vendor {
		private boolean supportfunction;

		Vendor(boolean supportfunction) {
			this.supportfunction = supportfunction;
		}

		public boolean getSupportfunction() {
			return supportfunction;
		}
	}
}
