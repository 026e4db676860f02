/*
 * Builds a one-sheet BIFF8 Excel workbook inside an OLE2 compound file written through Ole2Writer.
 * Callers set the column count, types and widths, then repeat startRow or startHeaderRow,
 * setColumnValue and endRow. Rows wait in a cache of up to 32 and are then flushed as row, cell
 * and DBCELL records into a temporary little-endian sheet file, while string cell text goes to a
 * temporary object stream. close flushes the last partial batch and writes the Workbook stream in
 * one pass: global settings, fonts, XF and style records, the sheet entry, the string table, then
 * the sheet BOF, an index, the copied sheet body, WINDOW2 and EOF. Several offsets are computed
 * before the records they point past are written, so the string counters, block count and recorded
 * positions must be final before close starts writing.
 */
package nl.fentedex.ole2.excel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.Vector;

import nl.fentedex.ole2.Endian;
import nl.fentedex.ole2.LittleEndianWriter;
import nl.fentedex.ole2.Ole2Writer;

/**
 * Expected call order: construct, configure columns, add rows, then close exactly once; nothing
 * reaches the target file until close.
 */
public class ExcelWriter {
	/**
	 * Record code for the zero-filled filler records that writePaddingActual emits.
	 */
	public static final int paddingCode = 0x201;

	/**
	 * Written as the sheet name in the sheet entry; its char count also drives
	 * boundSheetBlockLength, so a null name fails at close.
	 */
	private String singleSheetName = null;

	private long sheetBeginPosition;

	private Ole2Writer oleWriter;

	/**
	 * The Ole2Writer target is opened at once. Cell records and string text are spooled into two
	 * temp files until close copies them into the workbook.
	 */
	public ExcelWriter(String filename, String singleSheetName) throws Exception {
		this.oleWriter = new Ole2Writer(filename);
		this.singleSheetName = singleSheetName;
		tempStringFile = File.createTempFile("FroqExcelExportStrings", ".tmp");
		tempStringFileWriter = new ObjectOutputStream(new FileOutputStream(tempStringFile));
		tempStringCount = 0;
		tempStringCharacterCount = 0;
		tempSheetFile = File.createTempFile("FroqExcelExportSheet", ".tmp");
		tempSheetFileWriter = new LittleEndianWriter(tempSheetFile);
	}

	/**
	 * Writes the globals BOF (code, length 16, eight payload shorts) and then each settings record
	 * in a fixed order. Every byte goes straight to oleWriter, so it counts toward the offset that
	 * writeGlobalsSubstream computes right after this call.
	 */
	private void writeBiff8GlobalBofAndSettings() throws Exception {
		oleWriter.writeShort(0x809);
		oleWriter.writeShort(0x10);
		oleWriter.writeShort(0x600);
		oleWriter.writeShort(0x5);
		oleWriter.writeShort(0x1EDE);
		oleWriter.writeShort(0x7CD);
		oleWriter.writeShort(0x1);
		oleWriter.writeShort(0x0);
		oleWriter.writeShort(0x206);
		oleWriter.writeShort(0x0);

		writeInterface();
		writeAccess();
		writeCodepage();
		writeDsf();
		writeTabId();
		writeFunctionGroupCount();
		writeBackup();
		writeHideObject();
		writeDateSystem();
		writePrecision();
		writeRefreshFlag();
		writeBookBool();
		writeCountry();
		writeUseSelfs();
		writeRecalcId();
		writeWindow1();
		writeFontsFormatsAndStyles();
		writePalette();
	}

	/**
	 * The length field is half the hex string's length. For example, a 40-char XF string gives
	 * length 20 followed by 20 bytes. An odd-length string throws in writeHexBytes, after the
	 * header is already out.
	 */
	private void writeBinaryHex(int code, String hex) throws Exception {
		oleWriter.writeShort(code);
		oleWriter.writeShort(hex.length() / 2);
		writeHexBytes(hex);
	}

	/**
	 * Emits a record with a fixed 4-byte payload made of two shorts.
	 */
	private void write2Int(int code, int a, int b) throws Exception {
		oleWriter.writeShort(code);
		oleWriter.writeShort(4);
		oleWriter.writeShort(a);
		oleWriter.writeShort(b);
	}

