/*
 * Wraps a String as a read-only java.sql.Clob that can be read as a character stream, as US-ASCII
 * bytes, as a substring or by length. Searching, writing, truncating and ranged streaming all
 * throw SQLException instead.
 */
package nl.fentedex.froq;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class FroqGenericClob implements java.sql.Clob
{
	private String data;

	public FroqGenericClob(String str)
	{
		data = str;
	}

	public InputStream getAsciiStream()
	throws SQLException
	{
		try
		{
			// An encoding exception is rethrown as an SQLException whose message is that
			// exception's text.
			return new ByteArrayInputStream(data.getBytes("US-ASCII"));
		}

		catch (Exception e)
		{
			throw new SQLException("" + e);
		}
	}

	public Reader getCharacterStream()
		throws SQLException
	{
		return new StringReader(data);
	}

	/**
	 * For example, on "hello", pos 4 with length 10 gives substring(3, 5), which is "lo". A pos of
	 * 0 gives a start of -1, which makes substring throw StringIndexOutOfBoundsException.
	 */
	public String getSubString(long pos, int length) throws SQLException
	{
		// pos is 1-based; the end index is capped at the end of the data
		return data.substring((int)pos-1, Math.min(data.length(), (int)pos-1+length));
	}

	public void free() throws SQLException
	{}

	public long length() throws SQLException
	{
		// Counts UTF-16 chars, the same unit that getSubString positions use.
		return data.length();
	}

	public long position(Clob searchstr, long start)
	throws SQLException
	{
		throw new SQLException("Unsupported operation: position");
	}

	public long position(String searchstr, long start)
	throws SQLException
	{
		throw new SQLException("Unsupported operation: position");
	}

	public OutputStream setAsciiStream(long pos)
	throws SQLException
	{
		throw new SQLException("Unsupported operation: setAsciiStream");
	}

	public Writer setCharacterStream(long pos)
	throws SQLException
	{
		throw new SQLException("Unsupported operation: setCharacterStream");
	}

	public int setString(long pos, String str)
	throws SQLException
	{
		throw new SQLException("Unsupported operation: setString");
	}

	public int setString(long pos, String str, int offset, int len)
	throws SQLException
	{
		throw new SQLException("Unsupported operation: setString");
	}

	public void truncate(long len)
	throws SQLException
	{
		throw new SQLException("Unsupported operation: truncate");
	}

	public Reader getCharacterStream(long pos, long length)
	throws SQLException
	{
		throw new SQLException("Unsupported operation: truncate");
	}
}
