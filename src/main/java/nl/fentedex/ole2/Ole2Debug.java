package nl.fentedex.ole2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

// Prints the directory of an OLE2 file and dumps its entries into a ".dump" directory.

public class Ole2Debug {
	private RandomAccessFile input;
	File outputPath;
	int sectorSize, smallSectorSize, directorySector, smallSectorCutoff, fileCount;
	/**
	 * Entries are stored in parallel arrays in the order readDirectory visits them, so index 0 is
	 * sid 0, the first entry read.
	 */
	private String[] fileName = new String[20];
	private String[] fileType = new String[20];
	int[] fileSize = new int[20];
	int[] fileSector = new int[20];
	int firstRealSector;
	private int[] fat, miniFat;	// the sector chains: next sector of each sector
	
	public Ole2Debug(String fileName) throws Exception {
		input = new RandomAccessFile(fileName,"r");
		
		outputPath = new File(fileName+".dump");	
		fileCount = 0;
	}
	
	public void readHeader() throws Exception {
		/*Offset Size Description
	00 8 Ole Identification
	08 16 unknown
	0x18 2 Revision number
	0x1A 2 Version number
	0x1c 2 Byte order identifier (0xFE 0xFF = Little Endian)
	0x1e 2 Log2 of the sector size in bytes (eg. 0x02 for a 4 byte sector)
	0x20 2 Log2 of the small sector size in bytes (eg. 0x2 for a 4 byte sector)
	0x22 10 unknown
	0x2C 4 Number of sectors
	0x30 4 Starting sector for the directory
	0x34 4 unknown
	0x38 4 File cut off threshold. Files smaller then this value are stored in a different way than the rest.
	0x3C 4 Starting sector for the SSAT
	0x40 4 Size of the SSAT
	0x44 4 Starting sector for the MSAT
	0x48 4 Size of the MSAT (in sectors)
	0x4C 436 Start of the MSAT
*/	
		input.seek(0x1e);
		// The header stores log2 sizes: a value of 9 gives 512-byte sectors.
		sectorSize = (1 << Endian.swap16bit(input.readShort()));
		smallSectorSize = (1 << Endian.swap16bit(input.readShort()));
		
		input.skipBytes(2);
		input.skipBytes(4);
		input.skipBytes(4);
		// Ten skipped bytes after 0x22 land on 0x2C; this value sizes the FAT array.
		int fatSectors = Endian.swap32bit(input.readInt());

		directorySector = Endian.swap32bit(input.readInt());
		input.skipBytes(4);
		smallSectorCutoff = Endian.swap32bit(input.readInt());
		int miniFatSector = Endian.swap32bit(input.readInt());
		int miniFatSectors = Endian.swap32bit(input.readInt());
		int difatSector = Endian.swap32bit(input.readInt());
		Endian.swap32bit(input.readInt());
					
		firstRealSector = Endian.swap32bit(input.readInt());  // offset 4c
		
		// the FAT sectors are named by the 109 MSAT entries of the header, then by the DIFAT sectors
		int perSector = sectorSize/4;
		fat = new int[fatSectors*perSector];
		for (int i = 0; i < fatSectors; i++) {
			if (i < 109) input.seek(0x4C+4*i);
			else {
				// Each DIFAT sector holds perSector-1 entries and ends with a link to the next
				// one. With 512-byte sectors, entries 109..235 come from the first, and 236
				// follows the link.
				if (i > 109 && (i-109) % (perSector-1) == 0) {
					seekSector(difatSector, sectorSize-4);
					difatSector = Endian.swap32bit(input.readInt());
				}
				seekSector(difatSector, 4*((i-109) % (perSector-1)));
			}
			readInts(Endian.swap32bit(input.readInt()), fat, i*perSector);
		}
		miniFat = new int[Math.max(0, miniFatSectors)*perSector];
		// The mini FAT chain is walked through fat, so the FAT must be complete first.
		for (int i = 0, sector = miniFatSector; i < miniFatSectors; i++, sector = fat[sector])
			readInts(sector, miniFat, i*perSector);
	}

	private void readInts(int sector, int[] into, int from) throws Exception {
		seekSector(sector, 0);
		for (int j = 0; j < sectorSize/4; j++)
			into[from+j] = Endian.swap32bit(input.readInt());
	}

	// seeks offset within the chain of sectors that starts at sector
	private void seekSector(int sector, int offset) throws Exception {
		for (; offset >= sectorSize; offset -= sectorSize) sector = fat[sector];
		// Sector n starts at (n+1)*sectorSize because the header fills the first slot, so sector 3
		// of 512 bytes is at 2048. The long cast keeps large offsets from overflowing.
		input.seek((long)(sector+1)*sectorSize+offset);
        
	}
	
