/*
 * Tests the static helpers of SystemInfoLogger: writing the system info file only when the
 * properties allow it, appending Base64 lines to ClientList.info beside the server log, telling
 * whether an object's class was loaded from an ojdbc6 or ojdbc7 jar, and building logging
 * categories by class name. JUnit gives each test a fresh temporary directory in dir. The
 * client-list test writes into the real log directory, so it counts lines relative to what is
 * already there.
 */
package oz.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ralreto.log4oz.OZCategory;
import com.ralreto.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.server.ResourceManager;

class SystemInfoLoggerTest {
	@TempDir
	Path dir;

	static final OZLog log = OZLogManager.getLogger("test");

	@Test
	void systemInfoIsWrittenOnlyWhenThePropertiesSaySo() throws Exception {
		Path props = dir.resolve("server.properties");
		String home = dir.resolve("home").toString();
		File info = new File(home + "\\license\\ozsystem.info");

		// With the property false no file is written; a missing properties file, tried next,
		// writes none either.
		Files.writeString(props, "save_system_information=false\n");
		SystemInfoLogger.writeSystemInfo(log, home, props.toString());
		assertFalse(info.exists());

		SystemInfoLogger.writeSystemInfo(log, home, dir.resolve("missing.properties").toString());
		assertFalse(info.exists());

		Files.writeString(props, "save_system_information=true\n");
		SystemInfoLogger.writeSystemInfo(log, home, props.toString());
		List<String> lines = Files.readAllLines(info.toPath());
		assertEquals("OS Name    : " + System.getProperty("os.name"), lines.get(0));
		assertEquals("CPU count  : " + Runtime.getRuntime().availableProcessors(), lines.get(2));
		assertTrue(lines.get(3).startsWith("System IPs : "));
	}

	@Test
	void clientListAppendsOneEncodedLinePerCallBesideTheLog() throws Exception {
		String logFile = ResourceManager.getInstance().getLogManager().getFileAppenderFileName();
		File list = new File(new File(logFile).getAbsoluteFile().getParentFile(), "ClientList.info");
		// The directory may not exist yet, and the list is written in the log file's directory.
		new File(logFile).getAbsoluteFile().getParentFile().mkdirs();
		// The file may hold lines from earlier runs, so the count is compared to its earlier size.
		int before = list.exists() ? Files.readAllLines(list.toPath()).size() : 0;
		SystemInfoLogger.writeClientList();
		SystemInfoLogger.writeClientList();
		List<String> lines = Files.readAllLines(list.toPath());
		assertEquals(before + 2, lines.size());
		String last = lines.get(lines.size() - 1);
		// Each line is Base64 text, so labels such as "Hostname:" do not appear in it.
		assertFalse(last.contains("Hostname:"));
		String plain = new String(Base64.getDecoder().decode(last), StandardCharsets.UTF_8);
		assertTrue(plain.contains("\tCPU count:" + Runtime.getRuntime().availableProcessors() + "\t"), plain);
		assertTrue(plain.endsWith("\tMAX-CLIENT:\tRegistered-Client:IOS-,ANDROID-,WINRT-"), plain);
	}

	/**
	 * Public and static with a default constructor, so probeFrom can build it reflectively from
	 * another class loader.
	 */
	public static class Probe {
	}

	/**
	 * Copies Probe's class bytes into a jar with the given name and loads them through a loader
	 * whose parent is the platform loader, so the class comes from that jar and not from the test
	 * classpath.
	 */
	Object probeFrom(String jarName) throws Exception {
		File jar = dir.resolve(jarName).toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
				InputStream in = Probe.class.getResourceAsStream("SystemInfoLoggerTest$Probe.class")) {
			out.putNextEntry(new ZipEntry("oz/util/SystemInfoLoggerTest$Probe.class"));
			out.write(in.readAllBytes());
		}
		ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, ClassLoader.getPlatformClassLoader());
		return loader.loadClass("oz.util.SystemInfoLoggerTest$Probe").getConstructor().newInstance();
	}

	@Test
	void oracleJarClassIsOnlyAClassServedFromOjdbc6Or7() throws Exception {
		String name = "oz.util.SystemInfoLoggerTest$Probe";
		// The check accepts ojdbc7 and, ignoring case, OJDBC6, but refuses ojdbc8, a class from
		// the test classpath, and a class name that does not match.
		assertTrue(SystemInfoLogger.isOracleJarClass(probeFrom("ojdbc7.jar"), name));
		assertTrue(SystemInfoLogger.isOracleJarClass(probeFrom("OJDBC6.jar"), name));
		assertFalse(SystemInfoLogger.isOracleJarClass(probeFrom("ojdbc8.jar"), name));
		assertFalse(SystemInfoLogger.isOracleJarClass(new Probe(), name));
		assertFalse(SystemInfoLogger.isOracleJarClass(new Probe(), "oracle.jdbc.driver.OracleDriver"));
	}

	@Test
	void categoriesAreBuiltThroughTheLog4ozBranch() throws Throwable {
		Object category = SystemInfoLogger.createCategory("oz70.test");
		assertTrue(category instanceof OZCategory);
		// With the first and third class names not loadable, both calls are expected to build the
		// middle class, here a StringBuffer.
		assertTrue(SystemInfoLogger.createCategoryFor("no.such.V2", "java.lang.StringBuffer", "no.such.Logback") instanceof StringBuffer);
		assertTrue(SystemInfoLogger.createCategoryWithArg("no.such.V2", "java.lang.StringBuffer", "no.such.Logback") instanceof StringBuffer);
	}
}
