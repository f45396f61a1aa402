/*
 * Describes one stored routine: its name, a procedure-or-function code, a return data type and an
 * ordered list of parameters. It serializes these to and from the OZ data streams. Handlers build
 * it row by row through addParam. read and write move the fields in a fixed order: name, type,
 * return type, parameter count, then each parameter's name, type code, type name and direction.
 * damoWrite writes the same layout followed by one extra int, m_damoType, which read does not
 * consume, so a stream from damoWrite needs a reader that takes that int afterwards.
 */
package com.ralreto.db;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public class OZProcedureInfo {
 
    private String m_procedureName;
    private int m_procedureType =1 ; // function : 2 , procedure : 1
    /**
     * Holds the data type code of the return-value parameter; 0 means none was set.
     */
    private int m_returnType = 0;
    private List paramList;
    
    private int m_damoType = 0;
    
    
    public void setProcedureName(String s){
    	m_procedureName = s;
    }
    public String getProcedureName(){
    	return m_procedureName;
    }
    
    public void setProcedureType(int n){
    	m_procedureType = n;
    }
    public int getProcedureType(){
    	return m_procedureType;
    }
    
    
    public void setReturnType(int n){
    	m_returnType = n;
    }
    public int getReturnType(){
    	return m_returnType;
    }
    
	
	public void setDamoType(int i){
		m_damoType =i;
	}
	public int getDamoType(){
		return m_damoType;
	}

	/**
	 * Parameters keep insertion order, which is the order the handler received rows from the
	 * database.
	 */
	public void addParam(String paramName, int paramType, String paramTypeName, int direction , int sequence){
		paramList.add(new ProcedureParamInfo(paramName, paramType, paramTypeName, direction, sequence));
	}
	
	/**
	 * Names are compared exactly and case-sensitively; an empty list gives false.
	 */
	public boolean contains(String param_name)
	{
		boolean result = false;
		for(int i=0; i< paramList.size(); i++)
		{
			ProcedureParamInfo param = (ProcedureParamInfo)paramList.get(i);
			if(param.getParamName().equals(param_name))
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
	public OZProcedureInfo(  ) {
		paramList = new ArrayList();
	}
	
	public void read(OZDataInputStream in) throws IOException
	{
		m_procedureName = in.readString();
		m_procedureType = in.readInt();
		m_returnType = in.readInt();
		int paramSize = in.readInt();

		// read replaces the parameter list instead of appending, so any parameters added earlier
		// are dropped.
		paramList = new ArrayList();
		ProcedureParamInfo param = null;
		for(int i=0; i < paramSize; i++)
		{
			param = new ProcedureParamInfo();
			param.read(in);
			paramList.add(param);
		}
	}
	
	
	public void write(OZDataOutputStream out) throws IOException
	{
		out.writeString(m_procedureName);
		out.writeInt(m_procedureType);
		out.writeInt(m_returnType);
		out.writeInt(paramList.size());
		ProcedureParamInfo param = null;
		for(int i=0; i < paramList.size(); i++)
		{
			param = (ProcedureParamInfo)paramList.get(i);
			param.write(out);
		}
	}
	
	public void damoWrite(OZDataOutputStream out) throws IOException
	{

		out.writeString(m_procedureName);
		out.writeInt(m_procedureType);
		out.writeInt(m_returnType);
		out.writeInt(paramList.size());
		ProcedureParamInfo param = null;
		for(int i=0; i < paramList.size(); i++)
		{
			param = (ProcedureParamInfo)paramList.get(i);
			param.write(out);
		}
		out.writeInt(m_damoType);
	}
	/**
	 * Returns the internal list itself, so changes by the caller alter this object.
	 */
	public ArrayList getParamList()
	{
		return (ArrayList)paramList;
	}
	
	class ProcedureParamInfo
	{
		private String paramName;
		private int paramType;
		private String paramTypeName;
		private int direction;
		private int sequence;
		
		public ProcedureParamInfo(){}
		
		public ProcedureParamInfo(String paramName, int paramType, String paramTypeName, int direction, int sequence)
		{
			this.paramName = paramName;
			this.paramType = paramType;
			this.paramTypeName = paramTypeName;
			this.direction = direction;
			this.sequence = sequence;
		}
		
		public String getParamName()
		{
			return paramName;
		}

		public int getParamType()
		{
			return paramType;
		}
		
		public String  getParamTypeName()
		{
			return paramTypeName;
		}
		
		public int getDirection()
		{
			return direction;
		}
		
		public int getSequence(){
			return sequence;
		}
		
		/**
		 * sequence is not part of the stream, so every parameter read back has sequence 0.
		 */
		public void read(OZDataInputStream in) throws IOException
		{
			paramName = in.readString();
			paramType = in.readInt();
			paramTypeName = in.readString();
			direction = in.readInt();
		}

		public void write(OZDataOutputStream out) throws IOException
		{
			out.writeString(paramName);
			out.writeInt(paramType);
			out.writeString(paramTypeName);
			out.writeInt(direction);
		}
	}
}
