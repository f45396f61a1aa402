package com.ralreto.db;

/**
 * 테이블 이름과 타입 코드 (1 테이블, 2 뷰, 4 시스템 테이블 ...).
 */
public class OZTableInfo {
	private String name;
	private int type;

	public OZTableInfo(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
