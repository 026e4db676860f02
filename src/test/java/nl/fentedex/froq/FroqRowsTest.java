/*
 * Tests browsing and editing one table's rows through a Froq root, once for each database type
 * given by the parameterized base. Before each test, `createTable` rebuilds rt_item with three
 * rows and rt_child, which refers to it, and selects rt_item in the browser. The helpers `values`,
 * `quickFilter`, `save` and `sort` then drive `root.browser()` and the current `FroqResultset`.
 * Results are checked through the browser or through separate JDBC reads. Tests that only apply to
 * one database return at once for the others.
 */
package nl.fentedex.froq;

import static nl.fentedex.froq.FroqTestDatabase.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

// Jobs 5 to 10: view, sort and filter a table's rows, stored filters, edit rows, blobs, sequences, drop, truncate, data tree.
public class FroqRowsTest extends FroqTestDatabase {

	public FroqRowsTest(String type) {
		super(type);
	}

	/**
	 * Picks the DDL fragment for the current type: SQLite first, then MySQL, and any other type
	 * falls to the PostgreSQL text.
	 */
	private String ddl(String sqlite, String mysql, String postgresql) {
		return type.equals("SQLite") ? sqlite : type.equals("MySQL") ? mysql : postgresql;
	}

	@Before
	public void createTable() throws Exception {
		// rt_child is dropped first because it refers to rt_item. Only PostgreSQL gets the extra
		// integer-array column `tags`.
		execute(type, "DROP TABLE rt_child", "DROP TABLE rt_item",
				"CREATE TABLE rt_item (id " + ddl("INTEGER PRIMARY KEY", "INT AUTO_INCREMENT PRIMARY KEY", "SERIAL PRIMARY KEY")
						+ ", name VARCHAR(40), amount " + ddl("FLOAT", "DECIMAL(10,2)", "NUMERIC(10,2)") + ", born DATE, flag "
						+ ddl("BOOLEAN", "TINYINT(1)", "BOOLEAN") + ", data " + ddl("BLOB", "BLOB", "BYTEA") + ", notes " + ddl("CLOB", "TEXT", "TEXT")
						+ ddl("", "", ", tags INTEGER[]") + ")",
				"INSERT INTO rt_item (id, name, amount, flag) VALUES (1, 'apple', 1.5, " + ddl("1", "1", "true") + ")",
				"INSERT INTO rt_item (id, name, amount) VALUES (2, 'banana', 25)",
				"INSERT INTO rt_item (id, name, amount, flag) VALUES (3, 'cherry', 3.75, " + ddl("0", "0", "false") + ")",
				"CREATE TABLE rt_child (id INTEGER PRIMARY KEY, item_id INTEGER REFERENCES rt_item(id))");
		// Rows were inserted with explicit ids, so the serial sequence is moved to 3; a default id
		// would then be 4, not a duplicate 1. rt_seq starts at 100 for the sequence test.
		if (type.equals("PostgreSQL"))
			execute(type, "SELECT setval('rt_item_id_seq', 3)", "DROP SEQUENCE rt_seq", "CREATE SEQUENCE rt_seq START 100");
		root = connect(type);
		schema = schema(root);
		root.browser().selectElement(schema, "TABLE", "rt_item");
		assertOk(root);
	}

	private FroqResultset rows() {
		return root.resultset();
	}

	/**
	 * Rows are numbered from 1. A missing value is appended as "null", so banana's unset flag
	 * shows as "null" in "1,null,0".
	 */
	private String values(String name) {
		StringBuilder result = new StringBuilder();
		for (int i = 1; i <= rows().rowCount(); i++)
			result.append(i > 1 ? "," : "").append(rows().getRow(i).get(name));
		return result.toString();
	}

	/**
	 * The browser takes parallel Vectors of columns, operators and values. Each call here sets a
	 * single condition that replaces the previous quick filter.
	 */
	private void quickFilter(String column, String operator, String value) {
		Vector columns = new Vector(), operators = new Vector(), values = new Vector();
		columns.add(column);
		operators.add(operator);
		values.add(value);
		root.browser().updateQuickFilter(columns, operators, values);
		assertOk(root);
	}

	/**
	 * `canEndEditing` ends the edit of the row and reports whether it could be stored. On failure
	 * the root's error message becomes the assertion message.
	 */
	private void save(int row) {
		boolean saved = rows().canEndEditing(row);
		assertTrue(root.lastErrorMessage(), saved);
	}

	private Vector sort(String column, String direction) {
		Vector sort = new Vector();
		sort.add(new FroqSort(column, direction));
		return sort;
	}

