/*
 * Keeps the navigation state of a database object browser and serves metadata lookups for it. The
 * state is one current FroqBrowseState, a back stack (browseStateHistory, newest at the end) and a
 * forward stack (browseStateFuture, next at index 0). Selecting, navigating, filtering or sorting
 * swaps or edits the current state, then loads it into root as a resultset, a procedure or a
 * content description, and reports the outcome through root.releaseConnection. Calls that load
 * content are bracketed by prepareSaveExecution and endSaveExecution on the connection. Stored
 * quick filters are kept in FroqCache keyed by table name, and one statement at a time can run on
 * a worker thread that can be cancelled.
 */
package nl.fentedex.froq;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

public class FroqBrowser {
	private boolean lastActionSuccessful = true;
	private String lastErrorMessage = null;
	private FroqRoot root;
	/**
	 * Back stack of earlier states, newest at the end. A state is pushed only when it is not
	 * marked invalid, so a state that failed to load is never returned to by gotoPrevious.
	 */
	private Vector browseStateHistory = new Vector();
	/**
	 * Forward stack filled by gotoPrevious, next state at index 0. Every new selection or filter
	 * or sort change replaces it with an empty Vector, which drops forward navigation.
	 */
	private Vector browseStateFuture = new Vector();
	/**
	 * The state being shown, or null when nothing is selected. Most getters below return null or
	 * an empty Vector while it is null.
	 */
	private FroqBrowseState browseState = null;
	/**
	 * Set by setSelectedSchema, or filled lazily from the initial schema by selectedSchema().
	 * qualifiedTableNameOfElement reads this field directly, so it stays null until one of those
	 * two is called.
	 */
	private String selectedSchema;
	
	public FroqBrowser(FroqRoot root) {
		this.root = root;
	}
	
	public FroqRoot root() {
		return this.root;
	}

	/**
	 * Returns the schema strings in the metadata's "fancy" form, or an empty Vector when root or
	 * its metadata is absent. The select methods use membership in this list to decide whether to
	 * preload a schema's types.
	 */
	public Vector schemas() {
		if (root != null && root.connectionMetaData() != null) {
			Vector schemas = root.connectionMetaData().fancySchemas();
			return schemas;
		}
		else {
			return new Vector();
		}
	}

	/**
	 * Wraps the schema string alone in a FroqCatalogSchema, with the two leading arguments null,
	 * and only asks the metadata cache; nothing is loaded.
	 */
	public boolean hasCachedTypesOfSchema(String schema) {
		FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
		return root.connectionMetaData().hasTypesOfSchema(catalogschema);
	}
	
		/**
		 * With allowLoad the schema's types are preloaded first. A failure reported by root
		 * returns null, which callers can tell apart from an empty type list.
		 */
		public Vector typesInSchema(String schema, boolean allowLoad) {
			FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
			if (allowLoad) {
				root.connectionMetaData().preloadTypesForSchema(root.connection(), catalogschema, false, true);
				if (!root.lastActionSuccessful()) {
					return null;
				}
			}
			return root.connectionMetaData().typesInSchema(catalogschema);
		}
	
	public Vector typesInSchema(String schema) {
		return typesInSchema(schema, true);
	}
	
