/*
 * Tests write .xls files with ExcelWriter into one temporary folder, read them back with Apache
 * POI, and check cells, the sheet name and stream sizes. write builds a sheet with a numeric and a
 * text column, read opens its first sheet, and capture collects what a debug tool prints.
 * Ole2Debug leaves one dump file per stream in a folder named after the file plus ".dump". The
 * tests compare those dumps with the streams POIFS reads, and the last test passes the Workbook
 * dump to BiffDebug.
 */
package nl.fentedex.ole2;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

import nl.fentedex.ole2.excel.BiffDebug;
import nl.fentedex.ole2.excel.ExcelWriter;

// Jobs 21 to 23: write an .xls through Ole2Writer, read it back with Ole2Debug and BiffDebug.
public class ExcelWriterTest {
	/**
	 * Shared by every test, so files written under the same name replace each other.
	 */
	private static final File folder = createFolder();

	private static File createFolder() {
		try {
			return Files.createTempDirectory("froqxls").toFile();
		} catch (Exception e) {
			// A static field initializer cannot throw a checked exception, so the IOException is
			// wrapped.
			throw new Error(e);
		}
	}

	// rows of a number and a text; a header row when header is true
	static File write(String name, int rows, String text, boolean header) throws Exception {
		File file = new File(folder, name);
		ExcelWriter ew = new ExcelWriter(file.getPath(), "blad 1");
		ew.init();
		ew.setColumnCount(2);
		ew.setColumnTypeForColumn(0, "N");
		ew.setColumnTypeForColumn(1, "S");
		ew.setColumnWidthForColumn(0, 20);
		ew.setColumnWidthForColumn(1, 20);
		if (header) {
			ew.startHeaderRow();
			ew.setColumnValue(0, "Nummer");
			ew.setColumnValue(1, "Naam");
			ew.endRow();
		}
		for (int i = 0; i < rows; i++) {
			ew.startRow();
			// Row i holds "(i + 1).5", so i = 299 gives 300.5, which lands on sheet row 300 when
			// the header takes row 0.
			ew.setColumnValue(0, "" + (i + 1) + ".5");
			// With null text, only the numeric column gets a value.
			if (text != null)
				ew.setColumnValue(1, text + i);
			ew.endRow();
		}
		ew.close();
		return file;
	}