	@Test
	public void viewsSortsAndFiltersRows() throws Exception {
		assertEquals(3, rows().rowCount());
		assertEquals("[id, name, amount, born, flag, data, notes" + ddl("", "", ", tags") + "]", rows().columnNames().toString());
		assertFalse(rows().readOnly());
		assertEquals("apple,banana,cherry", values("name"));
		// SQLite keeps the flag as the integers 1 and 0, while the other two types read it as a
		// boolean.
		assertEquals(ddl("1,null,0", "true,null,false", "true,null,false"), values("flag"));
		// Trailing zeros are stripped because a DECIMAL(10,2) column reads as "1.50" where
		// SQLite's FLOAT gives "1.5".
		assertEquals("1.5", rows().getRow(1).get("amount").toString().replaceAll("0+$", ""));

		root.browser().updateSort(sort("name", "DESC"));
		assertEquals("cherry,banana,apple", values("name"));

		// Each entry holds an operator, a value and the names expected in the current
		// name-descending order. ENDSWITH "LE" matching apple shows the match ignores case, and
		// ">" banana keeps only cherry.
		String[][] filters = { { "=", "apple", "apple" }, { "!=", "apple", "cherry,banana" }, { "LIKE", "an", "banana" },
				{ "NOTLIKE", "an", "cherry,apple" }, { "STARTSWITH", "ch", "cherry" }, { "ENDSWITH", "LE", "apple" },
				{ ">", "banana", "cherry" }, { "<=", "banana", "banana,apple" } };
		for (String[] filter : filters) {
			quickFilter("name", filter[0], filter[1]);
			assertEquals(filter[0], filter[2], values("name"));
		}
		quickFilter("flag", "IS NULL", "");
		assertEquals("banana", values("name"));
		quickFilter("flag", "NOT IS NULL", "");
		assertEquals("cherry,apple", values("name"));
		// All three amounts (1.5, 25, 3.75) contain a 5, so LIKE on a number column keeps every
		// row.
		quickFilter("amount", "LIKE", "5");
		assertEquals("cherry,banana,apple", values("name"));
		// Only 25 and 3.75 exceed 2, so apple drops out while the descending name order stays.
		quickFilter("amount", ">", "2");
		assertEquals("cherry,banana", values("name"));

		// A free-text filter with its own sort: amounts under 10 are 1.5 and 3.75, shown by id as
		// apple then cherry.
		root.browser().updateFilterAndSort("amount < 10", sort("id", "ASC"));
		assertOk(root);
		assertEquals("apple,cherry", values("name"));
		// Stepping back and forward and refreshing must come back to the same filter and sort.
		root.browser().gotoPrevious();
		root.browser().gotoNext();
		root.browser().refresh();
		assertOk(root);
		assertEquals("apple,cherry", values("name"));
	}

	@Test
	public void storesListsLoadsRenamesAndRemovesFilters() throws Exception {
		quickFilter("name", "STARTSWITH", "b");
		// The stored filter is STARTSWITH b. The filter set next differs from it, so loading the
		// stored one visibly changes the rows.
		root.browser().storeFilter("b-names");
		quickFilter("name", "=", "apple");
		Vector names = root.browser().getCompatibleStoredFiltersNames();
		// Stored filters are handled by their position in the compatible list, not by name.
		int index = names.indexOf("b-names");
		assertTrue(names.toString(), index > -1);
		root.browser().loadStoredFilter(index);
		assertEquals("banana", values("name"));
		root.browser().updateCompatibleFilterName(index, "bananas");
		assertEquals("bananas", root.browser().getCompatibleStoredFiltersNames().get(index));
		root.browser().removeCompatibleFilter(index);
		Vector left = root.browser().getCompatibleStoredFiltersNames();
		// Once the last compatible filter is removed, the list may be null instead of empty.
		assertTrue(left == null || !left.contains("bananas"));
	}

	@Test
	public void browseStatesCompareByFieldsAndCharacterDataReads() throws Exception {
		// These checks use no database, so they run only in the SQLite pass.
		if (!type.equals("SQLite"))
			return;
		// "Aa" and "BB" have the same hash code
		assertFalse(new FroqBrowseState(null, schema, "TABLE", "table", "Aa").equals(new FroqBrowseState(null, schema, "TABLE", "table", "BB")));
		assertFalse(new FroqBrowseState(null, schema, "TABLE", "table", "Aa").equals(null));
		char[] read = new char[3];
		assertEquals(3, new CharacterWrapper("abc").read(read, 0, 3));
		assertEquals("abc", new String(read));
	}

