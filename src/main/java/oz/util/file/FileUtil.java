package oz.util.file;

/**
 * 경로 도구.
 */
public class FileUtil {
	/**
	 * 역슬래시를 / 로 바꾸고 겹친 / 를 하나로 줄인다. 예: "\\a//b" 는 "/a/b".
	 */
	public static String normalizePath(String path) {
		path = path.replace('\\', '/');
		while (path.indexOf("//") >= 0) {
			path = path.replace("//", "/");
		}
		return path;
	}
}
