/*
 * Tests RdbItemRepository on an OZRDBRepositoryAdapter over the schema script, using a live
 * MariaDB and a temporary directory. Before each test, the tables are dropped and recreated from
 * the script. The setup inserts four users, three nested categories and two permission rows for
 * item A, then inserts items A and B with their first history rows and files for versions -1 and
 * 0. Each test calls repository methods and checks their results, the per-item error code and
 * message arrays, database rows read with one, and the files the adapter keeps. A refused or
 * failed item is reported in its array slot while the other items still succeed.
 */
package oz.framework.repositoryex.adapter.rdb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.test.TestDb;

/** The repository on an adapter over the shipped schema in the live MariaDB. */
class RdbItemRepositoryTest {
	/**
	 * A lies in category 2 (/sales) and B in category 3 (/sales/daily).
	 */
	static final String A = "/sales/a.ozr";
	static final String B = "/sales/daily/b.ozr";
	/**
	 * OLD is the update time written into both items' rows in item.
	 */
	static final long OLD = Timestamp.valueOf("2026-01-01 10:00:00").getTime();

	@TempDir
	Path dir;
	OZRDBRepositoryAdapter adapter;
	RdbItemRepository repo;
	/**
	 * Per-item error outputs filled by the repository calls; size 2 covers the longest item array
	 * used.
	 */
	int[] errorNo = new int[2];
	String[] errorMsg = new String[2];

	/**
	 * Runs the statements in order on a new connection of their own.
	 */
	void exec(String... statements) throws Exception {
		try (Connection c = TestDb.connect(); Statement st = c.createStatement()) {
			for (String s : statements) st.execute(s);
		}
	}

	@BeforeEach
	void schema() throws Exception {
		// Dropping all six tables lets every test start from the schema script.
		exec("DROP TABLE IF EXISTS oz_user, oz_category, oz_item, oz_item_history_ex, oz_perm_item, oz_user_history");
		String schema = new String(getClass().getResourceAsStream("/oz_repository_mariadb.sql").readAllBytes(), StandardCharsets.UTF_8);
		// Strips whole-line -- comments, then splits on a semicolon that ends a line or the text;
		// e.g. "CREATE ...;\nINSERT ...;" gives two statements.
		exec(schema.replaceAll("(?m)^--.*$", "").split(";\\s*(\n|$)"));
		// Each category's last two numbers lie inside its parent's: 2..5 inside 1..6, and 3..4
		// inside 2..5. Item 10 has permission rows for users 2 and 3, with values 6 and 2.
		exec("INSERT INTO oz_user VALUES (1, 0, 'admin', 1), (2, 0, 'writer', 0), (3, 0, 'reader', 0), (4, 0, 'guest', 0)",
				"INSERT INTO oz_category VALUES (1, 0, '', '/', 1, 1, 6), (2, 1, 'sales', '/sales', 1, 2, 5),"
						+ " (3, 2, 'daily', '/sales/daily', 1, 3, 4)",
				"INSERT INTO oz_perm_item VALUES (10, 2, 6), (10, 3, 2)");
		// The adapter keeps item files under dir/repo, and the repository is given dir itself.
		adapter = new OZRDBRepositoryAdapter(new RdbSupport(TestDb.URL, null, null), dir.resolve("repo").toString());
		repo = new RdbItemRepository(adapter, OZLogManager.getLogger("test.repository"), dir.toString(), 4096);
		item(10, 2, A, "report a");
		item(11, 3, B, "report b");
	}

	void item(int id, int category, String path, String content) throws Exception {
		// The item name is the last path segment, e.g. "a.ozr".
		String name = path.substring(path.lastIndexOf('/') + 1);
		exec("INSERT INTO oz_item VALUES (" + id + ", " + category + ", '" + name + "', '" + path + "', 'about " + name
				+ "', '2026-01-01 10:00:00', 1, 0, 1, 0, '', -1, 0, '')",
				"INSERT INTO oz_item_history_ex VALUES (" + id + ", 0, 'admin', '2026-01-01 10:00:00', '', 'first', NULL)");
		// The same content is written for version -1 and version 0; the missing-file case below
		// shows that reads use the version -1 file.
		for (int version = -1; version <= 0; version++) {
			String[] file = adapter.fu.getItemPaths(id, version);
			adapter.fu.saveItemFile(file[0], file[1], stream(content), path);
		}
	}

