/*
 * Defines the per-database helper that the rest of the program uses to read schema metadata and to
 * learn what a given database can do. The static factory picks a concrete helper from one of five
 * connection-type constants on FroqConnection. The abstract methods fall into groups: JDBC queries
 * scoped to one FroqCatalogSchema, capability flags, generators for advanced table, index and
 * constraint option scripts, and conversion between catalog/schema pairs and short display
 * strings. The remaining groups cover stored-procedure handling and transaction checks.
 */
package nl.fentedex.froq;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

public abstract class FroqConnectionMetaDataHelper {

	/**
	 * Compares the type against the Oracle, PostgreSQL, SQL Server, MySQL and SQLite constants in
	 * that order. The first match returns a new helper, so each call builds a fresh instance and
	 * nothing is cached.
	 */
	public static FroqConnectionMetaDataHelper getInstance(int connectionType) {
		if (connectionType == FroqConnection.CONNECTION_TYPE_ORACLE) {
			return new FroqConnectionMetaDataHelperOracle();
		} else if (connectionType == FroqConnection.CONNECTION_TYPE_POSTGRESQL) {
			return new FroqConnectionMetaDataHelperPostgreSQL();
		} else if (connectionType == FroqConnection.CONNECTION_TYPE_SQLSERVER) {
			return new FroqConnectionMetaDataHelperSQLServer();
		} else if (connectionType == FroqConnection.CONNECTION_TYPE_MYSQL) {
			return new FroqConnectionMetaDataHelperMySQL();
		} else if (connectionType == FroqConnection.CONNECTION_TYPE_SQLITE) {
			return new FroqConnectionMetaDataHelperSQLite();
		}
		// Any other connection type gets null rather than an exception, so a caller passing an
		// unexpected type must check for null before use.
		return null;
	}



