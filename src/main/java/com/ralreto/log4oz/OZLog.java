package com.ralreto.log4oz;

/**
 * 서버 로거 인터페이스. 호출되는 로그 메소드만 가진다.
 */
public interface OZLog {
	public void debug(String message);
	public void debug(String message, Throwable t);
	public void warn(String message);
	public void warn(String message, Throwable t);
	public void error(String message);
	public void error(String message, Throwable t);
}
