package oz.framework.repositoryex.adapter.local;

import java.util.Arrays;

import oz.server.ResourceManager;

/**
 * 덮어쓸 수 없는 시스템 파일 이름들 (설정의 repository.protected.files).
 */
public class ProtectedFileList {
	public boolean isProtected(String name) {
		return Arrays.asList(ResourceManager.getInstance().getList("repository.protected.files")).contains(name);
	}
}
