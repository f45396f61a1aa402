/*
 * Holds the log file path that loggers append to, and builds named loggers through
 * SystemInfoLogger.
 */
package oz.framework.log;

import com.ralreto.log4oz.OZLog;

import oz.util.SystemInfoLogger;

/**
 * 로거를 만들고, 로그가 덧붙여지는 파일 이름을 가진다.
 */
public class OZLogManager {
	private String fileAppenderFileName;

	public OZLogManager(String fileAppenderFileName) {
		this.fileAppenderFileName = fileAppenderFileName;
	}

	public String getFileAppenderFileName() {
		return fileAppenderFileName;
	}

	public static OZLog getLogger(String name) {
		try {
			return (OZLog) SystemInfoLogger.createCategory(name);
		} catch (Throwable t) {
			// Any failure, including a result that is not an OZLog, becomes an
			// IllegalStateException that names the logger.
			throw new IllegalStateException("can't create logger " + name + " : " + t);
		}
	}
}
