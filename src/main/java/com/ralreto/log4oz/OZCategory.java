/*
 * Named logger that appends each message as one timestamped line, followed by any stack trace, to
 * the log manager's file appender path. All six level methods funnel into write.
 */
package com.ralreto.log4oz;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import oz.server.ResourceManager;

/**
 * 이름이 붙은 로거. 로그 매니저의 파일 appender 파일에 한 줄씩 덧붙인다.
 */
public class OZCategory implements OZLog {
	private String name;
	private File file;

	public OZCategory(String name) {
		this.name = name;
		this.file = new File(ResourceManager.getInstance().getLogManager().getFileAppenderFileName()).getAbsoluteFile();
		// Creates missing parent folders so that the first append can open the file.
		file.getParentFile().mkdirs();
	}

	public void debug(String message) { write("DEBUG", message, null); }
	public void debug(String message, Throwable t) { write("DEBUG", message, t); }
	public void warn(String message) { write("WARN", message, null); }
	public void warn(String message, Throwable t) { write("WARN", message, t); }
	public void error(String message) { write("ERROR", message, null); }
	public void error(String message, Throwable t) { write("ERROR", message, t); }

	private void write(String level, String message, Throwable t) {
		// The class-level lock serialises writes from every instance, since they all share one
		// file.
		synchronized (OZCategory.class) {
			try (PrintWriter pw = new PrintWriter(new FileWriter(file, true))) {
				pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
						+ " " + level + " [" + name + "] " + message);
				if (t != null) t.printStackTrace(pw);
			} catch (IOException e) {
				// If the file can't be opened, the line goes to standard error without a timestamp
				// or stack trace.
				System.err.println(level + " [" + name + "] " + message);
			}
		}
	}
}
