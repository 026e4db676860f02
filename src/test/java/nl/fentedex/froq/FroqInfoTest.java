/*
 * Describes database objects through FroqInfo and the root's text description, against objects
 * rebuilt before each test. Each test gets an info object from the browser and reserves the root
 * for it. It fills in the generic info before reading columns, indexes, constraints, triggers or
 * DDL, then releases the root. Per-type objects (a SQLite trigger, MySQL and PostgreSQL functions,
 * a PostgreSQL sequence) feed the checks that only those types run.
 */
package nl.fentedex.froq;

import static nl.fentedex.froq.FroqTestDatabase.*;
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

// Job 17: object info and the text description of elements that are no table or procedure.
public class FroqInfoTest extends FroqTestDatabase {

	public FroqInfoTest(String type) {
		super(type);
	}

	@Before
	public void createObjects() throws Exception {
		// it_child and the view depend on it_item, so they are dropped first.
		execute(type, "DROP VIEW it_view", "DROP TABLE it_child", "DROP TABLE it_item",
				"CREATE TABLE it_item (id INTEGER PRIMARY KEY, name VARCHAR(40) NOT NULL, amount INTEGER DEFAULT 7, CONSTRAINT it_name_unique UNIQUE (name))",
				"CREATE TABLE it_child (id INTEGER PRIMARY KEY, item_id INTEGER REFERENCES it_item(id))",
				"CREATE INDEX it_item_amount ON it_item (amount)", "CREATE VIEW it_view AS SELECT id, name FROM it_item");
		if (type.equals("SQLite"))
			execute(type, "DROP TRIGGER it_trigger", "CREATE TRIGGER it_trigger AFTER INSERT ON it_item BEGIN UPDATE it_item SET amount = 1 WHERE id = NEW.id; END");
		if (type.equals("MySQL"))
			execute(type, "DROP FUNCTION it_twice", "CREATE FUNCTION it_twice(x INT) RETURNS INT DETERMINISTIC RETURN x * 2");
		if (type.equals("PostgreSQL"))
			execute(type, "DROP FUNCTION it_twice(integer)", "DROP SEQUENCE it_seq", "CREATE SEQUENCE it_seq",
					"CREATE FUNCTION it_twice(x integer) RETURNS integer AS $$ SELECT x * 2 $$ LANGUAGE sql");
		root = connect(type);
		schema = schema(root);
		// Loads the whole schema before any index, function or sequence is looked up below.
		root.fullyLoadForSchema(schema);
	}

	private FroqInfo info(String elementType, String name) {
		FroqInfo info = root.browser().elementDescription(schema, elementType, name);
		// The reservation must succeed before fillOutGenericInfo runs.
		assertTrue(info.reserveForegroundRoot("info"));
		info.fillOutGenericInfo();
		return info;
	}

	private String names(Vector elements) {
		String result = "";
		for (Object element : elements)
			result += (result.isEmpty() ? "" : ",") + ((Hashtable) element).get("name");
		return result;
	}

	@Test
	public void describesATable() throws Exception {
		FroqInfo info = info("TABLE", "it_item");
		assertTrue(info.canObtainInfoFor("it_item", "TABLE"));
		assertEquals("it_item", info.genericInfo().get("name"));
		assertEquals("[id]", "" + info.genericInfo().get("primaryKeyColumns"));
		assertEquals("id,name,amount", names(info.columns()));
		// Column 1 is name, which is declared NOT NULL.
		assertEquals(Boolean.TRUE, ((Hashtable) info.columns().get(1)).get("NoNulls"));
		// Keeps only the digits, so whatever text the database puts around the default 7 does not
		// matter.
		assertEquals("7", ("" + ((Hashtable) info.columns().get(2)).get("default")).replaceAll("[^0-9]", ""));
		assertTrue(((Vector) info.indexes().get("names")).contains("it_item_amount"));
		if (type.equals("SQLite")) {
			assertEquals("it_trigger", names(info.triggers()));
			// SQLite is checked for the trigger and its stored CREATE TABLE text, and the other
			// databases for the named unique constraint.
			assertTrue(info.ddl().startsWith("CREATE TABLE it_item"));
		} else
			assertTrue(names(info.constraints()).contains("it_name_unique"));
		info.releaseReservedRoot();
		info.endConnection();
	}