	/**
	 * Writes 4 font, 27 XF and 6 style records. Cell records written in flushRows refer to XF
	 * entries by their position in this list (22 for header rows, 23 for normal rows, 24 for
	 * empty-string cells), so removing or reordering XF lines shifts those styles.
	 */
	private void writeFontsFormatsAndStyles() throws Exception {
		// Fonts
		writeBinaryHex(0x31, "DC000000080090010000000000000E01480065006C0076006500740069006300610020004E00650075006500");
		writeBinaryHex(0x31, "C8000000090090010000000000000E01480065006C0076006500740069006300610020004E00650075006500");
		writeBinaryHex(0x31, "C80001000900BC020000000000000E01480065006C0076006500740069006300610020004E00650075006500");
		writeBinaryHex(0x31, "40010300FF7FBC020000000000000701560065007200640061006E006100");

		// XF formats
		writeBinaryHex(0xE0, "000000000500000000E40000000000000000C020");
		writeBinaryHex(0xE0, "01000000F5FF200000F40000000000000000C020");
		writeBinaryHex(0xE0, "01000000F5FF200000F40000000000000000C020");
		writeBinaryHex(0xE0, "02000000F5FF200000F40000000000000000C020");
		writeBinaryHex(0xE0, "02000000F5FF200000F40000000000000000C020");
		writeBinaryHex(0xE0, "00000000F5FF200000F40000000000000000C020");
		writeBinaryHex(0xE0, "00000000F5FF200000F40000000000000000C020");
		writeBinaryHex(0xE0, "00000000F5FF200000F40000000000000000C020");
		writeBinaryHex(0xE0, "00000000F5FF200000F40000000000000000C020");
		writeBinaryHex(0xE0, "00000000F5FF200000F40000000000000000C020");
		writeBinaryHex(0xE0, "00000000F5FF200000F40000000000000000C020");
		writeBinaryHex(0xE0, "00000000F5FF200000F40000000000000000C020");
		writeBinaryHex(0xE0, "00000000F5FF200000F40000000000000000C020");
		writeBinaryHex(0xE0, "00000000F5FF200000F40000000000000000C020");
		writeBinaryHex(0xE0, "00000000F5FF200000F40000000000000000C020");
		writeBinaryHex(0xE0, "00000000F5FF200000F40000000000000000C020");
		writeBinaryHex(0xE0, "00000000F5FF200000F40000000000000000C020");
		writeBinaryHex(0xE0, "000000000100200000000000000000000000C020");
		writeBinaryHex(0xE0, "01002B00F5FF200000F80000000000000000C020");
		writeBinaryHex(0xE0, "01002900F5FF200000F80000000000000000C020");
		writeBinaryHex(0xE0, "01002C00F5FF200000F80000000000000000C020");
		writeBinaryHex(0xE0, "01002A00F5FF200000F80000000000000000C020");
		writeBinaryHex(0xE0, "01000900F5FF200000F80000000000000000C020");
		writeBinaryHex(0xE0, "0100000001000000001C0000000000000000C020");
		writeBinaryHex(0xE0, "0200000001000A00007C11118B058B0510040A20");
		writeBinaryHex(0xE0, "0100000001002000007C11118B058B0510040C20");
		writeBinaryHex(0xE0, "0100000001000000007C11118B058B0510040C20");

		// Styles
		write2Int(0x293, 0x8010, 0xFF03);
		write2Int(0x293, 0x8011, 0xFF06);
		write2Int(0x293, 0x8012, 0xFF04);
		write2Int(0x293, 0x8013, 0xFF07);
		write2Int(0x293, 0x8000, 0xFF00);
		write2Int(0x293, 0x8014, 0xFF05);
	}

	/**
	 * Same layout as the globals BOF except for the fourth short. It starts the sheet substream
	 * whose position writeIndex measures from.
	 */
	private void writeBiff8SheetBof() throws Exception {
		oleWriter.writeShort(0x809);
		oleWriter.writeShort(0x10);
		oleWriter.writeShort(0x600);
		oleWriter.writeShort(0x10);
		oleWriter.writeShort(0x1EDE);
		oleWriter.writeShort(0x7CD);
		oleWriter.writeShort(0x1);
		oleWriter.writeShort(0x0);
		oleWriter.writeShort(0x206);
		oleWriter.writeShort(0x0);
	}

	/**
	 * Payload size of the sheet entry: 2 bytes per UTF-16 char, 4 for the offset, 2 for the flags,
	 * 1 for the length byte and 1 for the encoding flag. For example, "Data" gives 8+8 = 16.
	 * writeGlobalsSubstream relies on this matching writeBoundSheet exactly.
	 */
	private int boundSheetBlockLength() {
		return singleSheetName.length() * 2 + 4 + 2 + 1 + 1;
	}

	private void writeBoundSheet(int workbookBeginPosition, int startOfSheet1) throws Exception {
		oleWriter.writeShort(0x85);

		// UTF-16LE yields two bytes per Java char, which is what boundSheetBlockLength assumes.
		byte[] namebytes = singleSheetName.getBytes("UTF-16LE");

		oleWriter.writeShort(boundSheetBlockLength());
		// startOfSheet1 is already relative to the workbook stream start, so it is written as is.
		oleWriter.writeInt(startOfSheet1);
		oleWriter.writeShort(0x0);
		oleWriter.writeByte(singleSheetName.length());
		oleWriter.writeByte(1);
		oleWriter.write(namebytes);
	}

	/**
	 * Goes to the temp sheet file, not the OLE stream: a 6-byte payload of row, column and XF 0.
	 */
	private void writeBlank(int row, int col) throws Exception {
		tempSheetFileWriter.writeShort(0x201);
		tempSheetFileWriter.writeShort(0x6);
		tempSheetFileWriter.writeShort(row);
		tempSheetFileWriter.writeShort(col);
		tempSheetFileWriter.writeShort(0x0);
	}

	private void writeBiff8Global_EOF() throws Exception {
		oleWriter.writeShort(0xA);
		oleWriter.writeShort(0x0);
	}

	/**
	 * Writes to the temp sheet file, unlike the global EOF above, which goes to oleWriter.
	 */
	private void writeBiff8Sheet_EOF() throws Exception {
		tempSheetFileWriter.writeShort(0xA);
		tempSheetFileWriter.writeShort(0x0);
	}

