/*
 * Connection tests that run against the database named by type. They set up their own tables
 * through FroqTestDatabase's execute and connect through its connect and newRoot helpers. They
 * cover catalogue browsing, the metadata and quick-filter cache carried over to a second root,
 * transaction state, reconnecting after the server ends a session, connection options, failing
 * logins and cancelling a connect. MySQL and PostgreSQL steps are guarded by type checks, and
 * several tests return early on SQLite.
 */
package nl.fentedex.froq;

import static nl.fentedex.froq.FroqTestDatabase.*;
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

// Jobs 1 to 4 and 20: connect, browse the catalogue, metadata cache, activity.
public class FroqConnectionTest extends FroqTestDatabase {

	public FroqConnectionTest(String type) {
		super(type);
	}

	private void createTables() throws Exception {
		// Drops come in dependency order, the view and child before the parent they refer to.
		// ctxchild differs from ct_child only where the LIKE wildcard _ sits, so the later checks
		// on ct_ names and on ct_child's columns show it is not picked up.
		execute(type, "DROP VIEW ct_view", "DROP TABLE ct_extra", "DROP TABLE ct_child", "DROP TABLE ct_parent", "DROP TABLE ctxchild",
				"CREATE TABLE ctxchild (other INTEGER)",
				"CREATE TABLE ct_parent (id INTEGER PRIMARY KEY, name VARCHAR(40))",
				"CREATE TABLE ct_child (id INTEGER PRIMARY KEY, parent_id INTEGER REFERENCES ct_parent(id), label VARCHAR(20))",
				"CREATE INDEX ct_child_label ON ct_child (label)",
				"CREATE VIEW ct_view AS SELECT id, name FROM ct_parent");
		// The sequence and the composite type exist only for the PostgreSQL checks below.
		if (type.equals("PostgreSQL"))
			execute(type, "DROP SEQUENCE ct_seq", "CREATE SEQUENCE ct_seq", "DROP TYPE ct_pair", "CREATE TYPE ct_pair AS (a INTEGER, b INTEGER)");
	}

	@Test
	public void connectsAndBrowsesTheCatalogue() throws Exception {
		createTables();
		FroqRoot root = connect(type);
		assertOk(root);
		assertTrue(root.isConnected());
		assertEquals(type, root.connectionType());
		String schema = schema(root);
		// Expected default schema per type: the froq database on MySQL, public on PostgreSQL and
		// Default otherwise.
		assertEquals(type.equals("MySQL") ? "froq" : type.equals("PostgreSQL") ? "public" : "Default", schema);
		assertTrue(root.browser().schemas().contains(schema));
		Vector types = root.browser().typesInSchema(schema);
		assertTrue(types.toString(), types.contains("TABLE") && types.contains("VIEW"));
		assertEquals("[ct_child, ct_parent]", root.browser().elementsOfTypeInSchemaLike("TABLE", schema, "ct_").toString());
		assertEquals("[ct_view]", root.browser().elementsOfTypeInSchemaLike("VIEW", schema, "ct_").toString());
		assertEquals("[id, parent_id, label]", root.browser().columnNamesForSchemaAndTable(schema, "ct_child").toString());

		// The index checks below follow a full load of the schema.
		root.fullyLoadForSchema(schema);
		assertOk(root);
		assertTrue(root.browser().typesInSchema(schema).contains("INDEX"));
		assertTrue(root.browser().elementsOfTypeInSchemaLike("INDEX", schema, null).contains("ct_child_label"));
		// ct_pair is a composite type, so it must not turn up among the indexes.
		assertFalse(root.browser().elementsOfTypeInSchemaLike("INDEX", schema, null).contains("ct_pair"));
		FroqCatalogSchema initial = root.connectionMetaData().initialSchema();
		FroqCatalogSchema copy = (FroqCatalogSchema) initial.clone();
		assertEquals(0, initial.compareTo(copy));
		// equals must reject null and a plain String holding the same schema name.
		assertFalse(initial.equals(null) || initial.equals(schema));
		if (!type.equals("SQLite")) {
			Vector keys = root.connectionMetaData().primaryKeysForSchemaTable(schema, "ct_parent");
			assertEquals(1, keys.size());
			assertEquals("id", ((Hashtable) keys.get(0)).get("column"));
			Vector exported = root.browser().exportedKeysForColumnInSchemaAndTable("id", schema, "ct_parent");
			assertEquals(1, exported.size());
			assertEquals("ct_child", ((Hashtable) exported.get(0)).get("foreignname"));
			assertEquals("parent_id", ((Hashtable) exported.get(0)).get("foreigncolumn"));
		}
		if (type.equals("PostgreSQL")) {
			assertTrue(root.browser().elementsOfTypeInSchemaLike("SEQUENCE", schema, null).contains("ct_seq"));
			root.browser().selectElement(schema, "TABLE", "ct_parent");
			// sequencesForColumn works on the selected element, so ct_parent is selected first.
			assertTrue(root.browser().sequencesForColumn("id").contains("ct_seq"));
		}
		Hashtable info = root.connectionInfo();
		assertNotNull(info.get("dbDriverName"));
		assertTrue(FroqActivityController.getInstance().connectedCount() > 0);
		assertTrue(root.reserveRoot("busy"));
		// A second reservation fails while the first is held; releaseReservedRoot below frees it.
		assertFalse(root.reserveRoot("busy again"));
		assertTrue(FroqActivityController.getInstance().activeCount() > 0);
		assertFalse(FroqActivityController.getInstance().rootSettings().isEmpty());
		root.releaseReservedRoot();
		// None of these databases reports a recycle bin, so it stays empty and the background
		// check returns false.
		assertFalse(root.supportsRecycleBin());
		assertFalse(root.recyclebin().isFilled());
		assertFalse(root.backgroundCheckRecycleBin("recycle bin"));
		root.endConnection();
		assertFalse(root.isConnected());
	}

