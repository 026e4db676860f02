/*
 * Runs stored procedures and functions through Froq on MariaDB and PostgreSQL, checks their
 * explain plans and checks the create-object assistant. Each test first creates its objects
 * through a plain JDBC connection with `execute`. It then opens a Froq root with `connect` and
 * picks the object with `select`. `run` fills the input columns in parameter order, executes, and
 * flattens every column into a name=value string for comparison. Source edits follow a fixed
 * order: `getSource`, `updateSource`, `commitSource`, then a fresh `select` so the changed
 * definition is read back. Roots opened here are ended by `end` after each test.
 */
package nl.fentedex.froq;

import static nl.fentedex.froq.FroqTestDatabase.*;
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

// Jobs 14 to 16: procedures and functions, explain plan, the create-object assistant (MariaDB and PostgreSQL).
public class FroqProcedureTest {
	/**
	 * This class does not extend the parameterized base, so it needs its own hook to end the roots
	 * it opened.
	 */
	@After
	public void end() {
		endAll();
	}

	/**
	 * Loads the whole schema first, because the browser's element list may otherwise not hold the
	 * new object. The lookup is a like-match, so only names that start with `name` are selected.
	 * If several match, the last one selected becomes the current procedure. `assertOk` fails the
	 * test when the selection failed, before the procedure is used.
	 */
	private FroqProcedure select(FroqRoot root, String type, String name) {
		String schema = schema(root);
		root.fullyLoadForSchema(schema);
		for (Object element : root.browser().elementsOfTypeInSchemaLike(type, schema, name))
			if (((String) element).startsWith(name))
				root.browser().selectElement(schema, type, (String) element);
		assertOk(root);
		return root.procedure();
	}

	// sets the input values in parameter order, executes and gives name=value of every parameter
	private String run(FroqRoot root, FroqProcedure procedure, String... inputs) {
		// `input` only advances on input columns, so output and return columns take no entry from
		// `inputs`. There must be at least as many inputs as input columns, or the array index
		// runs out.
		int input = 0;
		for (int i = 0; i < procedure.inputOutputColumns().size(); i++)
			if (procedure.isInputColumn(i))
				procedure.setValueForColumn(i, inputs[input++]);
		procedure.doExecute();
		String result = "";
		// For pt_twice(21) the return column sits at index 0 and is labelled "return". Parameter x
		// follows by its "name", which gives "return=42,x=21".
		for (int i = 0; i < procedure.inputOutputColumns().size(); i++)
			result += (result.isEmpty() ? "" : ",") + (procedure.isReturnColumn(i) ? "return" : ((Hashtable) procedure.inputOutputColumns().get(i)).get("name")) + "=" + procedure.value(i);
		return result;
	}

	@Test
	public void executesMariaDbProceduresAndFunctionsAndEditsTheirSource() throws Exception {
		execute("MySQL", "DROP PROCEDURE pt_add", "DROP FUNCTION pt_twice",
				"CREATE PROCEDURE pt_add(IN a INT, IN b INT, OUT total INT) BEGIN SET total = a + b; END",
				"CREATE FUNCTION pt_twice(x INT) RETURNS INT DETERMINISTIC RETURN x * 2");
		FroqRoot root = connect("MySQL");
		FroqProcedure add = select(root, "PROCEDURE", "pt_add");
		// Column 2 is `total`, declared OUT, which shows that parameter modes are read from the
		// routine's definition.
		assertTrue(add.isOutputColumn(2));
		assertEquals("a=2,b=3,total=5", run(root, add, "2", "3"));
		assertOk(root);
		FroqProcedure twice = select(root, "FUNCTION", "pt_twice");
		assertTrue(twice.isReturnColumn(0));
		assertEquals("return=42,x=21", run(root, twice, "21"));
		assertOk(root);
		// "many" cannot be taken as an INT, so the call fails. The failure shows up in the root's
		// state rather than as an exception.
		run(root, twice, "many");
		assertFalse(root.lastActionSuccessful());
		assertNotNull(root.lastErrorMessage());

		assertTrue(add.supportSourceEdit());
		add = select(root, "PROCEDURE", "pt_add");
		// Replacing the body turns the sum into a product. The re-run below then expects 2*3=6
		// instead of 5.
		add.updateSource(add.getSource().replace("a + b", "a * b"));
		add.commitSource();
		assertOk(root);
		// Selecting again reads the stored definition after `commitSource`, so a 6 proves the
		// change reached the database.
		assertEquals("a=2,b=3,total=6", run(root, select(root, "PROCEDURE", "pt_add"), "2", "3"));
		assertTrue(root.procedure().getSource().contains("a * b"));
	}