	@Test
	public void showsTheReferencingColumnOfAnIncomingForeignKey() throws Exception {
		if (type.equals("SQLite"))
			return;
		FroqInfo info = info("TABLE", "it_item");
		String incoming = "";
		// The foreign key from it_child shows up among it_item's constraints, with the referencing
		// column in otherfirstcolumn.
		for (Object constraint : info.constraints())
			if ("it_child".equals(((Hashtable) constraint).get("othertable")))
				incoming += ((Hashtable) constraint).get("otherfirstcolumn");
		assertEquals("item_id", incoming);
		info.releaseReservedRoot();
	}

	@Test
	public void describesAViewAnIndexAConstraintAndAFunction() throws Exception {
		FroqInfo view = info("VIEW", "it_view");
		assertEquals("id,name", names(view.columns()));
		assertTrue(view.ddl(), view.ddl().toLowerCase().contains("select"));
		view.releaseReservedRoot();

		FroqInfo index = info("INDEX", "it_item_amount");
		// Passes if either the DDL or the index's column list names amount.
		assertTrue(index.ddl() + index.columns(), index.ddl().contains("amount") || names(index.columns()).equals("amount"));
		index.releaseReservedRoot();
		if (type.equals("SQLite"))
			return;
		FroqInfo constraint = info("CONSTRAINT", "it_name_unique");
		assertEquals("U", constraint.genericInfo().get("constraint_type"));
		assertEquals("[name]", "" + constraint.genericInfo().get("constraintColumns"));
		constraint.releaseReservedRoot();
		// Uses the function name as the browser lists it rather than the literal it_twice.
		FroqInfo function = info("FUNCTION", (String) root.browser().elementsOfTypeInSchemaLike("FUNCTION", schema, "it_twice").get(0));
		// Entry 1 of the function's columns holds parameter x.
		Hashtable parameter = (Hashtable) function.columns().get(1);
		assertEquals("x", parameter.get("name"));
		assertEquals("IN", parameter.get("ptype"));
		// Parameters carry no NoNulls entry.
		assertNull(parameter.get("NoNulls"));
		function.releaseReservedRoot();
	}

	@Test
	public void describesAnIndexAndASequenceAsText() throws Exception {
		if (type.equals("PostgreSQL"))
			execute(type, "REINDEX INDEX it_item_amount");
		root.browser().selectElement(schema, "INDEX", "it_item_amount");
		assertOk(root);
		assertTrue(root.contentDescription(), root.contentDescription().contains("it_item") || root.contentDescription().contains("amount"));
		if (type.equals("PostgreSQL")) {
			// Only PostgreSQL is checked in detail: the indexed column, and the last value of the
			// unused sequence, which is still 1.
			assertTrue(root.contentDescription(), root.contentDescription().contains("Columns: amount"));
			root.browser().selectElement(schema, "SEQUENCE", "it_seq");
			assertTrue(root.contentDescription(), root.contentDescription().contains("Last value: 1"));
		}
	}

	@Test
	public void aFailingSessionQueryLeavesTheTransactionUsable() throws Exception {
		FroqInfo info = info("TABLE", "it_item");
		// The query names a column that does not exist, so it returns null and marks the action
		// failed.
		assertNull(info.sessionData("SELECT nothing FROM it_item WHERE id = ?", Integer.valueOf(1), null, false, 0.5f));
		assertFalse(root.lastActionSuccessful());
		// On PostgreSQL an error aborts the whole transaction, so this query and the root's query
		// after the release succeed only if the failure was contained.
		assertNotNull(info.sessionData("SELECT name FROM it_item WHERE id <> ?", Integer.valueOf(0), null, false, 0.5f));
		info.releaseReservedRoot();
		assertTrue(root.sqlConnection().executeQuery("SELECT id FROM it_item", new Vector()));
		assertOk(root);
	}
}
