package oz.framework.repositoryex.adapter.local;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 로컬 디렉토리의 아이템 파일.
 */
public class LocalFileStore {
	private String basePath;

	public LocalFileStore(String basePath) {
		this.basePath = basePath;
	}

	/**
	 * rootDir 아래의 file 경로를 / 로 시작하는 아이템 경로로. 예: root/a/b.ozr 는 "/a/b.ozr", root 는 "/".
	 */
	public String toItemPath(String rootDir, File file) {
		String root = new File(rootDir).getAbsolutePath();
		String path = file.getAbsolutePath();
		if (path.startsWith(root)) path = path.substring(root.length());
		path = path.replace(File.separatorChar, '/');
		return path.startsWith("/") ? path : "/" + path;
	}

	public String toItemName(File file) {
		return file.getName();
	}

	/**
	 * 파일이 바뀌었는지 알아보는 도장: 마지막 수정 시간. 파일이 없으면 FileNotFoundException.
	 */
	public static long fileStamp(File file) throws FileNotFoundException {
		if (!file.exists()) throw new FileNotFoundException(file.getAbsolutePath());
		return file.lastModified();
	}
}