	@Test
	public void addsChangesCancelsAndRemovesRows() throws Exception {
		FroqResultset rows = rows();
		// Row 4 is a new row after the three existing ones. Dates are typed as dd-MM-yyyy, the
		// date part of the format the roots are set up with.
		assertTrue(rows.addRow(4));
		rows.setValueForColumnOnRow("id", 4, "4");
		rows.setValueForColumnOnRow("name", 4, "date");
		rows.setValueForColumnOnRow("amount", 4, "1.1");
		rows.setValueForColumnOnRow("born", 4, "02-03-2021");
		rows.setValueForColumnOnRow("notes", 4, "a long note");
		save(4);

		assertTrue(rows.canStartEditingRow(2));
		rows.setValueForColumnOnRow("name", 2, "blueberry");
		rows.setValueForColumnOnRow("born", 2, "31-12-2020");
		rows.setValueForColumnOnRow("flag", 2, ddl("1", "true", "true"));
		save(2);

		// The change to row 1 is cancelled, so apple must remain. Row 3 (cherry) is then removed.
		rows.canStartEditingRow(1);
		rows.setValueForColumnOnRow("name", 1, "avocado");
		rows.cancel();
		assertTrue(rows.removeRow(3));
		// MySQL may report no pending change here; the other types must.
		assertTrue(root.dirty() || type.equals("MySQL"));
		root.commit();
		// The connection is ended before the separate JDBC reads below, which expect apple,
		// blueberry, date by id.
		root.endConnection();

		assertEquals("[apple, blueberry, date]", FroqTestDatabase.column(type, "SELECT name FROM rt_item ORDER BY id").toString());
		assertEquals(1.1, ((Number) FroqTestDatabase.column(type, "SELECT amount FROM rt_item WHERE id = 4").get(0)).doubleValue(), 0);
		assertEquals("[a long note]", FroqTestDatabase.column(type, "SELECT notes FROM rt_item WHERE id = 4").toString());
		// The connection was ended, so a new root is needed to read the edited row back through
		// Froq.
		root = connect(type);
		root.browser().selectElement(schema, "TABLE", "rt_item");
		root.browser().updateSort(sort("id", "ASC"));
		assertEquals("31-12-2020", rows().getRow(2).get("born"));
		assertEquals(ddl("1", "true", "true"), rows().getRow(2).get("flag"));
	}

	@Test
	public void sqliteDecimalColumnsKeepTheirTypeWhateverRowComesFirst() throws Exception {
		if (!type.equals("SQLite"))
			return;
		// The Froq connection is ended while rt_price is created through JDBC on the same SQLite
		// file, then opened again so the new table can be selected.
		root.endConnection();
		// Row 1 holds the integer 60 and row 2 the fraction 3.75. Filters and edits must treat the
		// column as decimal whichever kind of value comes first.
		execute(type, "DROP TABLE rt_price", "CREATE TABLE rt_price (id INTEGER PRIMARY KEY, amount DECIMAL(10,2))",
				"INSERT INTO rt_price VALUES (1, 60)", "INSERT INTO rt_price VALUES (2, 3.75)");
		root = connect(type);
		root.browser().selectElement(schema, "TABLE", "rt_price");
		quickFilter("amount", "<=", "3.75");
		assertEquals("2", values("id"));
		// This keeps only the row with 60, which then becomes 60.75 and must be stored with its
		// fraction.
		quickFilter("amount", ">", "3.75");
		rows().canStartEditingRow(1);
		rows().setValueForColumnOnRow("amount", 1, "60.75");
		save(1);
		root.commit();
		assertEquals("[60.75, 3.75]", FroqTestDatabase.column(type, "SELECT amount FROM rt_price ORDER BY id").toString());
	}

	@Test
	public void aValueTheColumnCannotTakeIsInvalidInput() throws Exception {
		rows().canStartEditingRow(1);
		// "lots" cannot be a number, so ending the edit fails with the INVALID_INPUT error code.
		// `cancel` then restores the row.
		rows().setValueForColumnOnRow("amount", 1, "lots");
		assertFalse(rows().canEndEditing(1));
		assertEquals("INVALID_INPUT", root.lastErrorMessage());
		rows().cancel();
		assertEquals("apple", rows().getRow(1).get("name"));
	}

	@Test
	public void uploadsDownloadsAndClearsABlob() throws Exception {
		File upload = new File(folder, "upload-" + type + ".bin");
		// 50000 bytes with a repeating pattern (i*7 wraps in a byte), so any truncation or
		// reordering of the blob is caught.
		byte[] bytes = new byte[50000];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 7);
		Files.write(upload.toPath(), bytes);
		rows().canStartEditingRow(1);
		rows().uploadBlobForColumnOnRowFrom("data", 1, upload.getPath());
		save(1);
		root.commit();
		// The stored bytes are read with plain JDBC, independent of Froq's own blob reading.
		try (java.sql.Connection c = jdbc(type); java.sql.ResultSet r = c.createStatement().executeQuery("SELECT data FROM rt_item WHERE id = 1")) {
			r.next();
			assertArrayEquals(bytes, r.getBytes(1));
		}

