/*
 * Represents an array column value only by its text literal, together with the base type code and
 * base type name given at construction. toString returns that literal unchanged. The element
 * access methods, getArray and getResultSet in all their forms, always throw SQLException. Callers
 * can therefore only show the value or read its base type.
 */
package nl.fentedex.froq;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class FroqGenericArray implements java.sql.Array
{
	/**
	 * Kept as given and never parsed into elements.
	 */
	private String literal;
	private int baseType;
	private String baseTypeName;

	public FroqGenericArray(String literal, int baseType, String baseTypeName)
	{
		this.literal = literal;
		this.baseType = baseType;
		this.baseTypeName = baseTypeName;
	}

	public String getBaseTypeName() throws SQLException
	{
		return baseTypeName;
	}

	public int getBaseType() throws SQLException
	{
		return baseType;
	}

	/**
	 * Nothing to release, since the object holds only two strings and an int.
	 */
	public void free() throws SQLException
	{}

	public String toString()
	{
		return literal;
	}

	/**
	 * Each getArray and getResultSet overload throws, whatever index, count or type map is passed.
	 */
	public Object getArray() throws SQLException
	{
		throw new SQLException("Unsupported operation: getArray");
	}

	public Object getArray(Map<String, Class<?>> map) throws SQLException
	{
		throw new SQLException("Unsupported operation: getArray");
	}

	public Object getArray(long index, int count) throws SQLException
	{
		throw new SQLException("Unsupported operation: getArray");
	}

	public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException
	{
		throw new SQLException("Unsupported operation: getArray");
	}

	public ResultSet getResultSet() throws SQLException
	{
		throw new SQLException("Unsupported operation: getResultSet");
	}

	public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
	{
		throw new SQLException("Unsupported operation: getResultSet");
	}

	public ResultSet getResultSet(long index, int count) throws SQLException
	{
		throw new SQLException("Unsupported operation: getResultSet");
	}

	public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException
	{
		throw new SQLException("Unsupported operation: getResultSet");
	}
}