	/**
	 * Most query methods take the DatabaseMetaData of an open connection plus a FroqCatalogSchema
	 * whose catalog and schema narrow the lookup. Per-table and per-object variants also take a
	 * name.
	 */
	public abstract ResultSet getTablesTypes(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema) throws SQLException;
	public abstract ResultSet getTables(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema) throws SQLException;
	public abstract ResultSet getTables(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String type) throws SQLException;
	public abstract ResultSet getColumns(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema) throws SQLException;
	/**
	 * These two flags are declared beside the per-table and whole-schema index queries that
	 * follow. The Basic implementation returns false for both.
	 */
	public abstract boolean retrieveIndexesPerTable();
	public abstract boolean skipPrimaryIndexesPerTable();
	public abstract ResultSet getIndexesForTable(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException;
	public abstract ResultSet getIndexes(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema) throws SQLException;
	public abstract ResultSet getSequences(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema) throws SQLException;
	public abstract ResultSet getConstraints(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema) throws SQLException;
	public abstract ResultSet getPrimaryKeys(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException;
	public abstract ResultSet getProcedures(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema) throws SQLException;
	/**
	 * Unlike its neighbours, this takes catalog and schema as separate strings instead of a
	 * FroqCatalogSchema.
	 */
	public abstract ResultSet getProcedureColumns(DatabaseMetaData databaseMetaData, String catalog, String schema, String procedureName) throws SQLException;
	public abstract ResultSet getExportedKeys(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema) throws SQLException;
	public abstract ResultSet getGenericTableInfo(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException;
	public abstract ResultSet getTableIndexes(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException;
	public abstract ResultSet getTableTriggers(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException;
	public abstract ResultSet getTablePartitions(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException;
	public abstract String getTableComment(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException;
	public abstract ResultSet getConstraintInfo(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String constraintName) throws SQLException;
	public abstract ResultSet getTableConstraints(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException;
	public abstract ResultSet getTableExternalConstraints(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String tableName) throws SQLException;
	public abstract ResultSet getDDL(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String type, String subtype, String name) throws SQLException;
	public abstract ResultSet getGenericIndexInfo(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String indexName) throws SQLException;
	public abstract ResultSet getIndexPartitions(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String indexName) throws SQLException;
	public abstract ResultSet getIndexColumns(DatabaseMetaData databaseMetaData, FroqCatalogSchema catalogSchema, String indexName) throws SQLException;
	/**
	 * The type predicates below take a column type name and answer per type. The Basic
	 * implementation allows a size for every type and never allows precision.
	 */
	public abstract String defaultColumnType();
	public abstract boolean canSpecifySizeForType(String type);
	public abstract boolean canSpecifyPrecisionForType(String type);
	public abstract boolean sizeForRequiredForType(String type);
	public abstract boolean supportsAutoNumber();
	public abstract boolean supportsCommentOn();
	public abstract String commentSql(String tableName, String comment);
	/**
	 * Three parallel option families follow, for tables, indexes and constraints. Each has a list
	 * of option names, the choices for one option, its default, and a script built from chosen
	 * options. The methods ending in 3 take a Hashtable of options instead of a Vector.
	 */
	public abstract Vector advancedOptions();
	public abstract Vector choicesForAdvancedOption(Connection connection, String advancedOption);
	public abstract String defaultForOption(Connection connection, String advancedOption);
	public abstract String scriptForOptions(Connection connection, Vector options);
	public abstract String scriptForOptions3(Connection connection, Hashtable options);
	public abstract String scriptForIndexOptions3(Connection connection, Hashtable options);
	public abstract String scriptForConstraintOptions3(Connection connection, Hashtable options);
	public abstract Vector advancedIndexOptions();
	public abstract Vector choicesForAdvancedIndexOption(Connection connection, String advancedIndexOption);
	public abstract String defaultForIndexOption(Connection connection, String advancedIndexOption);
	public abstract String scriptForIndexOptions(Connection connection, Vector indexOptions);
	public abstract Vector advancedConstraintOptions();
	public abstract Vector choicesForAdvancedConstraintOption(Connection connection, String advancedConstraintOption);
	public abstract String defaultForConstraintOption(Connection connection, String advancedConstraintOption);
	public abstract String scriptForConstraintOptions(Connection connection, Vector constraintOptions);
	public abstract boolean supportsAssistants();
	public abstract String timestampToFilterString(Timestamp timestamp);
	public abstract boolean supportsDateInQueries();
	public abstract Vector getIdentityColumns(FroqConnection froqConnection, FroqCatalogSchema catalogSchema, String tableName) throws Exception;
	public abstract String keepAliveQuery();
	/**
	 * The display-string methods take the whole schema list because, in the Basic implementation,
	 * an entry's label depends on which other entries share its names. catalogSchemaForFancyString
	 * is meant to map a label produced by fancySchemas back to its entry.
	 */
	public abstract Vector<FroqCatalogSchema> schemas(FroqConnection froqConnection, DatabaseMetaData databaseMetaData) throws Exception;
	public abstract Vector<String> fancySchemas(Vector<FroqCatalogSchema> schemas);
	public abstract String fancyStringForCatalogSchema(FroqCatalogSchema catalogSchema, Vector<FroqCatalogSchema> schemas);
	public abstract FroqCatalogSchema catalogSchemaForFancyString(Vector<FroqCatalogSchema> schemas, String fancyString);
	/**
	 * The Basic implementation tries a fixed chain of fallback pairs and finally the list's first
	 * entry.
	 */
	public abstract FroqCatalogSchema initialSchema(FroqConnectionMetaData connectionMetaData, Vector<FroqCatalogSchema> schemas);
	public abstract boolean ignoreCatalogOnDropQueries();
	public abstract boolean needsDropBeforeUpdateProcedure();
	public abstract boolean needsToModifyCreateToAlterProcedure();
	public abstract String modifyCreateProcedureStatement(String sql);
	public abstract String dropProcedureQuery(FroqConnectionMetaData froqConnectionMetaData, FroqCatalogSchema catalogSchema, String type, String subtype, String name);
	public abstract Vector<Hashtable<String, String>> procedureWarnings(Connection connection, FroqCatalogSchema catalogSchema, String type, String subtype, String name);
	/**
	 * The Basic implementation answers false here and true from isCurrentTransactionDirty, so a
	 * helper that cannot check reports every transaction as dirty.
	 */
	public abstract boolean canCheckForDirtyTransaction(Connection connection);
	public abstract boolean isCurrentTransactionDirty(Connection connection);

}