	/**
	 * The payload is a fixed 0x70 (112) bytes: the current OS user name in UTF-16LE, then zero
	 * fill. For example, "user" gives 8 name bytes and 104 zeros.
	 */
	private void writeAccess() throws Exception {
		String name = System.getProperty("user.name");

		oleWriter.writeShort(0x5C);

		int length = 0x70;
		oleWriter.writeShort(length);

		byte[] namebytes = name.getBytes("UTF-16LE");
		oleWriter.write(namebytes);
		oleWriter.write(new byte[length - namebytes.length]);
	}

	/**
	 * 1200 is the UTF-16 code page, matching the UTF-16LE strings written into the string table
	 * and sheet entry.
	 */
	private void writeCodepage() throws Exception {
		oleWriter.writeShort(0x42);
		oleWriter.writeShort(2);

		int codepage = 1200;
		oleWriter.writeShort(codepage);
	}

	private void writeDsf() throws Exception {
		oleWriter.writeShort(0x161);
		oleWriter.writeShort(2);
		oleWriter.writeShort(0);
	}

	private void writeTabId() throws Exception {
		oleWriter.writeShort(0x13D);
		oleWriter.writeShort(2);
		oleWriter.writeShort(1);
	}

	private void writeFunctionGroupCount() throws Exception {
		oleWriter.writeShort(0x9C);
		oleWriter.writeShort(2);
		oleWriter.writeShort(14);
	}

	private void writeBackup() throws Exception {
		oleWriter.writeShort(0x40);
		oleWriter.writeShort(2);
		oleWriter.writeShort(0x0);
	}

	private void writeHideObject() throws Exception {
		oleWriter.writeShort(0x8D);
		oleWriter.writeShort(2);
		oleWriter.writeShort(0x0);
	}

	/**
	 * Writes three records back to back; the last has an empty payload, so only its 4-byte header
	 * is written.
	 */
	private void writeInterface() throws Exception {
		oleWriter.writeShort(0xE1);
		oleWriter.writeShort(2);
		oleWriter.writeShort(0x4B0);
		
		oleWriter.writeShort(0xC1);
		oleWriter.writeShort(2);
		oleWriter.writeByte(0x0); // fMLoaded
		oleWriter.writeByte(0x0);
		
		oleWriter.writeShort(0xE2);
		oleWriter.writeShort(0);
	}

	/**
	 * The 18-byte payload is nine shorts.
	 */
	private void writeWindow1() throws Exception {
		oleWriter.writeShort(0x3D);
		oleWriter.writeShort(18);
		oleWriter.writeShort(0);
		oleWriter.writeShort(0);
		oleWriter.writeShort(0x5000);
		oleWriter.writeShort(0x3C00);
		oleWriter.writeShort(56);
		oleWriter.writeShort(0x0);
		oleWriter.writeShort(0x0);
		oleWriter.writeShort(0x1);
		oleWriter.writeShort(600);
	}

	/**
	 * Seven shorts plus one int give the 18-byte payload. writeSheet writes this after the copied
	 * sheet body, just before the sheet EOF.
	 */
	private void writeWindow2() throws Exception {
		oleWriter.writeShort(0x23E);
		oleWriter.writeShort(18);
		oleWriter.writeShort(0x6B4);
		oleWriter.writeShort(0x0);
		oleWriter.writeShort(0x0);
		oleWriter.writeShort(64);
		oleWriter.writeShort(0x0);
		oleWriter.writeShort(0x0);
		oleWriter.writeShort(0x0);
		oleWriter.writeInt(0x0);
	}

	private void writeDateSystem() throws Exception {
		oleWriter.writeShort(0x22);
		oleWriter.writeShort(2);
		oleWriter.writeShort(1);
	}

	private void writePrecision() throws Exception {
		oleWriter.writeShort(0xE);
		oleWriter.writeShort(2);
		oleWriter.writeShort(1);
	}

	private void writeRefreshFlag() throws Exception {
		oleWriter.writeShort(0x1B7);
		oleWriter.writeShort(2);
		oleWriter.writeShort(0);
	}

	private void writeBookBool() throws Exception {
		oleWriter.writeShort(0xDA);
		oleWriter.writeShort(2);
		oleWriter.writeShort(0x0);
	}

	private void writeCountry() throws Exception {
		oleWriter.writeShort(0x8C);
		oleWriter.writeShort(4);
		oleWriter.writeShort(0x1);
		oleWriter.writeShort(0x1);
	}

	private void writeUseSelfs() throws Exception {
		oleWriter.writeShort(0x160);
		oleWriter.writeShort(2);
		oleWriter.writeShort(0);
	}

	/**
	 * The payload is four shorts (8 bytes); the first repeats the record code itself.
	 */
	private void writeRecalcId() throws Exception {
		oleWriter.writeShort(0x1C1);
		oleWriter.writeShort(8);
		oleWriter.writeShort(0x1C1);
		oleWriter.writeShort(0);
		oleWriter.writeShort(65535);
		oleWriter.writeShort(65535);
	}

	/**
	 * The 44 hex chars decode to exactly the 22 bytes declared in the length field.
	 */
	private void writePalette() throws Exception {
		oleWriter.writeShort(0x92);
		oleWriter.writeShort(22);
		writeHexBytes("05000000000000000000CCFFCC00CDCDCD00FFFFFF00");
	}