		/**
		 * A null schema returns an empty Vector without touching the metadata.
		 */
		public Vector elementsOfTypeInSchemaLike(String type, String schema, String filter) {
			if (schema == null) {
				return new Vector();
			}
			else {
				FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root); 
				return root.connectionMetaData().elementsOfTypeInSchemaLike(type, catalogschema, filter);
			}
		}

		/**
		 * Collects the distinct "foreignname" values of keys exported from otherTable.otherColumn.
		 * Null names are skipped and duplicates are dropped by the contains check, so first-seen
		 * order is kept. For example, names ORDERS, ORDERS, LINES give [ORDERS, LINES].
		 */
		public Vector elementsOfTypeInWithColumnConstraintsTo(String type, String schema, String otherTable, String otherColumn) {
			if (schema == null) {
				return new Vector();
			}
			else {
				FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
				Vector exportedElements = root.connectionMetaData().exportedKeysForSchemaTableColumn(catalogschema, otherTable, otherColumn);
				Vector result = new Vector();
				for (int i = 0; i < exportedElements.size(); i++) {
					Hashtable element = (Hashtable) exportedElements.get(i);
					String name = (String) element.get("foreignname");
					if (name != null) {
						if (result.contains(name) == false) {
							result.add(name);
						}
					}
				}
				return result;
			}
		}

		/**
		 * Builds the quoted table name to use in SQL, omitting the catalog and schema when the
		 * requested schema is already the one the connection works in. Unlike the other lookups
		 * here, the schema string is parsed by catalogSchemaForFancyString.
		 */
		public String qualifiedTableNameOfElement(String type, String schema, String name) {
			FroqCatalogSchema catalogschema = root.connectionMetaData().catalogSchemaForFancyString(schema);
			String subtype = root.connectionMetaData().subtypeOfElementOfTypeInSchemaWithName(type, catalogschema, name);
			FroqBrowseState state = new FroqBrowseState(catalogschema, type, subtype, name);
			state.setDatabaseSchema(catalogschema);
			boolean schemaSetInConnection = false;
			// True when the driver needs the catalog or schema selected on the connection. Any
			// exception while asking leaves it false, which then routes the decision to the
			// initial-schema test below.
			try {
				schemaSetInConnection = root.connection().connectionMetaData().needsCatalogSelectionForSql() || root.connection().connectionMetaData().needsSchemaSelectionForSql();
			} catch (Exception e) { } 
			boolean needsSchemaPrefix = true;
			// When the connection carries a selected schema, the prefix is dropped only if the
			// requested schema equals selectedSchema.
			if (schemaSetInConnection && schema != null && selectedSchema != null && schema.equals(selectedSchema) == true) {
				needsSchemaPrefix = false;
			}
				// Without connection-level selection, the prefix is dropped when the requested
				// schema equals the initial schema. selectedSchema must still be non-null here, so
				// before any schema selection the name stays qualified.
				if (!schemaSetInConnection && schema != null && selectedSchema != null && initialSchema() != null && schema.equals(initialSchema()) == true) {
					needsSchemaPrefix = false;
				}
			FroqConnection connection = root().connection();
			String identifierQuote = connection.identifierQuoteString();
			// The qualified form is the catalog plus the catalog separator, then the schema plus
			// the schema separator, then the name. Each identifier goes through safeIdentifier
			// with the connection's quote string, and a missing catalog or schema simply drops its
			// part.
			if (needsSchemaPrefix) {
				if (state.databaseSchema() == null) {
					System.out.println("state.databaseSchema() is null");
				}
				if (state.databaseSchema().hasCatalog()) {
					System.out.println("state.databaseSchema().catalog() is null");
				}
				String catalogPrefix = state.databaseSchema().hasCatalog() ? FroqResultset.safeIdentifier(state.databaseSchema().catalog(), identifierQuote) + connection.catalogSeparator() : "";
				String schemaPrefix = state.databaseSchema().hasSchema() ? FroqResultset.safeIdentifier(state.databaseSchema().schema(), identifierQuote) + connection.schemaSeparator() : "";
				String qualifiedName = catalogPrefix + schemaPrefix + FroqResultset.safeIdentifier(state.name(),identifierQuote);
				return qualifiedName;
			}
			else {
				String qualifiedName = FroqResultset.safeIdentifier(state.name(),identifierQuote);
				return qualifiedName;
			}
		}

		public String fullyQualifiedTableNameOfElement(String type, String schema, String name) {
			return root.connectionMetaData().fullyQualifiedNameOfElement(type, schema, name);
		}
	
	
	
	
	
	/**
	 * Uses toString of the metadata's initial schema, which is the form compared against the
	 * schema strings passed into this class.
	 */
	public String initialSchema() {
		return root().connectionMetaData().initialSchema().toString();
	}
	
	public String username() {
		return root.connectionMetaData().username();
	}
	
	public boolean hasPrevious() {
		return browseStateHistory.size() > 0;
	}
	
	public boolean hasNext() {
		return browseStateFuture.size() > 0;
	}
	
	/**
	 * Column names exist only while a state is selected and root holds a resultset. Otherwise the
	 * result is an empty Vector.
	 */
	public Vector columnNames() {
		if (browseState == null) {
			return new Vector();
		}
		else {
			return root.resultset() != null ? root.resultset().columnNames() : new Vector();
		}
	}

	public Vector quickFilterColumnInfo() {
		if (browseState != null) {
			if (root.resultset() != null) { 
				return root.resultset().quickFilterColumnInfo();
			}
		}
		return new Vector();
	}

		public Vector searchableColumnNames() {
			if (browseState != null) {
				if (root.resultset() != null) { 
					return root.resultset().searchableColumnNames();
				}
			}
			return new Vector();
		}

		/**
		 * Makes the same loadAndCacheColumnInfoFor call as columnNamesForSchemaAndTable, so both
		 * return the same column info.
		 */
		public Vector searchableColumnNamesForSchemaAndTable(String schema, String table) {
			FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
			return FroqResultsetMetaData.loadAndCacheColumnInfoFor(this.root(), catalogschema, table, true);
		}

	public Vector columnNamesForSchemaAndTable(String schema, String table) {
		FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
		return FroqResultsetMetaData.loadAndCacheColumnInfoFor(this.root(), catalogschema, table, true);
	}
	
	/**
	 * Builds a TABLE state resolved against the database schema and hands it to a FroqDataTree
	 * running on a root duplicate labelled "INTERNAL". Success or failure is registered on this
	 * root, and failure returns null.
	 */
	public FroqDataTree dataTreeForTableAndSchema(String schema, String table) {
		try {
			FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
			FroqBrowseState browseState = new FroqBrowseState(catalogschema, "TABLE", "table", table);
			root.connectionMetaData().updateBrowseStateWithDatabaseSchema(browseState);
			FroqDataTree dataTree = new FroqDataTree(root().duplicate("INTERNAL"), browseState);
			root().registerSuccess();
			return dataTree;
		}
		catch (Exception e) {
			this.root().registerFailure(e);
			return null;
		}
	}

	/**
	 * Pushes a valid current state onto the back stack and clears it. Unlike clearSelection, the
	 * forward stack is left untouched.
	 */
	protected void clearBrowseState() {
		if (browseState != null) {
			if (!browseState.isInvalid()) {
				browseStateHistory.add(browseState);
			}
		}
		browseState = null;
	}
	
	/**
	 * Null or blank input counts as complete. Otherwise the text must parse as a BigDecimal: "1e3"
	 * and "-0.5" pass, while "1," and "12a" fail.
	 */
	public boolean isNumberCompleteOrEmpty(String number) {
		if (number == null || number.trim().length() == 0) return true;
		BigDecimal b;
		try {
			b = new BigDecimal(number);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Parses with root's timestamp format, its midnight-rounding flag and the connection type. A
	 * null result or any exception counts as incomplete, while blank input counts as complete.
	 */
	public boolean isTimestampCompleteOrEmpty(String timestamp) {
		if (timestamp == null || timestamp.trim().length() == 0) return true;
		Object o;
		try {
			o = FroqSqlUtils.toTimestamp(timestamp, root().timestampFormat(), root().timestampRoundMidnight(), root().connection().connectionType());
			if (o == null) {
				return false;
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Walks history from newest to oldest and returns the first state matching schema, type and
	 * name. With clone set, the caller gets a copy, so changing its filter or sort leaves the
	 * history entry as it was.
	 */
	private FroqBrowseState historyStateOfSchemaTypeAndName(FroqCatalogSchema schema, String type, String name, boolean clone) {
		for (int i = browseStateHistory.size() - 1; i >= 0; i--) {
			FroqBrowseState previousState = (FroqBrowseState) browseStateHistory.get(i);
			if (previousState.schema().equals(schema) && previousState.type().equals(type) && previousState.name().equals(name)) {
				if (clone) {
					return (FroqBrowseState) previousState.clone();
				}
				else {
					return previousState;
				}
			}
		}
		return null;
	}

	private FroqBrowseState historyStateOfSchemaTypeAndName(FroqCatalogSchema schema, String type, String name) {
		return historyStateOfSchemaTypeAndName(schema, type, name, true);
	}

	public boolean canRefresh() {
		return browseState != null;
	}

	/**
	 * Without a current state, the select statement and parameters held by root's resultset are
	 * re-run directly, and the method returns without calling releaseConnection. With a state, the
	 * content is rebuilt by its kind: resultset, procedure or plain description.
	 */
	public void refresh() {
		try {
			FroqConnection connection = root.connection();
			if (browseState == null) {
				if (root().resultset() != null) {
					if (root().resultset().selectStatement() != null) {
						FroqSqlConnection sqlConnection = root().sqlConnection();
						sqlConnection.executeQuery(root().resultset().selectStatement(), root().resultset().selectParameters());
					}
				}
				return;
			}
			else {
					if (browseState.resulsetType()) {
						// For the management catalog, a connection that is not dirty is rolled
						// back before the resultset is rebuilt.
						// selectElementWithQuickFiltersAndSort does the same.
						boolean management = browseState.schema().catalog() != null && browseState.schema().catalog().equals("__FROQ__MANAGEMENT__");
						if (management == true && root.connection().dirty() == false) {
							root.connection().rollback();
						}
						FroqResultset resultset = new FroqResultset(connection, this.browseState, this);
						this.root.setResultset(resultset);
					}
					else if (browseState.procedureType()) {
						FroqProcedure procedure = new FroqProcedure(connection, browseState);
						this.root.setProcedure(procedure);
					}
					else {
						root.setContentDescription(FroqObjectDescription.generateSimpleContent(connection, browseState));
					}
				}
				// releaseConnection(null) reports success, while the catch passes the exception so
				// root records the failure.
				root.releaseConnection(null);
		}
		catch (Exception e) {
			root.releaseConnection(e);
		}
	}

	/**
	 * Puts the current valid state at the front of the forward stack, where gotoNext takes it
	 * from, then pops the newest history entry. For example, history [A, B] with current C becomes
	 * history [A], current B and future [C].
	 */
	public void gotoPrevious() {
		if (hasPrevious() == false) return;
		if (browseState != null) {
			if (!browseState.isInvalid()) {
				browseStateFuture.add(0, browseState);
			}
		}
		// The history entry itself becomes current, not a clone, so later filter or sort edits
		// change that object.
		browseState = (FroqBrowseState) browseStateHistory.lastElement();
		browseStateHistory.remove(browseStateHistory.size() - 1);
		try {
			FroqConnection connection = root.connection();
				if (browseState.resulsetType()) {
					FroqResultset resultset = new FroqResultset(connection, browseState, this);
					this.root.setResultset(resultset);
				}
				else if (browseState.procedureType()) {
					FroqProcedure procedure = new FroqProcedure(connection, browseState);
					this.root.setProcedure(procedure);
				}
				else {
					root.setContentDescription(FroqObjectDescription.generateSimpleContent(connection, browseState));
				}
			root.releaseConnection(null);
		}
		catch (Exception e) {
			root.releaseConnection(e);
		}
	}
	
	/**
	 * Mirrors gotoPrevious: the current valid state goes to the end of history and the first
	 * forward entry becomes current.
	 */
	public void gotoNext() {
		if (hasNext() == false) return;
		if (browseState != null) {
			if (!browseState.isInvalid()) {
				browseStateHistory.add(browseState);
			}
		}
		browseState = (FroqBrowseState) browseStateFuture.firstElement();
		browseStateFuture.remove(0);
		try {
			FroqConnection connection = root.connection();
			if (browseState.resulsetType()) {
				FroqResultset resultset = new FroqResultset(connection, browseState, this);
				this.root.setResultset(resultset);
			}
			else if (browseState.procedureType()) {
				FroqProcedure procedure = new FroqProcedure(connection, browseState);
				this.root.setProcedure(procedure);
			}
			else {
				root.setContentDescription(FroqObjectDescription.generateSimpleContent(connection, browseState));
			}
			root.releaseConnection(null);
		}
		catch (Exception e) {
			root.releaseConnection(e);
		}
	}
	
	/**
	 * Ends the selection: forward states are discarded and a valid current state is kept in
	 * history for gotoPrevious.
	 */
	public void clearSelection() {
		browseStateFuture = new Vector();
		if (browseState != null) {
			if (browseState.isInvalid() == false) {
				browseStateHistory.add(browseState);
			}
		}
		browseState = null;
	}
	
	/**
	 * Builds and runs a DROP statement for the named object, or ALTER TABLE ... DROP CONSTRAINT
	 * for constraints. A null type or name returns without doing anything.
	 */
	public void dropElement(String schema, String type, String name) {
		try {
			FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
			FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
			if (catalogschema == null ||
					type == null ||
					name == null) return;
				
			FroqBrowseState dropState = new FroqBrowseState(catalogschema, type, null, name);
			// The state is resolved against the database schema, and its database schema replaces
			// the parsed one so that the prefixes use the real catalog and schema.
			root.connectionMetaData().updateBrowseStateWithDatabaseSchema(dropState);
			catalogschema = dropState.databaseSchema();
			
			FroqConnection connection = root.connection();
			FroqSqlConnection sqlConnection = new FroqSqlConnection(root());
			// Identifiers here are wrapped in the raw quote string rather than passed through
			// safeIdentifier as in qualifiedTableNameOfElement.
			String catalogPrefix = catalogschema.hasCatalog() ? connection.identifierQuoteString() + catalogschema.catalog() + connection.identifierQuoteString() + connection.catalogSeparator() : "";
			
			// The connection-type helper can ask for the catalog to be left out of DROP
			// statements.
			if (helper.ignoreCatalogOnDropQueries()) {
				catalogPrefix = "";
			}
			String schemaPrefix = catalogschema.hasSchema() ? connection.identifierQuoteString() + catalogschema.schema() + connection.identifierQuoteString() + connection.schemaSeparator() : "";
			String suffix = "";
			// A "(" after the first character splits off an argument list, which is appended after
			// the closing quote. For example, name "f(int, text)" with type FUNCTION gives DROP
			// FUNCTION plus the prefixes, then "f" quoted, then "(int, text)". A name starting
			// with "(" is left whole.
			if (name.indexOf("(") > 0) {
				suffix = name.substring(name.indexOf("(")).trim();
				name = name.substring(0, name.indexOf("(")).trim();
			}
			
			String query = "DROP " + type + " " + catalogPrefix + schemaPrefix + connection.identifierQuoteString() + name + connection.identifierQuoteString() + suffix;
			
			// For constraints, the owning table is read from USER_CONSTRAINTS by owner (the
			// schema) and constraint name. The first row is used, and tableName is null when there
			// is none.
			if (type.equalsIgnoreCase("CONSTRAINT") == true) {
				String obtaintableQuery = "SELECT table_name FROM USER_CONSTRAINTS WHERE owner=? AND constraint_name=?";
				PreparedStatement tableStatement = connection.connection().prepareStatement(obtaintableQuery);
				tableStatement.setString(1, catalogschema.schema());
				tableStatement.setString(2, name);
				ResultSet tableResult = tableStatement.executeQuery();
				String tableName = tableResult.next() ? tableResult.getString(1) : null;
				tableStatement.close();
				query = "ALTER TABLE " + catalogPrefix + schemaPrefix + connection.identifierQuoteString() + tableName + connection.identifierQuoteString() + "DROP CONSTRAINT " + connection.identifierQuoteString() + name + connection.identifierQuoteString();
			}
			// The statement runs with an empty parameter list on a fresh FroqSqlConnection.
			// Exceptions are printed and registered on root, and this method does not register
			// success itself.
			sqlConnection.executeQuery(query, new Vector());
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
			root.registerFailure(e);
		}
	}

	/**
	 * Builds TRUNCATE with the same quoted catalog and schema prefixes as dropElement, without the
	 * catalog-dropping rule or argument splitting.
	 */
	public void truncateElement(String schema, String type, String name, boolean reuseStorage) {
		try {
			FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
			if (catalogschema == null ||
					type == null ||
					name == null) return;
				
			FroqBrowseState truncateState = new FroqBrowseState(catalogschema, type, null, name);
			root.connectionMetaData().updateBrowseStateWithDatabaseSchema(truncateState);
			catalogschema = truncateState.databaseSchema();
			
			FroqConnection connection = root.connection();
			FroqSqlConnection sqlConnection = new FroqSqlConnection(root());
			String catalogPrefix = catalogschema.hasCatalog() ? connection.identifierQuoteString() + catalogschema.catalog() + connection.identifierQuoteString() + connection.catalogSeparator() : "";
			String schemaPrefix = catalogschema.hasSchema() ? connection.identifierQuoteString() + catalogschema.schema() + connection.identifierQuoteString() + connection.schemaSeparator() : "";
			String query = "TRUNCATE " + type + " " + catalogPrefix + schemaPrefix + connection.identifierQuoteString() + name + connection.identifierQuoteString();
			// REUSE STORAGE is appended only on Oracle connections, and only when the caller asks
			// for it.
			if (connection.connectionType() == FroqConnection.CONNECTION_TYPE_ORACLE) {
				if (reuseStorage) {
					query += " REUSE STORAGE";
				}
			}
			sqlConnection.executeQuery(query, new Vector());
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
			root.registerFailure(e);
		}
	}
	
	/**
	 * Clears the sort and filter on the current state and resets the stored-filter marker to index
	 * 0 with a null name. As a result, currentStoredFilter returns null until a stored filter is
	 * loaded or saved again.
	 */
	public void clearFilterOrSortOfCurrentState() {
		if (browseState != null) {
			browseState.clearSortAndFilter();
			browseState.setLastStoredQuickFilter(0, null);
		}
	}
	
	/**
	 * Returns true whenever history holds a state with the same schema, type and name. It does not
	 * look at that state's filter or sort contents.
	 */
	public boolean previousStateHadFilterOrSort(String schema, String type, String name) {
		FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
		if (catalogschema != null &&
				type != null &&
				name != null) {
			FroqBrowseState browseState = this.historyStateOfSchemaTypeAndName(catalogschema, type, name);
			if (browseState != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when the current state has at least one quick filter value or one sort entry. The quick
	 * filter columns are not consulted.
	 */
	public boolean currentStateHadFilterOrSort() {
		if (browseState != null) {
			if (browseState.quickFilterValues() != null) {
				if (browseState.quickFilterValues().size() > 0) return true;
			}
			if (browseState.sort() != null) {
				if (browseState.sort().size() > 0) return true;
			}
		}
		return false;
	}
	
	/**
	 * Opens an object as the new current state: it reuses a history match with its filter and
	 * sort, or builds a fresh state, then loads its content.
	 */
	public void selectElement(String schema, String type, String name) {
		FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
		
		if (catalogschema == null ||
				type == null ||
				name == null) return;
		
		// Loads the schema's types if they are not cached yet, before the subtype lookup below
		// runs.
		if (schemas().contains(schema)) {
			if (hasCachedTypesOfSchema(schema) == false) {
				typesInSchema(schema);
			}
		}
		
		browseStateFuture = new Vector();
		if (browseState != null) {
			if (!browseState.isInvalid()) {
				browseStateHistory.add(browseState);
			}
		}
		
		// A matching history entry is cloned and reused even when marked invalid. Only a log line
		// notes that case.
		browseState = historyStateOfSchemaTypeAndName(catalogschema, type, name);
		if (browseState != null) {
			if (browseState.isInvalid() == true) {
				System.out.println("Invalid browseState");
			}
		}
		if (browseState == null) {
			String subtype = root.connectionMetaData().subtypeOfElementOfTypeInSchemaWithName(type, catalogschema, name);
			browseState = new FroqBrowseState(catalogschema, type, subtype, name);
			root.connectionMetaData().updateBrowseStateWithDatabaseSchema(browseState);
		}
		
		// Every path pairs this with endSaveExecution in the finally block, which is guarded
		// against a missing connection.
		root.connection().prepareSaveExecution();
		try {
			FroqConnection connection = root.connection();
			if (browseState.resulsetType()) {
				FroqResultset resultset = new FroqResultset(connection, browseState, this);
				this.root.setResultset(resultset);
			}
			else if (browseState.procedureType()) {
				FroqProcedure procedure = new FroqProcedure(connection, browseState);
				this.root.setProcedure(procedure);
			}
			else {
				root.setContentDescription(FroqObjectDescription.generateSimpleContent(connection, browseState));
			}
			root.releaseConnection(null);
		}
		catch (Exception e) {
			System.out.println("Caught Exception in FroqBrowser " + e);
			// Marking the state invalid keeps it out of history on the next selection or
			// navigation.
			browseState.setInvalid(true);
			root.releaseConnection(e);
		}
		finally {
			FroqConnection connection = root.connection();
			if (connection != null) {
				connection.endSaveExecution();
			}
		}
	}
	
	/**
	 * Like selectElement, but the given quick filter and sort replace whatever a reused history
	 * state carried. It also handles the internal management schema.
	 */
	public void selectElementWithQuickFiltersAndSort(String schema, String type, String name, Vector columns, Vector operators, Vector values, Vector sort) {
		FroqCatalogSchema catalogschema = null;
		// the management schema is recognised by its hardcoded label
		boolean management = schema != null && schema.equals("__FROQ__MANAGEMENT__|__FROQ__MANAGEMENT__");
		// The management label maps to a catalog schema with both parts set to the management
		// name. The metadata preload and subtype lookup are skipped, and a new state gets subtype
		// "table".
		if (management == false) {
			catalogschema = new FroqCatalogSchema(null, null, schema, root);
			if (catalogschema == null ||
					type == null ||
					name == null) return;
					
			if (schemas().contains(schema)) {
				if (hasCachedTypesOfSchema(schema) == false) {
					typesInSchema(schema);
				}
			}
		}
		else {
			catalogschema = new FroqCatalogSchema("__FROQ__MANAGEMENT__", "__FROQ__MANAGEMENT__");
		}
		
		browseStateFuture = new Vector();
		if (browseState != null) {
			if (!browseState.isInvalid()) {
				browseStateHistory.add(browseState);
			}
		}
		
		browseState = historyStateOfSchemaTypeAndName(catalogschema, type, name);
		
		if (management == false) {
			if (browseState == null) {
				String subtype = root.connectionMetaData().subtypeOfElementOfTypeInSchemaWithName(type, catalogschema, name);
				browseState = new FroqBrowseState(catalogschema, type, subtype, name);
				root.connectionMetaData().updateBrowseStateWithDatabaseSchema(browseState);
			}
		}
		else {
			if (browseState == null) {
				browseState = new FroqBrowseState(catalogschema, type, "table", name);
			}
		}
		
		// Applied after the history lookup, so the incoming filter and sort overwrite any reused
		// values.
		browseState.setQuickFilterColumns(columns);
		browseState.setQuickFilterOperators(operators);
		browseState.setQuickFilterValues(values);
		browseState.setSort(sort);

		if (management == true && root.connection().dirty() == false) {
			root.connection().rollback();
		}
		
		root.connection().prepareSaveExecution();
		try {
			FroqConnection connection = root.connection();
			if (browseState.resulsetType()) {
				FroqResultset resultset = new FroqResultset(connection, browseState, this);
				this.root.setResultset(resultset);
			}
			else if (browseState.procedureType()) {
				FroqProcedure procedure = new FroqProcedure(connection, browseState);
				this.root.setProcedure(procedure);
			}
			else {
				root.setContentDescription(FroqObjectDescription.generateSimpleContent(connection, browseState));
			}
			root.releaseConnection(null);
		}
		catch (Exception e) {
			// On failure the current state is dropped entirely rather than marked invalid. It has
			// not been pushed to history, so it is not reachable by navigation either.
			root.releaseConnection(e);
			this.browseState = null;
		}
		finally {
			root.connection().endSaveExecution();
		}
	}
	
	/**
	 * Opens the object filtered on one column. A null value gives IS NULL or NOT IS NULL with an
	 * empty value, a Vector gives an IN query built by a temporary resultset, and any other value
	 * gives = or !=. The negative flag selects the negated form.
	 */
	public void selectElementWithFilter(String schema, String type, String name, String column, Object value, boolean negative) {
		if (schema == null ||
				type == null ||
				name == null ||
				column == null) return;
				
		FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
				
		browseStateFuture = new Vector();
		if (browseState != null) {
			if (!browseState.isInvalid()) {
				browseStateHistory.add(browseState);
			}
		}
		
		browseState = historyStateOfSchemaTypeAndName(catalogschema, type, name);
		
		boolean inMode = value != null && (value instanceof Vector) == true;
		
		if (browseState == null) {
			String subtype = root.connectionMetaData().subtypeOfElementOfTypeInSchemaWithName(type, catalogschema, name);
			browseState = new FroqBrowseState(catalogschema, type, subtype, name);
			root.connectionMetaData().updateBrowseStateWithDatabaseSchema(browseState);
		}
		
		Vector columns = new Vector();
		Vector operators = new Vector();
		Vector values = new Vector();
		if (value == null) {
			columns.add(column);
			operators.add(negative ? "NOT IS NULL" : "IS NULL");
			values.add("");
		}
		else if (inMode == true) {
			// The temporary clone is handed the three Vectors that are then filled with a custom
			// filter "1=0". The temporary resultset then builds the IN query text for the column
			// and values.
			FroqBrowseState tempState = (FroqBrowseState) browseState.clone();
			tempState.setQuickFilterColumns(columns);
			tempState.setQuickFilterOperators(operators);
			tempState.setQuickFilterValues(values);
			columns.add("__CUSTOM_FILTER__");
			operators.add("__CUSTOM_FILTER__");
			values.add("1=0");
			
			FroqConnection connection = root.connection();
			
			try {
				FroqResultset temp = new FroqResultset(connection, tempState, this);
				String inQuery = temp.inQueryForColumnAndValues(column, (Vector) value, negative);
				// On success, the single custom filter value is replaced with the IN query text.
				// If the temporary resultset throws, the trace is printed and the value stays
				// "1=0".
				values.removeAllElements();
				values.add(inQuery);
			}
			catch (Exception o) {
				o.printStackTrace(System.out);
			}
		}
		else {
			columns.add(column);
			operators.add(negative ? "!=" : "=");
			values.add(value);
		}
		
		browseState.setQuickFilterColumns(columns);
		browseState.setQuickFilterOperators(operators);
		browseState.setQuickFilterValues(values);
		FroqConnection connection = root.connection();
		
		// Only a resultset is loaded here, whatever the object's kind.
		root.connection().prepareSaveExecution();
		try {
			FroqResultset resultset = new FroqResultset(connection, browseState, this);
			this.root.setResultset(resultset);
			root.releaseConnection(null);
		}
		catch (Exception e) {
			this.browseState = null;
			root.releaseConnection(e);
		}
		finally {
			root.connection().endSaveExecution();
		}
	}
	
	/**
	 * Session info is a FroqInfo built with a null browse state.
	 */
	public FroqInfo elementDescriptionForSessionInfo() {
		FroqInfo info = new FroqInfo(this.root, null);
		return info;
	}
	
	public FroqInfo elementDescription(String schema, String type, String name) {
		FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
		String subtype = root.connectionMetaData().subtypeOfElementOfTypeInSchemaWithName(type, catalogschema, name);
		FroqBrowseState descriptionState = new FroqBrowseState(catalogschema, type, subtype, name);
		root.connectionMetaData().updateBrowseStateWithDatabaseSchema(descriptionState);
		FroqInfo info = new FroqInfo(this.root, descriptionState);
		return info;
	}
	
	/**
	 * Reads the referringType, referringName and referringSchema entries of the element
	 * description. If any one is missing, the result is null; otherwise it is a FroqInfo for the
	 * referred-to object.
	 */
	public FroqInfo elementDescriptionForReferringElement(String schema, String type, String name) {
		FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
		Hashtable description = root.connectionMetaData().elementDescription(type, catalogschema, name);
		String referringType = (String) description.get("referringType");
		String referringName = (String) description.get("referringName");
		FroqCatalogSchema referringSchema = (FroqCatalogSchema) description.get("referringSchema");
		if (referringName == null || referringType == null || referringSchema == null) {
			return null;
		}
		else {
			String subtype = root.connectionMetaData().subtypeOfElementOfTypeInSchemaWithName(referringType, referringSchema, referringName);
			FroqBrowseState descriptionState = new FroqBrowseState(referringSchema, referringType, subtype, referringName);
			descriptionState.setDatabaseSchema(referringSchema);
			FroqInfo ref = new FroqInfo(this.root, descriptionState);
			if (ref != null) {
				return ref;
			}
		}
		return null;
	}

	public String subtypeOfElementOfTypeInSchemaWithName(String schema, String type, String name) {
		FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
		String subtype = root.connectionMetaData().subtypeOfElementOfTypeInSchemaWithName(type, catalogschema, name);
		return subtype;
	}
	
	public String referringTypeOfElementOfTypeInSchemaWithName(String schema, String type, String name) {
		FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
		String subtype = root.connectionMetaData().referringTypeOfElementOfTypeInSchemaWithName(type, catalogschema, name);
		return subtype;
	}
	
	
	/**
	 * Describes a table. For an INDEX or CONSTRAINT, the state is swapped for that of the owning
	 * table before describing. Failure prints the trace, releases with the exception and returns
	 * null.
	 */
	public Hashtable tableDescription(String schema, String type, String name) {
		FroqConnection connection = root.connection();
		FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
		String subtype = root.connectionMetaData().subtypeOfElementOfTypeInSchemaWithName(type, catalogschema, name);
		FroqBrowseState descriptionState = new FroqBrowseState(catalogschema, type, subtype, name);
		root.connectionMetaData().updateBrowseStateWithDatabaseSchema(descriptionState);
		
		root.connection().prepareSaveExecution();
		try {
			if (type.equals("INDEX")) {
				descriptionState = FroqObjectDescription.getTableForIndex(connection, schema, name);
			}
			if (type.equals("CONSTRAINT")) {
				descriptionState = FroqObjectDescription.getTableForConstraint(connection, schema, name);
			}
			Hashtable result = FroqObjectDescription.tableDescription(connection, descriptionState);
			root.releaseConnection(null);
			return result;
		}
		catch (Exception e) {
			e.printStackTrace();
			root.releaseConnection(e);
			return null;
		}
		finally {
			root.connection().endSaveExecution();
		}
	}
	
	/**
	 * Builds a comparison string from the filter rows. IS NULL and NOT IS NULL rows contribute
	 * column plus operator, other rows need a non-blank value, and blank rows are ignored. For
	 * example, columns [A, B], operators ["=", "="] and values ["1", ""] give "A=1". It expects
	 * operators and values at least as long as columns.
	 */
	private String effectiveFilter(Vector columns, Vector operators, Vector values) {
		String build = "";
		if (columns != null && columns.size() != 0) {
			for (int i = 0; i < columns.size(); i++) {
				String column = (String) columns.get(i);
				String operator = (String) operators.get(i);
				String value = (String) values.get(i);
				if (operator.equals("IS NULL") == true || operator.equals("NOT IS NULL") == true) {
					build += column + operator;
				}
				else {
					if (value != null && value.trim().length() > 0) {
						build += column + operator + value;
					}
				}
			}
		}
		return build;
	}
	
	/**
	 * Compares only the effective filter strings, so edits limited to blank rows do not trigger a
	 * reload. With no current state, an update is always needed.
	 */
	public boolean needsUpdateForQuickFilter(Vector columns, Vector operators, Vector values) {
		if (this.browseState != null) {
			String current = effectiveFilter(this.browseState.quickFilterColumns(), this.browseState.quickFilterOperators(), this.browseState.quickFilterValues());
			String update = effectiveFilter(columns, operators, values);
			return !current.equals(update);
		}
		else {
			return true;
		}
	}
	
	/**
	 * Applies a new quick filter to the current state and reloads. The first column and operator
	 * are cached per table name, which is where quickFilterColumns takes its default from.
	 */
	public void updateQuickFilter(Vector columns, Vector operators, Vector values) {
		if (browseState != null) {
			browseState.setQuickFilterColumns(columns);
			browseState.setQuickFilterOperators(operators);
			browseState.setQuickFilterValues(values);
			browseStateFuture = new Vector();
			FroqConnection connection = root.connection();
			
			String cacheColumn = columns.size() > 0 ? (String) columns.get(0) : "";
			String cacheOperator = operators.size() > 0 ? (String) operators.get(0) : "";
			
			FroqCache.getInstance().storeQuickFilterCacheForTable(root.connection(), browseState.name(),cacheColumn);
			FroqCache.getInstance().storeQuickFilterOperatorCacheForTable(root.connection(), browseState.name(), cacheColumn, cacheOperator);
			
			root.connection().prepareSaveExecution();
			try {
				FroqResultset resultset = new FroqResultset(connection, browseState, this);
				this.root.setResultset(resultset); 
				root.releaseConnection(null);
				// The invalid flag follows the outcome: it is cleared on success, and set on
				// failure together with clearing root's resultset.
				browseState.setInvalid(false);
			}
			catch (Exception e) {
				browseState.setInvalid(true);
				try {
					root.setResultset(null);
				}
				catch (Exception o) {}
				root.releaseConnection(e);
			}
			finally {
				root.connection().endSaveExecution();
			}
		}
		else {
			// Calling this without a current state is a programming error and throws Error, not an
			// Exception.
			throw new Error("Internal error, updateQuickFilter on none browseState");
		}
	}
	
	
	public void updateSort(Vector sort) {
		if (browseState != null) {
			// A clone taken before the change lets a failed reload restore the previous sort and
			// filter.
			FroqBrowseState saveCopy = (FroqBrowseState) browseState.clone();
			
			browseState.setSort(sort);
			browseStateFuture = new Vector();
			FroqConnection connection = root.connection();
			
			root.connection().prepareSaveExecution();
			try {
				FroqResultset resultset = new FroqResultset(connection, browseState, this);
				this.root.setResultset(resultset);
				root.releaseConnection(null);
			}
			catch (Exception e) {
				this.browseState = saveCopy;
				root.releaseConnection(e);
			}
			finally {
				root.connection().endSaveExecution();
			}
		}
		else {
			throw new Error("Internal error, updateQuickFilter on none browseState");
		}
	}
	
	/**
	 * Replaces the quick filters with one custom filter and sets the sort. A blank filter leaves
	 * all three lists empty.
	 */
	public void updateFilterAndSort(String filter, Vector sort) {
		if (browseState != null) {
			browseState.setFilter(null); 
			Vector c = new Vector();
			Vector v = new Vector();
			if (filter != null && filter.trim().length() > 0) {
				c.add("__CUSTOM_FILTER__"); v.add(filter);
			}
			browseState.setQuickFilterColumns(c);
			// The same Vector c is used for columns and operators, so both read
			// ["__CUSTOM_FILTER__"]. Unlike updateSort, a failed reload keeps the new settings.
			browseState.setQuickFilterOperators(c);
			browseState.setQuickFilterValues(v);
			
			browseState.setSort(sort);
			browseStateFuture = new Vector();
			FroqConnection connection = root.connection();
			
			root.connection().prepareSaveExecution();
			try {
				FroqResultset resultset = new FroqResultset(connection, browseState, this);
				this.root.setResultset(resultset); 
				root.releaseConnection(null);
			}
			catch (Exception e) {
				root.releaseConnection(e);
			}
			finally {
				root.connection().endSaveExecution();
			}
		}
		else {
			throw new Error("Internal error, updateQuickFilter on none browseState");
		}
	}
	
	public String schema() {
		if (browseState != null) {
			return browseState.schema().toString();
		}
		else {
			return null;
		}
	}
	
	
	public String type() {
		if (browseState != null) {
			return browseState.type();
		}
		else {
			return null;
		}
	}
	
	public String name() {
		if (browseState != null) {
			return browseState.name();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Filled from the initial schema on first read, so qualifiedTableNameOfElement sees a value
	 * after this is called.
	 */
	public String selectedSchema() {
		if (selectedSchema == null) {
			selectedSchema = this.initialSchema();
		}
		return selectedSchema;
	}
	
	/**
	 * The string is stored first, then the catalog and schema are set on the JDBC connection, each
	 * only if the driver needs that selection. Errors are printed and the stored string remains
	 * set.
	 */
	public void setSelectedSchema(String schema) {
		try {
			selectedSchema = schema; 
			FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
			if (root.connection().connectionMetaData().needsCatalogSelectionForSql() == true) {
				root.connection().connection().setCatalog(catalogschema.catalog());
			}
			if (root.connection().connectionMetaData().needsSchemaSelectionForSql() == true) {
				root.connection().connection().setSchema(catalogschema.schema());
			}
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * With no quick filter columns on the state, a default of one column is returned: the cached
	 * column for the table, or else the first resultset column. The default is not written back to
	 * the state.
	 */
	public Vector quickFilterColumns() {
		Vector quickFilterColumns = null;
	
		if (browseState != null) {
			quickFilterColumns = browseState.quickFilterColumns();
			
			if (quickFilterColumns == null || quickFilterColumns.size() == 0) {
				// create a quickFilterColumn to get it to a default value
				String quickFilterColumn = null;
				String colName = FroqCache.getInstance().quickFilterCacheForTable(root.connection(), browseState.name());
				if (colName != null) {
					quickFilterColumn = colName;
				}
				else {
					Vector columns = root.resultset() != null ? root.resultset().columnNames() : null;
					if (columns != null && columns.size() > 0) {
						quickFilterColumn = (String) columns.get(0);
					}
				}
				if (quickFilterColumn != null) {
					quickFilterColumns = new Vector();
					quickFilterColumns.add(quickFilterColumn);
				}
			}
			return quickFilterColumns;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Pads the operators with "" when there is exactly one more column than operators, so the
	 * lists line up. For example, a default column [NAME] with null operators gives [""].
	 */
	public Vector quickFilterOperators() {
		if (browseState != null) {
			Vector columns = quickFilterColumns();
			Vector operators = browseState.quickFilterOperators();
			
			if (columns != null) {
				if (operators == null) {
					operators = new Vector();
				}
			}
			
			if (columns != null && operators != null) {
				if (columns.size() == operators.size() + 1) {
					operators.add("");
				}
			}
									
			return operators;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Pads the values with "" in the same way as the operators, so a defaulted column shows an
	 * empty value.
	 */
	public Vector quickFilterValues() {
		if (browseState != null) {
			Vector columns = quickFilterColumns();
			Vector values = browseState.quickFilterValues();
			
			if (columns != null) {
				if (values == null) {
					values = new Vector();
				}
			}
			
			if (columns != null && values != null) {
				if (columns.size() == values.size() + 1) {
					values.add("");
				}
			}
			
			return values;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns an empty string rather than null when nothing is selected or no filter was used.
	 */
	public String lastFilterUsedForQuickFilter() {
		String filter = null;
		if (browseState != null) {
			filter = browseState.lastFilterUsedForQuickFilter();
		}
		if (filter != null) {
			return filter;
		}
		else {
			return "";
		}
	}
	
	/**
	 * Returns an empty Vector when the state has no sort, and null only when nothing is selected.
	 */
	public Vector sort() {
		if (browseState != null) {
			Vector sorted = browseState.sort();
			if (sorted == null) {
				sorted = new Vector();
			}
			return sorted;
		}
		else {
			return null;
		}
	}
	
	public String filter() {
		if (browseState != null) {
			return browseState.filter();
		}
		else {
			return null;
		}
	}

	/**
	 * Clones the Vector and each Hashtable before replacing the "schema" and "foreignschema"
	 * objects with their strings, so the entries held by the metadata keep their FroqCatalogSchema
	 * values.
	 */
	public Vector exportedKeysForColumnInSchemaAndTable(String column, String schema, String table) {
		FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
		Vector allExportedKeys = root.connectionMetaData().exportedKeysForSchemaTableColumn(catalogschema, table, column);
		allExportedKeys = (Vector) allExportedKeys.clone();
		for (int i = 0; i < allExportedKeys.size(); i++) {
			Hashtable h = (Hashtable) allExportedKeys.get(i);
			h = (Hashtable) h.clone();
			FroqCatalogSchema fcs = (FroqCatalogSchema) h.get("schema");
			h.put("schema", fcs.toString());
			FroqCatalogSchema ffcs = (FroqCatalogSchema) h.get("foreignschema");
			h.put("foreignschema", ffcs.toString());
			
			allExportedKeys.setElementAt(h, i);
		}
		return allExportedKeys;
	}

	public Vector exportedKeysInSchemaAndTable(String schema, String table) {
		FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
		Vector allExportedKeys = root.connectionMetaData().exportedKeysForSchemaTable(catalogschema, table);
		allExportedKeys = (Vector) allExportedKeys.clone();
		for (int i = 0; i < allExportedKeys.size(); i++) {
			Hashtable h = (Hashtable) allExportedKeys.get(i);
			h = (Hashtable) h.clone();
			
			FroqCatalogSchema fcs = (FroqCatalogSchema) h.get("schema");
			h.put("schema", fcs.toString());
			FroqCatalogSchema ffcs = (FroqCatalogSchema) h.get("foreignschema");
			h.put("foreignschema", ffcs.toString());
			
			allExportedKeys.setElementAt(h, i);
		}
		return allExportedKeys;
	}

	public Vector tablesWithColumnsNamed(String schema, String column) {
		FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
		Vector tables = root.connectionMetaData().tablesWithColumnsNamed(catalogschema, column);
		// Unlike the exported-key methods, the returned Hashtables are changed directly, with
		// "schema" replaced by its string form.
		for (Hashtable h : (Vector<Hashtable>) tables) {
			FroqCatalogSchema fcs = (FroqCatalogSchema) h.get("schema");
			h.put("schema",fcs.toString());
		}
		return tables;
	}
	
	/**
	 * Same conversion as exportedKeysForColumnInSchemaAndTable, using the current state's schema
	 * and name. An empty Vector is returned when nothing is selected.
	 */
	public Vector exportedKeysForColumn(String column) {
		if (browseState != null) {
			Vector allExportedKeys = root.connectionMetaData().exportedKeysForSchemaTableColumn(browseState.schema(), browseState.name(), column);
			allExportedKeys = (Vector) allExportedKeys.clone();
			for (int i = 0; i < allExportedKeys.size(); i++) {
				Hashtable h = (Hashtable) allExportedKeys.get(i);
				h = (Hashtable) h.clone();
				FroqCatalogSchema fcs = (FroqCatalogSchema) h.get("schema");
				h.put("schema",fcs.toString());
				FroqCatalogSchema ffcs = (FroqCatalogSchema) h.get("foreignschema");
				h.put("foreignschema",ffcs.toString());
				allExportedKeys.setElementAt(h, i);
			}
			return allExportedKeys;
		}
		else {
			return new Vector();
		}
	}
	
	public Vector allColumnsInSchema(String schema) {
		FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
		return root.connectionMetaData().allColumnsInSchema(catalogschema);
	}

	public Vector allColumnsInTable(String schema, String table) {
		FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
		return root.connectionMetaData().allColumnsInTable(catalogschema, table);
	}
	
	public String lastSequenceForColumn(String column) {
		if (browseState != null) {
			String cachedColumn = FroqCache.getInstance().quickSequenceCacheForTableAndColumn(root.connection(), browseState.name(), column);
			return cachedColumn;
		}
		else {
			return null;
		}
	}

	public void storeLastSequenceForColumn(String column, String sequence) {
		if (browseState != null) {
			FroqCache.getInstance().storeQuickSequenceCacheForTableAndColumn(root.connection(), browseState.name(), column, sequence);
		}
	}
	
	/**
	 * Fetches the next value of a sequence in the current state's catalog and schema. Without a
	 * current state, or if the fetch fails, the failure is registered and null is returned.
	 */
	public Object nextValueForSequence(String sequenceName) {
		root.connection().prepareSaveExecution();
		try {
			FroqSequenceWrapper w = sequenceWrapperForSequence(sequenceName);
			if (w == null) {
				throw new Exception("Sequence '" + sequenceName + "' not found");
			}
			else {
				Object value = FroqSqlUtils.getSequenceValue(root.connection(), w);
				root.registerSuccess();
				return value;
			}
		}
		catch (Exception e) {
			root.registerFailure(e);
			return null;
		}
		finally {
			root.connection().endSaveExecution();
		}
	}

	/**
	 * The wrapper takes its catalog and schema from the current state, so the sequence is always
	 * looked up next to the selected object.
	 */
	public FroqSequenceWrapper sequenceWrapperForSequence(String sequenceName) {
		if (browseState != null) {
			FroqSequenceWrapper fsw = new FroqSequenceWrapper(browseState.schema().catalog(), browseState.schema().schema(), "SEQUENCE", "sequence", sequenceName);
			return fsw;
		}
		else {
			return null;
		}
	}

	/**
	 * Reduces the sequence metadata for the column to the list of their "name" entries, in the
	 * same order.
	 */
	public Vector sequencesForColumn(String column) {
		if (browseState != null) {
			Vector allSequences = root.connectionMetaData().sequencesForSchemaTableColumn(browseState.schema(), browseState.name(), column);
			Vector result = new Vector();
			for (int i = 0; i < allSequences.size(); i++) {
				Hashtable element = (Hashtable) allSequences.get(i);
				String name = (String) element.get("name");
				result.add(name);
			}
			return result;
		}
		else {
			return new Vector();
		}
	}
	
	/**
	 * Reads column names straight from JDBC getColumns, where index 4 is COLUMN_NAME. The
	 * resultset stays null if getMetaData fails, and the close in finally swallows that case.
	 */
	public Vector searchableColumnsOfTableInSchema(String table, String schema) {
		FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
		ResultSet resultset = null;
		root.connection().prepareSaveExecution();
		try {

			DatabaseMetaData metadata = root().connection().connection().getMetaData();
			
			resultset = metadata.getColumns(catalogschema.catalog(), catalogschema.schema(), table, null);
			Vector result = new Vector();
			while (resultset.next()) {
				String COLUMN_NAME = resultset.getString(4);
				result.add(COLUMN_NAME);
			}
			root.registerSuccess();
			return result;
		}
		catch (Exception e) {
			root.registerFailure(e);
			return null;
		}
		finally {
			try { resultset.close(); } catch (Exception e) {}
			root.connection().endSaveExecution();
		}
	}
	
	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}
	
	
	
	
	// Activity handling for executeStoppableStatement()
	
	private PreparedStatement stoppableStatement = null;
	/**
	 * Set from another thread by stopStoppableStatement and polled by executeStoppableStatement.
	 * It is volatile so the loop sees the change.
	 */
	private volatile boolean shouldStopStoppableStatement = false;
	/**
	 * Set once cancel has been issued, so the polling loop cancels only once and
	 * canStopStoppableStatement reports false meanwhile.
	 */
	private volatile boolean isStoppingStoppableStatement = false;
	
	/**
	 * Runs the shared stoppableStatement on a worker thread, recording any exception and then
	 * clearing running. Both fields are volatile because the calling thread polls them.
	 */
	class ExecuteThread implements Runnable {
		protected volatile Exception runningException = null;
		protected volatile boolean running = true;
	
		@Override
		public void run() {
			FroqActivityController.getInstance().setState(FroqBrowser.this.root(), FroqActivityState.EXECUTING_QUERY);
			try {
				runningException = null;
				stoppableStatement.execute();
				runningException = null;
			}
			catch (Exception e) {
				runningException = e;
			}
			running = false;
		}
	}
	
	public boolean canStopStoppableStatement() {
		return this.stoppableStatement != null && !this.isStoppingStoppableStatement;
	}
	
	/**
	 * Only raises the flag. The cancel itself is issued by the polling loop in
	 * executeStoppableStatement.
	 */
	public void stopStoppableStatement() {
		this.shouldStopStoppableStatement = true;
	}
	
	/**
	 * Runs the statement on a worker thread while the calling thread polls every 10 ms, so a stop
	 * request can cancel it. The method blocks until execute returns, rethrows the worker's
	 * exception, and otherwise returns the statement's ResultSet. The fields are shared, so only
	 * one stoppable statement can run per browser at a time.
	 */
	protected ResultSet executeStoppableStatement(PreparedStatement statement) throws Exception {
		try {
			ExecuteThread executeThread = new ExecuteThread();
			
			this.shouldStopStoppableStatement = false;
			this.isStoppingStoppableStatement = false;
			this.stoppableStatement = statement;
			
			new Thread(executeThread).start();
			
			while (executeThread.running) {
				if (this.shouldStopStoppableStatement && !this.isStoppingStoppableStatement) {
					this.isStoppingStoppableStatement = true;
					FroqActivityController.getInstance().setState(root(), FroqActivityState.CANCEL_LOADING_RESULTSET);
					this.stoppableStatement.cancel();
				}
				Thread.sleep(10);
			}
			if (executeThread.runningException != null) {
				throw executeThread.runningException;
			}
			else {
				ResultSet result = this.stoppableStatement.getResultSet();
				return result;
			}
		}
		finally {
			// Resetting in finally means a later stop request cannot hit a finished statement.
			this.stoppableStatement = null;
			this.shouldStopStoppableStatement = false;
			this.isStoppingStoppableStatement = false;
		}
	}


	
	
	/**
	 * Returns the stored filters for the current table name whose original type and schema match
	 * the current state, or null when there are none, never an empty Vector. Indexes used by the
	 * stored-filter methods refer to this list's order.
	 */
	private Vector getCompatibleStoredFilterList() {
		if (this.browseState != null) {
			Vector tableFilters = FroqCache.getInstance().storedFilterCacheForTable(this.browseState.name());
			// partly compare with browseState
			if (tableFilters != null) {
				Vector result = new Vector();
				for (int i = 0; i < tableFilters.size(); i++) {
					Hashtable filter = (Hashtable) tableFilters.get(i);
					String type = (String) filter.get("originalType");
					FroqCatalogSchema schema = (FroqCatalogSchema) filter.get("originalSchema");
					if (type.equals(this.browseState.type()) && schema.equals(this.browseState.schema())) {
						result.add(filter);
					}
				}
				if (result.size() > 0) {
					return result;
				}
			}
		}
		return null;
	}
	
	public Vector getCompatibleStoredFiltersNames() {
		Vector filters = getCompatibleStoredFilterList();
		if (filters != null && filters.size() != 0) {
			Vector result = new Vector();
			for (int i = 0; i < filters.size(); i++) {
				Hashtable filter = (Hashtable) filters.get(i);
				String name = (String) filter.get("name");
				result.add(name);
			}
			return result;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Renames the filter at this index of the compatible list and marks it as the last stored
	 * filter of the current state.
	 */
	public void updateCompatibleFilterName(int index, String name) {
		Vector filters = getCompatibleStoredFilterList();
		if (filters != null && filters.size() > index) {
			Hashtable filter = (Hashtable) filters.get(index);
			filter.put("name", name);
			this.browseState.setLastStoredQuickFilter(index, name);
		}
	}
	
	/**
	 * The compatible list holds the same Hashtable objects as the cache Vector, so removing by
	 * object deletes the first equal entry from the cache.
	 */
	public void removeCompatibleFilter(int index) {
		if (this.browseState != null) {
			Vector tableFilters = FroqCache.getInstance().storedFilterCacheForTable(this.browseState.name());
			Vector filters = getCompatibleStoredFilterList();
			if (filters != null && index < filters.size()) {
				Object filter = filters.get(index);
				tableFilters.remove(filter);
			}
		}		
	}
	
	/**
	 * Applies a stored filter through updateQuickFilter and updateSort, and each of these reloads
	 * the resultset. objectsToSort never returns null, so updateSort always runs.
	 */
	public void loadStoredFilter(int index) {
		Vector filters = getCompatibleStoredFilterList();
		if (filters != null && filters.size() > index) {
			Hashtable filter = (Hashtable) filters.get(index);
			
			if (filter != null) {
				Vector columns = (Vector) filter.get("columns");
				Vector operators = (Vector) filter.get("operators");
				Vector values = (Vector) filter.get("values");
				String name = (String) filter.get("name");
				Vector<FroqSort> sort = objectsToSort((Vector) filter.get("sort"));
				if (columns != null && operators != null && values != null) {
					updateQuickFilter(columns, operators, values);
				}
				if (sort != null) {
					updateSort(sort);
				}
				this.browseState.setLastStoredQuickFilter(index, name);
			}
		}
	}
	
	/**
	 * Flattens sorts to alternating name and direction strings. For example, [ID asc, NAME desc]
	 * gives ["ID", "asc", "NAME", "desc"]. Stored filters keep this form, and
	 * currentFilterContainsChanges compares it.
	 */
	private Vector<String> sortToObjects(Vector<FroqSort> input) {
		Vector<String> result = new Vector();
		if (input != null) {
			for (FroqSort sort : input) {
				result.add(sort.name());
				result.add(sort.direction());
			}
		}
		return result;
	}
	
	/**
	 * Rebuilds FroqSort objects from consecutive pairs, which is the reverse of sortToObjects.
	 */
	private Vector<FroqSort> objectsToSort(Vector<String> input) {
		Vector<FroqSort> result = new Vector();
		if (input != null) {
			for (int i = 0; i < input.size(); i+=2) {
				String name = input.get(i);
				String direction = input.get(i + 1);
				result.add(new FroqSort(name, direction));
			}
		}
		return result;
	}
	
	/**
	 * Saves the current filter, sort and origin under the table name, but only when a quick filter
	 * was actually used. The marker index then comes from the first occurrence of the name among
	 * the compatible names.
	 */
	public void storeFilter(String name) {
		if (this.browseState != null && this.browseState.lastFilterUsedForQuickFilter() != null && !this.browseState.lastFilterUsedForQuickFilter().equals("")) {
			Hashtable filterSet = new Hashtable();
			filterSet.put("columns", this.browseState.quickFilterColumns());
			filterSet.put("operators", this.browseState.quickFilterOperators());
			filterSet.put("values", this.browseState.quickFilterValues());
			filterSet.put("sort", sortToObjects(this.browseState.sort()));
			filterSet.put("name", name);
			filterSet.put("originalName", this.browseState.name());
			filterSet.put("originalType", this.browseState.type());
			filterSet.put("originalSchema", this.browseState.schema());
			FroqCache.getInstance().storeStoredFilterCacheForTable(this.browseState.name(), name, filterSet);
			Vector names = getCompatibleStoredFiltersNames(); 
			int index = names.indexOf(name);
			if (index > -1) {
				this.browseState.setLastStoredQuickFilter(index, name);
			}
		}
		else {
			System.out.println("There is no filter to be stored");
		}
	}
	
	/**
	 * Overwrites the filter at this index with the current state's settings, keeping its name.
	 */
	private void updateCompatibleFilter(int index) {
		if (this.browseState != null) {
			Vector filters = getCompatibleStoredFilterList();
			if (filters != null && filters.size() > index) {
				Hashtable filter = (Hashtable) filters.get(index);
				filter.put("columns", this.browseState.quickFilterColumns());
				filter.put("operators", this.browseState.quickFilterOperators());
				filter.put("values", this.browseState.quickFilterValues());
				filter.put("sort", sortToObjects(this.browseState.sort()));
				filter.put("originalName", this.browseState.name());
				filter.put("originalType", this.browseState.type());
				filter.put("originalSchema", this.browseState.schema());
			}
		}
	}
	
	/**
	 * Returns the last stored filter's name only while the compatible list still has that name at
	 * the same index. A rename or removal that shifts it makes the result null.
	 */
	public String currentStoredFilter() {
		if (this.browseState != null) {
			Vector names = this.getCompatibleStoredFiltersNames(); 
			if (names != null) {
				int index = this.browseState.lastStoredQuickFilterIndex();
				if (index < names.size()) {
					String lastName = this.browseState.lastStoredQuickFilterName();
					String currentName = (String) names.get(index); 
					if (lastName != null && currentName.equals(lastName)) {
						return lastName;
					}
				}
			}
		}
		return null;
	}
	
	public void overwriteCurrentFilter() {
		if (this.currentStoredFilter() != null) {
			int index = this.browseState.lastStoredQuickFilterIndex();
			this.updateCompatibleFilter(index);
		}
	}
	
	/**
	 * Compares the current filter and sort with the stored filter using Vector.equals element by
	 * element. Any null list on either side counts as a change, and with no current stored filter
	 * the answer is false.
	 */
	public boolean currentFilterContainsChanges() {
		if (this.browseState != null && this.currentStoredFilter() != null) {
			int index = this.browseState.lastStoredQuickFilterIndex();
			Vector filters = this.getCompatibleStoredFilterList();
			if (index < filters.size()) {
				Hashtable filter = (Hashtable) filters.get(index);
				Vector columns = this.browseState.quickFilterColumns();
				Vector operators = this.browseState.quickFilterOperators();
				Vector values = this.browseState.quickFilterValues();
				Vector sort = sortToObjects(this.browseState.sort());
				Vector oColumns = (Vector) filter.get("columns");
				Vector oOperators = (Vector) filter.get("operators");
				Vector oValues = (Vector) filter.get("values");
				Vector oSort = (Vector) filter.get("sort");
				if ((columns != null && oColumns != null && columns.equals(oColumns)) && (operators != null && oOperators != null && operators.equals(oOperators)) && (values != null && oValues != null && values.equals(oValues)) && (sort != null && oSort != null && sort.equals(oSort))) {
					return false;
				}
				else {
					return true;
				}
			}
		}
		return false;
	}
	
	
}
