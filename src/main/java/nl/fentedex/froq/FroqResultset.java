/*
 * Runs a query for one table, view or given statement and serves its rows to a grid by 1-based
 * display row number, loading them in batches and caching each row as a Hashtable keyed by column
 * name. The browse constructor builds a SELECT from the quick filters, the free filter and the
 * sort list, binds the values by column type and executes it. The other constructor adopts a
 * statement and result set that are already open. The rowmap array turns display rows into
 * result-set positions, or into negative ids for inserted rows. Edits and inserts are collected in
 * currentEditingRow and written by UPDATE or INSERT when canEndEditing runs; removeRow issues a
 * DELETE.
 */
package nl.fentedex.froq;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FroqResultset {

	/**
	 * Set only by the statement-adopting constructor; root() falls back to it when connection is
	 * null.
	 */
	private FroqSqlConnection sqlConnection;
	/**
	 * Set only by the browse constructor; the save, insert and delete paths dereference it, so
	 * they need a resultset built that way.
	 */
	private FroqConnection connection;
	protected ResultSet resultset;
	/**
	 * Final SQL text, placeholders included; the export cursor reruns it and resultSetDescription
	 * falls back to it.
	 */
	private String selectStatement;
	/**
	 * Values bound to the placeholders of selectStatement, in placeholder order.
	 */
	private Vector selectParameters;
	/**
	 * Parallel to selectParameters: a column name when the value was bound by that column's type,
	 * null when a LIKE pattern was bound as a plain object.
	 */
	private Vector selectParametersColumns;
	private PreparedStatement statement;
	private FroqBrowseState browseState;
	private FroqResultsetMetaData resultsetMetaData;
	
	/**
	 * True while preload runs; cleanup waits on it and allowFocusChange refuses a focus change
	 * while it is set.
	 */
	private boolean preloading=false;
	
	//resultset supports ROWID usables as identifiers
	private boolean canUseRowId=false;

	//resultset uses the ROWID as primary key
	private boolean canUseRowIdAsPrimaryKey=false;
	
	//if not null, describes a column that could not be read
	private String unsupportedColumnType;
	
	/**
	 * Passes no browser, so the query runs straight through executeQuery instead of the browser's
	 * stoppable execution.
	 */
	public FroqResultset(FroqConnection connection,FroqBrowseState browseState) throws Exception {
		this(connection,browseState,null);
	}

	public FroqResultset(FroqConnection connection,FroqBrowseState browseState,FroqBrowser browser) throws Exception {
		// For the management catalog the browse state's name holds a complete query, not a table
		// name; it replaces the generated SELECT further down.
		boolean management=(browseState.schema().catalog()!=null&&browseState.schema().catalog().equals("__FROQ__MANAGEMENT__"));
		this.connection=connection;
		this.browseState=browseState;
		// preload and the row-shifting helpers touch indices up to numberOfResultSetRows()+80, so
		// the array must be longer than that.
		this.rowmap=new int[root().numberOfResultSetRows()+800];
		Connection conn=connection.connection();
		// The metadata is built before any statement exists, so the column list used for binding
		// comes from the metadata object, not from the result set.
		this.resultsetMetaData=new FroqResultsetMetaData(this,true);
		boolean hasAQuickFilterFilter=false;
		// The flag turns true as soon as one position that exists in all three lists has a
		// non-blank value or a null-test operator. Example: values ["", "x"] with two columns and
		// two operators sets it at index 1.
		if (browseState.quickFilterValues()!=null&&browseState.quickFilterOperators()!=null&&browseState.quickFilterColumns()!=null) {
				for (int i=0;i<browseState.quickFilterValues().size();i++) {
					if (browseState.quickFilterColumns().size()>i&&browseState.quickFilterOperators().size()>i) {
						if(((String)browseState.quickFilterValues().get(i)).trim().length()>0) {
							hasAQuickFilterFilter=true;
							break;
						}
						if(((String)browseState.quickFilterOperators().get(i)).equals("IS NULL")||
								((String)browseState.quickFilterOperators().get(i)).equals("NOT IS NULL")) {
							hasAQuickFilterFilter=true;
							break;
						}
					}
				}
		}
		// Without an active quick filter the column list is not fetched now; cachedColumnInfo
		// stays null and the column check after execution is skipped.
		boolean postponeColumnRetrieval=!hasAQuickFilterFilter;
		// A management query with no known columns skips the check too, since there would be
		// nothing to compare.
		if (management&&!postponeColumnRetrieval&&!resultsetMetaData.hasColumns()) {
			//management resultsets without known columns postpone the column check
			postponeColumnRetrieval=true;
		}
		// Snapshot of the columns the filters were built against; after execution it is compared
		// with the columns the query really returned.
		Vector cachedColumnInfo=(postponeColumnRetrieval?null:resultsetMetaData.columns());
		// ROWID use applies only to TABLE browses: every Oracle table gets canUseRowId, and a
		// connection set to treat the rowid as key gets canUseRowIdAsPrimaryKey.
		if (browseState.type().equals("TABLE")) {
			if (connection.connectionType()==FroqConnection.CONNECTION_TYPE_ORACLE) {
				this.canUseRowId=true;
			}
			this.canUseRowIdAsPrimaryKey=connection.useRowIdAsPrimaryKey();
		}
		String query="SELECT ";
		//if we have a filter and USE_INDEX_HINTS is true, try to use indexes with an index hint
		if (hasAQuickFilterFilter&&connection.doUseIndexHints()&&connection.connectionType()==FroqConnection.CONNECTION_TYPE_ORACLE) {
			// The hint names the table unquoted and is emitted only with a filter, on Oracle, when
			// index hints are switched on.
			query+="/*+index("+browseState.name()+")*/";
		}
		// Catalog and schema are each quoted and followed by their separator, or left empty.
		// Example: quote ", catalog C, separator . gives "C".
		String catalogPrefix=(browseState.databaseSchema()!=null&&browseState.databaseSchema().hasCatalog()?connection.identifierQuoteString()+ browseState.databaseSchema().catalog()+connection.identifierQuoteString()+connection.catalogSeparator():"");
		String schemaPrefix=(browseState.databaseSchema()!=null&&browseState.databaseSchema().hasSchema()?connection.identifierQuoteString()+browseState.databaseSchema().schema()+connection.identifierQuoteString()+connection.schemaSeparator():"");
		// Selecting table.* rather than * lets a rowid column be appended after the table's own
		// columns.
		query+=catalogPrefix+schemaPrefix+connection.identifierQuoteString()+ browseState.name()+connection.identifierQuoteString();
		query+=".*";
		// Both variants alias the rowid as ___ROWID___, the name the row loaders read it back by;
		// SQLite exposes it as _rowid_.
		if ((this.canUseRowId)||(this.canUseRowIdAsPrimaryKey&&connection.connectionType()!=FroqConnection.CONNECTION_TYPE_SQLITE)) {
			query+=",rowid as \"___ROWID___\" ";
		}
		if (this.canUseRowIdAsPrimaryKey&&connection.connectionType()==FroqConnection.CONNECTION_TYPE_SQLITE) {
			query+=",_rowid_ as \"___ROWID___\" ";
		}
		
		query+=" FROM "+catalogPrefix+schemaPrefix+connection.identifierQuoteString()+ browseState.name()+connection.identifierQuoteString();
		// Filter clauses are still appended to the management query, so its text must accept a
		// trailing WHERE or AND.
		if (management) {
			query=browseState.name();
		}
		// queryColumnNames and queryParameters grow together, one entry per placeholder, so the
		// binding loop can pair them by index.
		Vector queryColumnNames=new Vector();
		Vector queryParameters=new Vector();
		// Cleared first so the free-filter step sees only the clauses built in this run when
		// choosing between WHERE and AND.
		browseState.setLastFilterUsedForQuickFilter("");
		if (hasAQuickFilterFilter) {
			// A readable copy of the quick-filter clauses with literal values, single quotes
			// doubled, stored in the browse state; it is not executed here.
			String shadowFilterForBrowseState="";
			boolean didAddClause=false;
			// The loop runs over the columns list and indexes the operator and value lists with
			// the same index, so those lists must be at least as long.
			for (int i=0;i<browseState.quickFilterColumns().size();i++) {
				String filtcolumn=(String)browseState.quickFilterColumns().get(i);
				String filtoperator=(String)browseState.quickFilterOperators().get(i);
				String filtvalue=(String)browseState.quickFilterValues().get(i);
				String columnName=filtcolumn;
				// Entries with a blank value are skipped unless their operator is a null test,
				// which needs no value.
				if (filtvalue.trim().length()!=0||filtoperator.equals("IS NULL")||filtoperator.equals("NOT IS NULL")) {
					//quote column-names
					filtcolumn=connection.identifierQuoteString()+filtcolumn+connection.identifierQuoteString();
					//qualify column with table name
					filtcolumn=connection.identifierQuoteString()+browseState.name()+connection.identifierQuoteString()+"."+filtcolumn;
					// A management query has no table to qualify with, so the column is only
					// quoted.
					if (management) {
						filtcolumn=connection.identifierQuoteString()+columnName+connection.identifierQuoteString();						
					}
					boolean likeOperator=filtoperator.equals("LIKE")||filtoperator.equals("NOTLIKE")||filtoperator.equals("STARTSWITH")||filtoperator.equals("ENDSWITH");
					// Casting to VARCHAR lets upper() and LIKE work on PostgreSQL columns of any
					// type.
					if (likeOperator&&connection.connectionType()==FroqConnection.CONNECTION_TYPE_POSTGRESQL) {
						//PostgreSQL has no upper() of a number: LIKE compares the text of the column
						filtcolumn="CAST("+filtcolumn+" AS VARCHAR)";
					}
					// The first clause written gets WHERE and each later one AND; the shadow copy
					// joins its parts with a newline and AND.
					query+=(didAddClause?" AND ":" WHERE ");
					shadowFilterForBrowseState+=(didAddClause?"\nAND ":"");
					didAddClause=true;
					// LIKE is a case-insensitive contains: value "ab" binds "%AB%" against upper()
					// of the column.
					if (filtoperator.equals("LIKE")) {
						query+="upper("+filtcolumn+") LIKE ?";
						queryColumnNames.add(null);
						queryParameters.add(("%"+filtvalue+"%").toUpperCase());
						shadowFilterForBrowseState+="upper("+filtcolumn+") LIKE ";
						shadowFilterForBrowseState+=("'%"+filtvalue.replaceAll("'", "''")+"%'").toUpperCase();
					} else if (filtoperator.equals("NOTLIKE")) {
						// NOT LIKE is wrapped in parentheses so it stays one term between the AND
						// joins.
						query+="( upper("+filtcolumn+") NOT LIKE ?)";
						queryColumnNames.add(null);
						queryParameters.add(("%"+filtvalue+"%").toUpperCase());
						shadowFilterForBrowseState+="( upper("+filtcolumn+") NOT LIKE ";
						shadowFilterForBrowseState+=("'%"+filtvalue.replaceAll("'", "''")+"%'").toUpperCase()+")";
					} else if (filtoperator.equals("STARTSWITH")) {
						// STARTSWITH binds "AB%" for value "ab"; ENDSWITH binds "%AB".
						query+="upper("+filtcolumn+") LIKE ?";
						queryColumnNames.add(null);
						queryParameters.add(((""+filtvalue+"%")).toUpperCase());
						shadowFilterForBrowseState+="upper("+filtcolumn+") LIKE ";
						shadowFilterForBrowseState+=("'"+filtvalue.replaceAll("'", "''")+"%'").toUpperCase();
					} else if (filtoperator.equals("ENDSWITH")) {
						query+="upper("+filtcolumn+") LIKE ?";
						queryColumnNames.add(null);
						queryParameters.add(("%"+filtvalue+"").toUpperCase());
						shadowFilterForBrowseState+="upper("+filtcolumn+") LIKE ";
						shadowFilterForBrowseState+=("'%"+filtvalue.replaceAll("'", "''")+"'").toUpperCase();
					} else if (filtoperator.equals("IS NULL")) {
						// The null tests add no placeholder and no list entry, which keeps
						// parameters and placeholders aligned.
						query+=filtcolumn+" IS NULL ";
						shadowFilterForBrowseState+=filtcolumn+" IS NULL ";
					} else if (filtoperator.equals("NOT IS NULL")) {
						query+="("+filtcolumn+" IS NOT NULL )";
						shadowFilterForBrowseState+="("+filtcolumn+" IS NOT NULL )";
					} else if (filtoperator.equals("!=")) {
						//don't return null's when we search for !=
						query+="("+filtcolumn+" != ?)";
						// The column name goes with the value so the binding loop can convert the
						// text to the column's SQL type.
						queryColumnNames.add(columnName);
						queryParameters.add(filtvalue);
						shadowFilterForBrowseState+="("+filtcolumn+" != '"+filtvalue.replaceAll("'", "''")+"')";
					} else if (filtoperator.equals("__CUSTOM_FILTER__")) {
						// The custom filter text is inserted as SQL without binding; it is
						// parenthesised when more than one filter column is configured, active or
						// not.
						String queryPart=filtvalue;
						//only if we have multiple filters must we wrap it in parentheses
						if (browseState.quickFilterColumns().size()>1) {
							queryPart="("+filtvalue+")";
						}
						query+=queryPart;
						shadowFilterForBrowseState+=queryPart;
					} else {
						// Any other operator, such as =, > or <=, is written between the column
						// and a placeholder, and the value is bound by column type.
						query+=filtcolumn+" "+filtoperator+" ?";
						queryColumnNames.add(columnName);
						queryParameters.add(""+filtvalue);
						shadowFilterForBrowseState+=filtcolumn+" "+filtoperator+" ";
						shadowFilterForBrowseState+="'"+filtvalue.replaceAll("'", "''")+"'";
					}
				}
			}
			browseState.setLastFilterUsedForQuickFilter(shadowFilterForBrowseState);
		}
		if (browseState.filter()!=null&&browseState.filter().trim().length()>0) {
			// The free filter is wrapped in parentheses and joined with AND when the quick filter
			// produced text, otherwise with WHERE. Example: no quick filter and filter "a=1"
			// append " WHERE\n(a=1)\n".
			query+=(browseState.lastFilterUsedForQuickFilter().length()>0?" AND\n(":" WHERE\n(")+browseState.filter().trim()+")\n";
		}
		//indicate spot for ORDER BY
		if (browseState().sort()!=null&&browseState().sort().size()>0) {
			Vector sort=browseState().sort();
			// Each sort entry adds its quoted column name and direction, comma separated; two
			// entries give "A" ASC, "B" DESC with the connection's quote.
			query+="\nORDER BY\n";
			for (int i=0;i<sort.size();i++) {
				if (i>0) {
					query+=", ";
				}
				FroqSort fs=(FroqSort)sort.get(i);
				query+=connection.identifierQuoteString()+fs.name()+connection.identifierQuoteString()+" "+fs.direction();
			}
		}
		// Forward-only mode uses a default statement and loads everything in one pass; otherwise
		// the cursor is scrollable so preload and getRowInternal can jump with absolute().
		if (root().forwardCursorsOnly()) {
			this.statement=conn.prepareStatement(query);
		} else {
			this.statement=conn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		}
		this.selectStatement=query;
		this.selectParameters=queryParameters;
		this.selectParametersColumns=queryColumnNames;
		// The fetch size and row cap are hints; a driver that rejects them is ignored. The cap,
		// display limit plus 500, keeps the driver from sending far more rows than are shown.
		try {
			this.statement.setFetchSize(100);
		} catch (Exception useSoftChecks) {
			//ignore
		}
		try {
			this.statement.setMaxRows(root().numberOfResultSetRows()+500);
		} catch (Exception useSoftChecks) {
			//ignore
		}
		// JDBC parameters are 1-based, hence i+1. Entries without a column name are bound as plain
		// objects.
		for (int i=0;i<queryParameters.size();i++) {
			String columnName=(String)queryColumnNames.get(i);
			if (columnName==null) {
				//a LIKE pattern, bound as text
				this.statement.setObject(i+1,queryParameters.get(i));
				continue;
			}
			Hashtable columnInfo=columnInfoForColumnName(columnName);
			// The metadata "type" is turned into an int through its string form, then the value is
			// converted for that SQL type by the utility.
			int sqlType=new Integer(""+columnInfo.get("type")).intValue();
			String sqlTypeName=(String)columnInfo.get("typeName");
			FroqSqlUtils.prepareColumnValueForType(conn,this.statement,i+1,sqlType,sqlTypeName,queryParameters.get(i),root());
		}
		// With a browser the execution goes through the browser's stoppable call; otherwise it
		// runs directly.
		if (browser!=null) {
			this.resultset=browser.executeStoppableStatement(this.statement);
		} else {
			this.resultset=this.statement.executeQuery();
		}
		//reload the meta-data when the columns differ from the cached columns
		if (cachedColumnInfo!=null) {
			// Both sides become comma-joined name lists. Example: cached ID, NAME gives
			// "ID,NAME,"; a result with ID, NAME, CODE gives "ID,NAME,CODE,", so the metadata is
			// rebuilt.
			String cachedColumnsKey="";
			for (int i=0;i<cachedColumnInfo.size();i++) {
				String nonUniqueName=(String)((Hashtable)cachedColumnInfo.get(i)).get("nonUniqueName");
				cachedColumnsKey+=nonUniqueName+",";
			}
			ResultSetMetaData rsmd=resultset.getMetaData();
			int columnCount=rsmd.getColumnCount();
			String resultColumnsKey="";
			for (int i=0;i<columnCount;i++) {
				resultColumnsKey+=rsmd.getColumnName(i+1)+",";
			}
			if (!cachedColumnsKey.equals(resultColumnsKey)) {
				this.resultsetMetaData=new FroqResultsetMetaData(this,true);
			}


		}
        // The first batch of rows is loaded before the constructor returns.
        preload();
	}

	//constructor for resultsets for previously created statements
	public FroqResultset(FroqSqlConnection sqlConnection,PreparedStatement statement,ResultSet resultset,String selectStatement,Vector parameters) throws Exception {
		// browseState and connection stay null here, so readOnly() is true and the edit paths stay
		// shut; only browsing and export apply.
		this.sqlConnection=sqlConnection;
		this.statement=statement;
		this.resultset=resultset;
		this.selectStatement=selectStatement;
		this.selectParameters=parameters;
		// A smaller margin suffices: the shifting helpers reach index numberOfResultSetRows()+80
		// at most.
		this.rowmap=new int[root().numberOfResultSetRows()+100];
		this.resultsetMetaData=new FroqResultsetMetaData(this,false);
        preload();
	}
	
	/**
	 * Prefers the browse connection, then the SQL connection; null when neither is set.
	 */
	public FroqRoot root() {
		if (this.connection!=null) {
			return connection.root();
		} else if (this.sqlConnection!=null) {
			return sqlConnection.root();
		} else {
			return null;
		}
	}

	/**
	 * Waits in 100 ms steps until a running preload ends, then closes the statement, which under
	 * JDBC closes its result set too. With resultset null, rowCount() is 0 and hasResultSet()
	 * false.
	 */
	protected void cleanup() throws Exception {
		while (preloading) {
			Thread.sleep(100);
		}
		statement.close();
		statement=null;
		resultset=null;
	}

	protected boolean canUseRowId() {
		// Index-organized tables never use the rowid, even on Oracle.
		return (!this.resultsetMetaData.indexOrganizedTable()&&(this.canUseRowId||this.canUseRowIdAsPrimaryKey));
	}
	
	
	public Vector columnNames() {
		return resultsetMetaData.columnNames();
	}
	
	public Vector columnLabels() {
		return resultsetMetaData.columnLabels();
	}
	
	public Vector primaryColumnTypes() {
		return resultsetMetaData.primaryColumnTypes();
	}
	
	/**
	 * Relies on primaryColumnTypes being parallel to columnNames; returns null when the name is
	 * not a column.
	 */
	public String primaryColumnTypeForColumn(String columnName) {
		Vector columnNames=columnNames();
		Vector primaryColumnTypes=primaryColumnTypes();
		int i=columnNames.indexOf(columnName);
		if (i>-1) {
			return (String)primaryColumnTypes.get(i);
		} else {
			return null;
		}
	}
	
	public Vector searchableColumnNames() {
		return resultsetMetaData.searchableColumnNames();
	}
	
	private Vector vectorFromArray(Object[] array) {
		Vector v=new Vector();
		for (int i=0;i<array.length;i++) {
			v.add(array[i]);
		}
		return v;
	}
	

	public FroqResultsetMetaData resultsetMetaData() {
		return resultsetMetaData;
	}
	
	/**
	 * Linear search on the "name" entry; an unknown name prints a warning and yields null.
	 */
	public Hashtable columnInfoForColumnName(String columnName) {
		Vector columns=resultsetMetaData.columns();
		for (int i=0;i<columns.size();i++) {
			Hashtable columnInfo=(Hashtable)columns.get(i);
			if (columnName.equals(columnInfo.get("name"))) {
				return columnInfo;
			}
		}
		System.out.println("WARNING no columninfo for "+columnName);
		return null;
	}
	
	/**
	 * Returns the "S", "N" or "D" code that quickFilterColumnInfo gave the column; any column not
	 * listed there counts as "S".
	 */
	private String quickFilterColumnType(String columnName) {
		Vector columns=quickFilterColumnInfo();
		for (int i=0;i<columns.size();i++) {
			Hashtable columnInfo=(Hashtable)columns.get(i);
			if (columnName.equals(columnInfo.get("name"))) {
				return (String)columnInfo.get("type");
			}			
		}
		return "S";
	}

    //types: S, N or D
	public static String quickFilterColumnType(String typeName,int type) {
			boolean intType=(
					type==java.sql.Types.BIGINT||type==java.sql.Types.BIT||type==java.sql.Types.BOOLEAN||type==java.sql.Types.DECIMAL||type==java.sql.Types.DISTINCT||type==java.sql.Types.DOUBLE||type==java.sql.Types.FLOAT||type==java.sql.Types.INTEGER||type==java.sql.Types.NUMERIC||type==java.sql.Types.REAL||type==java.sql.Types.SMALLINT||type==java.sql.Types.TINYINT||
					typeName!=null&&typeName.equalsIgnoreCase("INTEGER"));
			boolean dateType=(
					type==java.sql.Types.TIME||type==java.sql.Types.TIMESTAMP||type==java.sql.Types.DATE||type==java.sql.Types.BINARY||
					typeName!=null&&typeName.equals("TIMESTAMPTZ"));
			String cast_type=null;
			if (intType) {
					cast_type="N";
			} else if (dateType) {
					cast_type="D";
			} else {
					cast_type="S";
			}
			return cast_type;
	}

	
	//quick filter information for the searchable columns
	public Vector quickFilterColumnInfo() {
		// Each searchable column, in metadata order, becomes an info Hashtable with name,
		// operators, type code and preferredOperator; two fixed entries are appended at the end.
		Vector searchableColumnNames=searchableColumnNames();
		Vector result=new Vector(searchableColumnNames.size()+1);
		Vector columns=resultsetMetaData.columns();
		for (int i=0;i<columns.size();i++) {
			Hashtable columnInfo=(Hashtable)columns.get(i);
			String columnName=(String)columnInfo.get("name");
			if (searchableColumnNames.contains(columnName)) {
				int type=((Integer)columnInfo.get("type")).intValue();
				String typeName=(String)columnInfo.get("typeName");
				// typeName==null is tested first, so the later typeName calls in this test never
				// run on null. CHAR matches here and in the numeric test; the string branch is
				// checked first and wins.
				boolean stringType=(
						typeName==null||typeName.equalsIgnoreCase("UNKNOWN")||typeName.equalsIgnoreCase("RAW")||
						type==java.sql.Types.LONGVARCHAR||type==java.sql.Types.CHAR||type==java.sql.Types.VARCHAR||typeName.equalsIgnoreCase("NCHAR")||typeName.equalsIgnoreCase("NVARCHAR2")||typeName.equalsIgnoreCase("VARCHAR")||
						typeName.equalsIgnoreCase("NVARCHAR"));
				boolean intType=(
						type==java.sql.Types.BIGINT||type==java.sql.Types.BIT||type==java.sql.Types.BOOLEAN||type==java.sql.Types.CHAR||type==java.sql.Types.DECIMAL||type==java.sql.Types.DISTINCT||type==java.sql.Types.DOUBLE||type==java.sql.Types.FLOAT||type==java.sql.Types.INTEGER||type==java.sql.Types.NUMERIC||type==java.sql.Types.REAL||type==java.sql.Types.SMALLINT||type==java.sql.Types.TINYINT||
						typeName!=null&&typeName.equalsIgnoreCase("INTEGER"));
				boolean dateType=(
						type==java.sql.Types.TIME||type==java.sql.Types.TIMESTAMP||type==java.sql.Types.DATE||type==java.sql.Types.BINARY||
						typeName!=null&&typeName.equals("TIMESTAMPTZ"));
				// A searchable column of no known kind is logged and offered string operators.
				if (!stringType&&!intType&&!dateType) {
					System.out.println("found nobasetype for searchablecolumn: "+columnName+" type: "+type+"("+typeName+")");	
					stringType=true;			
				}
				Hashtable info=new Hashtable(5);
				info.put("name", columnName);
				String usedOperator="";
				// Strings default to LIKE when the root enables LIKE quick filters; numbers need
				// that and the decimal option as well, and dates always default to =.
				if (stringType) {
					info.put("operators", vectorFromArray(new String[] {"=","!=","LIKE","NOTLIKE","STARTSWITH","ENDSWITH",">",">=","<","<=","IS NULL","NOT IS NULL"}));
					info.put("type", "S");
					if (root().quickFilterLike()) {
						usedOperator="LIKE";
					} else {
						usedOperator="=";
					}
				} else if (intType){
					info.put("operators", vectorFromArray(new String[] {"=","!=",">",">=","<","<=","IS NULL","NOT IS NULL"}));
					info.put("type", "N");
					if (root().quickFilterLike()&&root().quickFilterLikeOnDecimal()) {
						usedOperator="LIKE";
					} else {
						usedOperator="=";
					}
				} else if (dateType) {
					info.put("operators", vectorFromArray(new String[] {"=","!=",">",">=","<","<=","IS NULL","NOT IS NULL"}));
					info.put("type", "D");
					info.put("preferredOperator","=");
					//default is =
					usedOperator="=";
				}
				// An operator cached for this connection, table and column overrides the default.
				// A cached IS NULL or NOT IS NULL falls back to =, so a null test is not
				// preselected.
				FroqCache cache=FroqCache.getInstance();
				String operatorCache=(browseState()!=null?cache.quickFilterOperatorCacheForTable(root().connection(), browseState().name(),columnName):null);
				if (operatorCache!=null) {
					if (operatorCache.equals("IS NULL")||operatorCache.equals("NOT IS NULL")) {
						operatorCache="=";
					}
					info.put("preferredOperator",operatorCache);
				} else {
					info.put("preferredOperator",usedOperator);
				}
				if (stringType||intType||dateType) {
					result.add(info);
				}
			}
		}
		//custom text (handy for query where 1=1)
		Hashtable custom=new Hashtable();
		custom.put("name", "__EMPTY__");
		custom.put("operators", vectorFromArray(new String[] {"__EMPTY__"}));
		custom.put("preferredOperator","__EMPTY__");
		custom.put("type", "CUSTOMTEXT");
		result.add(custom);
		//custom filter
		custom=new Hashtable();
		custom.put("name", "__CUSTOM_FILTER__");
		custom.put("operators", vectorFromArray(new String[] {"__CUSTOM_FILTER__"}));
		custom.put("preferredOperator","__CUSTOM_FILTER__");
		custom.put("type", "CUSTOMTEXT");
		result.add(custom);
		return result;
	}

	/**
	 * Returns the identifier unchanged when every character is a letter, digit or underscore,
	 * otherwise wrapped in the quote. Example: order_id stays, my col becomes "my col" with quote
	 * ". An empty string passes unchanged.
	 */
	public static String safeIdentifier(String identifier,String quote) {
		boolean valid=true;
		for (int i=0;i<identifier.length();i++) {
			char c=identifier.charAt(i);
			if (!(Character.isLetterOrDigit(c)||c=='_')) {
				valid=false;
			}
		}
		if (!valid) {
			return quote+identifier+quote;
		} else {
			return identifier;
		}
	}
	
	protected String safeIdentifier(String identifier) {
		return safeIdentifier(identifier,root().connection().identifierQuoteString());
	}
	
	/**
	 * "S" values become single-quoted literals with quotes doubled; "D" values are parsed with the
	 * root's timestamp format and rendered by the connection helper; any other code passes the
	 * text unchanged, as a number.
	 */
	public static String safeValue(String inputValue,String type,int connectionType,FroqRoot root) throws Exception {
		FroqConnectionMetaDataHelper helper=FroqConnectionMetaDataHelper.getInstance(connectionType);
		boolean stringType=type.equals("S");
		boolean dateType=type.equals("D");
		String value=null;
		if (stringType) {
			inputValue=inputValue.replaceAll("'", "''");
			// Carriage returns are dropped first. On Oracle a line break closes the literal and
			// joins chr(10); elsewhere it becomes a backslash and n. Example: a\r\nb gives
			// 'a'||chr(10)||'b' on Oracle.
			if (connectionType==FroqConnection.CONNECTION_TYPE_ORACLE) {
				//newlines are concatenated as chr(10)
				inputValue=inputValue.replaceAll("\r", "");
				inputValue=inputValue.replaceAll("\n", "'||chr(10)||'");
			} else {
				inputValue=inputValue.replaceAll("\r", "");
				inputValue=inputValue.replaceAll("\n", "\\\\\\n");
			}
			value="'"+inputValue+"'";
		} else if (dateType) {
			Timestamp regularValue=FroqSqlUtils.toRegularTimestamp(inputValue, root.timestampFormat(), root.timestampRoundMidnight(),connectionType);
			value=helper.timestampToFilterString(regularValue);
		} else {
			value=inputValue;
		}
		return value;
	}

	/**
	 * Builds "column operator literal", or a null test without a value. Example: NAME, "=", O'Neil
	 * gives NAME = 'O''Neil'. Any failure, such as an unparsable date, yields "".
	 */
	public String queryPartForColumnValueAndOperator(String columnName,String value,String operator) {
		try {
			String type=quickFilterColumnType(columnName);
			String query=safeIdentifier(columnName);
			String safeValue;
			if (operator.equals("IS NULL")) {
				query+=" IS NULL";
			} else if (operator.equals("NOT IS NULL")) {
				query+=" IS NOT NULL";
			} else {
				safeValue=safeValue(value, type,root().connection().connectionType(),root());
				query+=" "+operator+" "+safeValue;
			}
			return query;
		} catch (Exception theQueryPartFailed) {
			return "";
		}
	}
	
	/**
	 * Builds column=literal or column!=literal without spaces, or an is null / is not null test
	 * when the value is null. Unlike the operator variant, failure returns null after printing the
	 * stack trace.
	 */
	public String queryPartForColumnAndValue(String columnName,String inputvalue,boolean negative) {
		try {
			String type=quickFilterColumnType(columnName);
			String query=safeIdentifier(columnName);
			if (inputvalue==null) {
				if (negative) {
					query+=" is not null";
					return query;
				} else {
					query+=" is null";
					return query;
				}
			}
			query+=(negative?"!=":"=");
			String safevalue=safeValue(inputvalue, type,root().connection().connectionType(),root());
			query+=safevalue;
			return query;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return null;
		}
	}
	
	//sample SQL: select * from sys.files where type_desc in ('ROWS', 'LOG')
	public String inQueryForColumnAndValues(String columnName,Vector values,boolean negative) {
		try {
			// When the connection's helper cannot compare dates inside IN, date lists become OR
			// chains of equalities instead.
			FroqConnectionMetaDataHelper helper=FroqConnectionMetaDataHelper.getInstance(root().connection().connectionType());			
			String type=quickFilterColumnType(columnName);
			boolean stringType=type.equals("S");
			boolean dateType=type.equals("D");
			boolean shouldUseOrDateQuery=dateType&&!helper.supportsDateInQueries();
			String query="";
			// Example: two dates give col=d1\nOR col=d2, wrapped in not(...) when negative.
			if (shouldUseOrDateQuery) {
				String col=safeIdentifier(columnName);
				for (int i=0;i<values.size();i++) {
					String inputvalue=(String)values.get(i);
					if (i>0) {
						query+="\nOR ";
					}
					Timestamp regularValue=FroqSqlUtils.toRegularTimestamp(inputvalue, root().timestampFormat(), root().timestampRoundMidnight(),root().connection().connectionType());
					query+=(col+"="+helper.timestampToFilterString(regularValue));
				}
				if (negative) {
					query="not ("+query+")";
				}
				return query;
			} else {
				// Example: values A and B on a string column with negative set give NAME not in
				// ('A', 'B'); numbers go in unquoted.
				query+=safeIdentifier(columnName);
				if (negative) {
					query+=" not";
				}
				query+=" in (";
				for (int i=0;i<values.size();i++) {
					String inputvalue=(String)values.get(i);
					// Quotes are doubled before the type is examined, for every value.
					inputvalue=inputvalue.replaceAll("'", "''");
					if (i>0) {
						query+=", ";
					}
					if (stringType) {
						query+="'"+inputvalue+"'";
					} else if (dateType) {
						Timestamp regularValue=FroqSqlUtils.toRegularTimestamp(inputvalue, root().timestampFormat(), root().timestampRoundMidnight(),root().connection().connectionType());
						query+=helper.timestampToFilterString(regularValue);
					} else {
						query+=inputvalue;
					}
				}
				query+=")";
			}
			return query;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return null;
		}
	}
	
	/**
	 * Walks every counted row through getRow, which may load rows from the database; null and
	 * empty values are skipped and the first occurrence order is kept.
	 */
	public Vector uniqueLoadedColumnValuesForColumnName(String columnName) {
		Vector result=new Vector();
		for (int i=0;i<rowCount();i++) {
			Hashtable record=getRow(i+1);
			Object value=record.get(columnName);
			if (value!=null&&!value.equals("")&&!result.contains(value)) {
				result.add(value);
			}
		}
		return result;
	}

	public String selectStatement() {
		return selectStatement;
	}

	public Vector selectParameters() {
		return selectParameters;
	}

	public Vector selectParametersColumns() {
		return selectParametersColumns;
	}


	//use resultSetDescription for a more meaningful description
	public String tableName() {
		// Returns only the table name; resultSetDescription also covers statement-based
		// resultsets.
		if (browseState()!=null) {
			return browseState().name();
		} else {
			return null;
		}
	}

	public String tableDescription() {
		if (browseState()!=null) {
			// Joins the schema's string form, the browse type and the name with dashes.
			return browseState().databaseSchema()+"-"+browseState().type()+"-"+browseState().name();	
		} else {
			return null;
		}
	}
	
	public String resultSetDescription() {
		if (browseState()!=null) {
			return browseState().databaseSchema()+"-"+browseState().type()+"-"+browseState().name();	
		} else if (selectStatement!=null) {
			return ""+selectStatement;
		} else {
			return null;
		}
	}

	public int rowCount() {
		if (this.resultset!=null) {
			// Rows known so far, plus inserted minus deleted rows, plus one for a row being added.
			// Example: totalRows -1, currentLoaded 50, two inserted, one deleted, adding →
			// 1+50+2-1 = 52.
			return (this.adding?1:0)+Math.max(totalRows, currentLoaded)+insertedIndices.size()-deletedIndices.size();
		} else {
			return 0;
		}
	}
	
	public boolean hasResultSet() {
		return (this.resultset!=null);
	}
	
	public boolean hasResults() {
		return (this.hasResultSet()&&rowCount()>0);
	}

	
	public boolean fullyLoaded() {
		// Loaded when the end was seen, which sets totalRows, or when the display limit was
		// reached.
		return (totalRows>-1||currentLoaded>=root().numberOfResultSetRows());
	}
	
	public boolean allowFocusChange() {
		// canEndEditing runs first and saves any pending edit or add as a side effect, even while
		// a preload is running.
		return (canEndEditing(0)&&!preloading);
	}

	private void registerInsertedRow(Hashtable row,int index) {
		// Inserted rows get ids -1, -2, ... so they never clash with result-set positions, which
		// start at 1.
		int insertId=-1*(insertedIndices.size()+1);
		insertedIndices.add(new Integer(insertId));
		//shift rows
		for (int i=this.root().numberOfResultSetRows()+80;i>index;i--) {
			rowmap[i]=rowmap[i-1];
		}
		rowmap[index]=insertId;
		insertedRows.put(new Integer(insertId),row);
	}
	
	private void registerDeletedRow(int index) {
		//shift rows
		for (int i=index;i<this.root().numberOfResultSetRows()+80;i++) {
			rowmap[i]=rowmap[i+1];
		}
		deletedIndices.add(new Integer(index));
	}
	
	public String unsupportedColumnType() {
		return unsupportedColumnType;
	}

	public void debug() {
		System.out.println("FroqResultset debug");
		// Prints the map for display rows 0..rowCount()-1, then the first column's value for rows
		// 1..rowCount().
		System.out.print("row map 0-"+(rowCount()-1)+": ");
		for (int i=0;i<rowCount();i++) {
			System.out.print(""+rowmap[i]+", ");
		}
		System.out.println();
		Vector columnNames=columnNames();
		String column1=(String)columnNames.get(0);
		System.out.print("row value 1-"+rowCount()+": ");
		for (int i=1;i<=rowCount();i++) {
			Hashtable row=getRow(i);
			System.out.print(""+row.get(column1)+", ");
		}
		System.out.println();
	}
	
	/**
	 * Checks run in a fixed order and the first match gives the code; "UNKNOWN" when none applies.
	 * The browse-state check comes before any use of connection, so statement-based resultsets get
	 * NOSTATE.
	 */
	public String readOnlyReason() {
		boolean management=(this.browseState!=null&&this.browseState.schema().catalog()!=null&&this.browseState.schema().catalog().equals("__FROQ__MANAGEMENT__"));
		if (management) {
			return "MANAGEMENT";
		}
		if (resultset==null) {
			return "NORESULTSET";
		}
		if (browseState==null) {
			return "NOSTATE";
		}
		if (browseState.type().equals("VIEW")) {
			return "VIEW";
		}
		if (this.resultsetMetaData==null) {
			return "NOPRIMARY";
		}
		if (this.connection.connectionType()==FroqConnection.CONNECTION_TYPE_ORACLE&&!this.canUseRowId) {
			return "NOPRIMARY";
		}
		if (this.connection.connectionType()==FroqConnection.CONNECTION_TYPE_SQLITE&&!this.canUseRowIdAsPrimaryKey) {
			return "NOPRIMARY";
		}
		if (this.resultsetMetaData.primaryKeys().size()==0) {
			return "NOPRIMARY";
		}
		if (this.unsupportedColumnType!=null) {
			return "UNSUPPORTEDCOLUMNTYPE";
		}
		return "UNKNOWN";
		
	}
	
	public boolean readOnly() {
		// The conditions are short-circuited so connection is only used once a browse state
		// exists. Any column that failed to load makes the whole resultset read-only.
		return (this.browseState==null||!this.browseState.type().equals("TABLE")||
				this.resultsetMetaData==null||
				(this.connection.connectionType()==FroqConnection.CONNECTION_TYPE_ORACLE&&!this.canUseRowId&&this.resultsetMetaData.primaryKeys().size()==0)||
				(this.connection.connectionType()==FroqConnection.CONNECTION_TYPE_SQLITE&&!this.canUseRowIdAsPrimaryKey&&this.resultsetMetaData.primaryKeys().size()==0)||
				(this.connection.connectionType()!=FroqConnection.CONNECTION_TYPE_ORACLE&&this.connection.connectionType()!=FroqConnection.CONNECTION_TYPE_SQLITE&&this.resultsetMetaData.primaryKeys().size()==0)||
				this.unsupportedColumnType!=null);
	}
	
	
	/**
	 * Used in forward-only mode: reads rows in order up to the display limit and caches each under
	 * both its plain and its "Full_" key, since values are read with loadForEdit true.
	 */
	private void loadWholeResultSetAtOnce() {
		int counter=0;
		try {
			// next() is called before the limit test, so when the limit is reached the cursor has
			// moved one row past the last cached row.
			for (;(resultset.next()&&counter<root().numberOfResultSetRows());counter++) {
				int actualId=counter+1;
				Hashtable result=new Hashtable(10);
				//add column info
				Vector columnInfo=resultsetMetaData.columns();
				for (int iColumn=0;iColumn<columnInfo.size();iColumn++) {
					Hashtable column=(Hashtable)columnInfo.get(iColumn);
					String columnName=(String)column.get("name");
					String uniqueColumnName=(String)column.get("uniqueColumnName");
					int type=((Integer)column.get("type")).intValue();
					String typeName=(String)column.get("typeName");
					if (typeName==null) {
						typeName="unknown";
					}
					//map an unknown type (0) by its type name
					if (type==0&&connection.connectionType()==FroqConnection.CONNECTION_TYPE_SQLITE) {
						if (typeName.equalsIgnoreCase("VARCHAR")) {
							type=java.sql.Types.VARCHAR;
						} else if (typeName.equalsIgnoreCase("TEXT")) {
							type=java.sql.Types.VARCHAR;
						} else if (typeName.equalsIgnoreCase("INTEGER")) {
							type=java.sql.Types.INTEGER;
						} else if (typeName.equalsIgnoreCase("BLOB")) {
							type=java.sql.Types.BLOB;
						} else if (typeName.equalsIgnoreCase("TIMESTAMP")) {
							type=java.sql.Types.TIMESTAMP;
						} else {
							type=java.sql.Types.VARCHAR;
						}
					}
					try {
						Object value=FroqSqlUtils.getColumnValueForType(resultset, iColumn+1, type,typeName,true,root());
						// Long text gets a display copy under name_shortval: more than 64
						// characters are cut to 61 plus "...", so a 100-character value shows as
						// 64 characters.
						if (value!=null&&value instanceof CharacterWrapper) {
							String val=((CharacterWrapper)value).stringValue();
							if (val!=null&&val.length()>64) {
								val=val.substring(0,61)+"...";
							}
							if (val!=null) {
								result.put(uniqueColumnName+"_shortval", val);
							}
						} else if (value!=null&&value instanceof String) {
							String val=(String)value;
							if (val.length()>64) {
								val=val.substring(0,61)+"...";
							}
							result.put(uniqueColumnName+"_shortval", val);
						}
						// Null values are left out of the row, so a missing key means SQL NULL.
						if (value!=null) {
							result.put(uniqueColumnName,value);
						}
					} catch (Exception e) {
						e.printStackTrace(System.out);
						unsupportedColumnType=(columnName+":"+typeName+",("+type+")");
					}
				}
				if (canUseRowId||canUseRowIdAsPrimaryKey) {
					result.put("___ROWID___", resultset.getObject("___ROWID___"));
				}
				cachedRows.put(new Integer(actualId), result);
				cachedRows.put("Full_"+new Integer(actualId), result);
			}
			// totalRows and currentLoaded become equal, so fullyLoaded() is true and later
			// preloads return at once.
			totalRows=counter;
			currentLoaded=counter;
			if (unsupportedColumnType!=null) {
				System.out.println("unsupportedColumnType:"+unsupportedColumnType);
			}
			root().registerSuccess();
		} catch (Exception e) {
			root().registerFailure(e);
		}
	}
	
	/**
	 * Extends the number of known rows by one batch and caches the new rows. Forward-only cursors
	 * load everything at once instead; later calls return early once the end or the display limit
	 * is reached.
	 */
	public void preload() {
        preloading=true;
        FroqActivityController.getInstance().setState(root(), FroqActivityState.LOADING_RESULTSET);
        try {
            // The forward-only path runs only while the end is unknown, and starts with an
            // identity map so display row n reads result row n.
            if (totalRows==-1&&resultset!=null&&root().forwardCursorsOnly()) {
            	int preutilize=this.root().numberOfResultSetRows()+80;
            	for (int i=0;i<preutilize;i++) {
            		rowmap[i]=i;
            	}
                loadWholeResultSetAtOnce();
                preloading=false;
                return;
            }
            if (resultset==null) {
                //completely empty resultset
                preloading=false;
                return;
            }
                    // Remembered so that only rows counted by this call are fetched below.
                    int rowsBeforePreload=rowCount();
                    if (totalRows>-1){
                            preloading=false;
                            return;
                    }
                    if (currentLoaded>=root().numberOfResultSetRows()) {
                            preloading=false;
                            return;
                    }
                    // The identity map is built only on the first batch; later inserts and deletes
                    // shift it and must not be overwritten.
                    if (currentLoaded==0) {
                        int preutilize=this.root().numberOfResultSetRows()+80;
                        for (int i=0;i<preutilize;i++) {
                	        rowmap[i]=i;
                        }
                            // absolute() returns false past the end; last() then getRow() gives
                            // the real count. Example: 30 rows and a larger first batch give
                            // totalRows 30. An empty result gives 0.
                            if (!resultset.absolute(FroqConstants.PRELOAD_INIT_ROWS)) {
                                    resultset.last();
                                    totalRows=resultset.getRow();
                            } else {
                                    currentLoaded=FroqConstants.PRELOAD_INIT_ROWS;
                            }
                    } else {
	                            // Later batches advance by PRELOAD_ROWS from the current count in
	                            // the same way.
	                            if (!resultset.absolute(currentLoaded+FroqConstants.PRELOAD_ROWS)) {
    	                                resultset.last();
        	                            totalRows=resultset.getRow();
            	                } else {
                	                    currentLoaded+=FroqConstants.PRELOAD_ROWS;
                    	        }
                    }
                int rowsAfterPreload=rowCount();
                // Fetches each newly counted row through getRowInternal so it lands in the cache;
                // the i>0 guard avoids the Error thrown for rows below 1.
                for (int i=rowsBeforePreload+1;i<=rowsAfterPreload;i++) {
                	if (i>0) {
                        getRowInternal(i);
                    }
                }
                root().registerSuccess();
        } catch (Exception e) {
                root().registerFailure(e);
        }
        // Cleared after failures too, so cleanup does not wait forever.
        preloading=false;
	}
	
	//during inserts etc, 'real' row-number differ from logical row-number
	public Hashtable getRow(int rowId) {
		Hashtable row;
		if (adding) {
			if (rowId==addingOn) {
				row=currentEditingRow;
			} else if (rowId<addingOn) {
				row=getRowInternal(rowId);
			} else {
				row=getRowInternal(rowId-1);
			}
		} else if (editing&&rowId==editingOn) {
			row=currentEditingRow;
		} else {
			row=getRowInternal(rowId);
		}
		return row;
	}
	
	//rowid is the line-number in the panel (1 is the first row)
	protected Hashtable getRowInternal(int rowId) {
		return getRowInternal(rowId, false);
	}
	
	//rowid is the line-number in the panel (1 is the first row)
	protected Hashtable getRowInternal(int rowId,boolean loadForEdit) {
		if (rowId<1) {
			// An Error rather than an Exception, so the catch blocks that take Exception do not
			// hide a call with row 0.
			throw new Error("Internal Error, requested row 0");
		}
		//map rowId to actual row
		int actualId=rowmap[rowId];
		Hashtable previouslyEdited=(Hashtable)editedRows.get(new Integer(actualId));
		if (previouslyEdited!=null) {
			return previouslyEdited;
		}
		Hashtable previouslyInserted=(Hashtable)insertedRows.get(new Integer(actualId));
		if (previouslyInserted!=null) {
			return previouslyInserted;
		}
		Hashtable cachedResult=(Hashtable)cachedRows.get(new Integer(actualId));
		if (cachedResult!=null&&!loadForEdit) {
			return cachedResult;
		}
		Hashtable fullCachedResult=(Hashtable)cachedRows.get("Full_"+new Integer(actualId));
		if (fullCachedResult!=null&&loadForEdit) {
			return fullCachedResult;
		}
		// Display rows past the limit or past the known end yield null.
		if (rowId>root().numberOfResultSetRows()) {
			return null;
		}
		if (fullyLoaded()&&rowId>rowCount()) {
			return null;
		}
		Hashtable result=new Hashtable(10);
		try {
			// Moves the scrollable cursor straight to the result-set row; a position that does not
			// exist is logged and gives null.
			if (!resultset.absolute(actualId)) {
					System.out.println("Can't load actual row "+actualId);
					return null;
			}
			//add column info
			Vector columnInfo=resultsetMetaData.columns();
			for (int iColumn=0;iColumn<columnInfo.size();iColumn++) {
				Hashtable column=(Hashtable)columnInfo.get(iColumn);
				String columnName=(String)column.get("name");
				String uniqueColumnName=(String)column.get("uniqueColumnName");
				int type=((Integer)column.get("type")).intValue();
				String typeName=(String)column.get("typeName");
				try {
					Object value=FroqSqlUtils.getColumnValueForType(resultset, iColumn+1, type,typeName,loadForEdit,root());
					if (value!=null&&value instanceof CharacterWrapper) {
						String val=((CharacterWrapper)value).stringValue();
						if (val!=null&&val.length()>64) {
							val=val.substring(0,61)+"...";
						}
						if (val!=null) {
							result.put(uniqueColumnName+"_shortval", val);
						}
					} else if (value!=null&&value instanceof String) {
						String val=(String)value;
						if (val.length()>64) {
							val=val.substring(0,61)+"...";
						}
						result.put(uniqueColumnName+"_shortval", val);
					}
					if (value!=null) {
						result.put(uniqueColumnName,value);
					}
				} catch (Exception e) {
					unsupportedColumnType=(columnName+":"+typeName+",("+type+")");
					e.printStackTrace(System.out);
				}
			}
			// Index-organized tables have no usable rowid, so it is read only for other tables.
			if (!resultsetMetaData.indexOrganizedTable()&&(canUseRowId||canUseRowIdAsPrimaryKey)) {
				result.put("___ROWID___", resultset.getObject("___ROWID___"));
			}
			cachedRows.put(new Integer(actualId), result);
			// Once the cache is over the threshold, every plain Integer entry is dropped, the row
			// just stored included; "Full_" entries stay. The row is still returned to the caller.
			if (cachedRows.size()>FroqConstants.MAX_CACHE_THRESHOLD) {
				//remove non-full cache-rows
				Enumeration allCacheKeys=cachedRows.keys();
				while (allCacheKeys.hasMoreElements()) {
					Object key=allCacheKeys.nextElement();
					if (key instanceof Integer) {
						cachedRows.remove(key);
					}
				}
				System.gc();				
			}
			if (loadForEdit) {
				cachedRows.put("Full_"+new Integer(actualId), result);	
			}
			root().registerSuccess();
			return result;
		} catch (Exception e) {
			// Both the display row and the mapped row are logged before the failure is reported
			// and null returned.
			System.out.println("rowId:"+rowId+",actualId:"+actualId);
			root().registerFailure(e);
			return null;
		}
	}

	
	/**
	 * Returns true when there is nothing to save: no edit, a read-only set or an unchanged row.
	 * Otherwise writes the changed columns back and returns false on failure with editing still
	 * set, so the caller can retry or cancel.
	 */
	private boolean endEdit() {
		if (!editing) {
			return true;
		}
		if (readOnly()) {
			//nothing can be saved for a readonly resultset
			editing=false;
			return true;
		}
		//don't do anything if same
		if (rowBeforeEditing.equals(currentEditingRow)) {
			editing=false;
			return true;
		}
		// Paired with endSaveExecution in the outer finally, so it ends on every path.
		connection.prepareSaveExecution();
		try {
			ResultSet resultset=null;
			PreparedStatement statement=null;
			Vector columnInfo=resultsetMetaData.columns();
			try {
				FroqActivityController.getInstance().setState(root(), FroqActivityState.UPDATING_DATABASE);
				// Forward-only connections and index-organized tables get a plain UPDATE; all
				// others change the row through an updatable cursor.
				if (root().forwardCursorsOnly()||resultsetMetaData.indexOrganizedTable()) {
					String query="UPDATE ";
					String catalogPrefix=(this.browseState.databaseSchema().hasCatalog()?connection.identifierQuoteString()+this.browseState.databaseSchema().catalog()+connection.identifierQuoteString()+connection.catalogSeparator():"");
					String schemaPrefix=(this.browseState.databaseSchema().hasSchema()?connection.identifierQuoteString()+this.browseState.databaseSchema().schema()+connection.identifierQuoteString()+connection.schemaSeparator():"");
					query+=catalogPrefix+schemaPrefix+connection.identifierQuoteString()+ browseState.name()+connection.identifierQuoteString();
					boolean hadAnUpdatedColumn=false;
					for (int i=0;i<columnInfo.size();i++) {
						Hashtable column=(Hashtable)columnInfo.get(i);
						String columnName=(String)column.get("name");
						Object oldValue=this.rowBeforeEditing.get(columnName);
						Object newValue=this.currentEditingRow.get(columnName);
						// Null-aware inequality: null to "x" counts as changed, null to null does
						// not.
						boolean valueUpdated=(oldValue==null&&newValue!=null)||(oldValue!=null&&newValue==null)||(oldValue!=null&&newValue!=null&&!oldValue.equals(newValue));
						if (valueUpdated) {
							if (hadAnUpdatedColumn) {
								query+=", ";
							} else {
								// Only changed columns are set. Example: NAME and CITY changed
								// gives UPDATE "T" SET "NAME"= ? , "CITY"= ?  WHERE "ID"=?
								query+=" SET ";
							}
							query+=connection.identifierQuoteString()+columnName+connection.identifierQuoteString()+"= ? ";
							hadAnUpdatedColumn=true;
						}
					}
					Vector primaryKeys=resultsetMetaData.primaryKeys();
					// The rowid key is matched through _ROWID_, bound to the ___ROWID___ value
					// read before editing.
					if (this.canUseRowIdAsPrimaryKey) {
							query+=" WHERE _ROWID_=?";
					} else {
						if (primaryKeys==null||primaryKeys.size()==0) {
							throw new Exception("Editing process requires primary keys");
						}
						for (int i=0;i<primaryKeys.size();i++) {
							query+=(i==0?" WHERE ":" AND ");
							query+=connection.identifierQuoteString()+primaryKeys.get(i)+connection.identifierQuoteString();
							query+="=?";
						}
					}
					// Counts only the changed columns, in the same order as in the SET list, so
					// the key placeholders start right after them.
					int preparedColumnI=0;
					Connection conn=connection.connection();
					statement=conn.prepareStatement(query);
					for (int i=0;i<columnInfo.size();i++) {
						Hashtable column=(Hashtable)columnInfo.get(i);
						String columnName=(String)column.get("name");
						int type=(new Integer(""+column.get("type"))).intValue();
						String typeName=(String)column.get("typeName");
						Object value=currentEditingRow.get(columnName);
						Object oldValue=this.rowBeforeEditing.get(columnName);
						Object newValue=this.currentEditingRow.get(columnName);
						boolean valueUpdated=(oldValue==null&&newValue!=null)||(oldValue!=null&&newValue==null)||(oldValue!=null&&newValue!=null&&!oldValue.equals(newValue));
						if (valueUpdated) {
							FroqSqlUtils.prepareColumnValueForType(conn, statement, preparedColumnI+1, type, typeName, value,root());
							preparedColumnI++;
						}
					}
					if (this.canUseRowIdAsPrimaryKey) {
						statement.setObject(preparedColumnI+1, this.rowBeforeEditing.get("___ROWID___"));
					} else {
						for (int i=0;i<primaryKeys.size();i++) {
							Hashtable column=null;
							for (int j=0;j<columnInfo.size();j++) {
								Hashtable columnI=(Hashtable)columnInfo.get(j);
								String columnName=(String)columnI.get("name");
								if (columnName.equals(primaryKeys.get(i))) {
									column=columnI;
									break;
								}
							}
							if (column==null) {
									throw new Exception("Couldn't find primary key "+primaryKeys.get(i));
							}
							int type=(new Integer(""+column.get("type"))).intValue();
							String typeName=(String)column.get("typeName");
							// Key values come from the row before editing, so a changed key column
							// still finds the stored row. Example: two changed columns and one key
							// bind the key at 3.
							FroqSqlUtils.prepareColumnValueForType(conn, statement, preparedColumnI+i+1, type, typeName, rowBeforeEditing.get(primaryKeys.get(i)),root());
						}
					}
					statement.execute();
					if (this.connection.supportsTransactions()) {
						// setDirty runs only when the connection supports transactions.
						connection.setDirty();
					}
					// The edited row is stored under its mapped id so getRowInternal returns it
					// instead of the stale cached one.
					editedRows.put(new Integer(rowmap[editingOn]), this.currentEditingRow);
					editedRows.put("Full-"+new Integer(rowmap[editingOn]), this.currentEditingRow);
					editing=false;
					root().registerSuccess();
					return true;
				} else {
					// Selects exactly the edited row through an updatable cursor and changes it in
					// place.
					String query="SELECT ";
					String catalogPrefix=(this.browseState.databaseSchema().hasCatalog()?connection.identifierQuoteString()+this.browseState.databaseSchema().catalog()+connection.identifierQuoteString()+connection.catalogSeparator():"");
					String schemaPrefix=(this.browseState.databaseSchema().hasSchema()?connection.identifierQuoteString()+this.browseState.databaseSchema().schema()+connection.identifierQuoteString()+connection.schemaSeparator():"");
					query+=catalogPrefix+schemaPrefix+connection.identifierQuoteString()+ browseState.name()+connection.identifierQuoteString();
					query+=".*";
					query+=" FROM "+catalogPrefix+schemaPrefix+connection.identifierQuoteString()+ browseState.name()+connection.identifierQuoteString();
					if (!this.canUseRowId&&!this.canUseRowIdAsPrimaryKey) {
						Vector primaryKeys=resultsetMetaData.primaryKeys();
						if (primaryKeys==null||primaryKeys.size()==0) {
								throw new Exception("Editing process requires primary keys");
						}
						for (int i=0;i<primaryKeys.size();i++) {
								query+=(i==0?" WHERE ":" AND ");
								query+=connection.identifierQuoteString()+primaryKeys.get(i)+connection.identifierQuoteString();
								query+="=?";
						}
					} else {
							// The ROWID match is used when either rowid flag is set.
							query+=" WHERE ROWID=?";
					}
					Connection conn=connection.connection();
					statement=conn.prepareStatement(query,ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
					if (!this.canUseRowId&&!this.canUseRowIdAsPrimaryKey) {
							Vector primaryKeys=resultsetMetaData.primaryKeys();
							for (int i=0;i<primaryKeys.size();i++) {
									Hashtable column=null;
									for (int j=0;j<columnInfo.size();j++) {
											Hashtable columnI=(Hashtable)columnInfo.get(j);
											String columnName=(String)columnI.get("name");
											if (columnName.equals(primaryKeys.get(i))) {
													column=columnI;
													break;
											}
									}
									if (column==null) {
											throw new Exception("Couldn't find primary key "+primaryKeys.get(i));
									}
									int type=(new Integer(""+column.get("type"))).intValue();
									String typeName=(String)column.get("typeName");
									FroqSqlUtils.prepareColumnValueForType(conn, statement, i+1, type, typeName, this.rowBeforeEditing.get(primaryKeys.get(i)),root());
							}
					} else {
							statement.setObject(1, this.rowBeforeEditing.get("___ROWID___"));
					}
					resultset=statement.executeQuery();
					// A row that can no longer be found raises an exception, so the save reports
					// failure.
					if (!resultset.next()) {
							throw new Exception("Couldn't find editing row in resultset");
					}
					for (int i=0;i<columnInfo.size();i++) {
						Hashtable column=(Hashtable)columnInfo.get(i);
						String columnName=(String)column.get("name");
						int type=(new Integer(""+column.get("type"))).intValue();
						String typeName=(String)column.get("typeName");
						Object oldValue=this.rowBeforeEditing.get(columnName);
						Object newValue=this.currentEditingRow.get(columnName);
						boolean valueUpdated=(oldValue==null&&newValue!=null)||(oldValue!=null&&newValue==null)||(oldValue!=null&&newValue!=null&&!oldValue.equals(newValue));
						if (valueUpdated) {
							Object value=currentEditingRow.get(columnName);
							// Columns are set by position i+1, which relies on table.* returning
							// the columns in metadata order.
							FroqSqlUtils.setColumnValueForType(conn, resultset, i+1, type, typeName, value,root());
						}
					}
					resultset.updateRow();
					if (this.connection.supportsTransactions()) {
						connection.setDirty();
					}
					editedRows.put(new Integer(rowmap[editingOn]), this.currentEditingRow);
					editedRows.put("Full-"+new Integer(rowmap[editingOn]), this.currentEditingRow);
					editing=false;
					root().registerSuccess();
					return true;
				}
			} catch (Exception e) {
				root().registerFailure(e);
				return false;
			} finally {
				// These locals shadow the fields of the same names, so only the save statement and
				// its cursor are closed here, not the browse cursor.
				if (statement!=null) {
					statement.close();
				}
				if (resultset!=null) {
					resultset.close();
				}
			}
		} catch (Exception e) {
			root().registerFailure(e);
			return false;
		} finally {
			connection.endSaveExecution();
		}
	}

	public boolean addRow(int rowId) {
		// A pending edit or add is saved first; if that save fails, no new row is started.
		if ((adding||editing)&&!canEndEditing(rowId)) {
			return false;
		}
		if (this.resultset!=null&&!adding) {
			startAdd(rowId);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The display row being edited or added, -1 when idle.
	 */
	public int editingOnRow() {
		if (editing) {
			return editingOn;
		} else if (adding) {
			return addingOn;
		} else {
			return -1;
		}
	}
	
	public boolean hasADirtyEdit() {
		//when not saved, must always be assumed dirty
		if (adding) {
			// A row being added has never been saved, so it counts as dirty even with no values
			// entered.
			return true;
		} else {
			if (editing&&currentEditingRow!=null&&!rowBeforeEditing.equals(currentEditingRow)) {
				return true;
			}
		}
		return false;
	}
	
	private void startEdit(int rowId) {
		editingOn=rowId;
		// Loads the full row and clones it twice: rowBeforeEditing keeps the original for
		// comparison and key values, currentEditingRow takes the changes. Hashtable.clone copies
		// the table, not the values in it.
		rowBeforeEditing=(Hashtable)getRowInternal(editingOn,true).clone();
		this.currentEditingRow=(Hashtable)this.rowBeforeEditing.clone();
		editing=true;
	}

	
	/**
	 * Does nothing on a read-only set. Row 0 is treated as 1, since display rows start at 1.
	 */
	private void startAdd(int rowId) {
		if (this.readOnly()) {
			//do nothing
			return;
		}
		adding=true;
		addingOn=rowId;
		if (addingOn==0) {
			addingOn=1;
		}
		this.currentEditingRow=new Hashtable();
		Vector columnInfo=resultsetMetaData.columns();
		for (int i=0;i<columnInfo.size();i++) {
			Hashtable column=(Hashtable)columnInfo.get(i);
			String columnName=(String)column.get("name");
			int type=(new Integer(""+column.get("type"))).intValue();
			String typeName=(String)column.get("typeName");
			//character LOBs are edited through a CharacterWrapper
			if (type==Types.CLOB) {
				this.currentEditingRow.put(columnName, new CharacterWrapper((String)null));
			} else if (typeName!=null&&typeName.equalsIgnoreCase("NCLOB")) {
				this.currentEditingRow.put(columnName, new CharacterWrapper((String)null));
			}
		}
		//fill with default values
		fillWithColumnDefaults(this.currentEditingRow);
	}
	
	/**
	 * Writes the row being added with an INSERT and records its new identity: a ROWID from a
	 * returning clause or a lookup, or generated keys. On success the row enters the display map;
	 * on failure adding stays set.
	 */
	private boolean endAdd() {
		connection.prepareSaveExecution();
		try {
			FroqActivityController.getInstance().setState(root(), FroqActivityState.UPDATING_DATABASE);
			Connection conn=connection.connection();
			Vector columnInfo=resultsetMetaData.columns();
			for (int i=0;i<columnInfo.size();i++) {
				Hashtable column=(Hashtable)columnInfo.get(i);
				String columnName=(String)column.get("name");
				Object value=this.currentEditingRow.get(columnName);
				// Sequence placeholders are swapped for real values before the INSERT is built, so
				// both the statement and the displayed row see them.
				if (value instanceof FroqSequenceWrapper) {
					value=FroqSqlUtils.getSequenceValue(connection,(FroqSequenceWrapper)value);
					//put in editing/cur row so that value is shown
					this.currentEditingRow.put(columnName, value);
				}
			}
			PreparedStatement prep=null;
			PreparedStatement statement=null;
			//columns without a value are left out when generated keys are supported
			boolean skipEmptyValues=connection.supportsGetGeneratedKeys();
			int numberOfFilledColumns=0;
			if (!skipEmptyValues) {
				numberOfFilledColumns=columnInfo.size();
			}
			try {
				String catalogPrefix=(this.browseState.databaseSchema().hasCatalog()?connection.identifierQuoteString()+this.browseState.databaseSchema().catalog()+connection.identifierQuoteString()+connection.catalogSeparator():"");
				String schemaPrefix=(this.browseState.databaseSchema().hasSchema()?connection.identifierQuoteString()+this.browseState.databaseSchema().schema()+connection.identifierQuoteString()+connection.schemaSeparator():"");
				String query="INSERT INTO ";
				query+=catalogPrefix+schemaPrefix+connection.identifierQuoteString()+ browseState.name()+connection.identifierQuoteString();
				query+=" (";
				boolean hadValue=false;
				for (int i=0;i<columnInfo.size();i++) {
					Hashtable column=(Hashtable)columnInfo.get(i);
					String columnName=(String)column.get("name");
					Object value=this.currentEditingRow.get(columnName);
					// Same condition as the placeholder and binding loops, which keeps column
					// names, placeholders and values aligned. Example: 5 columns with 3 values and
					// key support → 3 columns, 3 placeholders, numberOfFilledColumns 3.
					if (value!=null||!skipEmptyValues) {
						if (hadValue) {
							query+=", ";
						}
						query+=connection.identifierQuoteString()+columnName+connection.identifierQuoteString();
						hadValue=true;
						if (skipEmptyValues) {
							numberOfFilledColumns++;
						}
					}
				}
				query+=") VALUES (";
				hadValue=false;
				for (int i=0;i<columnInfo.size();i++) {
					Hashtable column=(Hashtable)columnInfo.get(i);
					String columnName=(String)column.get("name");
					Object value=this.currentEditingRow.get(columnName);
					if (value!=null||!skipEmptyValues) {
						if (hadValue) {
							query+=", ";
						}
						query+="?";
						hadValue=true;
					}
				}
				query+=")";
				// Reached only when empty values are skipped and every column is null.
				if (!hadValue) {
					throw new Exception("Can't add an empty row");
				}
				//only needed for SQL-SERVER at this time
				if (skipEmptyValues&&connection.connectionType()==FroqConnection.CONNECTION_TYPE_SQLSERVER&&this.resultsetMetaData.identityColumns()!=null&&this.resultsetMetaData.identityColumns().size()>0) {
					String firstIdentityColumn=(String)this.resultsetMetaData.identityColumns().get(0);
					//User must have provided a value for the identity column
					if (this.currentEditingRow.get(firstIdentityColumn)!=null) {
						query="SET IDENTITY_INSERT "+catalogPrefix+schemaPrefix+connection.identifierQuoteString()+ browseState.name()+connection.identifierQuoteString()+" ON "+query;
					}
				}
				//first try (option for ROWID doesn't work on index-organized tables).
				boolean usesCallableStatement=false;
				// On Oracle tables that are not index-organized the INSERT runs in a block that
				// returns the new ROWID through an extra out parameter.
				if (this.canUseRowId&&!this.canUseRowIdAsPrimaryKey&&!this.resultsetMetaData.indexOrganizedTable()) {
					statement=conn.prepareCall("begin "+query+" returning ROWID into ?; end;");
					usesCallableStatement=true;
				} else if (connection.supportsGetGeneratedKeys()&&connection.connectionType()!=FroqConnection.CONNECTION_TYPE_SQLITE&&connection.connectionType()!=FroqConnection.CONNECTION_TYPE_ORACLE) {
					// Generated keys are requested except on SQLite and Oracle.
					statement=conn.prepareStatement(query,Statement.RETURN_GENERATED_KEYS);
				} else {
					statement=conn.prepareStatement(query);
				}
				int valueNo=1;
				for (int i=0;i<columnInfo.size();i++) {
					Hashtable column=(Hashtable)columnInfo.get(i);
					String columnName=(String)column.get("name");
					int type=(new Integer(""+column.get("type"))).intValue();
					String typeName=(String)column.get("typeName");
					Object value=this.currentEditingRow.get(columnName);
					if (value!=null||!skipEmptyValues) {
						FroqSqlUtils.prepareColumnValueForType(conn, statement, valueNo++, type, typeName, value,root());
					}
				}
				if (usesCallableStatement) {
					//register rowid parameter
					((CallableStatement)statement).registerOutParameter(numberOfFilledColumns+1, java.sql.Types.ROWID);
				}
				try {					
					statement.executeUpdate();
				} catch (Exception e) {
					//Oracle ORA-06553: PLS-320: the declaration of the type of this expression is incomplete or malformed collection name
					if ((""+e.toString()).indexOf("ORA-06553: PLS-320:")>-1) {
						if (this.resultsetMetaData.primaryKeys()!=null&&this.resultsetMetaData.primaryKeys().size()>0) {
							//retry without the returning clause and look up the ROWID by primary key
							usesCallableStatement=false;
							System.out.println("Retrying insert, resultset most likely had a reserved-word column-name.");
							prep=conn.prepareStatement(query);
							valueNo=1;
							for (int i=0;i<columnInfo.size();i++) {
								Hashtable column=(Hashtable)columnInfo.get(i);
								String columnName=(String)column.get("name");
								int type=(new Integer(""+column.get("type"))).intValue();
								String typeName=(String)column.get("typeName");
								Object value=this.currentEditingRow.get(columnName);
								if (value!=null||!skipEmptyValues) {
									FroqSqlUtils.prepareColumnValueForType(conn, prep, valueNo++, type, typeName, value,root());
								}
							}
							int updated=prep.executeUpdate();
							if (updated!=1) {
								throw new Exception("Internal error, didn't inserted exactly 1 row. ("+updated+")");
							}
							//find rowid
							query="select ROWID from "+catalogPrefix+schemaPrefix+connection.identifierQuoteString()+ browseState.name()+connection.identifierQuoteString()+" where ";
							//create concatenated primary-key clause
							for (int i=0;i<resultsetMetaData.primaryKeys().size();i++) {
								String keyName=(String)this.resultsetMetaData.primaryKeys().get(i);
								//get correct columninfo (typenames)
								for (int j=0;j<columnInfo.size();j++) {
									Hashtable column=(Hashtable)columnInfo.get(j);
									String columnName=(String)column.get("name");
									//column-names are compared case insensitive
									if (columnName.equalsIgnoreCase(keyName)) {
										if (i>0) {
											query+=" AND ";
										}
										query+=" "+keyName+"=?";
									}
								}
							}
							prep.close();
							prep=conn.prepareStatement(query);
							//set primary key-data
							for (int i=0;i<resultsetMetaData.primaryKeys().size();i++) {
								String keyName=(String)this.resultsetMetaData.primaryKeys().get(i);
								//get correct columninfo (typenames)
								for (int j=0;j<columnInfo.size();j++) {
									Hashtable column=(Hashtable)columnInfo.get(j);
									String columnName=(String)column.get("name");
									//column-names are compared case insensitive
									if (columnName.equalsIgnoreCase(keyName)) {
										int type=(new Integer(""+column.get("type"))).intValue();
										String typeName=(String)column.get("typeName");
										Object value=this.currentEditingRow.get(columnName);
										FroqSqlUtils.prepareColumnValueForType(conn, prep, i+1, type, typeName, value,root());
									}
								}
							}
							ResultSet resultset=prep.executeQuery();
							if (!resultset.next()) {
								throw new Exception("Internal error, couldn't find just added new row.");
							}
							// The first match gives the ROWID; a second match means the key is not
							// unique and the insert is reported as failed.
							currentEditingRow.put("___ROWID___", resultset.getObject(1));
							if (resultset.next()) {
								throw new Exception("Internal error, found more than 1 result for new primary key");
							}
							//close reusable prepared statement
							prep.close();		
						} else {
							throw new Exception("Internal error, can't insert into tables with reserved-word column names and without primary keys.");
						}
					} else {
						throw e;
					}
				}
				if (usesCallableStatement) {
					// The block's out parameter holds the ROWID of the inserted row.
					currentEditingRow.put("___ROWID___", ((CallableStatement)statement).getObject(numberOfFilledColumns+1));
				}
				try {
					if (connection.supportsGetGeneratedKeys()) {
						//list of columns that are auto-generated
						Vector autoGeneratedColumns=new Vector();// filled with strings
						// Auto-increment columns, in metadata order, are matched by position to
						// the columns of the generated-key result. Example: one auto column ID and
						// a key of 42 store ID="42" as a string.
						for (int i=0;i<columnInfo.size();i++) {
							Hashtable col=(Hashtable)columnInfo.get(i);
							String name=(String)col.get("name");
							Boolean isAutoIncrement=(Boolean)col.get("isAutoIncrement");
							if (isAutoIncrement!=null&&isAutoIncrement) {
								autoGeneratedColumns.add(name);
							}	
						}
						ResultSet generatedKeys=statement.getGeneratedKeys();
						while (generatedKeys.next()) {
							int c=generatedKeys.getMetaData().getColumnCount();
							for (int i=1;i<=c;i++) {
								String rsmdColumnName=generatedKeys.getMetaData().getColumnName(1);
								String columnName=(autoGeneratedColumns.size()>=i?(String)autoGeneratedColumns.get(i-1):null);
								String value=generatedKeys.getString(i);
								//can be null when only a ROWID is generated
								if (columnName!=null) {
									currentEditingRow.put(columnName, value);
								}
								// SQLite reports its key as last_insert_rowid(); it becomes
								// ___ROWID___, and ROWID too when that has no value yet.
								if (rsmdColumnName!=null&&rsmdColumnName.equals("last_insert_rowid()")) {
									currentEditingRow.put("___ROWID___", value);
									//don't put ROWID, if there aren't any auto-generated columns and already contains a value
									if (!autoGeneratedColumns.contains("ROWID")&&currentEditingRow.get("ROWID")==null) {
										currentEditingRow.put("ROWID", value);	
									}
								}
							}
						}
						//close generated keys
						try {
							generatedKeys.close();
						} catch (Exception e) {
							//ignore
						}
					}
				} catch (Exception e) {
					//not printed for Oracle
					if (connection.connectionType()!=FroqConnection.CONNECTION_TYPE_ORACLE) {
						e.printStackTrace(System.out);
					}
				}
				if (this.connection.supportsTransactions()) {
					connection.setDirty();
				}
				root().registerSuccess();
			} catch (Exception e) {
				e.printStackTrace(System.out);
				root().registerFailure(e);
				return false;
			} finally {
				if (statement!=null) {
					statement.close();
				}
				if (prep!=null) {
					prep.close();
				}
			}
			// Runs only after a successful insert; the row gets a negative id at its display
			// position.
			adding=false;
			//cache new row
			registerInsertedRow(currentEditingRow, addingOn);
			return true;
		} catch (Exception e) {
			root().registerFailure(e);
			return false;
		} finally {
			connection.endSaveExecution();
		}
	}

	/**
	 * Rows read for display carry null blob wrappers, so the full row is loaded to get the bytes
	 * unless an edit is in progress. Failures go to the root's failure handler.
	 */
	public void downloadBlobForColumnOnRowTo(String columnName,int rowId,String fileName) {
		try {
			Hashtable row=getRow(rowId);
			BinaryWrapper bw=(BinaryWrapper)row.get(columnName);
			if (bw!=null&&bw.isNull()&&!editing()) {
				//rows are read for display without their blob contents
				bw=(BinaryWrapper)getRowInternal(rowId,true).get(columnName);
			}
			FileOutputStream fos=new FileOutputStream(fileName);
			fos.write(bw.data);
			fos.close();
			root().registerSuccess();
		} catch (Exception e) {
			root().registerFailure(e);
		}
	}

	public void uploadBlobForColumnOnRowFrom(String columnName,int rowId,String fileName) {
		try {
			// The file's bytes go into the editing row, so an edit or add must already be in
			// progress.
			BinaryWrapper bw=new BinaryWrapper(new FileInputStream(fileName));
			setValueForColumnOnRow(columnName, rowId, bw);
			root().registerSuccess();
		} catch (Exception e) {
			root().registerFailure(e);
		}
	}
	
	public void clearBlobForColumnOnRow(String columnName,int rowId) {
		try {
			// A wrapper with null data sets the blob to empty in the editing row.
			BinaryWrapper bw=new BinaryWrapper(null);
			setValueForColumnOnRow(columnName, rowId, bw);
			root().registerSuccess();
		} catch (Exception e) {
			root().registerFailure(e);
		}
	}
	
	/**
	 * rowId is not used: the value goes into currentEditingRow, the row being edited or added.
	 * Nothing happens on a read-only set or when no edit has started.
	 */
	public void setValueForColumnOnRow(String columnName,int rowId,Object value) {
		if (readOnly()||this.currentEditingRow==null) {
			return;
		}
		// Equal values, or null to null, change nothing.
		boolean nochange=(currentEditingRow.get(columnName)==null&&value==null)||(currentEditingRow.get(columnName)!=null&&value!=null&&currentEditingRow.get(columnName).equals(value));
		if (nochange) {
			return;
		}
		//for LOB-columns we set CharacterWrapper, compare String on basis of the string value
		if (currentEditingRow.get(columnName)!=null&&value!=null&&currentEditingRow.get(columnName) instanceof CharacterWrapper) {
			CharacterWrapper cw=(CharacterWrapper)currentEditingRow.get(columnName);
			if (cw.stringValue()!=null&&cw.stringValue().equals(value)) {
				return;
			}
		}

		//the short value is recalculated below
		currentEditingRow.remove(columnName+"_shortval");
		//we don't want to override the value with empty-string for null-values. set null-values always explicitly.
		if (value instanceof String&&((String)value).length()==0) {
			currentEditingRow.remove(columnName);
		} else {
			Object currentValue=currentEditingRow.get(columnName);
			String shortval=null;
			// The display copy is only rebuilt when the column already had a value; strings for
			// LOB columns are wrapped first. Longer than 64 characters → 61 plus "...".
			if (currentValue!=null) {
				//in this case value: string must be turned into wrapper, since jtable sets a string
				if (currentValue instanceof CharacterWrapper) {
					if (value instanceof String) {
						value=new CharacterWrapper((String)value);
					}
					shortval=((CharacterWrapper)value).stringValue();
					if (shortval!=null&&shortval.length()>64) {
						shortval=shortval.substring(0, 61)+"...";
					}
				} else if (value!=null&&value instanceof String) {
					shortval=(String)value;
					if (shortval!=null&&shortval.length()>64) {
						shortval=shortval.substring(0, 61)+"...";
					}
				}
			}
			currentEditingRow.put(columnName,value);
			if (shortval!=null) {
				currentEditingRow.put(columnName+"_shortval",shortval);
			}
		}
	}
	
	//starts editing the row when nothing is being edited
	public boolean canStartEditingRow(int rowId) {
		if (!adding&&!editing) {
			startEdit(rowId);
			return true;
		}
		return true;
	}

	//starts editing the row (if not started yet), binary columns can't be edited in place
	public boolean canStartEditing(String columnName,int rowId) {
		if (!adding&&!editing) {
			startEdit(rowId);
		}
		Vector columnInfo=resultsetMetaData.columns();
		for (int iColumn=0;iColumn<columnInfo.size();iColumn++) {
			Hashtable column=(Hashtable)columnInfo.get(iColumn);
			String name=(String)column.get("name");
			if (name.equals(columnName)) {
				int type=((Integer)column.get("type")).intValue();
				String typeName=(String)column.get("typeName");
				if (typeName.equals("RAW")) {
					//special case for oracle raw columns (treated as binary in jdbc-api)
					return true;
				}
				if (type==java.sql.Types.BLOB||typeName.equals("BLOB")||
					type==java.sql.Types.BINARY||typeName.equals("BLOB")||
					type==java.sql.Types.LONGVARBINARY||typeName.equals("BLOB")||
					type==java.sql.Types.VARBINARY||typeName.equals("VARBINARY")) {
						return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * rowId is not used; a pending add or edit is saved and its result returned, true when nothing
	 * is pending.
	 */
	public boolean canEndEditing(int rowId) {
		if (adding) {
			return endAdd();
		} else if (editing) {
			return endEdit();
		}
		return true;
	}
	
	/**
	 * Only clears the flag; nothing was stored in editedRows, so the row shows its cached values
	 * again.
	 */
	private boolean cancelEdit() {
		editing=false;
		return true;
	}
	private boolean cancelAdd() {
		adding=false;
		return true;
	}
	
	/**
	 * Clears both pending states without touching the database.
	 */
	public void cancel() {
		if (adding) {
			cancelAdd();
		} 
		if (editing) {
			cancelEdit();
		}
	}

	public boolean editing() {
		return (editing||adding);
	}
	
	public boolean adding() {
		return adding;
	}
	
	
	/**
	 * A pending add is dropped and reported as a removal without touching the database. A pending
	 * edit is discarded before the DELETE.
	 */
	public boolean removeRow(int rowId) {
		if (adding) {
			cancelAdd();
			return true;
		} else if (editing) {
			cancelEdit();
		}
		try {
			// A read-only set throws here, and the outer catch turns it into a plain false without
			// reporting a failure.
			if (readOnly()) {
				throw new Exception("Can't edit readonly resultset");
			}
			FroqActivityController.getInstance().setState(root(), FroqActivityState.UPDATING_DATABASE);
			int rowToRemove=rowId;
			if (rowToRemove<1) {
				return false;
			}
			Hashtable row=getRow(rowToRemove);
			Vector columnInfo=resultsetMetaData.columns();
			PreparedStatement statement=null;
			try {
					String query="DELETE FROM ";
					String catalogPrefix=(this.browseState.databaseSchema().hasCatalog()?connection.identifierQuoteString()+this.browseState.databaseSchema().catalog()+connection.identifierQuoteString()+connection.catalogSeparator():"");
					String schemaPrefix=(this.browseState.databaseSchema().hasSchema()?connection.identifierQuoteString()+this.browseState.databaseSchema().schema()+connection.identifierQuoteString()+connection.schemaSeparator():"");
					query+=catalogPrefix+schemaPrefix+connection.identifierQuoteString()+ browseState.name()+connection.identifierQuoteString();
					// The row is matched by ROWID, by _ROWID_, or by all primary key columns, in
					// that order of preference.
					if (this.canUseRowId) {
						query+="WHERE ROWID = ? ";
					} else if (canUseRowIdAsPrimaryKey) {
						query+="WHERE _ROWID_ = ? ";
					} else {
						Vector primaryKeys=resultsetMetaData.primaryKeys();
						if (primaryKeys==null||primaryKeys.size()==0) {
							throw new Exception("Editing process requires primary keys");
						}
						for (int i=0;i<primaryKeys.size();i++) {
							query+=(i==0?" WHERE ":" AND ");
							query+=connection.identifierQuoteString()+primaryKeys.get(i)+connection.identifierQuoteString();
							query+="=?";
						}
					}
					Connection conn=connection.connection();
					if (root().forwardCursorsOnly()) {
						statement=conn.prepareStatement(query);
					} else {
						statement=conn.prepareStatement(query,ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
					}
					if (!this.canUseRowId&&!this.canUseRowIdAsPrimaryKey) {
						Vector primaryKeys=resultsetMetaData.primaryKeys();
						for (int i=0;i<primaryKeys.size();i++) {
							Hashtable primaryColumnInfo=columnInfoForColumnName((String)primaryKeys.get(i));
							int sqlType=new Integer(""+primaryColumnInfo.get("type")).intValue();
							String sqlTypeName=(String)primaryColumnInfo.get("typeName");
							// Key values come from the displayed row and are bound with their
							// column types.
							FroqSqlUtils.prepareColumnValueForType(conn,statement,i+1,sqlType,sqlTypeName,row.get(primaryKeys.get(i)),root());
						}
					} else {
						statement.setObject(1, row.get("___ROWID___"));
					}
					int updated=statement.executeUpdate();
					if (this.connection.supportsTransactions()) {
						connection.setDirty();
					}
					// Exactly one row must go; any other count is a failure and leaves the display
					// map unchanged. setDirty has already run for the transaction.
					if (updated!=1) {
						throw new Exception("Couldn't remove row correctly (removed "+updated+" row(s))");
					}
					root().registerSuccess();
			} catch (Exception e) {
				root().registerFailure(e);
				return false;
			} finally {
				if (statement!=null) {
					statement.close();
				}
			}
			// The row leaves the display only after the database delete succeeded.
			registerDeletedRow(rowToRemove);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	protected FroqBrowseState browseState() {
		return this.browseState;
	}


	public boolean editCancelable() {
		return (adding||editing);
	}
	
	/**
	 * Runs the default expression through the database, with FROM DUAL on Oracle, and keeps it
	 * only when it comes back as a String. Example: a default foo that fails as SQL is retried as
	 * 'foo' and gives "foo"; the quoted retry cannot recurse again.
	 */
	private String evaluateDefault(String defaultValue) {
		String query="select \n"+defaultValue;
		if (root().connection().connectionType()==FroqConnection.CONNECTION_TYPE_ORACLE) {
			query="select \n"+defaultValue.trim()+"\nFROM DUAL";
		}
		ResultSet resultset=null;
		PreparedStatement statement=null;
		try {
			statement=this.connection.connection().prepareStatement(query);
			resultset=statement.executeQuery();
			ResultSetMetaData rsmd=resultset.getMetaData();
			int ct=rsmd.getColumnType(1);
			String ctn=rsmd.getColumnTypeName(1);
			if (resultset.next()) {
				Object result=FroqSqlUtils.getColumnValueForType(resultset, 1, ct, ctn, false,root());
				//only string results are used as default
				if (result instanceof String) {
					return (String)result;
				} else {
					return null;	
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			//if default-value is string, but didn't translate into query (something like foo):
			if (!defaultValue.startsWith("'")) {
				return this.evaluateDefault("'"+defaultValue+"'");
			} else { 
				//if we couldn't evaluate, return null
				e.printStackTrace();
				return null;
			}
		} finally {
			// Either object may be null when the query failed early; closing errors are ignored.
			try {
				resultset.close();
			} catch (Exception dontCare) {
			}
			try {
				statement.close();
			} catch (Exception dontCare) {
			}
		}
	}
	
	/**
	 * Reads the table's column defaults through DatabaseMetaData and evaluates each. Columns 4 and
	 * 13 of getColumns are COLUMN_NAME and COLUMN_DEF in JDBC. Only keys not yet present are
	 * filled, so the LOB wrappers set by startAdd stay.
	 */
	private void fillWithColumnDefaults(Hashtable allcolumns) {
		try {
			//need connection and for now also browse-state must be not null
			if (browseState==null||connection==null) {
				return;
			}
			DatabaseMetaData dmd=this.connection.connection().getMetaData();
			String functions=dmd.getTimeDateFunctions().toUpperCase()+","+dmd.getSystemFunctions().toUpperCase()+","+dmd.getNumericFunctions().toUpperCase()+","+dmd.getStringFunctions().toUpperCase()+",SYSDATE";
			ResultSet resultset=null;
			try {
				resultset=dmd.getColumns(browseState.databaseSchema().catalog(), browseState.databaseSchema().schema(), browseState().name(), null);
				while (resultset.next()) {
					String columnName=resultset.getString(4);
					String columnDefault=resultset.getString(13);
					//evaluate the default through the database
					if (columnDefault!=null) {
						columnDefault=evaluateDefault(columnDefault);
					}
					if (columnDefault!=null) {
						Object columnInfo=allcolumns.get(columnName);
						//only fill columns that don't have a value yet
						if (columnInfo==null) {
							allcolumns.put(columnName, columnDefault);
						}
					}
				}
				resultset.close();
			} catch (Exception ex) {
				try {
					resultset.close();
				} catch (Exception p){}
				throw ex;
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	protected Statement statement() {
		return this.statement;
	}
	
	/**
	 * The cursor receives the SQL text, its parameters and their columns so it can run the query
	 * again for export.
	 */
	public FroqExportCursor exportCursor() {
		FroqExportCursor fec=new FroqExportCursor(this,resultsetMetaData.columns(),this.selectStatement,this.selectParameters,this.selectParametersColumns,root());
		return fec;
	}

	public FroqExporter exporter(int mode,int maximumRecords,Vector columns,String delimiter,boolean header,boolean doubleQuote) {
		FroqExporter exporter=new FroqExporter(this,exportCursor(),mode,maximumRecords,columns,delimiter,header,doubleQuote);
		return exporter;
	}
	
	/**
	 * editing and adding are never set together; each start path first requires the other to be
	 * idle.
	 */
	private boolean adding=false,editing=false;
	private int addingOn=-1,editingOn=-1;
	/**
	 * Stays -1 until the end of the result set has been seen.
	 */
	private int totalRows=-1; //unknown
	/**
	 * Rows counted by preload batches, capped by the display limit.
	 */
	private int currentLoaded=0;
	/**
	 * Negative ids of inserted rows; its size gives the next id and adds to rowCount().
	 */
	private Vector insertedIndices=new Vector();
	/**
	 * Display positions of deleted rows; only its size is read.
	 */
	private Vector deletedIndices=new Vector();
	private Hashtable insertedRows=new Hashtable(); //Hashtable of Hashtable where key is Integer of negative value from inserted-statement
	private Hashtable editedRows=new Hashtable(); //Hashtable of Hashtable where key is Int value from cached
	/**
	 * Rows read from the database: Integer keys hold display values, "Full_" keys rows loaded for
	 * editing. Integer entries are dropped when the threshold is passed.
	 */
	private Hashtable cachedRows=new Hashtable();
	private Hashtable rowBeforeEditing=null;
	private Hashtable currentEditingRow=null;

	/**
	 * Display row → result-set row, or a negative insert id; identity until inserts or deletes
	 * shift it.
	 */
	private int[] rowmap=null;

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}
	
}
