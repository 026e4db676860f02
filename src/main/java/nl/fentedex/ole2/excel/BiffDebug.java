/*
 * Walks a BIFF record stream from offset 0, reading each 4-byte record header and printing its
 * offset, id, known name and length, then jumps past the record body to the next header.
 */
package nl.fentedex.ole2.excel;

import java.io.RandomAccessFile;
import java.util.Hashtable;

import nl.fentedex.ole2.Endian;

// Prints the BIFF records of a Workbook stream (e.g. the one Ole2Debug dumps in FILE.dump/Workbook), one line each.

public class BiffDebug {
	private RandomAccessFile input;
	private static Hashtable<Integer, String> recordNames = new Hashtable<Integer, String>();

	static {
		// Each entry is a hex record id and a name split at the colon, so "809:BOF" maps 0x809 to
		// BOF.
		String[] names = { "A:EOF", "E:PRECISION", "22:DATEMODE", "31:FONT", "3C:CONTINUE", "3D:WINDOW1", "40:BACKUP",
				"42:CODEPAGE", "55:DEFCOLWIDTH", "5C:WRITEACCESS", "7D:COLINFO", "85:BOUNDSHEET", "8C:COUNTRY", "8D:HIDEOBJ",
				"92:PALETTE", "9C:FNGROUPCOUNT", "C1:MMS", "D7:DBCELL", "DA:BOOKBOOL", "E0:XF", "E1:INTERFACEHDR",
				"E2:INTERFACEEND", "FC:SST", "FD:LABELSST", "13D:TABID", "160:USESELFS", "161:DSF", "1B7:REFRESHALL",
				"1C1:RECALCID", "201:BLANK", "203:NUMBER", "208:ROW", "20B:INDEX", "23E:WINDOW2", "293:STYLE", "41E:FORMAT",
				"809:BOF" };
		for (String name : names)
			recordNames.put(Integer.valueOf(name.substring(0, name.indexOf(':')), 16), name.substring(name.indexOf(':') + 1));
	}

	public BiffDebug(String fileName) throws Exception {
		input = new RandomAccessFile(fileName, "r");
	}

	public void debug() throws Exception {
		System.out.println("=== Biff Debug === ");
		long offset = 0;
		// Stops when fewer than 4 bytes remain, so a truncated trailing header is never read.
		while (offset + 4 <= input.length()) {
			input.seek(offset);
			// RandomAccessFile reads big-endian while the stream is little-endian, hence the
			// swaps.
			int id = Endian.swap16bit(input.readShort());
			int length = Endian.swap16bit(input.readShort());
			String name = recordNames.get(id);
			System.out.println(String.format("%08X %04X %-14s %d", offset, id, name != null ? name : "Unknown", length));
			// The length covers only the record body, not its 4-byte header.
			offset += 4 + length;
		}
		input.close();
	}
}
