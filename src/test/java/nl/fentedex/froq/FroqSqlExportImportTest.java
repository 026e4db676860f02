/*
 * Runs SQL through a Froq root's SQL connection, exports a browsed table or a query, and imports
 * rows, once per database type from the parameterized base. `createTable` gives each test an empty
 * st_item and st_copy with the same columns. `insertRows` fills st_item with three rows through
 * the SQL connection. The exporter is always driven as `setFilename`, `initialize`, repeated
 * `exportNext`, then `finish`; a null filename keeps the output in memory for `exportResult`. The
 * importer follows `prepareImport`, `addRow` per row and `closeImport`, followed by a commit.
 */
package nl.fentedex.froq;

import static nl.fentedex.froq.FroqTestDatabase.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;

// Jobs 11 to 13: run SQL, export a table or a query, import rows.
public class FroqSqlExportImportTest extends FroqTestDatabase {

	public FroqSqlExportImportTest(String type) {
		super(type);
	}

	@Before
	public void createTable() throws Exception {
		// st_new is dropped too, because one test creates it and it must not be left from an
		// earlier run.
		execute(type, "DROP TABLE st_item", "DROP TABLE st_copy", "DROP TABLE st_new",
				"CREATE TABLE st_item (id INTEGER PRIMARY KEY, name VARCHAR(40), amount DECIMAL(10,2), born DATE)",
				"CREATE TABLE st_copy (id INTEGER PRIMARY KEY, name VARCHAR(40), amount DECIMAL(10,2), born DATE)");
		root = connect(type);
		schema = schema(root);
		assertOk(root);
	}

	/**
	 * The boolean from `executeQuery` is true when a result set was produced. It is false after an
	 * update or DDL statement, and also after a failure.
	 */
	private boolean sql(String query, Object... parameters) {
		Vector values = new Vector();
		for (Object parameter : parameters)
			values.add(parameter);
		return root.sqlConnection().executeQuery(query, values);
	}

	private void insertRows() {
		// Three rows in one INSERT, the third with an escaped quote and no amount. The count of
		// affected rows must be 3.
		assertFalse(sql("INSERT INTO st_item (id, name, amount) VALUES (1, 'apple', 1.5), (2, 'banana', 25), (3, 'it''s', NULL)"));
		assertOk(root);
		assertEquals(3, root.sqlConnection().resultCount());
		// The date goes in as a bound parameter, so the literal SQL stays free of date syntax.
		sql("UPDATE st_item SET born = ? WHERE id = 1", java.sql.Date.valueOf("2021-03-02"));
	}

	private String export(FroqExporter exporter, String file) {
		exporter.setFilename(file);
		exporter.initialize();
		assertOk(root);
		// `exportNext` returns true while more remains, so the empty loop runs until the export is
		// complete.
		while (exporter.exportNext())
			;
		exporter.finish();
		return file == null ? exporter.exportResult() : null;
	}

	@Test
	public void runsQueriesUpdatesDdlAndFailingStatements() throws Exception {
		assertFalse(sql("CREATE TABLE st_new (id INTEGER)"));
		assertOk(root);
		assertEquals("CREATE TABLE", root.sqlConnection().statementType());
		insertRows();
		// The statement type is the first two words in upper case. The last statement run was the
		// UPDATE from `insertRows`, hence "UPDATE ST_ITEM".
		assertEquals("UPDATE ST_ITEM", root.sqlConnection().statementType());
		// Amounts above 1 are 1.5 and 25, so by id the second row is banana.
		assertTrue(sql("SELECT name FROM st_item WHERE amount > ? ORDER BY id", 1));
		assertEquals("SELECT NAME", root.sqlConnection().statementType());
		assertEquals(2, root.resultset().rowCount());
		assertEquals("banana", root.resultset().getRow(2).get("name"));
		assertEquals("banana", "" + root.sqlConnection().singleResultQuery("SELECT name FROM st_item WHERE id = 2"));
		assertFalse(root.sqlConnection().canCancelQuery());

		// An unknown column makes the query fail. The message names the offending column.
		assertFalse(sql("SELECT nothing FROM st_item"));
		assertFalse(root.lastActionSuccessful());
		assertTrue(root.lastErrorMessage().toLowerCase().contains("nothing"));
	}

