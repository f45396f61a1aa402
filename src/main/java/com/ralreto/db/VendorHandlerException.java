/*
 * Carries a vendor handler failure message, which getMessage returns from its own field rather
 * than the superclass.
 */
package com.ralreto.db;

import com.ralreto.BaseException;

/**
 * 벤더 핸들러의 조회 실패.
 */
public class VendorHandlerException extends BaseException {
	private String message;

	public VendorHandlerException(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
