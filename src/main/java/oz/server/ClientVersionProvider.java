package oz.server;

import oz.system2.ClientVersions;

/**
 * 서버 설정의 등록된 클라이언트 버전을 준다.
 */
public class ClientVersionProvider {
	public static ClientVersions getClientVersions() {
		return new ClientVersions(ResourceManager.getInstance().getProperties());
	}
}