	/**
	 * Parses two hex chars per byte, for example "0A" to 10, and writes each to oleWriter. The
	 * odd-length check runs before anything is written. A non-hex pair throws
	 * NumberFormatException partway through.
	 */
	private void writeHexBytes(String hexBytes) throws Exception {
		if (hexBytes.length() % 2 == 1)
			throw new Exception("Odd hex bytes");

		for (int i = 0; i < hexBytes.length(); i += 2) {
			String hexByte = hexBytes.substring(i, i + 2);

			int byteValue = Integer.parseInt(hexByte, 16);

			oleWriter.writeByte(byteValue);
		}
	}

	/**
	 * No header is written here, so each string is emitted into the stream exactly as it stands.
	 */
	private void writeDefaultFormats() throws Exception {
		writeHexBytes("1E041800050013000022A322232C2323303B5C2D22A322232C232330");
		writeHexBytes("1E041D00060018000022A322232C2323303B5B5265645D5C2D22A322232C232330");
		writeHexBytes("1E041E00070019000022A322232C2323302E30303B5C2D22A322232C2323302E3030");
		writeHexBytes("1E04230008001E000022A322232C2323302E30303B5B5265645D5C2D22A322232C2323302E3030");
		writeHexBytes("1E0435002A003000005F2D22A3222A20232C2323305F2D3B5C2D22A3222A20232C2323305F2D3B5F2D22A3222A20222D225F2D3B5F2D405F2D");
		writeHexBytes("1E042C0029002700005F2D2A20232C2323305F2D3B5C2D2A20232C2323305F2D3B5F2D2A20222D225F2D3B5F2D405F2D");
		writeHexBytes("1E043D002C003800005F2D22A3222A20232C2323302E30305F2D3B5C2D22A3222A20232C2323302E30305F2D3B5F2D22A3222A20222D223F3F5F2D3B5F2D405F2D");
		writeHexBytes("1E0434002B002F00005F2D2A20232C2323302E30305F2D3B5C2D2A20232C2323302E30305F2D3B5F2D2A20222D223F3F5F2D3B5F2D405F2D");
	}

	private void writeDefaultStyles() throws Exception {
		writeHexBytes("93020400108003FF");
		writeHexBytes("93020400118006FF");
		writeHexBytes("93020400128004FF");
		writeHexBytes("93020400138007FF");
		writeHexBytes("93020400008000FF");
		writeHexBytes("93020400148005FF");
	}

	/**
	 * Loops i = 1 to 21, writing one 20-byte XF each: three variable shorts, then a fixed tail of
	 * 4 shorts, an int and a short. For example, i = 4 writes 2, 0, 3909, and i = 17 writes 1, 43,
	 * 3973.
	 */
	private void writeDefaultCellStyles() throws Exception {
		for (int i = 1; i < 22; i++) {
			oleWriter.writeShort(0xE0);
			oleWriter.writeShort(20);
							
			// Chooses the first short: 1 for i in {2, 3, 17..21}, 2 for i in {4, 5}, and 0 for all
			// others.
			if (i != 2 && i != 3 && i != 17 && i != 18 && i != 19 && i != 20 && i != 21) {
				if (i != 4 && i != 5)
					oleWriter.writeShort(0);
				else
					oleWriter.writeShort(2);
			} else
				oleWriter.writeShort(1);

			// Only i = 17..21 get a nonzero second short (43, 41, 44, 42, 9).
			if (i == 17)
				oleWriter.writeShort(43);
			else if (i == 18)
				oleWriter.writeShort(41);
			else if (i == 19)
				oleWriter.writeShort(44);
			else if (i == 20)
				oleWriter.writeShort(42);
			else if (i == 21)
				oleWriter.writeShort(9);
			else
				oleWriter.writeShort(0);

			// xftype
			if (i == 1)
				oleWriter.writeShort(5);
			else if (i >= 2 && i <= 15)
				oleWriter.writeShort(3909);
			else if (i == 16)
				oleWriter.writeShort(1);
			else if (i >= 17 && i <= 21)
				oleWriter.writeShort(3973);

			oleWriter.writeShort(32);
			oleWriter.writeShort(0);
			oleWriter.writeShort(0);
			oleWriter.writeShort(0);
			oleWriter.writeInt(0);
			oleWriter.writeShort(8384);
		}

		// A 22nd XF with its own 20-byte layout: three shorts, four bytes, two ints and a short.
		oleWriter.writeShort(0xE0);
		oleWriter.writeShort(20);
		oleWriter.writeShort(6);
		oleWriter.writeShort(0);
		oleWriter.writeShort(0);
		oleWriter.writeByte(0);
		oleWriter.writeByte(0);
		oleWriter.writeByte(0);
		oleWriter.writeByte(0);
		oleWriter.writeInt(0x1100);
		oleWriter.writeInt(0x4000408);
		oleWriter.writeShort(42);
		// 659 is 0x293, the same code used for the style records in writeFontsFormatsAndStyles, so
		// a style record starts here.
		oleWriter.writeShort(659);
		
		String name = "Header style"; 
		byte[] nameBytes = name.getBytes("UTF-16LE");
		
		// 5 bytes of fields plus the UTF-16 name. "Header style" has 12 chars, giving 24 bytes and
		// a length of 29.
		oleWriter.writeShort(5 + nameBytes.length);
		oleWriter.writeShort(21);
		oleWriter.writeShort(name.length());
		oleWriter.writeByte(1);
		oleWriter.write(nameBytes);
	}

