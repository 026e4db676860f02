/*
 * Gives default behaviour for every helper method except defaultColumnType, which stays abstract.
 * Metadata queries call the standard JDBC DatabaseMetaData methods with the catalog and schema
 * from a FroqCatalogSchema. Database-specific queries return null, and the option methods return
 * empty vectors or empty strings. The schema list is built from catalogs first, then schemas, with
 * duplicates dropped. The display-label methods and initialSchema work on that same list: a label
 * is chosen to be unique within the list, and initialSchema picks a starting entry and attaches
 * its label.
 */
package nl.fentedex.froq;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

public abstract class FroqConnectionMetaDataHelperBasic extends FroqConnectionMetaDataHelper {

	/**
	 * The catalogSchema argument is ignored, because JDBC table types are driver-wide.
	 */
	public ResultSet getTablesTypes(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema) throws SQLException {
		ResultSet resultSet = databaseMetaData.getTableTypes();
		return resultSet;
	}

	public ResultSet getTables(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema) throws SQLException {
		// A null type means no type filter, so every kind of table-like object in the pair is
		// returned.
		return getTables(databaseMetaData, catalogSchema, null);
	}

	public ResultSet getTables(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String type) throws SQLException {
		
		// The name pattern "%" matches every table. A non-null type becomes a one-element type
		// array, and null passes a null array, which JDBC treats as all types.
		ResultSet resultSet = databaseMetaData.getTables(catalogSchema.catalog(), catalogSchema.schema(), "%", type != null ? new String[] { type } : null);
		return resultSet;
	}

	public ResultSet getColumns(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema) throws SQLException {
		// Both patterns are "%", so one result holds every column of every table in the pair.
		ResultSet resultSet = databaseMetaData.getColumns(catalogSchema.catalog(), catalogSchema.schema(), "%", "%");
		return resultSet;
	}

	public boolean retrieveIndexesPerTable() {
		return false;
	}

	public boolean skipPrimaryIndexesPerTable() {
		return false;
	}

