/*
 * Answers its base class's metadata questions for SQLite by querying SQLITE_MASTER directly.
 * SQLITE_MASTER is the table in which SQLite lists each table, view, trigger and index with its
 * name, owning table and creation SQL. Each query method runs one statement on the connection
 * behind the given DatabaseMetaData and returns the open ResultSet. The catalog/schema argument is
 * not used, and schemas() lists none. Primary and exported keys are not reported: both methods
 * return null.
 */
package nl.fentedex.froq;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class FroqConnectionMetaDataHelperSQLite extends FroqConnectionMetaDataHelperBasic
{
	@Override
	public ResultSet getTablesTypes(DatabaseMetaData metaData, FroqCatalogSchema cs) throws SQLException
	{
		// The three type names come from a constant query, not from the database, so they are
		// listed even when no object of that type exists.
		Statement s = metaData.getConnection().createStatement();
		ResultSet sqliteTypes = s.executeQuery("SELECT 'TABLE' union select 'VIEW' union select 'TRIGGER'");
		return sqliteTypes;
	}

	@Override
	public ResultSet getTables(DatabaseMetaData metaData, FroqCatalogSchema cs, String type) throws SQLException
	{
		if(type == null)
		{
			Statement s = metaData.getConnection().createStatement();
			// Columns follow the first five of JDBC getTables (catalog, schema, name, type,
			// remarks); catalog, schema and remarks are NULL, and all three kinds merge into one
			// list sorted by name.
			ResultSet standardResult = s.executeQuery("SELECT NULL, NULL, name, 'TABLE', NULL FROM SQLITE_MASTER WHERE type = 'table' UNION ALL "+
					"SELECT NULL, NULL, name, 'VIEW', NULL FROM SQLITE_MASTER WHERE type = 'view' UNION ALL "+
					"SELECT NULL, NULL, name, 'TRIGGER', NULL FROM SQLITE_MASTER WHERE type = 'trigger'  ORDER BY name ");
			return standardResult;
		}
		else //restrict query to only query for results identified by 'type'
		{
			PreparedStatement s = metaData.getConnection().prepareStatement("select * from (SELECT NULL, NULL, name, 'TABLE' as type, NULL FROM SQLITE_MASTER WHERE type = 'table' UNION ALL "+
					"SELECT NULL, NULL, name, 'VIEW' as type, NULL FROM SQLITE_MASTER WHERE type = 'view' UNION ALL "+
					"SELECT NULL, NULL, name, 'TRIGGER' as type, NULL FROM SQLITE_MASTER WHERE type = 'trigger' ) where upper(type)=? "+
					"ORDER BY name ");
			// Both sides are upper-cased, so a type of "view" or "View" matches the 'VIEW' rows;
			// any type other than the three listed yields no rows.
			s.setString(1, type.toUpperCase());
			ResultSet fullResult = s.executeQuery();
			return fullResult;

		}
	}

	@Override
	public ResultSet getIndexes(DatabaseMetaData metaData, FroqCatalogSchema cs) throws SQLException
	{
		Statement s = metaData.getConnection().createStatement();
		ResultSet indexResult = s.executeQuery("select null, null, name, 'INDEX', null from SQLITE_MASTER where type = 'index' order by name ");
		return indexResult;
	}

	@Override
	public ResultSet getTableIndexes(DatabaseMetaData metaData, FroqCatalogSchema cs , String table) throws SQLException
	{
		// Only the index name comes from SQLite; ordinal, column name, sort order and uniqueness
		// are fixed placeholders, and TYPE 3 is the JDBC value tableIndexOther.
		PreparedStatement s = metaData.getConnection().prepareStatement("SELECT name INDEX_NAME, 0 ORDINAL_POSITION, '' COLUMN_NAME, NULL ASC_OR_DESC, 0 NON_UNIQUE, 3 TYPE FROM SQLITE_MASTER WHERE type = 'index' AND tbl_name=? ORDER BY name ");
		s.setString(1, table);
		ResultSet dataSet = s.executeQuery();
		return dataSet;
	}

	@Override
	public ResultSet getTableTriggers(DatabaseMetaData metaData, FroqCatalogSchema cs , String table) throws SQLException
	{
		PreparedStatement s = metaData.getConnection().prepareStatement("SELECT name TRIGGER_NAME FROM SQLITE_MASTER WHERE type = 'trigger' AND tbl_name=? ORDER BY name ");
		s.setString(1, table);
		ResultSet dataSet = s.executeQuery();
		return dataSet;
	}

	@Override
	public ResultSet getPrimaryKeys(DatabaseMetaData metaData,  FroqCatalogSchema cs, String table) throws SQLException
	{
		return null;
	}

	@Override
	public ResultSet getExportedKeys(DatabaseMetaData metaData, FroqCatalogSchema cs) throws SQLException
	{
		return null;
	}

	@Override
	public String defaultColumnType()
	{
		return "INTEGER";
	}

	@Override
	public boolean supportsAssistants()
	{
		return false;
	}

	@Override
	public ResultSet getDDL(DatabaseMetaData dmd, FroqCatalogSchema cs, String type, String subtype, String name) throws SQLException
	{
		// Looks up by name alone, so type, subtype and schema are ignored; sql holds the CREATE
		// statement text SQLite stored for that object.
		PreparedStatement s = dmd.getConnection().prepareStatement("select sql from SQLITE_MASTER where name = ?");
		s.setString(1, name);
		ResultSet rs = s.executeQuery();
		return rs;
	}

	@Override
	public Vector<FroqCatalogSchema> schemas(FroqConnection connection, DatabaseMetaData dmd) throws Exception //"Catalog" view for SQLITE
	{
		return new Vector<FroqCatalogSchema>();
	}

}
