/*
 * Supplies the column list, primary keys, identity columns and an Oracle index-organized flag for
 * one FroqResultset, each loaded lazily on first call and kept in a field. columns() starts from
 * the shared FroqCache entry keyed by catalog, schema and table name, or from JDBC
 * DatabaseMetaData. Once the result set exists, it replaces that list with the result's own
 * metadata and writes it back to the cache. The name-list helpers all go through columns(), so
 * calling any of them may trigger that loading. Failures go to the root's registerFailure and
 * leave empty or default values.
 */
package nl.fentedex.froq;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Column metadata of a FroqResultset. Table based metadata comes from the column cache or the
 * database metadata until the query has run, and from the query's result after that.
 */
public class FroqResultsetMetaData {

	private FroqResultset froqResultset;
	private boolean tableBased;
	/**
	 * Null until first loaded; it may hold the cache or database-metadata list first and be
	 * replaced once the result set is available.
	 */
	private Vector columns=null;
	/**
	 * Set once the list comes from the result set, so that metadata is read at most once.
	 */
	private boolean columnsFromResult=false;
	private Vector primaryKeys=null;
	private Vector identityColumns=null;
	/**
	 * Kept apart from identityColumns because null is also what a failed or non-table lookup
	 * leaves there.
	 */
	private boolean identityColumnsLoaded=false;
	/**
	 * Null means not checked yet; a failed check caches FALSE.
	 */
	private Boolean indexOrganizedTable=null;

	public FroqResultsetMetaData(FroqResultset froqResultset,boolean tableBased) {
		this.froqResultset=froqResultset;
		this.tableBased=tableBased;
	}

	private FroqRoot root() {
		return froqResultset.root();
	}

	private FroqBrowseState browseState() {
		return froqResultset.browseState();
	}

	private FroqCatalogSchema databaseSchema() {
		// Prefers the browse state's database schema and falls back to its plain schema; the key
		// lookups below use this, while the column cache key uses schema().
		return browseState().databaseSchema()!=null?browseState().databaseSchema():browseState().schema();
	}

	private static String cacheKey(FroqCatalogSchema catalogschema,String table) {
		// For catalog "c", schema "public" and table "ct_parent" this gives "c|public|ct_parent";
		// a null part shows as "null".
		return catalogschema.catalog()+"|"+catalogschema.schema()+"|"+table;
	}

	public Vector columns() {
		// A list loaded earlier from cache or metadata does not block this, so the result's
		// columns win as soon as the query has run.
		if (!columnsFromResult&&froqResultset.resultset!=null) {
			try {
				ResultSetMetaData metaData=froqResultset.resultset.getMetaData();
				PreparedStatement declared=null;
				if (tableBased&&root().connection().connectionType()==FroqConnection.CONNECTION_TYPE_SQLITE) {
					//the SQLite driver types a column by its value in the current row: a statement that has not run gives the declared types
					declared=root().connection().connection().prepareStatement("SELECT * FROM "+root().connection().identifierQuoteString()+browseState().name()+root().connection().identifierQuoteString());
					metaData=declared.getMetaData();
				}
				Vector resultColumns=FroqExportCursor.columnsForResultSetMetaData(metaData);
				if (declared!=null) {
					declared.close();
				}
				// Walks backwards so removing an entry never shifts one not yet visited.
				for (int i=resultColumns.size()-1;i>=0;i--) {
					if ("___ROWID___".equalsIgnoreCase((String)((Hashtable)resultColumns.get(i)).get("nonUniqueName"))) {
						resultColumns.remove(i);
					}
				}
				columns=resultColumns;
				columnsFromResult=true;
				if (tableBased) {
					// Refreshes the shared cache so later resultsets on the same table start from
					// these columns.
					FroqCache.getInstance().storeColumnInfoCacheForResultset(root().connection(),cacheKey(browseState().schema(),browseState().name()),columns);
				}
			} catch (Exception e) {
				root().registerFailure(e);
			}
		}
		// Reached with no result set yet, or after a failure above; a query-based set gets an
		// empty list here, which is still replaced once its result exists.
		if (columns==null) {
			columns=(tableBased?loadAndCacheColumnInfoFor(root(),browseState().schema(),browseState().name(),false):new Vector());
		}
		return columns;
	}

