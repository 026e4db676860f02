/*
 * Supplies rows one at a time as Hashtables keyed by unique column name, for export. Rows come
 * either from an existing FroqResultset, read by row number from 1, or from running a query with
 * bound parameters on the root's connection. Callers call begin, then next until it returns null,
 * then close. Most failures are handed to root.registerFailure instead of being thrown. It also
 * turns column names, the table name and values into quoted text for SQL export, using the
 * connection's quote string and the column types.
 */
package nl.fentedex.froq;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Hashtable;
import java.util.Vector;

public class FroqExportCursor
{
	FroqResultset fresultset;
	ResultSet resultset;
	Vector columns;
	FroqRoot root;
	String query;
	Vector parameters;
	Vector parameterColumns;

	PreparedStatement statement;
	boolean requerySource;
	/**
	 * Row number for the FroqResultset path; rows are counted from 1 and the number advances once
	 * per next call.
	 */
	int froqResultsetPointer = 1;

	private static int countOccurrences(Vector list, Object val)
	{
		int t = 0;
		for(int i=0; i<list.size(); i++)
		{
			if( list.get(i).equals(val) ) t++;
		}
		return t;
	}

	protected boolean columnListAvailable()
	{
		return columns!=null;
	}

	private void loadColumns()
	{
		try
		{
			columns = columnsForResultSetMetaData(resultset.getMetaData());
			root.registerSuccess();
		}
		catch(Exception e) { root.registerFailure(e); }
	}

	// one Hashtable per column, in result order; repeated names get a unique name
	protected static Vector columnsForResultSetMetaData(ResultSetMetaData rsmd) throws Exception
	{
			int columnCount  = rsmd.getColumnCount();
			Vector columnNames = new Vector();
			Vector nonUniqueColumnNames = new Vector();
			Vector columns = new Vector();

			for(int i=1;i<=columnCount; i++)
			{
				String name = rsmd.getColumnName(i);
				String label = rsmd.getColumnLabel(i);

				String uniqueName = name;
				int co = countOccurrences(nonUniqueColumnNames,name);
				if(co>0)
				{
					uniqueName = name+"_"+(co+1);
				}
				columnNames.add(uniqueName);
				nonUniqueColumnNames.add(name);

				Hashtable column = new Hashtable();
				column.put("name", uniqueName);
				column.put("label", label);
				// name and uniqueColumnName hold the same value; label keeps the driver's display
				// label, which may differ.
				column.put("uniqueColumnName",uniqueName);
				column.put("nonUniqueName",name);
				column.put("typeName",rsmd.getColumnTypeName(i));
				column.put("type",new Integer(rsmd.getColumnType(i)));
				column.put("isAutoIncrement",new Boolean(rsmd.isAutoIncrement(i)));
				columns.add(column);
			}
			return columns;
	}

	private Hashtable columnInfoForColumnName(String columnName)
	{
		for(int i=0; i<columns.size(); i++)
		{
			Hashtable result = (Hashtable)columns.get(i);
			if(result.get("name").equals(columnName)) return result;
		}
		return null;
	}

	private void prepareStatement()
	{
		try
		{
			// Forward-only and read-only, since rows are only ever read once in order.
			statement = root.connection().connection().prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			for(int i=0; i<parameters.size(); i++)
			{
				// without column information a parameter is bound as FroqSqlConnection.executeQuery binds it
				if(parameterColumns == null || parameterColumns.get(i) == null) { statement.setObject(i+1, parameters.get(i)); continue; }
				String parameterName = (String)parameterColumns.get(i);
				Hashtable columnInfo = columnInfoForColumnName(parameterName);
				// The type is read back through a String so any stored number converts to int; a
				// parameter column not found in columns makes columnInfo null and the failure is
				// registered.
				int sqlType = new Integer("" + columnInfo.get("type")).intValue();
				String sqlTypeName = (String)columnInfo.get("typeName");
				FroqSqlUtils.prepareColumnValueForType(root.connection().connection(),statement,i+1,sqlType,sqlTypeName,parameters.get(i),root);
			}

			root.registerSuccess();
		}
		catch(Exception e) { root.registerFailure(e); }
	}

	private Hashtable columnTypes = null;

	public Hashtable columnTypes()
	{
		// Cached only once columns are known; before that each call returns a fresh empty table,
		// so a later call after preload still builds the real one.
		if(columnTypes != null) return columnTypes;
		if(columns != null)
		{
			columnTypes = new Hashtable();
			for(int i=0; i<columns.size();i++)
			{
				Hashtable column = (Hashtable)columns.get(i);
				String uniqueColumnName = (String)column.get("uniqueColumnName");
				String typeName = (String)column.get("typeName");
				Integer typeValue = (Integer)column.get("type");
				int type = typeValue!=null?typeValue.intValue():0;
				String typeC = FroqResultset.quickFilterColumnType(typeName,type);
				columnTypes.put(uniqueColumnName,typeC);
			}
			return columnTypes;
		}
		else return new Hashtable();
	}

