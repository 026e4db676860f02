package nl.fentedex.ole2;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

// Writes an OLE2 compound file holding a single stream in contiguous 512-byte sectors.
// Layout: header, the stream (from sector 0), the directory sector, the FAT sectors, the DIFAT sectors.
// The header is written last, when the sizes are known.
// There is no mini stream: the stream must be 4096 bytes or more (ExcelWriter pads its Workbook stream).

public class Ole2Writer {
	private static final int sectorSize = 512;
	private static final int FREESECT = -1, ENDOFCHAIN = -2, FATSECT = -3, DIFSECT = -4;

	private String filename;
	private DataOutputStream dbuffer = null;
	private String streamName = null;
	/**
	 * Offset of the stream in the file: 512, right after the header room.
	 */
	private long streamStart;

	public Ole2Writer(String filename) throws IOException {
		this.filename = filename;
		dbuffer = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename), 65536));
		// Placeholder that finish() overwrites with the real header.
		dbuffer.write(new byte[sectorSize]); // Room for the header
	}

	public void startStream(String name) throws Exception {
		if (streamName != null) throw new Exception("Only one stream is supported");
		streamName = name;
		streamStart = dbuffer.size();
	}

	public void writeInt(int i) throws Exception {
		// DataOutputStream writes big-endian, and the header declares little-endian, so every
		// multi-byte value goes through Endian.
		dbuffer.writeInt(Endian.swap32bit(i));
	}

	public void writeShort(int i) throws Exception {
		dbuffer.writeShort(Endian.swap16bit(i));
	}

	public void writeByte(int i) throws Exception {
		dbuffer.writeByte(i);
	}

	public void write(byte[] bytes) throws Exception {
		dbuffer.write(bytes);
	}

	public void write(byte[] bytes, int length) throws Exception {
		dbuffer.write(bytes, 0, length);
	}

	public long exactStreamPosition() throws IOException {
		return dbuffer.size() - streamStart;
	}

	private void writeDirectoryEntry(String name, int type, int child, int startSector, int size) throws Exception {
		byte[] namebytes = new byte[64];
		byte[] nameUtf16 = name.getBytes("UTF-16LE");
		System.arraycopy(nameUtf16, 0, namebytes, 0, nameUtf16.length);
		dbuffer.write(namebytes);
		// Length in bytes, including the terminating null: "Root Entry" gives 20 + 2 = 22. A name
		// over 31 characters does not fit the 64-byte field, and the arraycopy throws.
		writeShort(name.length() == 0 ? 0 : nameUtf16.length + 2);
		writeByte(type);
		writeByte(1);		// black
		writeInt(-1);		// left sibling
		writeInt(-1);		// right sibling
		writeInt(child);
		dbuffer.write(new byte[16 + 4 + 16]);	// CLSid, state bits, dates
		writeInt(startSector);
		writeInt(size);
		writeInt(0);
	}

	public void finish() throws Exception {
		int streamSize = (int) exactStreamPosition();
		// Example: a 5000-byte stream takes 10 sectors and gets 120 bytes of padding.
		int streamSectors = (streamSize + sectorSize - 1) / sectorSize;
		dbuffer.write(new byte[streamSectors * sectorSize - streamSize]);

		// Sectors: stream, 1 directory, FAT, DIFAT; the FAT holds 128 entries a sector, a DIFAT sector 127
		int fatSectors = 1, difatSectors = 0;
		// The FAT must cover every sector, including its own and the DIFAT's. Example: 200 stream
		// sectors need 200 + 1 + 2 = 203 entries, so 2 FAT sectors. Beyond 109 FAT sectors the
		// header is full, and ceil((fat - 109) / 127) DIFAT sectors are added.
		while (fatSectors * 128 < streamSectors + 1 + fatSectors + difatSectors) {
			fatSectors++;
			difatSectors = fatSectors > 109 ? (fatSectors - 109 + 126) / 127 : 0;
		}
		int directorySector = streamSectors;
		int firstFatSector = directorySector + 1;
		int firstDifatSector = firstFatSector + fatSectors;

		// Four 128-byte entries fill the one directory sector. The root's child 1 is the stream
		// entry.
		writeDirectoryEntry("Root Entry", 5, 1, 0, 0);
		// An empty stream has no sectors, so it starts at ENDOFCHAIN.
		writeDirectoryEntry(streamName, 2, -1, streamSize > 0 ? 0 : ENDOFCHAIN, streamSize);
		writeDirectoryEntry("", 0, -1, 0, 0);
		writeDirectoryEntry("", 0, -1, 0, 0);

		// Stream sectors chain to the next one and the last ends the chain.
		for (int sector = 0; sector < fatSectors * 128; sector++) {
			if (sector < streamSectors)
				writeInt(sector == streamSectors - 1 ? ENDOFCHAIN : sector + 1);
			else if (sector == directorySector)
				writeInt(ENDOFCHAIN);
			else if (sector < firstDifatSector)
				writeInt(FATSECT);
			else if (sector < firstDifatSector + difatSectors)
				writeInt(DIFSECT);
			else
				writeInt(FREESECT);
		}

		for (int difat = 0; difat < difatSectors; difat++) {
			for (int i = 0; i < 127; i++) {
				// The header lists FAT sectors 0 to 108, so DIFAT sector d lists FAT sectors from
				// 109 + d * 127 on.
				int fat = 109 + difat * 127 + i;
				writeInt(fat < fatSectors ? firstFatSector + fat : FREESECT);
			}
			// The last int of each DIFAT sector links to the next one.
			writeInt(difat == difatSectors - 1 ? ENDOFCHAIN : firstDifatSector + difat + 1);
		}
		// Must come before the header is written through a second handle. The stream itself is
		// left open until close().
		dbuffer.flush();

		RandomAccessFile header = new RandomAccessFile(filename, "rw");
		header.write(new byte[] { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1 });
		header.write(new byte[16]);						// CLSid
		header.writeShort(Endian.swap16bit(0x3E));		// revision
		header.writeShort(Endian.swap16bit(3));			// version
		header.writeShort(Endian.swap16bit(0xFFFE));	// little endian
		// Sector sizes as powers of two: 2^9 = 512 and 2^6 = 64.
		header.writeShort(Endian.swap16bit(9));			// 512 byte sectors
		header.writeShort(Endian.swap16bit(6));			// 64 byte small sectors
		header.write(new byte[10]);
		header.writeInt(Endian.swap32bit(fatSectors));
		header.writeInt(Endian.swap32bit(directorySector));
		header.writeInt(0);
		// Streams under 4096 bytes would be read from a mini stream, and none is written.
		header.writeInt(Endian.swap32bit(4096));		// small stream cut off
		header.writeInt(Endian.swap32bit(ENDOFCHAIN));	// no SSAT
		header.writeInt(0);
		header.writeInt(Endian.swap32bit(difatSectors > 0 ? firstDifatSector : ENDOFCHAIN));
		header.writeInt(Endian.swap32bit(difatSectors));
		for (int i = 0; i < 109; i++)
			header.writeInt(Endian.swap32bit(i < fatSectors ? firstFatSector + i : FREESECT));
		header.close();
	}

	public void close() throws IOException {
		dbuffer.close();
	}
}
