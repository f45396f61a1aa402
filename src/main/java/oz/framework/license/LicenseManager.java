package oz.framework.license;

import oz.system2.ClientInfo;

/**
 * 라이선스 관리자. 이 빌드에는 라이선스가 없으므로 라이선스된 클라이언트도 없다.
 */
public class LicenseManager {
	public static ClientInfo[] getClients() {
		return new ClientInfo[0];
	}
}
