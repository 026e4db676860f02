/*
 * Loads a database routine (procedure, function or package) through the connection's metadata,
 * exposes its parameters for value entry, runs it as a JDBC call escape, and lets its source be
 * edited, committed or reverted. The constructor resolves synonyms and then calls
 * refreshProcedureInfo, which fills the parameter lists (one list per member for packages) and the
 * source text. Parameter values live in the values table keyed by parameter name; doExecute reads
 * them for input binding and writes out-parameter results back into it. Execution runs on a
 * separate thread while the calling thread polls every 10 ms for a cancel request from
 * cancelQuery. Source edits set a dirty flag until commitSource stores them or revert restores the
 * committed copies.
 */
package nl.fentedex.froq;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

public class FroqProcedure {
	FroqConnection connection;
	FroqBrowseState browseState;

	/**
	 * Parameter descriptions of the routine itself, each a Hashtable with keys procedure, name,
	 * type, typeName, remarks and columnType; only in, in/out, out and return kinds are kept.
	 */
	Vector procColumns = new Vector();
	/**
	 * Member names of a package, read with the package name passed as the catalog;
	 * packageProceduresColumns maps each of these names to its own column Vector.
	 */
	Vector packageProcedures = new Vector();
	Hashtable packageProceduresColumns = new Hashtable();
	/**
	 * Member whose columns inputOutputColumns serves; refreshProcedureInfo sets it to the first
	 * member, or null when the package lists none.
	 */
	String packageSelectedFunction = null;

	/**
	 * Entered and returned parameter values as strings, keyed by parameter name or by the
	 * return-column sentinel key; one table is shared by all package members, so members with
	 * same-named parameters share values.
	 */
	Hashtable values = new Hashtable();

	/**
	 * source and bodySource are the working copies; the committed pair is the baseline that revert
	 * restores and that commitSource stores again after a failed commit.
	 */
	String source = null;
	String bodySource = null; // contains the package body source
	String committedSource = null;
	String committedBodySource = null;

	/**
	 * True only when loadSource returned non-null text; supportSourceEdit reports it.
	 */
	boolean sourceLoaded = false;
	boolean sourceIsDirty = false;

	/**
	 * Each entry has the keys "position" and "message"; commitSource replaces the list with one
	 * entry on failure.
	 */
	Vector<Hashtable<String, String>> warnings = new Vector<Hashtable<String, String>>();
	Vector<Hashtable<String, String>> committedWarnings = new Vector<Hashtable<String, String>>();

	/**
	 * Non-null only while doExecute is between prepareCall and close, which is what running,
	 * canCancelQuery and cancelling test.
	 */
	private CallableStatement currentRunningStatement = null;
	/**
	 * Set from another thread by cancelQuery; canceling ensures the statement's cancel is issued
	 * once per execution.
	 */
	private volatile boolean shouldCancel = false;
	private volatile boolean canceling = false;

