/*
 * Writes numbers to a file in little-endian order by byte-swapping each through Endian before the
 * big-endian DataOutputStream writes it. Every write checks the flag set by the constructor.
 */
package nl.fentedex.ole2;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LittleEndianWriter {
	
	private DataOutputStream dbuffer = null;
	private boolean inStream = false;

	public LittleEndianWriter(File f) throws IOException {
		dbuffer = new DataOutputStream(new FileOutputStream(f));
		inStream = true;
		
	}
	
	public void close() throws IOException {
		dbuffer.flush();
		dbuffer.close();
	}
	
	
	
	public void writeLong(long i) throws Exception {
		if(!inStream) throw new Exception("Not in stream");
		long first = (i >> 32) & 0xffffffffL;
		long second = (i) & 0xffffffffL;
		
		// Low half goes first, each half swapped, so 0x0000000100000002 is written as 02 00 00 00
		// 01 00 00 00.
		dbuffer.writeInt(Endian.swap32bit((int)second));
		dbuffer.writeInt(Endian.swap32bit((int)first));    		    	    
    	
	}
	
	public void writeInt(int i) throws Exception {
		if(!inStream) throw new Exception("Not in stream");
		dbuffer.writeInt(Endian.swap32bit(i));
	}
	
	public void writeShort(int i) throws Exception {
		if(!inStream) throw new Exception("Not in stream");
		dbuffer.writeShort(Endian.swap16bit(i));
	}
	
	public void writeByte(int i) throws Exception {
		if(!inStream) throw new Exception("Not in stream");
		dbuffer.writeByte(i);
	}
	
	public void write(byte[] bytes) throws Exception {
		if(!inStream) throw new Exception("Not in stream");
		dbuffer.write(bytes);
	}

	/**
	 * Gives the count of bytes written so far, which is the file offset of the next write.
	 */
	public long exactStreamPosition() throws IOException {
		dbuffer.flush();
		return dbuffer.size();
		
	}
}