	public Vector columnNames()
	{
		Vector result = null;
		// Returns null, not an empty list, while columns are unknown.
		if(columns != null)
		{
			result = new Vector();
			for(int i=0; i<columns.size();i++)
			{
				Hashtable column = (Hashtable)columns.get(i);
				String columnName = (String)column.get("uniqueColumnName");
				result.add(columnName);
			}
		}
		return result;
	}

	public boolean needsPreload()
	{
		return requerySource;
	}

	public void preload()
	{
		try
		{
			// The statement is prepared once and reused by any later preload.
			if(statement==null) prepareStatement();

			resultset = statement.executeQuery();
			// Columns given to the constructor are kept; they are read from the result only when
			// none were supplied.
			if(columns==null||columns.size()==0) loadColumns();

			root.registerSuccess();
		}
		catch(Exception e) { root.registerFailure(e); }
	}

	public void begin()
	{
		// Marks the root as loading a result set before any query runs.
		FroqActivityController.getInstance().setState(root(),FroqActivityState.LOADING_RESULTSET);
		if(needsPreload())
		{
			// within a savepoint: a failing query must not abort the transaction (PostgreSQL)
			root.connection().prepareSaveExecution();
			preload();
			root.connection().endSaveExecution();
		}
	}

	public boolean hasFroqResultset()
	{
		return fresultset!=null;
	}

	public Hashtable next()
	{
		try
		{
			// With no live result set, rows come from the FroqResultset by row number.
			if( resultset==null && fresultset!=null )
			{
				Hashtable result = fresultset.getRow(froqResultsetPointer);
				froqResultsetPointer++;
				return result;
			}
			else if(resultset.next())
			{
				Hashtable result = new Hashtable(columns.size());
				for(int iColumn=0; iColumn<columns.size(); )
				{
					Hashtable column = (Hashtable)columns.get(iColumn);
					String uniqueColumnName = (String)column.get("uniqueColumnName");
					int type = ((Integer)column.get("type")).intValue();
					String typeName = (String)column.get("typeName");

					try
					{
						Object value = FroqSqlUtils.getColumnValueForType(resultset,iColumn+1,type,typeName,false,root);
						// A Hashtable cannot hold null values, so a SQL NULL shows as a missing
						// key.
						if(value != null) result.put(uniqueColumnName,value);

						root.registerSuccess();
						// Advances only after a column is read; a failing column registers the
						// failure and makes the whole call return null, which callers see as the
						// end of rows.
						iColumn++;
					}
					catch(Exception e) {root.registerFailure(e); return null;}
				}
				return result;
			}
			else return null;
		}
		catch(Exception e) { e.printStackTrace(System.out); return null;}
	}

	public void setRequerySource(boolean requerySource)
	{
		this.requerySource = requerySource;
	}

	public boolean hasTableSource()
	{
		return fresultset!=null && fresultset.tableName() !=null;
	}

	public String tableName()
	{
		return fresultset!=null ? fresultset.tableName() : null;
	}

	public void close()
	{
		try
		{
			// Closing the statement also closes its result set under JDBC rules.
			if(resultset!=null) resultset.getStatement().close();
		}
		catch(Exception o) { o.printStackTrace(System.out); }

		FroqActivityController.getInstance().setState(root(),FroqActivityState.LOADING_RESULTSET);
	}

	protected FroqRoot root()
	{
		return root;
	}

	public String safeColumnIdentifierForSqlExport(String columnName)
	{
		String quote = root().connection().identifierQuoteString();
		columnName = FroqResultset.safeIdentifier(columnName,quote);
		return columnName;
	}

	public String safeTableIdentifierForSqlExport(String altTableName)
	{
		String quote = root().connection().identifierQuoteString();
		String table = tableName();
		// The FroqResultset's table name wins; the caller's name is used only when there is none.
		if(table==null) table = altTableName;
		table = FroqResultset.safeIdentifier(table,quote);
		return table;
	}

	public String safeValueForSqlExport(String columnName, Object value)
	{
		try
		{
			Hashtable types = columnTypes();
			int connectionType = root().connection().connectionType();
			// Looks up the type by unique column name; if the value is not a String or the lookup
			// fails, the trace is printed and null returned.
			String type = (String)types.get(columnName);
			String resultValue = FroqResultset.safeValue((String)value,type,connectionType,root());
			return resultValue;
		}
		catch(Exception e) { e.printStackTrace(System.out); return null; }
	}

	public Vector getColumnInfo()
	{
		return columns;
	}

	public FroqExportCursor(FroqResultset fresultset, Vector columns,String query, Vector parameters, Vector parameterColumns, FroqRoot root)
	{
		this.fresultset = fresultset;
		this.columns = columns;
		this.query = query;
		this.parameters = parameters;
		this.parameterColumns = parameterColumns;
		this.root = root;
		// Rows come from the FroqResultset, so begin runs no query.
		this.requerySource = false;
	}

	public FroqExportCursor( String query, Vector parameters, FroqRoot root)
	{
		this.query = query;
		this.parameters = parameters;
		this.root = root;
		// Query mode: begin must preload, which runs the query and loads the columns; with no
		// parameter columns every parameter is bound by setObject.
		this.requerySource = true;
	}
}