	@Test
	public void executesPostgreSqlFunctionsAndEditsTheirSource() throws Exception {
		execute("PostgreSQL", "DROP FUNCTION pt_add(integer, integer)", "DROP FUNCTION pt_log(integer)", "DROP FUNCTION pt_hello(text)",
				"DROP TABLE pt_logged", "CREATE TABLE pt_logged (a integer)",
				"CREATE FUNCTION pt_add(a integer, b integer) RETURNS integer AS $$ SELECT a + b $$ LANGUAGE sql",
				"CREATE FUNCTION pt_log(a integer) RETURNS void AS $$ BEGIN INSERT INTO pt_logged VALUES (a); END $$ LANGUAGE plpgsql",
				"CREATE FUNCTION pt_hello(name text) RETURNS text AS $$ SELECT 'hello ' || name $$ LANGUAGE sql");
		FroqRoot root = connect("PostgreSQL");
		FroqProcedure add = select(root, "FUNCTION", "pt_add");
		// On PostgreSQL the return value comes before the parameters: a=2, b=3 gives return 5.
		assertEquals("return=5,a=2,b=3", run(root, add, "2", "3"));
		assertOk(root);
		// pt_log returns void, so only its side effect, the inserted row 7, is checked further
		// down.
		run(root, select(root, "FUNCTION", "pt_log"), "7");
		assertOk(root);
		assertEquals("return=hello froq,name=froq", run(root, select(root, "FUNCTION", "pt_hello"), "froq"));
		// "x" is not an integer, so the call fails while the logged row is still pending in the
		// same root.
		run(root, select(root, "FUNCTION", "pt_add"), "x", "1");
		assertFalse(root.lastActionSuccessful());
		root.commit();
		// The check reads through a separate JDBC connection, so it only sees the row after the
		// commit above.
		assertEquals("[7]", column("PostgreSQL", "SELECT a FROM pt_logged").toString());

		add = select(root, "FUNCTION", "pt_add");
		assertTrue(add.supportSourceEdit());
		add.updateSource(add.getSource().replace("a + b", "a * b"));
		add.commitSource();
		assertOk(root);
		root.commit();
		assertEquals("return=6,a=2,b=3", run(root, select(root, "FUNCTION", "pt_add"), "2", "3"));
		assertTrue(root.procedure().getSource().contains("a * b"));
	}

	@Test
	public void explainsAJoin() throws Exception {
		for (String type : new String[] { "MySQL", "PostgreSQL" }) {
			execute(type, "DROP TABLE pt_b", "DROP TABLE pt_a", "CREATE TABLE pt_a (id INTEGER PRIMARY KEY)", "CREATE TABLE pt_b (id INTEGER PRIMARY KEY, a_id INTEGER)");
			FroqRoot root = connect(type);
			// Both databases must offer a plan before one is asked for.
			assertTrue(root.analyse().planTableAvailable());
			Hashtable plan = root.analyse().getPlanTable("SELECT * FROM pt_a JOIN pt_b ON pt_b.a_id = pt_a.id");
			assertOk(root);
			// The plan is a tree of Hashtables: each node has a "children" Vector, and each child
			// has an "info" Hashtable holding at least an "OPERATION" entry.
			Vector children = (Vector) plan.get("children");
			assertFalse(type, children.isEmpty());
			assertNotNull(((Hashtable) ((Hashtable) children.get(0)).get("info")).get("OPERATION"));
			// The printed plan must name the joined table, so the join was really planned.
			assertTrue(plan.toString(), plan.toString().contains("pt_b"));
		}
	}

	@Test
	public void assistantGivesTypesOptionsAndScripts() throws Exception {
		FroqRoot mysql = connect("MySQL");
		FroqAssistant assistant = mysql.assistant();
		assertTrue(assistant.supportsAssistants());
		assertTrue(assistant.types().contains("VARCHAR"));
		assertEquals("froq", assistant.defaultSchema());
		assertTrue(assistant.schemas().contains("froq"));
		// MySQL offers exactly these three advanced table options, in this order.
		assertEquals("[Engine, Charset, Collation]", assistant.advancedOptions().toString());
		assertTrue(assistant.choicesForAdvancedOption("Engine").contains("InnoDB"));
		Hashtable options = new Hashtable();
		options.put("Engine", "InnoDB");
		// Trimmed because the script may carry surrounding whitespace. Only the chosen option
		// appears in it.
		assertEquals("ENGINE=InnoDB", assistant.scriptForOptions3(options).trim());
		// MySQL quotes schema and name with backquotes, while PostgreSQL below uses double quotes.
		assertEquals("`froq`.`t`", assistant.qualifiedObjectName("froq", "t"));

		FroqRoot postgresql = connect("PostgreSQL");
		assistant = postgresql.assistant();
		assertTrue(assistant.supportsAssistants());
		assertTrue(assistant.types().contains("int4"));
		assertEquals("int8", assistant.defaultColumnType());
		assertEquals("public", assistant.defaultSchema());
		// The single quote in the comment text is doubled, as an SQL string literal requires.
		assertEquals("COMMENT ON TABLE t IS 'it''s'", assistant.commentSql("t", "it's"));
		assertEquals("\"public\".\"t\"", assistant.qualifiedObjectName("public", "t"));

		// SQLite offers no assistant at all.
		assertFalse(connect("SQLite").supportsAssistants());
	}
}