	/**
	 * The length is 16 fixed bytes plus one byte per name char. "Verdana" gives 23, because the
	 * name is written as single-byte chars (flag 0) using the default charset, which matches for
	 * an ASCII name.
	 */
	private void writeFont(boolean bold) throws Exception {
		oleWriter.writeShort(0x31);
		String fontName = "Verdana";
		oleWriter.writeShort(16 + fontName.length());
		oleWriter.writeShort(200);
		oleWriter.writeShort(0);
		oleWriter.writeShort(0x7FFF);
		// Font weights 700 (bold) and 400 (regular).
		oleWriter.writeShort(bold ? 0x2BC : 0x190);
		oleWriter.writeShort(0);
		oleWriter.writeByte(0);
		oleWriter.writeByte(0);
		oleWriter.writeByte(0);
		oleWriter.writeByte(0);
		oleWriter.writeByte(fontName.length());
		oleWriter.writeByte(0);
		oleWriter.write(fontName.getBytes());
	}

	/**
	 * Writes five regular fonts, then one bold font.
	 */
	private void writeFonts() throws Exception {
		for (int i = 0; i < 5; i++)
			writeFont(false);
		writeFont(true);
	}

	/**
	 * length counts the 4-byte header, so the payload is length-4 zero bytes; 2000 gives a header
	 * plus 1996 zeros. length must be at least 4. RandomAccessFile writes shorts big-endian, so
	 * the file branch swaps bytes to keep the record little-endian like oleWriter output.
	 */
	private void writePaddingActual(int length, RandomAccessFile file) throws Exception {
		length -= 4;

		byte[] b = new byte[length];

		if (file == null) {
			oleWriter.writeShort(paddingCode);
			oleWriter.writeShort(length);
			oleWriter.write(b);
		} else {
			file.writeShort(Endian.swap16bit(paddingCode));
			file.writeShort(Endian.swap16bit(length));
			file.write(b);
		}
	}

	/**
	 * Splits large padding into 2000-byte records while more than 3000 remains, so every record
	 * stays small. For example, 7000 gives 2000, 2000, then 3000.
	 */
	private void writePadding(int length, RandomAccessFile file) throws Exception {
		while (length > 3000) {
			writePaddingActual(2000, file);
			length -= 2000;
		}

		writePaddingActual(length, file);
	}

	private void writePadding(int length) throws Exception {
		writePadding(length, null);
	}

	/**
	 * Does nothing; all setup happens in the constructor.
	 */
	public void init() throws Exception {
	}

	/**
	 * Ensures the default-width and column records are written once, ahead of the first row batch.
	 */
	private boolean wroteColumnInfo = false;
	/**
	 * The temp-file offset of each 32-row block's DBCELL, indexed by block number. 2048 slots
	 * limit the sheet to 65536 rows.
	 */
	private long[] dbCellStarts = new long[2048];
	private long indexStart;
	/**
	 * Temp-file offset of the default column width record; writeIndex turns it into a workbook
	 * offset.
	 */
	private long defColWidthStart;
	private LittleEndianWriter tempSheetFileWriter;
	private File tempSheetFile;
	private ObjectOutputStream tempStringFileWriter;
	private File tempStringFile;
	/**
	 * Number of strings spooled so far; each string's value before the increment is its index in
	 * the string table.
	 */
	private int tempStringCount;
	private int tempStringCharacterCount;
	/**
	 * String-table blocks predicted while spooling, using the same split rule as writeStringTable.
	 * It starts at 1 because the first block exists even with no strings.
	 */
	private int tempStringBlocks = 1;
	private int tempStringBlockLength = 0;
	/**
	 * Rows already flushed, added to the cache position to give absolute row numbers.
	 */
	int writtenRows;

	private String[] columnTypes = new String[300]; // At most 300 columns
	/**
	 * Widths in characters; writeColumnInfo multiplies them by 256.
	 */
	private int[] columnWidths = new int[300];

	/**
	 * The default width is the average of all columns except the widest. For example, widths 10,
	 * 20 and 30 give (60-30)/2 = 15, which the 24 floor raises to 24. With one column, its own
	 * width is used. Then one column record per column follows, each covering i to i+1.
	 */
	private void writeColumnInfo() throws Exception {
		wroteColumnInfo = true;

		int maxColumnWidth = 0, totalColumnWidth = 0;
		for (int i = 0; i < columnCount; i++) {
			maxColumnWidth = Math.max(maxColumnWidth, columnWidths[i]);
			totalColumnWidth += columnWidths[i];
		}

		// Captured before the record is written, so the index points at its start.
		defColWidthStart = tempSheetFileWriter.exactStreamPosition();

		int avgColumnWidth;

		if (columnCount == 1)
			avgColumnWidth = maxColumnWidth;
		else
			avgColumnWidth = (totalColumnWidth - maxColumnWidth) / (columnCount - 1);

		tempSheetFileWriter.writeShort(0x55);
		tempSheetFileWriter.writeShort(2);
		tempSheetFileWriter.writeShort(Math.max(avgColumnWidth, 24));

		for (int i = 0; i < columnCount; i++) {
			tempSheetFileWriter.writeShort(0x7D);
			tempSheetFileWriter.writeShort(12);
			tempSheetFileWriter.writeShort(i);
			tempSheetFileWriter.writeShort(i + 1);
			tempSheetFileWriter.writeShort(columnWidths[i] * 256);
			tempSheetFileWriter.writeShort(0);
			tempSheetFileWriter.writeShort(0);
			tempSheetFileWriter.writeShort(0);
		}
	}