	public boolean hasColumns() {
		// Only consults the cache and loads nothing.
		return columns!=null||(tableBased&&FroqCache.getInstance().columnInfoCacheForResultset(root().connection(),cacheKey(browseState().schema(),browseState().name()))!=null);
	}

	public static Vector loadAndCacheColumnInfoFor(FroqRoot root,FroqCatalogSchema catalogschema,String table,boolean namesOnly) {
		try {
			return loadAndCacheColumnInfoFor(root,catalogschema,table,namesOnly,root.connection().connection().getMetaData());
		} catch (Exception e) {
			root.registerFailure(e);
			// This empty list is not cached, so the next call tries again.
			return new Vector();
		}
	}

	public static Vector loadAndCacheColumnInfoFor(FroqRoot root,FroqCatalogSchema catalogschema,String table,boolean namesOnly,DatabaseMetaData metaData) {
		Vector columns=FroqCache.getInstance().columnInfoCacheForResultset(root.connection(),cacheKey(catalogschema,table));
		if (columns==null) {
			ResultSet resultset=null;
			try {
				columns=new Vector();
				// JDBC getColumns gives TABLE_NAME in column 3, COLUMN_NAME in 4, DATA_TYPE in 5
				// and TYPE_NAME in 6.
				resultset=metaData.getColumns(catalogschema.catalog(),catalogschema.schema(),table,"%");
				while (resultset.next()) {
					//the table name is a pattern: take exactly this table
					if (!table.equals(resultset.getString(3))) {
						continue;
					}
					String name=resultset.getString(4);
					String typeName=resultset.getString(6);
					Hashtable column=new Hashtable();
					column.put("name",name);
					column.put("label",name);
					column.put("uniqueColumnName",name);
					column.put("nonUniqueName",name);
					column.put("type",new Integer(resultset.getInt(5)));
					column.put("typeName",typeName!=null?typeName:"");
					String autoIncrement=null;
					try {
						// A driver whose result lacks IS_AUTOINCREMENT throws here, and the column
						// then counts as not auto-increment.
						autoIncrement=resultset.getString("IS_AUTOINCREMENT");
					} catch (Exception noSuchColumn) {}
					column.put("isAutoIncrement",new Boolean("YES".equalsIgnoreCase(autoIncrement)));
					columns.add(column);
				}
				FroqCache.getInstance().storeColumnInfoCacheForResultset(root.connection(),cacheKey(catalogschema,table),columns);
				root.registerSuccess();
			} catch (Exception e) {
				root.registerFailure(e);
				return new Vector();
			} finally {
				// A failure before the query leaves resultset null, and the exception that close
				// then raises is swallowed here.
				try { resultset.close(); } catch (Exception e) {}
			}
		}
		if (!namesOnly) {
			return columns;
		}
		// With namesOnly, returns just the names, in the column order of the list.
		Vector names=new Vector();
		for (int i=0;i<columns.size();i++) {
			names.add(((Hashtable)columns.get(i)).get("name"));
		}
		return names;
	}

	public Vector primaryKeys() {
		if (primaryKeys!=null) {
			return primaryKeys;
		}
		// Assigned before querying, so a failure leaves an empty list that is kept and not
		// retried.
		primaryKeys=new Vector();
		if (!tableBased) {
			return primaryKeys;
		}
		ResultSet resultset=null;
		try {
			FroqConnection connection=root().connection();
			FroqConnectionMetaDataHelper helper=FroqConnectionMetaDataHelper.getInstance(connection.connectionType());
			resultset=helper.getPrimaryKeys(connection.connection().getMetaData(),databaseSchema(),browseState().name());
			while (resultset!=null&&resultset.next()) {
				// Only rows for exactly this table name are kept, and the key's column name is
				// read from column 4.
				if (browseState().name().equals(resultset.getString(3))) {
					primaryKeys.add(resultset.getString(4));
				}
			}
		} catch (Exception e) {
			root().registerFailure(e);
		} finally {
			try { resultset.close(); } catch (Exception e) {}
		}
		return primaryKeys;
	}