	private void seekMiniSector(int sector) throws Exception {
		// Mini sectors live in the root's stream, so readDirectory(0) must have run first to fill
		// fileSector[0].
		int miniStart = fileSector[0];
		seekSector(miniStart, sector*smallSectorSize);
		
	}	


	
	public void readDirectory(int sid) throws Exception {
		// Entries are 128 bytes each, so entry sid starts at 128*sid within the directory chain.
		seekSector(directorySector,128*sid);
		byte[] namebytes = new byte[64];
		input.read(namebytes,0,64);
		int nameSize = Endian.swap16bit(input.readShort());  //0x40

		byte type = input.readByte();
		input.readByte();
		int left = Endian.swap32bit(input.readInt());		//0x44
		int right = Endian.swap32bit(input.readInt());	//0x48
		int childRoot = Endian.swap32bit(input.readInt());//0x4C
		
		String typeName = "Unknown";
		if(type == 1) typeName = "Storage"; else
		if(type == 2) typeName = "Stream"; else
		if(type == 5) typeName = "Root"; else {
			// Unused and unknown entries are not recorded, and their links are not followed.
			if(type == 0) return; // Unused object
			System.out.println("Skipping directory entry with unknown type "+type);
			return;
		}
							
		input.skipBytes(16);		//CLSid
		input.skipBytes(4);		//STG_STATE
		input.skipBytes(16);		//Date values
		int firstSector = Endian.swap32bit(input.readInt());
		int size = Endian.swap32bit(input.readInt());
		input.skipBytes(4);		//Reserved

		// nameSize counts the two-byte terminator in bytes, hence the -2.
		String name = new String(namebytes,0,nameSize-2,"UTF-16LE");
		
		if (fileCount == fileName.length) {
			fileName = Arrays.copyOf(fileName, 2*fileCount);
			fileType = Arrays.copyOf(fileType, 2*fileCount);
			fileSize = Arrays.copyOf(fileSize, 2*fileCount);
			fileSector = Arrays.copyOf(fileSector, 2*fileCount);
		}
		fileName[fileCount] = name;
		fileSector[fileCount] = firstSector;
		fileSize[fileCount] = size;
		fileType[fileCount] = typeName;
		fileCount++;
		
		
		// Negative links mean no entry. Visiting right, then left, then child sets the array
		// indices.
		if(right > -1) readDirectory(right);
		if(left > -1) readDirectory(left);
		if(childRoot > -1) readDirectory(childRoot);
		
		
	}	

	private void dumpFiles() throws Exception {
		System.out.println("Dumping files in "+outputPath);
		
		

		for(int i = 0;i<fileCount;i++) {
			
			String fileN = fileName[i];
			// Empty, dot and dot-dot names get a numbered name. Equal names overwrite the earlier
			// dump file.
			if(fileN == null || fileN.trim().length() == 0) fileN = "Unnamed "+(i+1);
			fileN = fileN.replace('/', '_').replace('\\', '_');	// the dump stays inside its folder
			if(fileN.equals(".") || fileN.equals("..")) fileN = "Unnamed "+(i+1);
			System.out.println("Dumping "+fileN);
			try {
			byte[] buffer = new byte[sectorSize];
			File outputFile = new File(outputPath,fileN);
			FileOutputStream fos = new FileOutputStream(outputFile);
			int toRead = fileSize[i];
			boolean large = fileSize[i] >= smallSectorCutoff || i == 0;	// the root's own stream is the mini stream
			int unit = large ? sectorSize : smallSectorSize;
			int read = 1;
			// Follows the FAT or mini FAT chain until the size is used up or a read reaches end of
			// file.
			for(int sector = fileSector[i]; toRead > 0 && read > 0; sector = large ? fat[sector] : miniFat[sector]) {
				if(large) {
					//large
					seekSector(sector,0);
				} else {
					//small
					seekMiniSector(sector);
				}
				read = input.read(buffer,0,Math.min(unit,toRead));
				if(read > 0) fos.write(buffer,0,read);
				toRead = toRead-read;
			}
			fos.flush();
			fos.close();
			} catch (Exception e) {
				System.out.println("Exception while dumping "+fileName[i]+": "+e);
				throw e;
			}
		}  // i
	
	}

	public void debug() throws Exception {
		try {
		readHeader();
		System.out.println("=== Ole Debug === ");
		System.out.println("Sector size: "+sectorSize);
		System.out.println("Small sector size: "+smallSectorSize);
		
		readDirectory(0);
		System.out.println("Filecount: "+fileCount);
		for(int i=0;i<fileCount;i++)
			System.out.println("File '"+fileName[i]+"' "+fileSize[i]+" bytes of type '"+fileType[i]+"' starting at sector "+fileSector[i]);
				
		if(outputPath.exists()) {
			String[] files = outputPath.list();
			for(String file: files) {
				File f = new File(outputPath,file);
				f.delete();
			}
			outputPath.delete();
		}
		outputPath.mkdir();
		
		dumpFiles();
		} finally {
			input.close();
		}
	
		
	}
		
}