	/**
	 * Writes the cached batch in three parts: all row records, then the cells of each row in
	 * order, then one DBCELL holding back-offsets. The 32-slot arrays match the cache limit that
	 * endRow enforces.
	 */
	private void flushRows() throws Exception {
		if (!wroteColumnInfo)
			writeColumnInfo();

		long[] rowStarts = new long[32];
		long[] rowCellStarts = new long[32];

		for (int i = 0; i < rowCache.size(); i++) {
			rowStarts[i] = tempSheetFileWriter.exactStreamPosition();

			tempSheetFileWriter.writeShort(0x208);
			tempSheetFileWriter.writeShort(16);
			// i is the position in the batch; adding writtenRows gives the sheet row.
			tempSheetFileWriter.writeShort(i + writtenRows);
			tempSheetFileWriter.writeShort(0);
			// One past the last column, as the row's column bound.
			tempSheetFileWriter.writeShort(columnCount + 1);
			tempSheetFileWriter.writeShort(0x80C8);
			tempSheetFileWriter.writeShort(0);
			tempSheetFileWriter.writeShort(0);
			tempSheetFileWriter.writeInt(0x100);
		}

		for (int i = 0; i < rowCache.size(); i++) {
			rowCellStarts[i] = tempSheetFileWriter.exactStreamPosition();

			Object[] row = (Object[]) rowCache.get(i);

			for (int icolumn = 0; icolumn < columnCount; icolumn++) {
				// Values are cast to String here, so a non-String passed to setColumnValue throws
				// at flush time. Null values produce no cell record at all.
				String value = (String) row[icolumn];

				if (value != null) {
					BigDecimal number = null;

					// Only type "N" is tried as a number. A parse failure leaves number null, and
					// the value falls through to a string cell.
					if (columnTypes[icolumn] != null && columnTypes[icolumn].equals("N"))
						try {
							number = new BigDecimal(value);
						} catch (Exception e) {
							// Will be handled as an excel string if bigdecimal conversion fails
						}

					// A 14-byte payload: row, column, XF, then the value as a double. For example,
					// "12.5" converts exactly, but long decimals may lose precision in
					// doubleValue.
					if (columnTypes[icolumn] != null && columnTypes[icolumn].equals("N") && number != null) {
						tempSheetFileWriter.writeShort(0x203);
						tempSheetFileWriter.writeShort(14);
						tempSheetFileWriter.writeShort(i + writtenRows);
						tempSheetFileWriter.writeShort(icolumn);
						tempSheetFileWriter.writeShort(rowStyle[i]);

						double d = number.doubleValue();
						long bits = Double.doubleToRawLongBits(d);

						// Raw IEEE-754 bits, written little-endian by the temp writer.
						tempSheetFileWriter.writeLong(bits);
					} else if (value != null && !value.equals("")) {
						if (value.length() > 4096) {
							System.out.println("Warning only text shorter than 4096 characters is supported, truncating...");
							value = value.substring(0, 4096);
						}
						
						tempSheetFileWriter.writeShort(0xFD);
						tempSheetFileWriter.writeShort(10);
						tempSheetFileWriter.writeShort(i + writtenRows);
						tempSheetFileWriter.writeShort(icolumn);
						tempSheetFileWriter.writeShort(rowStyle[i]);
						// The cell stores only the string's table index; the text itself goes to
						// the string file just below.
						tempSheetFileWriter.writeInt(tempStringCount);

						// Strings are spooled in index order, which is the order writeStringTable
						// reads them back.
						tempStringFileWriter.writeObject(value.toString());

						tempStringCount++;
						tempStringCharacterCount += value.length();

						// the blocks of the string table, filled as writeStringTable fills them
						if (tempStringBlockLength >= 4000 || tempStringBlockLength + value.length() * 2 >= 8200) {
							tempStringBlocks++;
							tempStringBlockLength = 0;
						}
						// Each entry takes 3 bytes (char count and flag) plus 2 per char. For
						// example, "abc" adds 9. This mirrors what writeStringTable puts into its
						// buffer.
						tempStringBlockLength += 3 + value.length() * 2;
					} else {
						// An empty string becomes a blank cell with XF 24 (0x18) instead of the
						// row's style.
						tempSheetFileWriter.writeShort(0x201);
						tempSheetFileWriter.writeShort(0x6);
						tempSheetFileWriter.writeShort(i + writtenRows);
						tempSheetFileWriter.writeShort(icolumn);
						tempSheetFileWriter.writeShort(0x18);
					}
				}
			}
		}

		long dbCellStart = tempSheetFileWriter.exactStreamPosition();
		// Only the final flush can be partial, so writtenRows is a multiple of 32 here and the
		// division gives the exact block number.
		dbCellStarts[writtenRows / 32] = dbCellStart;

		tempSheetFileWriter.writeShort(0xD7);
		tempSheetFileWriter.writeShort(4 + rowCache.size() * 2);
		// The distance from the DBCELL back to the batch's first row record. For example, rows
		// starting at 1000 and the DBCELL at 1500 give 500.
		tempSheetFileWriter.writeInt((int) (dbCellStart - rowStarts[0]));

		for (int i = 0; i < rowCache.size(); i++) {
			// For each row, the gap between its row record and the start of its cells.
			tempSheetFileWriter.writeShort((int) (rowCellStarts[i] - rowStarts[i]));
		}

		writtenRows += rowCache.size();
		// Clearing the cache restarts rowStyle indexing at 0 for the next batch.
		rowCache.removeAllElements();
	}

