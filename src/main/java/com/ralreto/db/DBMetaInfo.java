/*
 * Plain holder for database metadata that a handler fills in through setters and callers read back
 * through getters: a map of schema names to table lists, a foreign-key support flag, the current
 * catalog name, the driver's four function-list strings and a list of procedure descriptions.
 * Nothing is computed or validated here. Every getter returns exactly the reference its setter
 * stored, so maps and lists are shared with whoever built them. Fields that are never set stay
 * null, or false for the flag, so readers should expect null for parts a given lookup did not
 * fill; getProcedures, for example, fills only the procedure list.
 */
package com.ralreto.db;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *  DB의 정보를 가져와서 제공하는 클래스
 */
public class DBMetaInfo {
	/**
	 * DB의 전체 schema name과 각 schema별 table 정보를 담고 있는 변수
	 */
	private HashMap _schemas;
	
	/**
	 * 외래키가 지원되면 true로 외래키가 지원되지 않으면 false로 설정되는 값
	 */
	private boolean _crossReference;
	
    /**
     * 현재 Catalog
     */
    private String _currentSchema;

    /**
     * 수학 함수 스트링
     */
    private String _numericFunctions;
    
    /**
     * 문자열 함수 스트링
     */
    private String _stringFunctions;
    
    /**
     * 시스템 함수 스트링
     */
    private String _systemFunctions;
    
    /**
     * 시간 함수 스트링
     */
    private String _timeDateFunctions;
    
    /**
     * 프로시저의 정보를 저장하는 배열 변수
     */
    private ArrayList _procedureInfos;
    

	/**
	 * @return Returns the schemas.
	 */
	public HashMap getSchemas() {
		// The map is raw; getPartialTables fills it with schema names as keys and Vectors of
		// OZTableInfo as values.
		return _schemas;
	}

	/**
	 * @param schemas The schemas to set.
	 */
	public void setSchemas(HashMap schemas) {
		_schemas = schemas;
	}

	/**
	 * @return Returns the crossReference.
	 */
	public boolean getCrossReference() {
		return _crossReference;
	}
	
	/**
	 * @param crossReference The crossReference to set.
	 */
	public void setCrossReference(boolean crossReference) {
		// Defaults to false until set, and getPartialTables sets true only when its
		// cross-reference probe did not throw.
		_crossReference = crossReference;
	}


	/**
	 * @return Returns the currentSchema.
	 */
	public String getCurrentSchema() {
		return _currentSchema;
	}


	/**
	 * @param currentSchema The currentSchema to set.
	 */
	public void setCurrentSchema(String currentSchema) {
		// Receives the connection's catalog name, which may be null or empty when the connection
		// reports none.
		_currentSchema = currentSchema;
	}

	/**
	 * @return Returns the numericFunctions.
	 */
	public String getNumericFunctions() {
		return _numericFunctions;
	}


	/**
	 * @param numericFunctions The numericFunctions to set.
	 */
	public void setNumericFunctions(String numericFunctions) {
		_numericFunctions = numericFunctions;
	}
	
	
	/**
	 * @return Returns the stringFunctions.
	 */
	public String getStringFunctions() {
		return _stringFunctions;
	}


	/**
	 * @param stringFunctions The stringFunctions to set.
	 */
	public void setStringFunctions(String stringFunctions) {
		_stringFunctions = stringFunctions;
	}


	/**
	 * @return Returns the systemFunctions.
	 */
	public String getSystemFunctions() {
		return _systemFunctions;
	}


	/**
	 * @param systemFunctions The systemFunctions to set.
	 */
	public void setSystemFunctions(String systemFunctions) {
		_systemFunctions = systemFunctions;
	}


	/**
	 * @return Returns the timeDateFunctions.
	 */
	public String getTimeDateFunctions() {
		return _timeDateFunctions;
	}


	/**
	 * @param timeDateFunctions The timeDateFunctions to set.
	 */
	public void setTimeDateFunctions(String timeDateFunctions) {
		_timeDateFunctions = timeDateFunctions;
	}
	
	/**
	 * Raw list of OZProcedureInfo objects, stored by reference without copying.
	 */
	public void setProcedureInfos(ArrayList procedureInfos){
		_procedureInfos = procedureInfos;	
	}
	
	public ArrayList getProcedureInfos(){
		return _procedureInfos;	
	}
}
