/*
 * Wraps a byte array as a read-only java.sql.Blob. The whole array can be streamed, a slice
 * copied, or its length read. Searching, writing, truncating and ranged streaming all throw
 * SQLException.
 */
package nl.fentedex.froq;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class FroqGenericBlob implements java.sql.Blob
{
	private byte[] data;

	public FroqGenericBlob(byte[] blob)
	{
		data = blob;
	}

	public InputStream getBinaryStream() throws SQLException
	{
		return new ByteArrayInputStream(data);
	}

	public byte[] getBytes(long pos, int length) throws SQLException
	{
		byte[] d = new byte[length];

		// pos is 1-based, so pos 1 with length 3 copies bytes 0 to 2. A range past the end makes
		// arraycopy throw IndexOutOfBoundsException rather than SQLException.
		System.arraycopy(data, (int)pos-1, d, 0, length);

		return d;
	}

	/**
	 * Nothing to release; the array stays referenced by this object.
	 */
	public void free() throws SQLException
	{}

	public long length() throws SQLException
	{
		return data.length;
	}

	public long position(Blob pattern, long start)
	throws SQLException
	{
		throw new SQLException("Unsupported operation: position");
	}

	public long position(byte[] pattern, long start)
	throws SQLException
	{
		throw new SQLException("Unsupported operation: position");
	}

	public OutputStream setBinaryStream(long pos)
	throws SQLException
	{
		throw new SQLException("Unsupported operation: setBinaryStream");
	}

	public int setBytes(long pos, byte[] bytes)
	throws SQLException
	{
		throw new SQLException("Unsupported operation: setBytes");
	}

	public int setBytes(long pos, byte[] bytes, int offset, int len)
	throws SQLException
	{
		throw new SQLException("Unsupported operation: setBytes");
	}

	public void truncate(long len)
	throws SQLException
	{
		throw new SQLException("Unsupported operation: truncate");
	}


	public InputStream getBinaryStream(long pos, long length)
	throws SQLException
	{
		throw new SQLException("Unsupported operation: truncate");
	}

}
