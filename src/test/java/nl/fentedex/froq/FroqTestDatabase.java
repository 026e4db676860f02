/*
 * Shared setup for the tests: one temporary folder per JVM holding the SQLite file, one database
 * per parameter, and helpers to reach each database either through a Froq root or through plain
 * JDBC. Tests that extend the class run once for each type from `types`. Every root made by
 * `newRoot` is recorded in a static list and ended by `endAll` after each test. `execute` and
 * `column` work outside Froq, so setup and checks do not depend on the code under test.
 */
package nl.fentedex.froq;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

// The three databases that run here, reached the way the front end reaches them;
// the base of the tests that run once for each of them.
@RunWith(Parameterized.class)
public abstract class FroqTestDatabase {
	public static final File folder = createFolder();
	public static final String sqliteFile = new File(folder, "froq.db").getPath();

	/**
	 * Runs once when the class is loaded. Any failure becomes an Error, so no test runs without
	 * the folder and the SQLite file.
	 */
	private static File createFolder() {
		try {
			File f = Files.createTempDirectory("froqtest").toFile();
			FroqRoot.createSqlLiteDatabase(new File(f, "froq.db").getPath());
			return f;
		} catch (Exception e) {
			throw new Error(e);
		}
	}

	/**
	 * The type string is also the test name, so each result shows which database it ran on.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> types() {
		return Arrays.asList(new Object[][] { { "SQLite" }, { "MySQL" }, { "PostgreSQL" } });
	}

	protected final String type;
	protected FroqRoot root;
	protected String schema;

	protected FroqTestDatabase(String type) {
		this.type = type;
	}

	@After
	public void endRoots() {
		endAll();
	}

	/**
	 * Shared by all tests of the JVM, so every root made in a test is ended afterwards, whichever
	 * class made it.
	 */
	private static Vector<FroqRoot> roots = new Vector<FroqRoot>();

	public static FroqRoot newRoot() {
		FroqRoot root = new FroqRoot();
		// The date format "dd-MM-yyyy HH:mm:ss.S" is why the tests type and read dates such as
		// "02-03-2021".
		root.initRoot(new File(folder, "caches").getPath(), "dd-MM-yyyy HH:mm:ss.S", 1, 0, 1, 4000, 0);
		roots.add(root);
		return root;
	}

	// ends the connections of every root of the test (called after each test)
	public static void endAll() {
		// Only roots still connected are ended, since some tests end their own connection before
		// this runs.
		for (FroqRoot root : roots)
			if (root.isConnected())
				root.endConnection();
		roots.clear();
	}

	// connected with metadata read afresh from the database
	public static FroqRoot connect(String type) throws Exception {
		FroqRoot root = connect(type, "froq", 0);
		// Cached metadata for this connection is dropped, so objects that tests just created or
		// dropped through JDBC are read afresh.
		FroqCache.getInstance().removeConnectionMetaData(root.connection());
		return root;
	}

	public static FroqRoot connect(String type, String password, int options) throws Exception {
		FroqRoot root = newRoot();
		// SQLite only needs the file path. The server types use localhost with port 3306 for MySQL
		// and 5432 otherwise.
		if (type.equals("SQLite"))
			root.startNewConnection("", "", sqliteFile, "", "", type, "FroqTest", 10, options);
		else
			root.startNewConnection("localhost", type.equals("MySQL") ? "3306" : "5432", "froq", "froq", password, type, "FroqTest", 10, options);
		return root;
	}

	public static String schema(FroqRoot root) {
		return root.browser().initialSchema();
	}

	public static Connection jdbc(String type) throws Exception {
		if (type.equals("SQLite"))
			return DriverManager.getConnection("jdbc:sqlite:" + sqliteFile);
		if (type.equals("MySQL"))
			return DriverManager.getConnection("jdbc:mysql://localhost:3306/froq", "froq", "froq");
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/froq", "froq", "froq");
	}

	// runs statements directly, outside Froq; an error on a DROP is ignored
	public static void execute(String type, String... sql) throws Exception {
		try (Connection c = jdbc(type); Statement s = c.createStatement()) {
			for (String q : sql) {
				try {
					s.execute(q);
				} catch (Exception e) {
					// Tests drop their objects before creating them, and the objects may not exist
					// yet. Errors on any other statement still fail the test.
					if (!q.toUpperCase().startsWith("DROP"))
						throw e;
				}
			}
		}
	}

	public static Vector<Object> column(String type, String query) throws Exception {
		Vector<Object> result = new Vector<Object>();
		try (Connection c = jdbc(type); Statement s = c.createStatement(); ResultSet r = s.executeQuery(query)) {
			while (r.next())
				result.add(r.getObject(1));
		}
		return result;
	}

	public static void assertOk(FroqRoot root) {
		boolean ok = root.lastActionSuccessful();
		assertTrue("failed: " + root.lastErrorMessage(), ok);
	}
}