	@Test
	public void secondRootLoadsTheMetadataFromTheDiskCacheAndKeepsTheQuickFilter() throws Exception {
		createTables();
		FroqRoot first = connect(type);
		FroqConnectionMetaData firstMetaData = first.connectionMetaData();
		String schema = schema(first);
		first.browser().selectElement(schema, "TABLE", "ct_parent");
		Vector columns = new Vector(), operators = new Vector(), values = new Vector();
		columns.add("name");
		operators.add("STARTSWITH");
		values.add("x");
		// Sets STARTSWITH as the quick-filter operator for name, which the second root must read
		// back from the disk cache.
		first.browser().updateQuickFilter(columns, operators, values);
		assertOk(first);
		first.endConnection();

		// connect's second argument is the password, as the failing-login test shows with "wrong".
		FroqRoot second = connect(type, "froq", 0);
		assertOk(second);
		assertEquals(schema, schema(second));
		assertTrue(second.browser().elementsOfTypeInSchemaLike("TABLE", schema, null).contains("ct_parent"));
		second.browser().selectElement(schema, "TABLE", "ct_parent");
		Vector info = second.resultset().quickFilterColumnInfo();
		// Only the entry for the name column is checked.
		for (Object column : info)
			if (((Hashtable) column).get("name").equals("name"))
				assertEquals("STARTSWITH", ((Hashtable) column).get("preferredOperator"));
		second.rollback();
		// Created outside the root, so the new table is only seen once the metadata is checked and
		// the cache reloaded.
		execute(type, "DROP TABLE ct_extra", "CREATE TABLE ct_extra (id INTEGER)");
		Vector schemas = new Vector();
		schemas.add(schema);
		second.backgroundCheckValidAndUpdateMetaData("test", schemas, true);
		second.reloadConnectionMetaDataCache();
		assertTrue(second.browser().elementsOfTypeInSchemaLike("TABLE", schema, null).contains("ct_extra"));
		// The newer metadata may replace the older one, but not the other way round.
		assertTrue(firstMetaData.isCompatibleWith(second.connectionMetaData()));
		assertTrue(firstMetaData.canBeReplacedBy(second.connectionMetaData()));
		assertFalse(second.connectionMetaData().canBeReplacedBy(firstMetaData));
		second.endConnection();
	}

	@Test
	public void commitRollbackDirtyAndReconnect() throws Exception {
		createTables();
		FroqRoot root = connect(type);
		// An uncommitted insert marks the root dirty.
		root.sqlConnection().executeQuery("INSERT INTO ct_parent (id, name) VALUES (1, 'a')", new Vector());
		assertOk(root);
		assertTrue(root.dirty());
		root.rollback();
		assertFalse(root.dirty());
		root.sqlConnection().executeQuery("INSERT INTO ct_parent (id, name) VALUES (2, 'b')", new Vector());
		root.commit();
		assertFalse(root.dirty());
		assertTrue(root.reconnect());
		assertTrue(root.isConnected());
		root.endConnection();
		// Only id 2 remains: the rollback dropped id 1, and the commit kept id 2 across the
		// reconnect.
		assertEquals("[2]", column(type, "SELECT id FROM ct_parent").toString());
	}