	private int stringTableBlockCount() {
		return tempStringBlocks;
	}

	/**
	 * The bytes of all string entries plus 8 for the two count ints. For example, 2 strings with 5
	 * chars in total give 10+6+8 = 24. Record headers are excluded; writeGlobalsSubstream adds
	 * them.
	 */
	private int stringTableBlockLength() {
		int stringDataLength = tempStringCharacterCount * 2 + tempStringCount * 3;
		int blockLength = stringDataLength + 8;
		return blockLength;
	}

	/**
	 * Reads the spooled strings back and packs them into blocks, buffering each block so its
	 * length is known before its header is written. The loop test is the negation of the split
	 * rule in flushRows, so exactly stringTableBlockCount blocks come out. Both count fields get
	 * tempStringCount, because duplicates are not merged.
	 */
	private void writeStringTable(ObjectInputStream stringReader) throws Exception {
		long blockCount = stringTableBlockCount();

		ByteArrayOutputStream buffer = new ByteArrayOutputStream(65536);
		DataOutputStream bufferStream = new DataOutputStream(buffer);

		// Starts at 1 because the first string is read just below, before the loop.
		int loadedStrings = 1;

		// With no strings, line is null and the single block is a header with two counts and no
		// entries.
		String line = tempStringCount > 0 ? (String) stringReader.readObject() : null;

		for (int block = 0; block < blockCount; block++) {
			while (line != null && buffer.size() < 4000 && buffer.size() + line.length() * 2 < 8200) {
				byte[] linebytes = line.getBytes("UTF-16LE");
				// DataOutputStream writes big-endian, so the swap stores the char count
				// little-endian.
				bufferStream.writeShort(Endian.swap16bit(line.length()));

				bufferStream.writeByte(1); // fHighByte

				bufferStream.write(linebytes);

				bufferStream.flush();

				// Stops after tempStringCount objects, so the stream is not read past its last
				// object.
				if (loadedStrings < tempStringCount) {
					line = (String) stringReader.readObject();
					loadedStrings++;
				} else {
					line = null;
				}
			}

			// Only the first block carries the string-table header with the counts; later blocks
			// use record code 0x3C with the bare buffer.
			if (block == 0) {
				oleWriter.writeShort(0xFC);
				oleWriter.writeShort(buffer.size() + 8);
				oleWriter.writeInt(tempStringCount);
				oleWriter.writeInt(tempStringCount);
			} else {
				oleWriter.writeShort(0x3C);
				oleWriter.writeShort(buffer.size());
			}

			oleWriter.write(buffer.toByteArray());

			buffer = new ByteArrayOutputStream(65536);
			bufferStream = new DataOutputStream(buffer);
		}
	}

	/**
	 * dbCellCount rounds up: 65 rows give 3 blocks. sheetBeginPosition is the workbook offset just
	 * after this index record, which is where the copied temp file begins. Adding it to any
	 * temp-file offset gives a workbook offset. With 3 blocks, indexLength is 4+8+4+12+4 = 32.
	 */
	private void writeIndex(long workbookBeginPosition) throws Exception {
		int dbCellCount = (writtenRows + 31) / 32;

		long indexLength = /* Number of rows */4 + /* First/last row */8 + /* Column info offset */4 + /* dbCellCount (pointers to rows) */4 * dbCellCount
				+ /* Record header */4;

		long sheetBeginPosition = oleWriter.exactStreamPosition() - workbookBeginPosition + indexLength;

		// 1030 pointers fit in a single continue block, more need an additional continue block...

		boolean split = dbCellCount > 1030;

		// A second record header follows when the pointers spill over, moving the sheet body 4
		// bytes further.
		if (split)
			sheetBeginPosition += 4;

		oleWriter.writeShort(0x20B);
		// The payload is capped at 1030 pointers (4136 bytes); the rest go in the 0x3C record
		// below.
		oleWriter.writeShort(/* Number of rows */4 + /* First/last row */8 + /* Column info offset */4 + 4 * (split ? 1030 : dbCellCount));

		oleWriter.writeInt(0);
		oleWriter.writeInt(0);
		// The sheet's row count, followed by the column-width offset.
		oleWriter.writeInt(writtenRows);
		oleWriter.writeInt((int) (sheetBeginPosition + defColWidthStart));

		for (int i = 0; i < dbCellCount && i < 1030; i++) {
			oleWriter.writeInt((int) (dbCellStarts[i] + sheetBeginPosition));
		}

		// The spill-over record uses code 0x3C and holds 4 bytes per remaining pointer.
		if (split) {
			oleWriter.writeShort(0x3C);
			oleWriter.writeShort(4 * (dbCellCount - 1030));

			for (int i = 1030; i < dbCellCount; i++) {
				oleWriter.writeInt((int) (dbCellStarts[i] + sheetBeginPosition));
			}
		}
	}

	/**
	 * Copies the temp sheet file in 8 KB chunks, passing read as the count, until read returns -1
	 * at end of file.
	 */
	private void copySheet(InputStream sheetReader) throws Exception {
		byte[] buffer = new byte[8192];

		int read = sheetReader.read(buffer);

		while (read > 0) {
			oleWriter.write(buffer, read);
			read = sheetReader.read(buffer);
		}
	}