	static Sheet read(File file) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			return new HSSFWorkbook(in).getSheetAt(0);
		}
	}

	static String capture(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Output goes to the platform default charset and is decoded the same way by toString.
		System.setOut(new PrintStream(buffer));
		try {
			action.run();
		} finally {
			// Restored in finally, so a failing action does not leave System.out redirected for
			// later tests.
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void writesAWorkbookThatReadsBackCellForCell() throws Exception {
		Sheet sheet = read(write("rows.xls", 300, "Jan Jansen ", true));
		assertEquals("blad 1", sheet.getSheetName());
		assertEquals("Naam", sheet.getRow(0).getCell(1).getStringCellValue());
		assertEquals(300.5, sheet.getRow(300).getCell(0).getNumericCellValue(), 0);
		assertEquals("Jan Jansen 299", sheet.getRow(300).getCell(1).getStringCellValue());
	}

	@Test
	public void writesAWorkbookThatNeedsDifatSectors() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 400; i++)
			text.append((char) ('a' + i % 26));
		File file = write("large.xls", 12000, text.toString(), true);
		// With 512-byte sectors, the 109 FAT sector ids in the OLE2 header cover 109 × 128 × 512 =
		// 7,143,424 bytes, so a larger file needs DIFAT sectors.
		assertTrue(file.length() > 7200000);
		Sheet sheet = read(file);
		// Row 12000 is the last data row, written with i = 11999.
		assertEquals(text + "11999", sheet.getRow(12000).getCell(1).getStringCellValue());
	}

	@Test
	public void writesNumbersOnlyAndEmptyWorkbooks() throws Exception {
		assertEquals(3.5, read(write("numbers.xls", 3, null, false)).getRow(2).getCell(0).getNumericCellValue(), 0);
		// Without rows or a header, the sheet has no row 0, so getRow returns null.
		assertNull(read(write("empty.xls", 0, null, false)).getRow(0));
	}

	static int workbookSize(File file) throws Exception {
		try (POIFSFileSystem fs = new POIFSFileSystem(file)) {
			// On a freshly opened stream, available() is the whole Workbook stream size.
			return fs.getRoot().createDocumentInputStream("Workbook").available();
		}
	}

	@Test
	public void padsAWorkbookStreamOf4093To4095Bytes() throws Exception {
		// each character of text adds 2 bytes: try the lengths that leave the stream at 4090 to 4098 bytes
		int unpadded = workbookSize(write("long.xls", 1, "x".repeat(1950), false)) - 2 * 1950;
		// Integer division bounds the lengths: if unpadded were 200, lengths 1945 to 1949 give
		// 4090 to 4098 bytes, straddling 4096, the OLE2 size below which streams go to the mini
		// stream.
		for (int length = (4090 - unpadded) / 2; length <= (4098 - unpadded) / 2; length++) {
			Sheet sheet = read(write("padded.xls", 1, "x".repeat(length), false));
			assertEquals("x".repeat(length) + "0", sheet.getRow(0).getCell(1).getStringCellValue());
		}
	}

	static byte[] bytes(int length, int seed) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++)
			data[i] = (byte) (seed + i * 7);
		return data;
	}

	@Test
	public void ole2DebugFollowsTheSectorChainsOfManyStreams() throws Exception {
		// 25 small streams in the mini stream, and a large one that grows past the next one's sectors
		File file = new File(folder, "many.ole");
		try (POIFSFileSystem fs = new POIFSFileSystem(); FileOutputStream out = new FileOutputStream(file)) {
			// Sizes 100 to 124 bytes, all under 4096.
			for (int i = 0; i < 25; i++)
				fs.createDocument(new ByteArrayInputStream(bytes(100 + i, i)), "small" + i);
			fs.createDocument(new ByteArrayInputStream(bytes(5000, 1)), "first");
			fs.createDocument(new ByteArrayInputStream(bytes(5000, 2)), "second");
			// Runs after "second" is stored, so the extra sectors of "first" come after those of
			// "second".
			fs.createOrUpdateDocument(new ByteArrayInputStream(bytes(9000, 3)), "first");
			fs.writeFilesystem(out);
		}
		// The printout is discarded; only the dump files are checked.
		capture(() -> {
			try {
				new Ole2Debug(file.getPath()).debug();
			} catch (Exception e) {
				throw new Error(e);
			}
		});
		try (POIFSFileSystem fs = new POIFSFileSystem(file)) {
			for (Entry entry : fs.getRoot())
				assertArrayEquals(entry.getName(), fs.getRoot().createDocumentInputStream(entry.getName()).readAllBytes(),
						Files.readAllBytes(new File(file.getPath() + ".dump", entry.getName()).toPath()));
		}
	}

	@Test
	public void ole2DebugAndBiffDebugReadTheWrittenFile() throws Exception {
		final File file = write("debug.xls", 40, "Piet ", true);
		String ole = capture(() -> {
			try {
				new Ole2Debug(file.getPath()).debug();
			} catch (Exception e) {
				throw new Error(e);
			}
		});
		// Matches Ole2Debug's output text literally.
		assertTrue(ole, ole.contains("File 'Root Entry' 0 bytes of type 'Root'"));
		assertTrue(ole, ole.contains("File 'Workbook' "));
		File dump = new File(file.getPath() + ".dump", "Workbook");
		byte[] written;
		try (POIFSFileSystem fs = new POIFSFileSystem(file)) {
			written = fs.getRoot().createDocumentInputStream("Workbook").readAllBytes();
		}
		assertArrayEquals(written, Files.readAllBytes(dump.toPath()));

		String biff = capture(() -> {
			try {
				new BiffDebug(dump.getPath()).debug();
			} catch (Exception e) {
				throw new Error(e);
			}
		});
		String[] lines = biff.split("\n");
		// The BOF record is expected on the second output line, at offset zero.
		assertTrue(lines[1], lines[1].startsWith("00000000 0809 BOF"));
		assertTrue(biff, biff.contains("00FC SST"));
		assertTrue(biff, biff.contains("00FD LABELSST"));
		// Passes only if "000A EOF" appears at least twice.
		assertTrue(biff, biff.indexOf("000A EOF") < biff.lastIndexOf("000A EOF"));
	}
}