	public Vector identityColumns() {
		if (!identityColumnsLoaded&&tableBased) {
			try {
				FroqConnection connection=root().connection();
				identityColumns=FroqConnectionMetaDataHelper.getInstance(connection.connectionType()).getIdentityColumns(connection,databaseSchema(),browseState().name());
			} catch (Exception e) {
				root().registerFailure(e);
			}
			// Set even after a failure, which leaves identityColumns null for good; a non-table
			// resultset never loads and also returns null.
			identityColumnsLoaded=true;
		}
		return identityColumns;
	}

	public boolean indexOrganizedTable() {
		if (indexOrganizedTable!=null) {
			return indexOrganizedTable.booleanValue();
		}
		// Defaults first so that non-Oracle connections and failed lookups both keep FALSE without
		// retrying.
		indexOrganizedTable=Boolean.FALSE;
		if (tableBased&&root().connection().connectionType()==FroqConnection.CONNECTION_TYPE_ORACLE) {
			PreparedStatement statement=null;
			try {
				statement=root().connection().connection().prepareStatement("SELECT IOT_TYPE FROM ALL_TABLES WHERE OWNER=? AND TABLE_NAME=?");
				statement.setString(1,databaseSchema().schema());
				statement.setString(2,browseState().name());
				ResultSet resultset=statement.executeQuery();
				// Any IOT_TYPE other than "IOT", or no row at all, leaves the table marked as not
				// index-organized.
				if (resultset.next()&&"IOT".equals(resultset.getString(1))) {
					indexOrganizedTable=Boolean.TRUE;
				}
			} catch (Exception e) {
				root().registerFailure(e);
			} finally {
				// Closing the statement also closes its result set.
				try { statement.close(); } catch (Exception e) {}
			}
		}
		return indexOrganizedTable.booleanValue();
	}

	private Vector columnValues(String key) {
		// Goes through columns(), so the values follow its order and may trigger loading.
		Vector columns=columns();
		Vector result=new Vector();
		for (int i=0;i<columns.size();i++) {
			result.add(((Hashtable)columns.get(i)).get(key));
		}
		return result;
	}

	public Vector columnNames() {
		return columnValues("name");
	}

	public Vector columnLabels() {
		return columnValues("label");
	}

	//columns that can be used in a WHERE clause: not the binary and large character columns
	public Vector searchableColumnNames() {
		Vector columns=columns();
		Vector result=new Vector();
		for (int i=0;i<columns.size();i++) {
			Hashtable column=(Hashtable)columns.get(i);
			int type=((Integer)column.get("type")).intValue();
			String typeName=(String)column.get("typeName");
			// A VARBINARY whose type name is RAW stays searchable, while any other VARBINARY is
			// left out.
			boolean binary=type==Types.BLOB||type==Types.BINARY||type==Types.LONGVARBINARY||(type==Types.VARBINARY&&!typeName.equals("RAW"));
			// NCLOB is also matched by name, which covers a driver that reports another type code
			// for it.
			boolean largeCharacter=type==Types.CLOB||type==Types.NCLOB||typeName.equalsIgnoreCase("NCLOB");
			if (!binary&&!largeCharacter) {
				result.add(column.get("name"));
			}
		}
		return result;
	}

	//S, N or D per column, aligned with columnNames()
	public Vector primaryColumnTypes() {
		Vector columns=columns();
		Vector result=new Vector();
		for (int i=0;i<columns.size();i++) {
			Hashtable column=(Hashtable)columns.get(i);
			// Each column's type name and JDBC type code go to quickFilterColumnType in column
			// order.
			result.add(FroqResultset.quickFilterColumnType((String)column.get("typeName"),((Integer)column.get("type")).intValue()));
		}
		return result;
	}
}
