/*
 * Repository failure with a message and an optional numeric error code, which stays 0 when the
 * one-argument constructor is used.
 */
package oz.framework.repositoryex;

/**
 * 리포지토리 작업의 실패. 오류 번호가 없으면 0.
 */
public class OZRepositoryException extends Exception {
	private int errorCode = 0;

	public OZRepositoryException(String message) {
		super(message);
	}

	public OZRepositoryException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