	@Test
	public void reconnectsAfterTheServerEndedTheSession() throws Exception {
		if (type.equals("SQLite"))
			return;
		createTables();
		FroqRoot root = connect(type);
		// Reads the server's id for this session so that another connection can end it.
		Object id = root.sqlConnection().singleResultQuery(type.equals("MySQL") ? "SELECT CONNECTION_ID()" : "SELECT pg_backend_pid()");
		execute(type, type.equals("MySQL") ? "KILL " + id : "SELECT pg_terminate_backend(" + id + ")");
		// This query runs on the ended session, which the root reports as a lost connection.
		root.sqlConnection().executeQuery("SELECT id FROM ct_parent", new Vector());
		assertEquals("Froq lost the connection with the database.", root.lastErrorMessage());
		assertTrue(root.canReconnect());
		assertTrue(root.reconnect());
		assertTrue(root.isConnected());
		root.browser().selectElement(schema(root), "TABLE", "ct_parent");
		assertOk(root);
		assertTrue(root.sqlConnection().executeQuery("SELECT id FROM ct_parent", new Vector()));
		assertOk(root);
	}

	@Test
	public void autocommitKeepAliveAndTimeoutZero() throws Exception {
		FroqRoot root = newRoot();
		// SQLite takes sqliteFile as its database, with no host, port or login.
		if (type.equals("SQLite"))
			root.startNewConnection("", "", sqliteFile, "", "", type, "FroqTest", 0, FroqConnection.FROQ_AUTOCOMMIT | FroqConnection.FROQ_KEEP_ALIVE);
		else
			root.startNewConnection("localhost", type.equals("MySQL") ? "3306" : "5432", "froq", "froq", "froq", type, "FroqTest", 0,
					FroqConnection.FROQ_AUTOCOMMIT | FroqConnection.FROQ_KEEP_ALIVE);
		assertOk(root);
		assertTrue(root.isConnected());
		root.endConnection();
	}

	@Test
	public void wrongPasswordOrDatabaseFails() throws Exception {
		if (type.equals("SQLite"))
			return;
		// Both a wrong password and an unknown database must leave the root unsuccessful.
		FroqRoot root = connect(type, "wrong", 0);
		assertFalse(root.lastActionSuccessful());
		assertNotNull(root.lastErrorMessage());
		root = newRoot();
		root.startNewConnection("localhost", type.equals("MySQL") ? "3306" : "5432", "nosuchdb", "froq", "froq", type, "FroqTest", 10, 0);
		assertFalse(root.lastActionSuccessful());
		assertFalse(root.isConnected());
	}

	@Test
	public void passwordWithUrlCharacters() throws Exception {
		if (type.equals("SQLite"))
			return;
		String set = type.equals("MySQL") ? "SET PASSWORD = PASSWORD('%s')" : "ALTER ROLE froq PASSWORD '%s'";
		try (java.sql.Connection c = jdbc(type); java.sql.Statement s = c.createStatement()) {
			// & and # are special in URLs, so this checks that such a password still reaches the
			// server intact.
			s.execute(String.format(set, "fr&q#1"));
			try {
				FroqRoot root = connect(type, "fr&q#1", 0);
				assertOk(root);
				assertTrue(root.isConnected());
			} finally {
				// Restores the usual password even if the connect fails, so later tests can still
				// log in.
				s.execute(String.format(set, "froq"));
			}
		}
	}

	@Test
	public void cancelConnecting() throws Exception {
		if (type.equals("SQLite"))
			return;
		// Bound to a free port but never read from, so the connect hangs until its timeout of 30
		// unless it is cancelled.
		try (ServerSocket silent = new ServerSocket(0)) {
			final FroqRoot root = newRoot();
			// Cancels after half a second from another thread while startNewConnection blocks this
			// one.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					root.cancelConnecting();
				}
			}.start();
			root.startNewConnection("localhost", "" + silent.getLocalPort(), "froq", "froq", "froq", type, "FroqTest", 30, 0);
			assertFalse(root.lastActionSuccessful());
			assertEquals("CANCEL_CONNECT", root.lastErrorMessage());
		}
	}
}
