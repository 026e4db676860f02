/*
 * Runs FroqJava's main three times with System.out captured and checks text in each output. The
 * first run has no arguments and comes after the froq.* system properties are set. The second uses
 * -oledebug on the .xls that run wrote, and the third uses -biffdebug on the dumped Workbook
 * stream.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

import nl.fentedex.froq.FroqTestDatabase;

// Jobs 22 to 24: FroqJava's example against the local PostgreSQL, then -oledebug and -biffdebug on the .xls it wrote.
public class FroqJavaTest {
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and put back in finally, so a main that throws does
		// not leave output redirected.
		System.setOut(new PrintStream(buffer));
		try {
			FroqJava.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void runsTheExampleAndTheDebugCommands() throws Exception {
		FroqTestDatabase.execute("PostgreSQL", "DROP TABLE fj_table", "CREATE TABLE fj_table (id SERIAL PRIMARY KEY, name TEXT)",
				"INSERT INTO fj_table (name) SELECT 'name ' || g FROM generate_series(1, 10) g");
		File xls = new File(FroqTestDatabase.folder, "example.xls");
		String[][] settings = { { "xls", xls.getPath() }, { "caches", new File(FroqTestDatabase.folder, "caches").getPath() }, { "type", "PostgreSQL" },
				{ "server", "localhost" }, { "port", "5432" }, { "database", "froq" }, { "user", "froq" }, { "password", "froq" },
				{ "schema", "public" }, { "table", "fj_table" } };
		for (String[] setting : settings)
			System.setProperty("froq." + setting[0], setting[1]);
		String example = run();
		// The second listing lacks 4 to 6, yet the count check after it still finds 10 rows.
		assertTrue(example, example.contains("row value 1-10: 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, "));
		assertTrue(example, example.contains("row value 1-7: 1, 2, 3, 7, 8, 9, 10, "));
		assertEquals("[10]", FroqTestDatabase.column("PostgreSQL", "SELECT count(*) FROM fj_table").toString());

		String ole = run("-oledebug", xls.getPath());
		assertTrue(ole, ole.contains("File 'Workbook' "));
		// This is the path where the -oledebug run is expected to have dumped the Workbook stream.
		String biff = run("-biffdebug", xls.getPath() + ".dump/Workbook");
		// Matches BiffDebug's "%04X %-14s" line format for the BOF and EOF records.
		assertTrue(biff, biff.contains("0809 BOF") && biff.contains("000A EOF"));
	}
}