	public ResultSet getIndexesForTable(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException {
		// unique=false includes non-unique indexes too. approximate=true lets the driver return
		// cached rather than freshly computed statistics.
		ResultSet resultSet = databaseMetaData.getIndexInfo(catalogSchema.catalog(), catalogSchema.schema(), tableName, false, true);
		return resultSet;
	}

	/**
	 * Null, not an empty result set, means the query isn't provided here; any user of the result
	 * must check for null. The same holds for the other methods below that return null.
	 */
	public ResultSet getIndexes(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema) throws SQLException {
		return null;
	}

	public ResultSet getSequences(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema) throws SQLException {
		return null;
	}

	public ResultSet getConstraints(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema) throws SQLException {
		return null;
	}

	public ResultSet getPrimaryKeys(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException {
		ResultSet resultSet = databaseMetaData.getPrimaryKeys(catalogSchema.catalog(), catalogSchema.schema(), tableName);
		return resultSet;
	}

	public ResultSet getProcedures(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema) throws SQLException {
		ResultSet resultSet = databaseMetaData.getProcedures(catalogSchema.catalog(), catalogSchema.schema(), null);
		return resultSet;
	}

	public ResultSet getProcedureColumns(DatabaseMetaData databaseMetaData, String catalog, String schema, String procedureName) throws SQLException {
		ResultSet rs = databaseMetaData.getProcedureColumns(catalog, schema, procedureName, null);
		return rs;
	}

	public ResultSet getExportedKeys(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema) throws SQLException {
		ResultSet resultSet = databaseMetaData.getExportedKeys(catalogSchema.catalog(), catalogSchema.schema(), "%");
		return resultSet;
	}

	public ResultSet getGenericTableInfo(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException {
		return null;
	}

	public ResultSet getTableIndexes(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException {
		// Same call as getIndexesForTable, so both per-table index queries return the same rows by
		// default.
		ResultSet resultset = databaseMetaData.getIndexInfo(catalogSchema.catalog(), catalogSchema.schema(), tableName, false, true);
		return resultset;
	}

	public ResultSet getTableTriggers(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException {
		return null;
	}

	public ResultSet getTablePartitions(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException {
		return null;
	}

	public String getTableComment(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException {
		return null;
	}

	public ResultSet getConstraintInfo(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String constraintName) throws SQLException {
		return null;
	}

	public ResultSet getTableConstraints(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException {
		return null;
	}

	public ResultSet getTableExternalConstraints(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException {
		return null;
	}

	public ResultSet getDDL(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String type, String subtype, String name) throws SQLException {
		return null;
	}

	public ResultSet getGenericIndexInfo(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String indexName) throws SQLException {
		return null;
	}

	public ResultSet getIndexPartitions(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String indexName) throws SQLException {
		return null;
	}

	public ResultSet getIndexColumns(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String indexName) throws SQLException {
		return null;
	}

	/**
	 * Redeclared so that every concrete subclass must name its own default column type.
	 */
	abstract public String defaultColumnType(); 
	
	public boolean canSpecifySizeForType(String type) {
		return true;
	}

	public boolean canSpecifyPrecisionForType(String type) {
		return false;
	}

	public boolean sizeForRequiredForType(String type) {
		return false;
	}

	public boolean supportsAutoNumber() {
		return false;
	}

	public boolean supportsCommentOn() {
		return true;
	}

	public String commentSql(String tableName, String comment) {
		// Each single quote is doubled so the text stays inside one SQL string literal; for
		// example, it's becomes it''s. The table name is inserted exactly as given, and a null
		// comment throws a NullPointerException from replaceAll.
		comment = comment.replaceAll("'", "''");
		return "COMMENT ON TABLE " + tableName + " IS '" + comment + "'";
	}

	public Vector advancedOptions() {
		// An empty vector here, and empty strings in the methods below, mean there are no advanced
		// options and no extra script text.
		return new Vector();
	}

	public Vector choicesForAdvancedOption(Connection connection, String advancedOption) {
		return new Vector();
	}

	public String defaultForOption(Connection connection, String advancedOption) {
		return "";
	}

	public String scriptForOptions(Connection connection, Vector options) {
		return "";
	}

	public String scriptForOptions3(Connection connection, Hashtable options) {
		return "";
	}

	public String scriptForIndexOptions3(Connection connection, Hashtable options) {
		return "";
	}

	public String scriptForConstraintOptions3(Connection connection, Hashtable options) {
		return "";
	}

	public Vector advancedIndexOptions() {
		return new Vector();
	}

	public Vector choicesForAdvancedIndexOption(Connection connection, String advancedIndexOption) {
		return new Vector();
	}

	public String defaultForIndexOption(Connection connection, String advancedIndexOption) {
		return "";
	}

	public String scriptForIndexOptions(Connection connection, Vector indexOptions) {
		return "";
	}

	public Vector advancedConstraintOptions() {
		return new Vector();
	}

	public Vector choicesForAdvancedConstraintOption(Connection connection, String advancedConstraintOption) {
		return new Vector();
	}

	public String defaultForConstraintOption(Connection connection, String advancedConstraintOption) {
		return "";
	}

	public String scriptForConstraintOptions(Connection connection, Vector constraintOptions) {
		return "";
	}

	public boolean supportsAssistants() {
		return true;
	}

	public String timestampToFilterString(Timestamp timestamp) {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
		// pattern keeps whole seconds only, so milliseconds are dropped, and the JVM default time
		// zone is used.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formatValue = sdf.format(timestamp);
		// The formatted value is wrapped in single quotes so it can be placed directly into SQL as
		// a string literal.
		return "'"+formatValue+"'";
	}

	public boolean supportsDateInQueries() {
		return true;
	}

	public Vector getIdentityColumns(FroqConnection froqConnection, FroqCatalogSchema catalogSchema, String tablename ) throws Exception {
		return null;
	}
	
	public String keepAliveQuery() {
		return "SELECT 1";
	}

	
	

	/**
	 * Builds one list from two passes: every catalog becomes a (catalog, null) entry, then every
	 * schema becomes a (catalog, schema) entry. contains relies on FroqCatalogSchema.equals to
	 * skip duplicates, and entries stay in first-seen order with catalogs ahead of schemas.
	 */
	public Vector<FroqCatalogSchema> schemas(FroqConnection froqConnection, DatabaseMetaData databaseMetaData) throws Exception {

		Vector<FroqCatalogSchema> result = new Vector<FroqCatalogSchema>();

		ResultSet resultSet = getCatalogs(databaseMetaData);
		// Tolerates a null result from getCatalogs, since subclasses may override it. The schema
		// pass below has no such check.
		while (resultSet != null && resultSet.next()) {
			String catalog = resultSet.getString("TABLE_CAT");
			if (!result.contains(new FroqCatalogSchema(catalog, null))) {
				result.add(new FroqCatalogSchema(catalog, null));
			}
		}
		if (resultSet != null)
			resultSet.close();

		resultSet = getSchemas(databaseMetaData, null);
		while (resultSet.next()) {
			String name = resultSet.getString("TABLE_SCHEM");
			String catalog = null;
			// If the driver returns a single-column schema result with only TABLE_SCHEM, the entry
			// is given a null catalog.
			if (resultSet.getMetaData().getColumnCount() > 1) {
				catalog = resultSet.getString("TABLE_CATALOG");
			}
			if (!result.contains(new FroqCatalogSchema(catalog, name))) {
				result.add(new FroqCatalogSchema(catalog, name));
			}
		}
		resultSet.close();

		return result;
	}

	/**
	 * These two are overridable hooks for the two passes in schemas.
	 */
	public ResultSet getCatalogs(DatabaseMetaData databaseMetaData) throws Exception {
		return databaseMetaData.getCatalogs();
	}

	public ResultSet getSchemas(DatabaseMetaData databaseMetaData, String catalog) throws Exception {
		// A null schema pattern applies no schema filter. The catalog value is passed through, and
		// schemas passes null, which JDBC treats as no catalog filter.
		return databaseMetaData.getSchemas(catalog, null);
	}

	public Vector<String> fancySchemas(Vector<FroqCatalogSchema> schemas) {
		Vector<String> result = new Vector<String>();

		// Builds one label per entry in the same order, so label i belongs to schemas.get(i).
		for (int i = 0; i < schemas.size(); i++) {
			FroqCatalogSchema org = schemas.get(i);
			result.add(fancyStringForCatalogSchema(org, schemas));
		}

		return result;
	}

	public String fancyStringForCatalogSchema(FroqCatalogSchema catalogSchema, Vector<FroqCatalogSchema> schemas) {
		// An entry with neither catalog nor schema becomes "Default" only when it is the list's
		// only entry.
		if (!catalogSchema.hasCatalog() && !catalogSchema.hasSchema() && schemas.size() == 1) {
			return "Default";
		}

		// The pair with catalog and schema swapped detects a name used once as a catalog and once
		// as a schema. Example: with (sales, null) and (null, sales) both listed, they become
		// "sales|" and "|sales" instead of both becoming "sales".
		FroqCatalogSchema inverted = new FroqCatalogSchema(catalogSchema.schema(), catalogSchema.catalog());

		if (catalogSchema.hasCatalog() && !catalogSchema.hasSchema()) {
			if (!schemas.contains(inverted)) {
				return catalogSchema.catalog();
			} else {
				return catalogSchema.catalog() + "|";
			}
		} else if (!catalogSchema.hasCatalog() && catalogSchema.hasSchema()) {
			if (!schemas.contains(inverted)) {
				return catalogSchema.schema();
			} else {
				return "|" + catalogSchema.schema();
			}
		} else {

			// Counts how many entries use this schema name, or this catalog name, in either
			// position. The entry itself is included, so a count of 1 means the name is unique.
			int schemaCount = 0;
			int catalogCount = 0;

			for (FroqCatalogSchema cs : schemas) {
				if (cs.schema() != null) {
					if (cs.schema().equals(catalogSchema.schema()) || (cs.catalog()!=null && cs.catalog().equals(catalogSchema.schema()))) {
						schemaCount++;
					}
				}
			}

			for (FroqCatalogSchema cs : schemas) {
				if (cs.catalog() != null) {
					if (cs.catalog().equals(catalogSchema.catalog()) || ( cs.schema() != null && cs.schema().equals(catalogSchema.catalog()))) {
						catalogCount++;
					}
				}
			}

			// Example: with (db1, app) and (db2, app), schemaCount is 2 and catalogCount is 1, so
			// the label is "db1". If both names are shared, the label is "catalog|schema".
			if (schemaCount == 1) {

				return catalogSchema.schema();

			} else if (catalogCount == 1) {

				return catalogSchema.catalog();

			} else {

				return catalogSchema.catalog() + "|" + catalogSchema.schema();

			}
		}

	}

	public FroqCatalogSchema catalogSchemaForFancyString(Vector<FroqCatalogSchema> schemas, String fancyString) {
		// "Default" maps back to the sole entry only when there is exactly one.
		if (fancyString != null && fancyString.equals("Default") && schemas.size() == 1) {
			return schemas.get(0);
		} else {

			if (fancyString.indexOf("|") > -1) {
				// Splits at the first bar, so "db1|app" gives catalog "db1" and schema "app". The
				// result is a new object, not an entry taken from the list.
				return new FroqCatalogSchema(fancyString.substring(0, fancyString.indexOf("|")), fancyString.substring(fancyString.indexOf("|") + 1));
			} else {
				// Takes the first entry whose catalog, checked first, or whose schema equals the
				// label.
				for (int i = 0; i < schemas.size(); i++) {
					FroqCatalogSchema option = schemas.get(i);
					if (option.catalog() != null && option.catalog().equals(fancyString)) {
						return option;
					}
					if (option.schema() != null && option.schema().equals(fancyString)) {
						return option;
					}
				}
			}
		}

		System.out.println("FroqConnectionMetaData couldn't find CatalogSchema for fancyString '" + fancyString + "'"	);
		// When nothing matches, a message is printed and a pair with two empty strings is returned
		// instead of null.
		return new FroqCatalogSchema("","");
	}

	public FroqCatalogSchema initialSchema(FroqConnectionMetaData metaData, Vector<FroqCatalogSchema> schemas) {

		// Tries, in order: the connection's catalog and schema, that catalog with the user name,
		// that catalog with dbo, then public and PUBLIC with no catalog, and finally the list's
		// first entry.
		FroqCatalogSchema initial = new FroqCatalogSchema(metaData.catalog(), metaData.schema());
		if (!schemas.contains(initial)) {
			initial = new FroqCatalogSchema(metaData.catalog(), metaData.username());
		}
		if (!schemas.contains(initial)) {
			initial = new FroqCatalogSchema(metaData.catalog(), "dbo");
		} // for SQL Server
		if (!schemas.contains(initial)) {
			initial = new FroqCatalogSchema(null, "public");
		}
		if (!schemas.contains(initial)) {
			initial = new FroqCatalogSchema(null, "PUBLIC");
		}
		// For an empty list nothing is found, so the (null, PUBLIC) candidate is returned even
		// though the list doesn't contain it.
		if (!schemas.contains(initial) && schemas.size() > 0) {
			initial = schemas.get(0);
		}

		if (initial != null) {
			String fancyName = fancyStringForCatalogSchema(initial, schemas);
			// Rebuilt with the four-argument constructor so the returned pair carries its display
			// label; the fourth argument is passed as null.
			initial = new FroqCatalogSchema(initial.catalog(), initial.schema(), fancyName, null);
		}

		return initial;
	}

	public boolean needsDropBeforeUpdateProcedure() {
		return false;
	}

	public boolean needsToModifyCreateToAlterProcedure() {
		return false;
	}

	public String modifyCreateProcedureStatement(String sql) {
		// Returns null because needsToModifyCreateToAlterProcedure is false by default. The same
		// pairing holds for dropProcedureQuery.
		return null;
	}

	public boolean ignoreCatalogOnDropQueries() {
		return false;
	}

	public String dropProcedureQuery(FroqConnectionMetaData froqConnectionMetaData, FroqCatalogSchema catalogSchema, String type, String subtype, String name) {
		return null;
	}

	public Vector<Hashtable<String, String>> procedureWarnings(Connection connection, FroqCatalogSchema catalogSchema, String type, String subtype, String name) {
		return new Vector<Hashtable<String, String>>();
	}

	public boolean canCheckForDirtyTransaction(Connection connection) {
		return false;
	}

	public boolean isCurrentTransactionDirty(Connection connection) {
		// Reports the transaction as dirty because no check is possible, matching
		// canCheckForDirtyTransaction returning false.
		return true;
	}

}
