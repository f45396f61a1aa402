/*
 * Maps repository item ids to files under basePath/items, and copies, moves and deletes them. Each
 * item gets the folder items/(id/1000)/id, so id 12345 lives in items/12/12345, as 12345.item for
 * the current copy and 12345.<version> for older ones. Moves prune folders that become empty,
 * stopping at the items folder itself.
 */
package oz.framework.repositoryex.adapter.rdb;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import oz.framework.repositoryex.OZRepositoryException;

/**
 * 아이템 파일: basePath/items/(id/1000)/id 폴더에 버전마다 id.버전, 현재 사본은 id.item.
 */
public class RdbItemFiles {
	private File root;

	public RdbItemFiles(String basePath) {
		root = new File(basePath, "items");
	}

	/**
	 * 폴더와 파일 이름. version -1 은 현재 사본.
	 */
	public String[] getItemPaths(int id, int version) {
		String folder = new File(new File(root, String.valueOf(id / 1000)), String.valueOf(id)).getPath();
		return new String[] {folder, version < 0 ? id + ".item" : id + "." + version};
	}

	public InputStream openItemStream(String path) throws OZRepositoryException {
		try {
			return new BufferedInputStream(new FileInputStream(path));
		} catch (FileNotFoundException e) {
			// A missing file is reported as OZRepositoryException code 10606004, with the path.
			throw new OZRepositoryException(10606004, "File Not Found : " + path);
		}
	}

	public void saveItemFile(String folder, String fileName, InputStream data, String fullPath) throws IOException {
		// mkdirs creates the whole id folder chain, and any existing copy is then replaced.
		new File(folder).mkdirs();
		Files.copy(data, new File(folder, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public void copyItemFile(String from, String to) throws IOException {
		new File(to).getParentFile().mkdirs();
		Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * 있는 파일만 옮기고, 비게 된 폴더는 지운다.
	 */
	public void renameItemFiles(String from, String to, int itemType) throws IOException {
		File source = new File(from);
		if (!source.exists()) return;
		new File(to).getParentFile().mkdirs();
		Files.move(source.toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
		cleanEmptyDir(source.getParentFile());
	}

	public void deleteVersion(int id, int fromVersion, int toVersion) {
		// Both bounds are inclusive. Missing files are passed over, because the false result of
		// delete is ignored.
		for (int version = fromVersion; version <= toVersion; version++) {
			String[] path = getItemPaths(id, version);
			new File(path[0], path[1]).delete();
		}
	}

	/**
	 * dir 와 그 위의 빈 폴더들을 items 폴더까지 지운다.
	 */
	public void cleanEmptyDir(File dir) {
		while (dir != null && !dir.equals(root)) {
			String[] files = dir.list();
			// Stops at the first folder that still has entries or fails to delete. A folder that
			// can't be listed is passed over without a delete, and the climb continues.
			if (files != null && (files.length > 0 || !dir.delete())) return;
			dir = dir.getParentFile();
		}
	}
}