	/**
	 * startOfSheet1 is computed before the rest is written: the current offset, plus the sheet
	 * entry with its header, plus the string table with its header, plus 4 per extra block header,
	 * plus the global EOF. For example, offset 1200, name "Data" (16), one block of 24 gives
	 * 1200+16+4+24+4+0+4 = 1252. The three helpers must match what is written afterwards.
	 */
	private void writeGlobalsSubstream(int workbookBeginPosition, ObjectInputStream stringReader) throws Exception {
		writeBiff8GlobalBofAndSettings();

		int startOfSheet1 = (int) oleWriter.exactStreamPosition() - workbookBeginPosition + boundSheetBlockLength() + /* Record header */4
				+ stringTableBlockLength() + /* Record header */4 + (stringTableBlockCount() - 1) * 4 + /* Global EOF block */4;

		writeBoundSheet(workbookBeginPosition, startOfSheet1);

		writeStringTable(stringReader);
		writeBiff8Global_EOF();
	}

	/**
	 * writeIndex must follow the BOF, because it measures the sheet start from the stream position
	 * at that point.
	 */
	private void writeSheet(long workbookBeginPosition, InputStream sheetReader) throws Exception {
		writeBiff8SheetBof();
		writeIndex(workbookBeginPosition);
		copySheet(sheetReader);
		writeWindow2();
		oleWriter.writeShort(0xA);
		oleWriter.writeShort(0x0);
	}

	/**
	 * Positions are taken relative to the stream start. A workbook shorter than 4096 bytes is
	 * padded up to that size with filler records; for example, 3000 bytes get 1096 of padding. The
	 * max keeps the request at least one header long.
	 */
	private void writeExcelFile(ObjectInputStream stringReader, InputStream sheetReader) throws Exception {
		oleWriter.startStream("Workbook");
		int workbookBeginPosition = (int) oleWriter.exactStreamPosition();
		writeGlobalsSubstream(workbookBeginPosition, stringReader);
		writeSheet(workbookBeginPosition, sheetReader);
		int workbookEndPosition = (int) oleWriter.exactStreamPosition();

		if (workbookEndPosition - workbookBeginPosition < 4096)
			writePadding(Math.max(4, 4096 - (workbookEndPosition - workbookBeginPosition)));

		oleWriter.finish();
		oleWriter.close();
	}

	/**
	 * The temp writers are closed before being reopened for reading, so all spooled bytes are on
	 * disk. The finally block closes every stream and deletes both temp files even when writing
	 * fails.
	 */
	public void close() throws Exception {
		if (rowCache.size() > 0)
			flushRows();
		tempSheetFileWriter.close();
		tempStringFileWriter.close();
		ObjectInputStream stringReader = new ObjectInputStream(new FileInputStream(tempStringFile));
		InputStream sheetReader = new FileInputStream(tempSheetFile);

		try {
			writeExcelFile(stringReader, sheetReader);
		} finally {
			oleWriter.close();
			stringReader.close();
			sheetReader.close();

			tempStringFile.delete();
			tempSheetFile.delete();
		}
	}

	/**
	 * Must be set before the first startRow, since row arrays are sized from it, and before the
	 * first flush, since column records and cell loops use it.
	 */
	private int columnCount = 2;
	private boolean inARow = false;
	/**
	 * Holds up to 32 Object[] rows between flushes.
	 */
	private Vector rowCache = new Vector();
	/**
	 * The XF number for each cached row, indexed by its position in rowCache.
	 */
	private int[] rowStyle = new int[32];

	/**
	 * columnTypes and columnWidths hold 300 entries, so larger values fail once columns are
	 * visited.
	 */
	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	/**
	 * Only "N" changes behaviour: such cells are written as numbers when their text parses.
	 */
	public void setColumnTypeForColumn(int column, String columnType) {
		columnTypes[column] = columnType;
	}

	public void setColumnWidthForColumn(int column, int columnWidth) {
		columnWidths[column] = columnWidth;
	}

	/**
	 * Normal rows get XF 23; startHeaderRow uses 22. The row is pushed with all values null, which
	 * produces no cells unless set.
	 */
	public void startRow() {
		if (inARow)
			throw new Error("Starting a row while in a row");

		rowStyle[rowCache.size()] = 23;

		rowCache.add(new Object[columnCount]);

		inARow = true;
	}

	public void startHeaderRow() {
		if (inARow)
			throw new Error("Starting a row while in a row");

		rowStyle[rowCache.size()] = 22;

		rowCache.add(new Object[columnCount]);

		inARow = true;
	}

	/**
	 * Flushes when the cache reaches 32, keeping the fixed 32-slot arrays in flushRows and
	 * rowStyle within bounds.
	 */
	public void endRow() throws Exception {
		if (!inARow)
			throw new Error("Ending a row while not in a row");

		inARow = false;

		if (rowCache.size() == 32)
			flushRows();
	}

	/**
	 * Writes into the most recently started row. column must be below columnCount, and the value
	 * must be a String or null for flushRows to accept it.
	 */
	public void setColumnValue(int column, Object value) {
		if (!inARow)
			throw new Error("Setting column value while not in a row");

		Object[] row = (Object[]) rowCache.get(rowCache.size() - 1);
		row[column] = value;
	}
}