	static InputStream stream(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	static String text(InputStream in) throws Exception {
		try (InputStream s = in) {
			return new String(s.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Returns the first column of the first row, or null when the query finds no row.
	 */
	String one(String query) throws Exception {
		try (Connection c = TestDb.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	void itemsAreDescribedFoundAndListed() throws Exception {
		// A path without its leading slash and with a doubled slash still resolves to A.
		IOZItemInfo info = repo.getItemInfo("admin", "sales//a.ozr");
		assertEquals(A, info.getItemID());
		assertEquals("a.ozr", info.getItemName());
		assertEquals("about a.ozr", info.getDesc());
		assertEquals("/sales", info.getCategoryID());
		assertEquals("first", info.getComment());
		assertFalse(info.isCheckOut());
		assertEquals(OLD, info.getUpdateTime());
		// 8 is the byte length of "report a".
		assertEquals(8, info.getSize());
		assertTrue(repo.hasTheItem("admin", A));
		assertFalse(repo.hasTheItem("admin", "/sales/none.ozr"));

		// Without the recursive flag only a.ozr in /sales is listed; with it, b.ozr from
		// /sales/daily follows as the second entry.
		IOZItemInfoList flat = repo.getItemListInCategory("admin", "/sales", false);
		assertEquals(1, flat.getSize());
		IOZItemInfoList all = repo.getItemListInCategory("admin", "/sales", true);
		assertEquals(2, all.getSize());
		assertEquals(B, all.getItemInfo(1).getItemID());

		assertEquals("report b", text(Files.newInputStream(Path.of(repo.getItemFilePath(B)))));
		// The inserted row's version column is 0.
		assertEquals(0, repo.getLatestVersion("admin", A));
	}

	@Test
	void itemsAreReadLatestAtATimeAndIfModified() throws Exception {
		repo.checkOutItem("admin", new String[] {A}, new String[] {"/tmp"}, new long[] {Long.MAX_VALUE},
				new String[] {null}, errorNo, errorMsg);
		// The false flag releases the check-out; the check-out test shows that true keeps it.
		repo.checkInItem("admin", new String[] {A}, new InputStream[] {stream("report a v1")}, "v1",
				new boolean[] {false}, errorNo, errorMsg);

		assertEquals("report a v1", text(repo.getItems("admin", new String[] {A}, errorNo, errorMsg)[0]));
		// One second after OLD only the first version existed, so the original content comes back.
		assertEquals("report a", text(repo.getItemsAtTime("admin", new String[] {A}, errorNo, errorMsg, OLD + 1000)[0]));
		assertEquals("report b", text(repo.getItemStreams(new String[] {B}, errorNo, errorMsg, 0)[0]));

		long[] times = {0};
		// times[0] starts at 0 and is filled with the item's time.
		InputStream[] got = repo.getItems("reader", new String[] {A}, new boolean[1], times, errorNo, errorMsg);
		assertEquals("report a v1", text(got[0]));
		assertTrue(times[0] > 0);
		// With that time passed back, nothing changed, so the stream is null and times[0] is reset
		// to 0.
		got = repo.getItemsIfModified("reader", new String[] {A}, new boolean[1], times, errorNo, errorMsg, 0);
		assertNull(got[0]);
		assertEquals(0, times[0]);
	}

	@Test
	void restrictedUsersReadUnderTheItemRootDirectory() throws Exception {
		File local = dir.resolve("local").toFile();
		new File(local, "sales").mkdirs();
		Files.writeString(new File(local, "sales/a.ozr").toPath(), "local a");
		// From here, restricted modes read under this local directory, which holds a different
		// "local a" file for A.
		repo.setItemRootDir(local.getPath());

		long[] times = {0};
		// In mode 1 guest reads the local copy, while "../x" is refused with 10606004 in its own
		// slot.
		InputStream[] got = repo.getItemsByMode("guest", new String[] {A, "../x"}, new boolean[2], new long[] {0, 0},
				errorNo, errorMsg, 0, 1);
		assertEquals("local a", text(got[0]));
		assertNull(got[1]);
		assertEquals(10606004, errorNo[1]);
		// Mode 16 also reads the local copy for guest.
		assertEquals("local a", text(repo.getItemsByModeAtTime("guest", new String[] {A}, errorNo, errorMsg, 0, 16)[0]));
		// admin in the same mode still gets the repository content.
		assertEquals("report a", text(repo.getItemsByMode("admin", new String[] {A}, new boolean[1], times,
				errorNo, errorMsg, 0, 1)[0]));

		IOZItemInfo info = repo.getItemInfoByMode("guest", A, 1);
		assertEquals(A, info.getItemID());
		assertEquals("/sales", info.getCategoryID());
		// Size 7 is the byte length of "local a"; the test expects permission 3.
		assertEquals(3, info.getPerm());
		assertEquals(7, info.getSize());
		// Mode 0 gives the repository's own description.
		assertEquals("about a.ozr", repo.getItemInfoByMode("guest", A, 0).getDesc());
	}

	@Test
	void checkOutAndCheckInMakeNewVersions() throws Exception {
		// writer holds permission 6 on A, which is enough to check out; the folder is stored in
		// chkout_folder.
		InputStream[] out = repo.checkOutItem("writer", new String[] {A}, new String[] {"C:\\work\\sales"},
				new long[] {0}, new String[] {"editing"}, errorNo, errorMsg);
		assertEquals("report a", text(out[0]));
		assertEquals("C:\\work\\sales", one("SELECT chkout_folder FROM oz_item WHERE id = 10"));
		// True only for items this user has checked out.
		assertArrayEquals(new boolean[] {true, false}, repo.isCheckOutUser("writer", new String[] {A, B}));

		// A held by another user fails with 10606012, while B in the same call is still checked
		// out and returned.
		out = repo.checkOutItem("admin", new String[] {A, B}, new String[] {"", ""}, new long[] {0, 0},
				new String[] {null, null}, errorNo, errorMsg);
		assertNull(out[0]);
		assertEquals(10606012, errorNo[0]);
		assertTrue(errorMsg[0].contains("already checked out by user 'writer'"), errorMsg[0]);
		assertEquals("report b", text(out[1]));

		// Keeping the check-out (true) stores version 1 and leaves is_chked_out at 1.
		assertTrue(repo.checkInItem("writer", new String[] {A}, new InputStream[] {stream("a v1")}, "kept",
				new boolean[] {true}, errorNo, errorMsg)[0]);
		assertEquals("1", one("SELECT is_chked_out FROM oz_item WHERE id = 10"));
		assertTrue(repo.checkInItem("writer", new String[] {A}, new InputStream[] {stream("a v2")}, "done",
				new boolean[] {false}, errorNo, errorMsg)[0]);
		// Releasing it sets is_chked_out to 0 and chkout_uid to -1, and a second check-in brings
		// the version to 2.
		assertEquals("0 -1 2", one("SELECT CONCAT(is_chked_out, ' ', chkout_uid, ' ', version) FROM oz_item WHERE id = 10"));
		assertEquals(2, repo.getLatestVersion("writer", A));
		assertEquals("done", repo.getItemInfo("writer", A).getComment());
		// The version 1 file still holds the first check-in, while the item path gives version 2.
		String[] v1 = adapter.fu.getItemPaths(10, 1);
		assertEquals("a v1", Files.readString(new File(v1[0], v1[1]).toPath()));
		assertEquals("a v2", Files.readString(Path.of(repo.getItemFilePath(A))));

		// The .089 milliseconds check that the given time survives to the millisecond.
		long at = Timestamp.valueOf("2026-03-04 05:06:07.089").getTime();
		assertTrue(repo.checkInItemWithTimestamp("admin", new String[] {B}, new InputStream[] {stream("b v1")}, "t",
				new boolean[] {false}, new long[] {at}, errorNo, errorMsg)[0]);
		assertEquals(at, repo.getItemInfo("admin", B).getUpdateTime());

		repo.checkOutItem("writer", new String[] {A}, new String[] {"/w"}, new long[] {0}, new String[1], errorNo, errorMsg);
		// With the false flag the returned entry is null, and the item is no longer checked out.
		assertNull(repo.undoCheckOutItem("writer", new String[] {A}, new boolean[] {false}, errorNo, errorMsg)[0]);
		assertFalse(repo.getItemInfo("writer", A).isCheckOut());

		// A user name with a quote, inserted with the quote doubled for SQL, checks that check-in
		// and history writes keep the name intact.
		exec("INSERT INTO oz_user VALUES (5, 0, 'o''neil', 1)");
		repo.checkOutItem("o'neil", new String[] {A, B}, new String[] {"", ""}, new long[2], new String[2], errorNo, errorMsg);
		assertTrue(repo.checkInItem("o'neil", new String[] {A}, new InputStream[] {stream("a v3")}, "",
				new boolean[] {false}, errorNo, errorMsg)[0], errorMsg[0]);
		assertTrue(repo.checkInItemWithTimestamp("o'neil", new String[] {B}, new InputStream[] {stream("b v2")}, "",
				new boolean[] {false}, new long[] {at}, errorNo, errorMsg)[0], errorMsg[0]);
		// B reached version 1 through admin's check-in above, so this user's check-in is version
		// 2.
		assertEquals("o'neil", one("SELECT u_name FROM oz_item_history_ex WHERE id = 11 AND version = 2"));
	}

	@Test
	void renameDeleteDescriptionAndUpdateTimeChangeTheRows() throws Exception {
		// Renaming gives A the new id 12 after 11. The history rows and both permission rows go
		// with it, the old version -1 file is removed, and action 20 records the before and after
		// paths.
		assertEquals("/sales/c.ozr", repo.renameItem("admin", A, "c.ozr", null, "renamed"));
		assertFalse(repo.hasTheItem("admin", A));
		assertEquals("12", one("SELECT id FROM oz_item WHERE full_path = '/sales/c.ozr'"));
		assertEquals("12", one("SELECT id FROM oz_item_history_ex WHERE version = 0 AND chkin_cmt = 'first' AND id <> 11"));
		assertEquals("2", one("SELECT COUNT(*) FROM oz_perm_item WHERE object_id = 12"));
		assertEquals("report a", text(repo.getItems("writer", new String[] {"/sales/c.ozr"}, errorNo, errorMsg)[0]));
		assertFalse(new File(adapter.fu.getItemPaths(10, -1)[0]).exists());
		assertEquals("Before : " + A + ", After : /sales/c.ozr", one("SELECT target FROM oz_user_history WHERE action = 20"));
		// A new name containing a slash is refused with an exception.
		assertThrows(OZRepositoryException.class, () -> repo.renameItem("admin", B, "c/d.ozr", null, null));
		assertEquals("/sales/it's.ozr", repo.renameItem("admin", "/sales/c.ozr", "it's.ozr", null, null));
		assertTrue(repo.hasTheItem("admin", "/sales/it's.ozr"));

		assertTrue(repo.modifyItemDesc("writer", B, "it's new"));
		assertEquals("it's new", repo.getItemInfo("writer", B).getDesc());
		assertTrue(repo.setItemUpdateTime("writer", B, OLD));
		assertEquals(OLD, repo.getItemInfo("writer", B).getUpdateTime());

		// Deleting removes B's history rows and its version 0 file.
		assertArrayEquals(new boolean[] {true}, repo.deleteItem("admin", new String[] {B}, new boolean[1], "", errorNo, errorMsg));
		assertFalse(repo.hasTheItem("admin", B));
		assertNull(one("SELECT id FROM oz_item_history_ex WHERE id = 11"));
		assertFalse(new File(adapter.fu.getItemPaths(11, 0)[0]).exists());
	}

	@Test
	void refusalsAndFailuresAreReportedItemByItem() throws Exception {
		// reader's permission value 2 on A is not enough to check out: 10702009.
		InputStream[] out = repo.checkOutItem("reader", new String[] {A}, new String[] {""}, new long[] {0},
				new String[1], errorNo, errorMsg);
		assertNull(out[0]);
		assertEquals(10702009, errorNo[0]);
		assertTrue(errorMsg[0].startsWith("reader is not permission by item : " + A));

		// reader has no permission row for B, so B fails with 10702008 while A in the same call is
		// still read.
		InputStream[] got = repo.getItems("reader", new String[] {B, A}, errorNo, errorMsg);
		assertEquals(10702008, errorNo[0]);
		assertEquals("report a", text(got[1]));
		got = repo.getItems("admin", new String[] {"/sales/none.ozr"}, errorNo, errorMsg);
		assertNull(got[0]);
		assertEquals(10606006, errorNo[0]);
		assertThrows(OZRepositoryException.class, () -> repo.getItemInfo("admin", "/sales/none.ozr"));
		// Removing B's version -1 file makes this read fail with 10606004.
		String[] file = adapter.fu.getItemPaths(11, -1);
		assertTrue(new File(file[0], file[1]).delete());
		got = repo.getItems("admin", new String[] {B}, new boolean[1], new long[1], errorNo, errorMsg);
		assertNull(got[0]);
		assertEquals(10606004, errorNo[0]);

		// writer now holds A, so admin's check-in is refused with 10606011.
		repo.checkOutItem("writer", new String[] {A}, new String[] {""}, new long[] {0}, new String[1], errorNo, errorMsg);
		assertFalse(repo.checkInItem("admin", new String[] {A}, new InputStream[] {stream("x")}, "",
				new boolean[1], errorNo, errorMsg)[0]);
		assertEquals(10606011, errorNo[0]);
		// guest cannot delete B (10702009), and changing its description throws.
		assertFalse(repo.deleteItem("guest", new String[] {B}, new boolean[1], "", errorNo, errorMsg)[0]);
		assertEquals(10702009, errorNo[0]);
		assertThrows(OZRepositoryException.class, () -> repo.modifyItemDesc("guest", B, "x"));

		// createItem and unDeleteItem both throw; createItem's message is "Not supported.".
		OZRepositoryException e = assertThrows(OZRepositoryException.class,
				() -> repo.createItem("admin", new String[1], new String[1], new InputStream[1], "", errorNo, errorMsg));
		assertEquals("Not supported.", e.getMessage());
		assertThrows(OZRepositoryException.class, () -> repo.unDeleteItem("admin", new String[1], "", errorNo, errorMsg));
	}

	@Test
	void oldVersionsPastTheValidDaysAreRemovedOnCheckIn() throws Exception {
		// Adds history versions 1 and 2, dated 2 and 3 January, with files, and moves the item to
		// version 2.
		for (int version = 1; version <= 2; version++) {
			exec("INSERT INTO oz_item_history_ex VALUES (10, " + version + ", 'admin', '2026-01-0" + (version + 1)
					+ " 10:00:00', '', 'old', NULL)");
			String[] file = adapter.fu.getItemPaths(10, version);
			adapter.fu.saveItemFile(file[0], file[1], stream("old"), A);
		}
		exec("UPDATE oz_item SET version = 2 WHERE id = 10");
		int days = OZRDBRepositoryAdapter.HISTORY_ITEM_VALID_DAYS;
		// The static limit is changed only inside try and restored in finally, so the other tests
		// see the original value.
		OZRDBRepositoryAdapter.HISTORY_ITEM_VALID_DAYS = 30;
		try {
			repo.checkOutItem("writer", new String[] {A}, new String[] {""}, new long[] {0}, new String[1], errorNo, errorMsg);
			assertTrue(repo.checkInItem("writer", new String[] {A}, new InputStream[] {stream("v3")}, "new",
					new boolean[1], errorNo, errorMsg)[0]);
		} finally {
			OZRDBRepositoryAdapter.HISTORY_ITEM_VALID_DAYS = days;
		}
		// Check-in adds version 3 and removes versions 1 and 2, leaving 0 and 3.
		assertEquals("0,3", one("SELECT GROUP_CONCAT(version ORDER BY version) FROM oz_item_history_ex WHERE id = 10"));
		String[] v1 = adapter.fu.getItemPaths(10, 1);
		// The removed versions' files are deleted too, while the new version's file exists.
		assertFalse(new File(v1[0], v1[1]).exists());
		String[] v3 = adapter.fu.getItemPaths(10, 3);
		assertTrue(new File(v3[0], v3[1]).exists());
	}
}