	// stops the query after half a second: SQL from the SQL connection, then the rows of a slow view
	@Test
	public void cancelsARunningQueryAndBrowse() throws Exception {
		// SQLite is left out, since the test relies on a server-side sleep function.
		if (type.equals("SQLite"))
			return;
		// The PostgreSQL sleep is cast to text, so the view defined below has a column of that
		// type.
		String sleep = type.equals("MySQL") ? "SLEEP(10)" : "pg_sleep(10)::text";
		execute(type, "DROP VIEW st_slow", "CREATE VIEW st_slow AS SELECT " + sleep + " AS slept");
		// The metadata cache is reloaded so the browser knows the new view.
		root.reloadConnectionMetaDataCache();
		// Pass 0 cancels plain SQL through the SQL connection, and pass 1 stops the browser while
		// it reads the view.
		for (int i = 0; i < 2; i++) {
			final boolean browse = i == 1;
			new Thread(() -> {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				if (browse)
					root.browser().stopStoppableStatement();
				else
					root.sqlConnection().cancelQuery();
			}).start();
			long start = System.currentTimeMillis();
			if (browse)
				root.browser().selectElement(schema, "VIEW", "st_slow");
			else
				sql("SELECT " + sleep);
			// The query would sleep 10 seconds. Finishing within 5 seconds shows the stop from the
			// other thread, made after about 0.5 seconds, took effect.
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
	}

	@Test
	public void exportsATableInEachMode() throws Exception {
		insertRows();
		root.commit();
		root.browser().selectElement(schema, "TABLE", "st_item");
		Vector sort = new Vector();
		sort.add(new FroqSort("id", "ASC"));
		root.browser().updateSort(sort);
		FroqExporter exporter = root.resultset().exporter(FroqExporter.ExporterModeCustom, 100, null, ";", true, true);
		exporter.setColumnNameEnabled("born", false);
		// Moving column 0 onto itself must leave the order unchanged.
		exporter.moveColumnFromTo(0, 0);
		exporter.setTitleForColumn("name", "Naam");
		String text = export(exporter, null);
		// The born column is disabled and name is titled "Naam". The null amount becomes an empty
		// quoted field. The replacements even out how the three types print amounts, e.g. "1.5" or
		// "25.0", to two decimals.
		assertEquals("\"id\";\"Naam\";\"amount\"\n\"1\";\"apple\";\"1.50\"\n\"2\";\"banana\";\"25.00\"\n\"3\";\"it's\";\"\"\n",
				text.replace("1.5\"", "1.50\"").replace("\"25\"", "\"25.00\"").replace("25.0\"", "25.00\""));

		File xls = new File(folder, "export-" + type + ".xls");
		export(root.resultset().exporter(FroqExporter.ExporterModeExcel, 100, null, null, true, false), xls.getPath());
		try (FileInputStream in = new FileInputStream(xls)) {
			// Row 0 holds the headers. Amount 25 is a numeric cell, while the date is a string
			// cell in dd-MM-yyyy.
			Sheet sheet = new HSSFWorkbook(in).getSheetAt(0);
			assertEquals("name", sheet.getRow(0).getCell(1).getStringCellValue());
			assertEquals(25, sheet.getRow(2).getCell(2).getNumericCellValue(), 0);
			assertEquals("it's", sheet.getRow(3).getCell(1).getStringCellValue());
			assertEquals("02-03-2021", sheet.getRow(1).getCell(3).getStringCellValue());
		}

		File inserts = new File(folder, "export-" + type + ".sql");
		export(root.resultset().exporter(FroqExporter.ExporterModeSql, 100, null, null, false, false), inserts.getPath());
		// The SQL export holds one statement per block, separated by a semicolon and a blank line.
		// Each is run against st_copy instead.
		for (String insert : new String(Files.readAllBytes(inserts.toPath()), "UTF-8").split(";\n\n")) {
			if (insert.trim().length() > 0) {
				sql(insert.replace("st_item", "st_copy"));
				assertOk(root);
			}
		}
		root.commit();
		// Both tables, read by id, must give the same rows, including the null amount and the
		// date.
		assertEquals(browse("st_item"), browse("st_copy"));
	}

	/**
	 * Gives each row of the table sorted by id as "id,name,amount,born", one per line.
	 */
	private String browse(String table) {
		root.browser().selectElement(schema, "TABLE", table);
		Vector sort = new Vector();
		sort.add(new FroqSort("id", "ASC"));
		root.browser().updateSort(sort);
		String rows = "";
		for (int i = 1; i <= root.resultset().rowCount(); i++) {
			Hashtable row = root.resultset().getRow(i);
			rows += row.get("id") + "," + row.get("name") + "," + row.get("amount") + "," + row.get("born") + "\n";
		}
		return rows;
	}

	@Test
	public void exportsAQueryWithAParameter() throws Exception {
		FroqExporter failing = root.sqlConnection().exporter(FroqExporter.ExporterModeCustom, 100, ",", false, false, "SELECT nothing FROM st_item", new Vector());
		// The failure shows up in the root's state at initialization, before anything is exported.
		failing.initialize();
		assertFalse(root.lastActionSuccessful());

		insertRows();
		Vector parameters = new Vector();
		parameters.add("banana");
		String text = export(root.sqlConnection().exporter(FroqExporter.ExporterModeCustom, 100, ",", false, false,
				"SELECT id, name FROM st_item WHERE name <> ? ORDER BY id", parameters), null);
		assertEquals("1,apple\n3,it's\n", text);
		// With quoting on, the embedded quotes are doubled and the whole value is quoted: say "hi"
		// becomes "say ""hi""".
		text = export(root.sqlConnection().exporter(FroqExporter.ExporterModeCustom, 100, ",", false, true,
				"SELECT 'say \"hi\"' AS said FROM st_item WHERE id = 1", new Vector()), null);
		assertEquals("\"say \"\"hi\"\"\"\n", text);
	}

	@Test
	public void importsRows() throws Exception {
		Vector<Hashtable> columns = new Vector<Hashtable>();
		// Each column is described by name, its java.sql.Types code and a type name, as
		// Hashtables, which `prepareImport` takes.
		String[][] definitions = { { "id", "" + java.sql.Types.INTEGER, "INTEGER" }, { "name", "" + java.sql.Types.VARCHAR, "VARCHAR" },
				{ "amount", "" + java.sql.Types.DECIMAL, "DECIMAL" }, { "born", "" + java.sql.Types.DATE, "DATE" } };
		for (String[] definition : definitions) {
			Hashtable column = new Hashtable();
			column.put("name", definition[0]);
			column.put("type", Integer.valueOf(definition[1]));
			column.put("typeName", definition[2]);
			columns.add(column);
		}
		FroqImporter importer = root.importer();
		assertTrue(importer.prepareImport(schema, "st_copy", columns));
		for (int i = 1; i <= 3; i++) {
			Hashtable values = new Hashtable();
			values.put("id", "" + i);
			values.put("name", "row " + i);
			values.put("amount", i + ".25");
			// Dates are given as dd-MM-yyyy, so row i is born on the first of January 2022 with
			// day "0i".
			values.put("born", "0" + i + "-01-2022");
			assertTrue(importer.addRow(values));
		}
		assertTrue(importer.closeImport());
		root.commit();
		root.browser().selectElement(schema, "TABLE", "st_copy");
		assertEquals(3, root.resultset().rowCount());
		assertEquals("row 3", root.resultset().getRow(3).get("name"));
		assertEquals("03-01-2022", root.resultset().getRow(3).get("born"));
		assertEquals(3.25, Double.parseDouble((String) root.resultset().getRow(3).get("amount")), 0);
	}

	@Test
	public void aRefusedRowIsReportedAndTheOtherRowsAreImported() throws Exception {
		Vector<Hashtable> columns = new Vector<Hashtable>();
		Hashtable column = new Hashtable();
		column.put("name", "id");
		column.put("type", Integer.valueOf(java.sql.Types.INTEGER));
		column.put("typeName", "INTEGER");
		columns.add(column);
		FroqImporter importer = root.importer();
		assertTrue(importer.prepareImport(schema, "st_copy", columns));
		String added = "";
		// The second "1" repeats a primary key. Only that row is refused, and importing continues
		// with "2".
		for (String id : new String[] { "1", "1", "2" }) {
			Hashtable values = new Hashtable();
			values.put("id", id);
			added += importer.addRow(values) + " ";
		}
		assertEquals("true false true ", added);
		assertTrue(importer.closeImport());
		root.commit();
		assertOk(root);
		assertEquals("[1, 2]", column(type, "SELECT id FROM st_copy ORDER BY id").toString());
	}
}