		// The table is selected again and sorted by id so that row 1 is the apple row for the
		// download.
		root.browser().selectElement(schema, "TABLE", "rt_item");
		root.browser().updateSort(sort("id", "ASC"));
		assertOk(root);
		File download = new File(folder, "download-" + type + ".bin");
		rows().downloadBlobForColumnOnRowTo("data", 1, download.getPath());
		assertOk(root);
		assertArrayEquals(bytes, Files.readAllBytes(download.toPath()));

		rows().canStartEditingRow(1);
		rows().clearBlobForColumnOnRow("data", 1);
		assertTrue(rows().canEndEditing(1));
		root.commit();
		root.endConnection();
		// Clearing the blob stores SQL NULL, not an empty array.
		assertNull(FroqTestDatabase.column(type, "SELECT data FROM rt_item WHERE id = 1").get(0));
	}

	@Test
	public void takesSequenceValuesForNewRows() throws Exception {
		if (!type.equals("PostgreSQL"))
			return;
		// Taking this value uses 100, so the wrapper set below gives the new row 101.
		assertEquals("100", root.browser().nextValueForSequence("rt_seq"));
		FroqSequenceWrapper sequence = root.browser().sequenceWrapperForSequence("rt_seq");
		rows().addRow(1);
		// Typing over the wrapper and then setting it again must still take a sequence value when
		// the row is saved.
		rows().setValueForColumnOnRow("id", 1, sequence);
		rows().setValueForColumnOnRow("id", 1, "typed over");
		rows().setValueForColumnOnRow("id", 1, sequence);
		rows().setValueForColumnOnRow("name", 1, "from sequence");
		save(1);
		assertEquals("101", rows().getRow(1).get("id"));
		root.commit();
		assertEquals("[from sequence]", FroqTestDatabase.column(type, "SELECT name FROM rt_item WHERE id = 101").toString());
	}

	@Test
	public void editsAnIntegerArray() throws Exception {
		if (!type.equals("PostgreSQL"))
			return;
		rows().canStartEditingRow(1);
		// The value is given in PostgreSQL's array-literal text and read back in the same text.
		rows().setValueForColumnOnRow("tags", 1, "{1,2,3}");
		save(1);
		root.commit();
		assertEquals("{1,2,3}", FroqTestDatabase.column(type, "SELECT tags FROM rt_item WHERE id = 1").get(0).toString());
	}

	@Test
	public void buildsADataTreeOverAForeignKey() throws Exception {
		// The whole schema is loaded first, so the tree can find tables that refer to rt_item.
		root.fullyLoadForSchema(schema);
		FroqDataTree tree = root.browser().dataTreeForTableAndSchema(schema, "rt_item");
		assertOk(root);
		tree.buildUp();
		// An empty column list compares as "" and fails the check, instead of throwing on get(0).
		assertEquals("[id]", tree.columnInfo().isEmpty() ? "" : "[" + ((Hashtable) tree.columnInfo().get(0)).get("name") + "]");
		assertNotNull(tree.findElementWithName("rt_child"));
		// Reference details are keyed by the referenced column. SQLite is left out of this check.
		if (!type.equals("SQLite"))
			assertEquals("rt_child", ((Hashtable) ((Vector) tree.referenceInfo().get("id")).get(0)).get("foreignname"));
		tree.endServices();
		// A tree built for the schema alone must still list columns.
		FroqDataTree schemaTree = new FroqDataTree(root, schema);
		assertFalse(schemaTree.columnInfo().isEmpty());
	}

	@Test
	public void dropsAndTruncatesTables() throws Exception {
		// A schema that does not exist makes the drop fail without throwing.
		root.browser().dropElement("no_such_schema", "TABLE", "rt_child");
		assertFalse(root.lastActionSuccessful());
		// SQLite is left out of truncation. The `false` argument is passed as is.
		if (!type.equals("SQLite")) {
			root.browser().truncateElement(schema, "TABLE", "rt_child", false);
			assertOk(root);
		}
		root.browser().dropElement(schema, "TABLE", "rt_child");
		assertOk(root);
		root.commit();
		// The metadata cache is reloaded, so the element list no longer shows the dropped table.
		root.reloadConnectionMetaDataCache();
		assertFalse(root.browser().elementsOfTypeInSchemaLike("TABLE", schema, "rt_").contains("rt_child"));
	}
}
