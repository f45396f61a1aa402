package com.ralreto.db;

import java.sql.Connection;
import java.util.ArrayList;

import oz.util.OZAttributeList;
import oz.util.StringUtil;

/**
 * 벤더 핸들러의 기반 클래스.
 */
public class OZGeneralHandler {
	/** 프로시져 요청에서 반환값의 damo 타입을 주는 속성 이름 */
	public static final String DAMO_TYPE = "damo.type";

	/**
	 * 이름이 name 인 항목. 없으면 null.
	 */
	protected OZProcedureInfo getOZProcedureInfo(ArrayList procedureInfos, String name) {
		for (int i = 0; i < procedureInfos.size(); i++) {
			OZProcedureInfo info = (OZProcedureInfo) procedureInfos.get(i);
			if (info.getProcedureName().equals(name)) return info;
		}
		return null;
	}

	/**
	 * 요청이 준 반환값의 damo 타입을 각 프로시져 정보에 정한다. 요청이 없거나 값이 없으면 0.
	 */
	protected void getReturnValue(Connection conn, OZAttributeList procedureRequest, ArrayList procedureInfos) {
		int damoType = procedureRequest == null ? 0 : StringUtil.toInt((String) procedureRequest.get(DAMO_TYPE), 0);
		for (int i = 0; i < procedureInfos.size(); i++) {
			((OZProcedureInfo) procedureInfos.get(i)).setDamoType(damoType);
		}
	}
}