	public FroqProcedure(FroqConnection connection, FroqBrowseState browseState) throws Exception {
		this.connection = connection;
		// A synonym is replaced by the state it refers to; if none is found the synonym state
		// itself is kept.
		if (browseState.type().equals("SYNONYM")) {
			FroqBrowseState newState = connection.connectionMetaData().referringBrowseStateForSynonym(browseState);
			System.out.println("replaced " + browseState + " with " + newState);
			if (newState != null) {
				browseState = newState;
			}
		}
		this.browseState = browseState;
		// Must follow the assignment above, because it reads browseState to pick the columns and
		// the source.
		refreshProcedureInfo();

		connection.connectionMetaData();
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connection.connectionType());
		// Warnings are fetched twice: once for the working list and once for the baseline that
		// revert restores.
		warnings = helper.procedureWarnings(connection.connection(), browseState.schema(), browseState.type(), browseState.subtype(), browseState.name());
		committedWarnings = helper.procedureWarnings(connection.connection(), browseState.schema(), browseState.type(), browseState.subtype(), browseState.name());
	}

	public FroqRoot root() {
		if (connection != null) {
			return connection.root();
		}
		return null;
	}

	public boolean supportSourceEdit() {
		return sourceLoaded;
	}

	/**
	 * Example: a MySQL "procedure" subtype yields true, a MySQL view yields false; a PostgreSQL
	 * table yields false; a null connection gives type -1 and so false.
	 */
	private boolean sourceSupported() { // check if the source of this procedure
																			// can be retrieved
		int connectionType = connection != null ? connection.connectionType() : -1;
		if (connectionType == FroqConnection.CONNECTION_TYPE_ORACLE && !browseState.subtype().equals("constraint")) {
			return true;
		}
		if (connectionType == FroqConnection.CONNECTION_TYPE_MYSQL && (browseState.subtype().equals("table") || browseState.subtype().equals("procedure"))) {
			return true;
		}
		if (connectionType == FroqConnection.CONNECTION_TYPE_SQLITE) {
			return true;
		}
		if (connectionType == FroqConnection.CONNECTION_TYPE_SQLSERVER) {
			return true;
		}
		if (connectionType == FroqConnection.CONNECTION_TYPE_POSTGRESQL) {
			if (browseState.type().equals("TABLE") || browseState.type().equals("SYSTEM TABLE")) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the DDL from the first result row, or null when there is no row, the value is
	 * neither String nor Clob, or any exception occurs.
	 */
	private String loadSource() throws Exception {
		ResultSet resultset = null;
		String ddl = null;
		try {
			DatabaseMetaData dmd = connection.connection().getMetaData();
			FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connection.connectionType());
			resultset = helper.getDDL(dmd, browseState.databaseSchema(), browseState.type(), browseState.subtype(), browseState.name());
			if (resultset != null && resultset.next()) {
				// The DDL column differs by database: MySQL uses column 2, or 3 for FUNCTION and
				// PROCEDURE; others use column 1.
				int column = 1;
				if (connection.connectionType() == FroqConnection.CONNECTION_TYPE_MYSQL) {
					column = 2;
					if (browseState.type() != null && (browseState.type().equals("FUNCTION") || browseState.type().equals("PROCEDURE"))) {
						column = 3;
					}
				}
				Object value = resultset.getObject(column);
				if (value instanceof String) { // the source may come as a string column
					ddl = (String) value;
				}
				if (value instanceof Clob) { // got a clob as source ?
					Clob c = (Clob) value;
					// Clob positions are 1-based, so reading from 1 for length characters returns
					// the whole text; the length is cast to int.
					int length = (int) c.length();
					ddl = c.getSubString(1, length);
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (resultset != null) {
				try {
					resultset.close();
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		}
		return ddl;
	}

	/**
	 * Reads getProcedureColumns rows by position (3 procedure, 4 column name, 5 column kind, 6 SQL
	 * type, 7 type name, 13 remarks) and keeps only the four parameter kinds tested below.
	 */
	private Vector loadProcedureColumns(String catalog, String schema, String name) throws Exception {
		DatabaseMetaData dmd = connection.connection().getMetaData();
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connection.connectionType());
		ResultSet rs = helper.getProcedureColumns(dmd, catalog, schema, name);
		Vector inputOutputColumns = new Vector();
		while (rs.next()) {
			Hashtable columnInfo = new Hashtable();
			if (rs.getString(3) != null) {
				columnInfo.put("procedure", rs.getString(3));
			}
			if (rs.getString(4) != null) {
				columnInfo.put("name", rs.getString(4));
			}
			// Stored as BigDecimal; doExecute converts it back with intValue for
			// registerOutParameter and binding.
			columnInfo.put("type", new BigDecimal(rs.getInt(6)));
			if (rs.getString(7) != null) {
				columnInfo.put("typeName", rs.getString(7));
			}
			if (rs.getString(13) != null) {
				columnInfo.put("remarks", rs.getString(13));
			}
			// Column kind is read both as a short, for the filter below, and as a BigDecimal, for
			// the accessor methods.
			int columnType = rs.getShort(5);
			columnInfo.put("columnType", rs.getBigDecimal(5));

			if (columnType == DatabaseMetaData.procedureColumnIn) {
				inputOutputColumns.add(columnInfo);
			} else if (columnType == DatabaseMetaData.procedureColumnInOut) {
				inputOutputColumns.add(columnInfo);
			} else if (columnType == DatabaseMetaData.procedureColumnOut) {
				inputOutputColumns.add(columnInfo);
			} else if (columnType == DatabaseMetaData.procedureColumnReturn) {
				inputOutputColumns.add(columnInfo);
			}
		}
		rs.close();
		return inputOutputColumns;
	}

	private void refreshProcedureInfo() throws Exception {
		FroqActivityController.getInstance().setState(root(), FroqActivityState.PROCEDURE_LOAD);

		// Columns of the routine itself; for a package these come back empty or unused, because
		// inputOutputColumns switches to the member lists once a member is selected.
		procColumns = loadProcedureColumns(browseState.schema().catalog(), browseState.schema().schema(), browseState.name());

		if (isPackage()) {
			Connection con = connection.connection();
			DatabaseMetaData dmd = con.getMetaData();
			ResultSet rs = dmd.getProcedures(browseState.name(), browseState.schema().schema(), null);
			packageProceduresColumns = new Hashtable();
			packageProcedures = new Vector();
			// Each member first gets an empty list so the loop below can add to it; columns of a
			// procedure not listed here are dropped by the null check.
			while (rs.next()) {
				String PROCEDURE_NAME = rs.getString(3);
				packageProcedures.add(PROCEDURE_NAME);
				packageProceduresColumns.put(PROCEDURE_NAME, new Vector());
			}
			rs.close();

			Vector packageColumns = loadProcedureColumns(browseState.name(), // is actually the package
					browseState.schema().schema(), null); // name = NULL will give all columns in the package
			for (int i = 0; i < packageColumns.size(); i++) {
				Hashtable info = (Hashtable) packageColumns.get(i);
				String procedure = (String) info.get("procedure");

				if (procedure != null && packageProceduresColumns.get(procedure) != null) {
					Vector cols = (Vector) packageProceduresColumns.get(procedure);
					cols.add(info);
				}
			}
			packageSelectedFunction = null;
			if (packageProcedures.size() > 0) {
				packageSelectedFunction = (String) packageProcedures.get(0);
			}
		}

		if (sourceSupported()) {
			source = loadSource();
			sourceLoaded = source != null;

			if (sourceLoaded) {
				// Package text is split at the body marker: for "CREATE OR REPLACE PACKAGE p ...
				// CREATE OR REPLACE PACKAGE BODY p ...", the spec is kept in source and everything
				// from the marker goes to bodySource. Without the marker bodySource keeps its
				// earlier value.
				source = source.trim();
				if (isPackage()) {
					int bodyStart = source.indexOf("CREATE OR REPLACE PACKAGE BODY");
					if (bodyStart > -1) {
						bodySource = source.substring(bodyStart);
						source = source.substring(0, bodyStart).trim();
					}
				}

				// Loaded text becomes the baseline for revert and for commitSource recovery.
				committedSource = source;
				committedBodySource = bodySource;
			}
		}
	}

	/**
	 * All index-based accessors below index into this list, so changing the selected package
	 * member changes what an index i refers to.
	 */
	public Vector inputOutputColumns() {
		if (isPackage() && packageSelectedFunction != null) {
			return ((Vector) packageProceduresColumns.get(packageSelectedFunction));
		}
		return procColumns;
	}

	public boolean isReturnColumn(int i) {
		Vector inputOutputColumns = inputOutputColumns();
		Hashtable info = (Hashtable) inputOutputColumns.get(i);
		int columnType = ((BigDecimal) info.get("columnType")).intValue();
		return (columnType == DatabaseMetaData.procedureColumnReturn);
	}

	public boolean isInputColumn(int i) {
		Vector inputOutputColumns = inputOutputColumns();
		Hashtable info = (Hashtable) inputOutputColumns.get(i);
		int columnType = ((BigDecimal) info.get("columnType")).intValue();
		// In/out parameters count as input here and as output in isOutputColumn.
		return (columnType == DatabaseMetaData.procedureColumnIn || columnType == DatabaseMetaData.procedureColumnInOut);
	}

	public boolean isOutputColumn(int i) {
		Vector inputOutputColumns = inputOutputColumns();
		Hashtable info = (Hashtable) inputOutputColumns.get(i);
		int columnType = ((BigDecimal) info.get("columnType")).intValue();
		return (columnType == DatabaseMetaData.procedureColumnOut || columnType == DatabaseMetaData.procedureColumnInOut);
	}

	public String typeName(int i) {
		Vector inputOutputColumns = inputOutputColumns();
		Hashtable info = (Hashtable) inputOutputColumns.get(i);
		String typeName = (String) info.get("typeName");
		return typeName;
	}

	/**
	 * Only the exact type name "void" counts; a null type name gives false.
	 */
	public boolean isVoidType(int i) {
		String typeName = typeName(i);
		if (typeName == null) {
			return false;
		}
		return typeName.equals("void");
	}

	/**
	 * A function whose only return column has type "void" yields false, so doExecute adds no "?="
	 * placeholder for it.
	 */
	public boolean hasReturnValue() {
		Vector inputOutputColumns = inputOutputColumns();

		for (int i = 0; i < inputOutputColumns.size(); i++) {
			if (isReturnColumn(i) && !isVoidType(i)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first return column whether or not its type is void; isPackageFunction relies on
	 * this.
	 */
	public Hashtable returnColumn() {
		Vector inputOutputColumns = inputOutputColumns();

		for (int i = 0; i < inputOutputColumns.size(); i++) {
			if (isReturnColumn(i)) {
				return (Hashtable) inputOutputColumns.get(i);
			}
		}
		return null;
	}

	/**
	 * Keeps the original order; these are the columns that become the "?" placeholders in
	 * doExecute.
	 */
	public Vector noneReturnColumns() {
		Vector inputOutputColumns = inputOutputColumns();

		Vector result = new Vector();
		for (int i = 0; i < inputOutputColumns.size(); i++) {
			if (!isReturnColumn(i)) {
				result.add(inputOutputColumns.get(i));
			}
		}
		return result;
	}

	/**
	 * An unnamed return column is stored under a fixed sentinel key; any other unnamed column has
	 * no stored value and yields null.
	 */
	public String value(int i) {
		Vector inputOutputColumns = inputOutputColumns();

		Hashtable column = (Hashtable) inputOutputColumns.get(i);
		String name = (String) column.get("name");
		if (name == null && isReturnColumn(i)) {
			name = "_!!_!RETURNCOLUMN_!!_!";
		}
		if (name == null) {
			return null;
		}
		return (String) values.get(name);
	}

	/**
	 * Uses the same key rules as value, so a value written here is read back there.
	 */
	public void setValueForColumn(int i, String val) {
		Vector inputOutputColumns = inputOutputColumns();
		Hashtable column = (Hashtable) inputOutputColumns.get(i);
		String name = (String) column.get("name");
		if (name == null && isReturnColumn(i)) {
			name = "_!!_!RETURNCOLUMN_!!_!";
		}
		if (name == null) {
			return;
		}
		values.put(name, val);
	}

	public void removeValueForColumn(int i) {
		Vector inputOutputColumns = inputOutputColumns();
		Hashtable column = (Hashtable) inputOutputColumns.get(i);
		String name = (String) column.get("name");
		if (name == null && isReturnColumn(i)) {
			name = "_!!_!RETURNCOLUMN_!!_!";
		}
		if (name == null) {
			return;
		}
		values.remove(name);
	}

	/**
	 * Builds and runs a call escape; example for Oracle schema HR, function F with a return value
	 * and two parameters: { ?=  call "HR"."F" ( ?, ? ) }.
	 */
	public void doExecute() {
		FroqActivityController.getInstance().setState(root(), FroqActivityState.PROCEDURE_EXECUTE);

		// Paired with endSaveExecution in the finally block, so it is closed on success and on
		// failure.
		root().connection().prepareSaveExecution();

		try {
			ExecuteThread executeThread = new ExecuteThread();

			Hashtable returnColumn = returnColumn();
			Vector noneReturnColumns = noneReturnColumns();

			String query = "";
			query += "{";

			if (hasReturnValue()) {
				query += " ?= ";
			}

			query += " call ";
			if (connection.connectionType() == FroqConnection.CONNECTION_TYPE_ORACLE) {
				query += "\"" + browseState.schema().schema() + "\".\"" + browseState.name() + "\"";
				if (isPackage()) {
					query += ".\"" + packageSelectedFunction + "\"";
				}
			} else if (connection.connectionType() == FroqConnection.CONNECTION_TYPE_POSTGRESQL) {
				//cleans up procedure name from '(' so that the query is formed properly
				String cleanProcedureName = (browseState.name().indexOf("(") > 0 ? browseState.name().substring(0,browseState.name().indexOf("(")).trim() :  browseState.name());
				// The name is cut at its first "(" when that is past position 0, so
				// "calc(integer)" becomes "calc".
				query += "\"" + browseState.schema().schema() + "\".\"" + cleanProcedureName + "\"";
				if (isPackage()) {
					query += ".\"" + packageSelectedFunction + "\"";
				}
			} else {
				// Other databases get the bare name, unquoted and without schema.
				query += browseState.name();
			}
			if (noneReturnColumns.size() > 0) {
				query += " ( ";
				for (int i = 0; i < noneReturnColumns.size(); i++) {
					if (i > 0) {
						query += ", ";
					}
					query += "?";
				}
				query += " ) ";
			}

			query += "}";

			currentRunningStatement = connection.connection().prepareCall(query);

			// The return placeholder is parameter 1, so the others start at 2 in that case.
			if (hasReturnValue()) {
				int type = ((BigDecimal) returnColumn.get("type")).intValue();
				currentRunningStatement.registerOutParameter(1, type);
			}

			for (int i = 0; i < noneReturnColumns.size(); i++) {
				// Example: with a return value, noneReturnColumns index 0 becomes parameter 2;
				// without one it becomes parameter 1.
				int cn = i + 1 + (hasReturnValue() ? 1 : 0);
				Hashtable col = (Hashtable) noneReturnColumns.get(i);
				int type = ((BigDecimal) col.get("type")).intValue();
				int columnType = ((BigDecimal) col.get("columnType")).intValue();
				String columnName = (String) col.get("name");
				String typeName = (String) col.get("typeName");

				// In/out parameters are both registered and bound; out-only ones are only
				// registered, in-only ones only bound.
				if (columnType == DatabaseMetaData.procedureColumnInOut || columnType == DatabaseMetaData.procedureColumnOut) {
					currentRunningStatement.registerOutParameter(cn, type);
				}
				if (columnType == DatabaseMetaData.procedureColumnInOut || columnType == DatabaseMetaData.procedureColumnIn) {
					FroqSqlUtils.prepareColumnValueForType(connection.connection(), currentRunningStatement, cn, type, typeName, values.get(columnName),root());
				}
			}

			// Reset before the thread starts, so a cancel request left from an earlier run does
			// not cancel this one.
			shouldCancel = false;
			canceling = false;

			new Thread(executeThread).start();

			// Blocks the caller until execute finishes; the cancel is sent from this thread while
			// the worker thread is still inside execute.
			while (executeThread.running) {
				if (shouldCancel) {
					if (!canceling) {
						canceling = true;
						FroqActivityController.getInstance().setState(root(), FroqActivityState.CANCEL_EXECUTING_QUERY);
						currentRunningStatement.cancel();
					}
				}
				Thread.sleep(10);
			}

			// The rethrown exception reaches the outer catch, which reports it through
			// releaseConnection.
			if (executeThread.runningException != null) {
				try { currentRunningStatement.close(); } catch (Exception ce) {}
				currentRunningStatement = null;
				throw executeThread.runningException;
			}

			// close any open result sets
			currentRunningStatement.getMoreResults();

			Vector inputOutputColumns = inputOutputColumns();
			// a void return column is no parameter: the parameters after it shift one place
			int shift = (returnColumn != null && !hasReturnValue()) ? 1 : 0;

			for (int i = 0; i < inputOutputColumns.size(); i++) {
				if (isOutputColumn(i) || (isReturnColumn(i) && shift == 0)) {
					Object val = currentRunningStatement.getObject(i + 1 - shift);
					// Results are stored as strings; a null result removes the stored value
					// instead.
					if (val != null) {
						val = "" + val;
					}

					if (val == null) {
						removeValueForColumn(i);
					} else {
						setValueForColumn(i, (String) val);
					}
				}
			}

			currentRunningStatement.close();
			currentRunningStatement = null;
			root().releaseConnection(null);

			// Marks the transaction dirty from the connection when it can check; otherwise only
			// procedures and package procedures are assumed to have changed data.
			if (connection.supportsTransactions()) {
				if (root().connection().canCheckForDirtyTransaction()) {
					root().connection().setDirtyBasedOnConnection();
				} else {
					if (isProcedure() || isPackageProcedure()) {
						root().connection().setDirty();
					}
				}
			}
		} catch (Exception e) {
			root().releaseConnection(e);
		} finally {
			root().connection().endSaveExecution();
		}

	}

	public Vector getPackageProcedures() {
		return packageProcedures;
	}

	public String getSelectedPackageProcedure() {
		return packageSelectedFunction;
	}

	public void setSelectedPackageProcedure(String name) {
		packageSelectedFunction = name;
	}

	public String getSource() {
		return source;
	}

	public String getBodySource() {
		return bodySource;
	}

	public Vector getWarnings() {
		return warnings;
	}

	public boolean sourceIsDirty() {
		return sourceIsDirty;
	}

	/**
	 * Marks the source dirty even when the text is unchanged; updateBodySource does the same.
	 */
	public void updateSource(String newSource) {
		source = newSource;
		sourceIsDirty = true;
	}

	public void updateBodySource(String newBodySource) {
		bodySource = newBodySource;
		sourceIsDirty = true;
	}

	/**
	 * While dirty, an error is reported through releaseConnection and the focus change is refused.
	 */
	public boolean allowFocusChange() {
		if (sourceIsDirty) {
			root().releaseConnection(new Exception("PROCEDURE_NEEDS_COMMIT_OR_REVERT"));
		}
		return !sourceIsDirty;
	}

	/**
	 * committedWarnings is only set in the constructor, so warnings go back to those read at load
	 * time.
	 */
	public void revert() {
		source = committedSource;
		bodySource = committedBodySource;
		sourceIsDirty = false;
		warnings = committedWarnings;
	}

	/**
	 * Order matters: a connection that can check its own state wins; otherwise DDL that commits
	 * implicitly leaves it clean, and any other transactional connection is marked dirty.
	 */
	private void updateTransactionAfterSourceUpdate() {
		if (root().connection().canCheckForDirtyTransaction()) {
			root().connection().setDirtyBasedOnConnection();
		} else if (root().connection().dataDefinitionCausesTransactionCommit()) {
			root().connection().setClean();
		} else if (root().connection().supportsTransactions()) {
			root().connection().setDirty();
		}
	}

	/**
	 * Stores the spec first, then the body for packages with a non-blank body; only after both
	 * succeed do the baselines move to the new text.
	 */
	public void commitSource() {
		if (!sourceIsDirty) {
			root().releaseConnection(null);
			return;
		}

		try {

			commitCode(source);

			updateTransactionAfterSourceUpdate();

			if (isPackage()) {
				if (bodySource != null && bodySource.trim().length() > 0) {
					commitCode(bodySource);
					updateTransactionAfterSourceUpdate();
				}
			}

			root().releaseConnection(null);

			sourceIsDirty = false;
			committedSource = source;
			committedBodySource = bodySource;

		} catch (Exception e) {
			e.printStackTrace(System.out);

			// On failure the committed text is stored again to restore the previous routine;
			// errors from that step are reported separately.
			try {
				commitCode(committedSource);
				if (isPackage() && bodySource != null) {
					commitCode(committedBodySource);
				}
			} catch (Exception e2) {
				root().releaseConnection(e2);
			}
			root().releaseConnection(e);

			Hashtable<String, String> entry = new Hashtable<String, String>();

			Vector<Hashtable<String, String>> newWarn = new Vector<Hashtable<String, String>>();
			String position = "0:0";
			String message = e.getMessage();
			int lineIndex = (message != null ?message.indexOf(" at line ") : -1);
			if (lineIndex > -1) {
				position = message.substring(lineIndex + 9) + ":0";
			}
			entry.put("position", position);
			entry.put("message", message);
			newWarn.add(entry);
			warnings = newWarn;
		}
	}

	/**
	 * Stores one piece of DDL, dropping the routine first when the helper requires it and
	 * rewriting CREATE into ALTER when the helper asks; exceptions are reported and rethrown.
	 */
	private void commitCode(String code) throws Exception {
		FroqActivityController.getInstance().setState(root(), FroqActivityState.PROCEDURE_STORE);

		root().connection().prepareSaveExecution();
		try {
			FroqActivityController.getInstance().setState(root(), FroqActivityState.PROCEDURE_STORE);
			connection.connection().getMetaData();
			FroqConnectionMetaData metaData = connection.connectionMetaData();
			FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connection.connectionType());

			if (helper.needsDropBeforeUpdateProcedure()) {
				String dropQuery = helper.dropProcedureQuery(metaData, browseState.schema(), browseState.type(), browseState.subtype(), browseState.name());
				PreparedStatement statement = connection.connection().prepareStatement(dropQuery);
				statement.execute();
				statement.close();
			}

			String codeToCommit = code;

			if (helper.needsToModifyCreateToAlterProcedure()) {
				codeToCommit = helper.modifyCreateProcedureStatement(codeToCommit);
			}

			System.out.println("code to commit\n" + codeToCommit);
			PreparedStatement statement = connection.connection().prepareStatement(codeToCommit);
			// With escape processing off, the driver sends braces in the routine text unchanged
			// instead of treating them as JDBC escapes.
			statement.setEscapeProcessing(false);
			statement.execute();
			statement.close();

			root().releaseConnection(null);
		} catch (Exception e) {
			root().releaseConnection(e);
			throw e;
		} finally {
			root().connection().endSaveExecution();
		}
	}

	public boolean isFunction() {
		return browseState.type().equals("FUNCTION");
	}

	public boolean isProcedure() {
		return browseState.type().equals("PROCEDURE");
	}

	public boolean isPackage() {
		return browseState.type().equals("PACKAGE");
	}

	/**
	 * For a package, the selected member counts as a function when it has any return column, and
	 * as a procedure otherwise.
	 */
	public boolean isPackageFunction() {
		if (!isPackage()) {
			return false;
		}
		return returnColumn() != null;
	}

	public boolean isPackageProcedure() {
		if (!isPackage()) {
			return false;
		}
		return returnColumn() == null;
	}

	public String name() {
		return browseState.name();
	}

	/**
	 * Runs execute on the shared statement; both fields are volatile so the polling loop in
	 * doExecute sees completion and the failure it records.
	 */
	class ExecuteThread implements Runnable {
		protected volatile Exception runningException = null;
		protected volatile boolean running = true;

		public void run() {
			FroqActivityController.getInstance().setState(root(), FroqActivityState.PROCEDURE_EXECUTE);

			try {
				runningException = null;
				currentRunningStatement.execute();
				runningException = null;
			} catch (Exception e) {
				runningException = e;
			}
			running = false;
		}

	}

	/**
	 * Cancel is possible only while a statement is open and no cancel has been requested yet.
	 */
	public boolean canCancelQuery() {
		return currentRunningStatement != null && !shouldCancel;
	}

	public boolean running() {
		return currentRunningStatement != null;
	}

	public boolean cancelling() {
		return currentRunningStatement != null && shouldCancel;
	}

	/**
	 * Only sets the flag; the polling loop in doExecute performs the cancel.
	 */
	public void cancelQuery() {
		shouldCancel = true;
	}

}
