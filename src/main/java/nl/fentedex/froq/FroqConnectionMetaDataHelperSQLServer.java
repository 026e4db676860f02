package nl.fentedex.froq;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Vector;

public class FroqConnectionMetaDataHelperSQLServer extends FroqConnectionMetaDataHelperBasic
{

 
  /** getConstraintInfo
   * Retrieves information about a constraint
   *
   * @param md The metadata of the database connection
   * @param cat_sch The catalog/schema involved
   * @param name The constraint involved
   *
   * @return the resultset of information about the constraint
   */
  public ResultSet getConstraintInfo(DatabaseMetaData md, FroqCatalogSchema cat_sch, String name)
    throws SQLException
  { String prefix = "\""+cat_sch.catalog()+"\"" + ".";
    // The catalog is pasted into the text because a bind parameter cannot name a database. Schema
    // and constraint name are bound. A catalog of sales yields prefixes like "sales".sys.columns.
    String query = 
"SELECT \n" +
"t.name AS tablename,\n" +
"c.name, \n" +
"CASE \n" +
"	WHEN c.type = 'UQ' THEN 'U'\n" +
"	WHEN c.type = 'PK' THEN 'P'\n" +
"	WHEN c.type = 'F' THEN 'R'\n" +
"	WHEN c.type = 'C' THEN 'C'\n" +
"END AS constraint_type,\n" +
"CASE WHEN fkc.parent_object_id IS NULL THEN \n" +
"	(SELECT cc.name FROM "+prefix+"sys.columns cc WHERE cc.column_id = inc.column_id AND cc.object_id = inc.object_id)\n" +
" ELSE\n" +
"(SELECT cc.name FROM "+prefix+"sys.columns cc WHERE cc.column_id = fkc.parent_column_id AND cc.object_id = fkc.parent_object_id) \n" +
" END AS column_name,\n" +
"(SELECT min(os.name) FROM "+prefix+"sys.indexes i, "+prefix+"sys.foreign_keys f, "+prefix+"sys.tables ot, "+prefix+"sys.schemas os WHERE i.object_id = f.referenced_object_id AND f.object_id = c.object_id AND ot.object_id = i.object_id AND os.schema_id = ot.schema_id ) AS r_owner,\n" +
"(SELECT min(i.name) FROM "+prefix+"sys.indexes i, "+prefix+"sys.foreign_keys f WHERE i.object_id = f.referenced_object_id AND i.index_id = f.key_index_id AND f.object_id = c.object_id) AS r_constraint_name,\n" +
"(CASE WHEN c.type='C' THEN object_definition(c.object_id) ELSE NULL END) AS search_condition,\n" +
"(SELECT min(ot.name) FROM "+prefix+"sys.indexes i, "+prefix+"sys.foreign_keys f, "+prefix+"sys.tables ot WHERE i.object_id = f.referenced_object_id AND f.object_id = c.object_id AND ot.object_id = i.object_id ) AS othertable,\n" +
"(SELECT MIN(cl.name) FROM "+prefix+"sys.indexes i, "+prefix+"sys.foreign_keys f, "+prefix+"sys.foreign_key_columns fkc, "+prefix+"sys.columns cl  WHERE i.object_id = f.referenced_object_id AND f.object_id = c.object_id AND fkc.constraint_object_id = f.object_id AND cl.column_id = fkc.referenced_column_id AND fkc.referenced_object_id = cl.object_id ) AS otherfirstcolumn\n" +
"FROM\n" +
"" + prefix + "sys.objects c\n" +
"left join " + prefix+ "sys.schemas cs on cs.schema_id = c.schema_id\n" +
"left join " + prefix+ "sys.tables t ON t.object_id = c.parent_object_id\n" +
"left join " + prefix+ "sys.foreign_key_columns fkc ON fkc.constraint_object_id = c.object_id\n" +
"left join " + prefix+ "sys.indexes ifc ON (ifc.object_id = c.parent_object_id AND ifc.name=c.name)\n" +
"left join " + prefix+ "sys.index_columns inc ON (inc.object_id = c.parent_object_id AND inc.index_id = ifc.index_id)\n" +
"WHERE\n" +
"	c.type IN ('C' ,'UQ' ,'PK' ,'F') and cs.name = ? and c.name = ?\n" +
"ORDER BY c.name, fkc.parent_column_id, inc.key_ordinal\n" +
"";
    PreparedStatement stmt = md.getConnection().prepareStatement(query);
    stmt.setString(1,cat_sch.schema());
    stmt.setString(2,name);

    ResultSet results = stmt.executeQuery();
    return results; 
  }

    /** getTablesTypes
  * Retrieves information about all possible table types
  *
  *
  * @return the resultset of all supported table types
  */
  public ResultSet getTablesTypes(DatabaseMetaData md, FroqCatalogSchema cat_sch)
    throws SQLException
  { 

    // The four table types are a fixed list and are not read from the server.
    PreparedStatement stmt = md.getConnection().prepareStatement("select 'TABLE' TABLE_TYP union select 'SYSTEM TABLE' union select 'VIEW' union select 'SYNONYM'");
    ResultSet results = stmt.executeQuery();
    return results; 
 }

 /** getTables
   * Gets a list of tables and views and synonyms;
   *
   * @param md The metadata of the database connection
   * @param cat_sch The catalog/schema combination of the database e.g.empty string for default catalog
   * @param type The type of table+view to retrieve out of TABLE+VIEW+SYNONYM
   *            
   * @note the parameter type must be exactly like defined in the DB
   *
   * @return the resultset of [ catalog + schema + objectname ]
   */
  public ResultSet getTables(DatabaseMetaData md,FroqCatalogSchema cat_sch, String type) 
    throws SQLException
  {
  	// Only "SYNONYM" is answered here, with a case-sensitive match; every other type, including
  	// null, goes to the base helper.
  	if (type != null && type.equals("SYNONYM")) {
        String prefix = "\"" + cat_sch.catalog() + "\"";
        
        // PARSENAME part 3 is the database, 2 the schema and 1 the object. COALESCE falls back to
        // the synonym's own catalog and schema for shorter names. Example: a base of
        // [dbo].[Orders] gives BASE_CAT = the current catalog, BASE_SCHEMA dbo, BASE_NAME Orders.
        // A synonym is listed only when its base resolves to a table ('U') or view ('V') in this
        // catalog.
        String query = ""
           + "select '"+cat_sch.catalog()+"' TABLE_CAT, "
           + "s.name TABLE_SCHEMA, "
           + "o.name TABLE_NAME, "
           + "'SYNONYM' TABLE_TYPE, "
           + "COALESCE(PARSENAME(base_object_name,3), '" + cat_sch.catalog() + "') BASE_CAT, "
           + "COALESCE(PARSENAME(base_object_name,2), s.name) BASE_SCHEMA, "
           + "PARSENAME(base_object_name,1) BASE_NAME, "
           + "case when ao.type = 'U' then 'TABLE' else 'VIEW' END BASE_TYPE "
           + "from " 
           + prefix + " . sys . synonyms o left join " +
               prefix + " . sys . schemas s on o.schema_id = s.schema_id " + 
               ", " + prefix + " . sys.all_objects ao, " + prefix + ". sys.schemas os " +  
           	"where " + 
           	"o.type = 'SN' " +
            "and os.name = COALESCE(PARSENAME(base_object_name,2), s.name) " +        
            "and lower(ao.name) = PARSENAME(base_object_name,1) " +
            "and os.schema_id = ao.schema_id " +
        	"and ao.type in ('U ', 'V ') " +
        	"	and s . name = ?\n"
        		;
        
        PreparedStatement stmt = md.getConnection().prepareStatement(query);
        stmt.setString(1,cat_sch.schema());
        
        ResultSet results = stmt.executeQuery();
        
    	return results;
    }; 
  	return super.getTables(md, cat_sch, type);
}
  /** getTableExternalConstraints
   * Retrieves table information on all column referenced by the table indicated
   *
   * @param md The metadata of the database connection
   * @param cat_sch The catalog/schema to search in
   * @param tabName The name of the table involved
   *
   * @return the resultset of [ constraint name + 'EXT' + referenced column name + owner (null) + referenced index name + referencing table name + '---' ]
   */
public ResultSet getTableExternalConstraints(DatabaseMetaData md,FroqCatalogSchema cat_sch, String tabName)
    throws SQLException
  { String prefix = "\""+cat_sch.catalog()+"\"" + ".";
    // Lists foreign keys in other tables that point at tabName, one row per key column. t is the
    // referenced table and ot the referencing one. Columns: key name, 'EXT', referenced column,
    // null owner, referenced key index, referencing table, '---'.
    String query = "SELECT\n"+
    	"	c.name,\n"+
    	"	'EXT' as type,\n"+
    	"	cl.name,\n"+
    	"	null as owner,\n"+
    	"	i.name ,\n" +
    	"	ot.name,\n"+
    	"	'---' otherfirstcolumn\n"+
    	"FROM\n"+
    	"	"+ prefix + "sys . foreign_keys f,\n"+
    	"	" + prefix +"sys . indexes i,\n"+       
    	"	" + prefix +"sys . foreign_key_columns fkc,\n"+
    	"	" + prefix +"sys . columns cl,\n"+
    	"	" + prefix +"sys . objects c,\n"+
    	"	" + prefix +"sys . tables t left join " + prefix + "sys . schemas cs on cs . schema_id = t . schema_id ,\n"+
    	"	" + prefix + "sys . tables ot\n"+
    	"WHERE\n"
     + "	i . object_id = f . referenced_object_id \n"
     + "	and i . index_id = f . key_index_id \n"
     + "	AND f . object_id = c . object_id \n"
     + "	AND fkc . constraint_object_id = f . object_id \n"
     + "	AND cl . column_id = fkc . referenced_column_id \n"
     + "	AND fkc . referenced_object_id = cl . object_id \n"
     + "	and t . object_id = f . referenced_object_id \n"
     + "	and cs . name = ?\n"
     + "	and t . name = ? \n"
     + "	and ot.object_id = f.parent_object_id\n"
     ;
    PreparedStatement stmt = md.getConnection().prepareStatement(query);
    stmt.setString(1,cat_sch.schema());
    stmt.setString(2,tabName);
 
    ResultSet results = stmt.executeQuery();
    return results; 
  }

   /** getTableConstraints
     * Retrieves all constraints related to the given table
     *
     * @param md The metadata of the database connection
     * @param cat_sch The catalog/schema combination of the database
     * @param name The tablename involved 
     *
     * @return the resultset of constraint-info. The following colums can be retrieved:
 	 *			constraint name;
 	 *			constraint_type;
 	 *			column_name;
 	 *			r_owner; (only for foreign keys)
 	 *			r_constraint_name; (only for foreign keys)
 	 *			search_condition; (only for check constraints)
 	 *			othertable; (only for foreign keys)
 	 *			otherfirstcolumn; (only for foreign keys)
 	 *			tablename
     */
  public ResultSet getTableConstraints(DatabaseMetaData md,FroqCatalogSchema cat_sch, String name)
    throws SQLException
  { String prefix = "\""+cat_sch.catalog()+"\"" + ".";
    // Same query as getConstraintInfo but filtered on the table name, with tablename as the last
    // column instead of the first.
    String query = 
"SELECT c.name, \n" +
"CASE \n" +
"	WHEN c.type = 'UQ' THEN 'U'\n" +
"	WHEN c.type = 'PK' THEN 'P'\n" +
"	WHEN c.type = 'F' THEN 'R'\n" +
"	WHEN c.type = 'C' THEN 'C'\n" +
"END AS constraint_type,\n" +
"CASE WHEN fkc.parent_object_id IS NULL THEN \n" +
"	(SELECT cc.name FROM "+prefix+"sys.columns cc WHERE cc.column_id = inc.column_id AND cc.object_id = inc.object_id)\n" +
" ELSE\n" +
"(SELECT cc.name FROM "+prefix+"sys.columns cc WHERE cc.column_id = fkc.parent_column_id AND cc.object_id = fkc.parent_object_id) \n" +
" END AS column_name,\n" +
"(SELECT min(os.name) FROM "+prefix+"sys.indexes i, "+prefix+"sys.foreign_keys f, "+prefix+"sys.tables ot, "+prefix+"sys.schemas os WHERE i.object_id = f.referenced_object_id AND f.object_id = c.object_id AND ot.object_id = i.object_id AND os.schema_id = ot.schema_id ) AS r_owner,\n" +
"(SELECT min(i.name) FROM "+prefix+"sys.indexes i, "+prefix+"sys.foreign_keys f WHERE i.object_id = f.referenced_object_id AND i.index_id = f.key_index_id AND f.object_id = c.object_id) AS r_constraint_name,\n" +
"(CASE WHEN c.type='C' THEN object_definition(c.object_id) ELSE NULL END) AS search_condition,\n" +
"(SELECT min(ot.name) FROM "+prefix+"sys.indexes i, "+prefix+"sys.foreign_keys f, "+prefix+"sys.tables ot WHERE i.object_id = f.referenced_object_id AND f.object_id = c.object_id AND ot.object_id = i.object_id ) AS othertable,\n" +
"(SELECT MIN(cl.name) FROM "+prefix+"sys.indexes i, "+prefix+"sys.foreign_keys f, "+prefix+"sys.foreign_key_columns fkc, "+prefix+"sys.columns cl  WHERE i.object_id = f.referenced_object_id AND f.object_id = c.object_id AND fkc.constraint_object_id = f.object_id AND cl.column_id = fkc.referenced_column_id AND fkc.referenced_object_id = cl.object_id ) AS otherfirstcolumn,\n"+
"t.name AS tablename\n" +
"FROM\n" +
"" + prefix + "sys.objects c\n" +
"left join " + prefix+ "sys.schemas cs on cs.schema_id = c.schema_id\n" +
"left join " + prefix+ "sys.tables t ON t.object_id = c.parent_object_id\n" +
"left join " + prefix+ "sys.foreign_key_columns fkc ON fkc.constraint_object_id = c.object_id\n" +
"left join " + prefix+ "sys.indexes ifc ON (ifc.object_id = c.parent_object_id AND ifc.name=c.name)\n" +
"left join " + prefix+ "sys.index_columns inc ON (inc.object_id = c.parent_object_id AND inc.index_id = ifc.index_id)\n" +
"WHERE\n" +
"	c.type IN ('C' ,'UQ' ,'PK' ,'F') and cs.name = ? and t.name = ?\n" +
"ORDER BY c.name, fkc.parent_column_id, inc.key_ordinal\n" +
"";
    
    PreparedStatement stmt = md.getConnection().prepareStatement(query);
    stmt.setString(1,cat_sch.schema());
    stmt.setString(2,name);
    ResultSet results = stmt.executeQuery();
    
    return results; 
  }
  
  /**
   * getGenericIndexInfo retrieves the metadata of the given index
   *
	 * @param md The metadata of the database connection
	 * @param  cat_sch The catalog and schema to filter on
 	 * @param  index_name The index_name to filter on 
 	 *
 	 * @return a resultset containing the following properties of the index:
 	 *			"OWNER";
 	 *			"INDEX_NAME";
 	 *			"TABLESPACE_NAME";
 	 *			"NUM_ROWS";
 	 *			"LOGGING";
 	 *			"LAST_ANALYZED";
 	 *			"TEMPORARY";
 	 *			"PARTITIONING_TYPE";
 	 *			"UNIQUENESS";
 	 *			"STATUS";
 	 *			"TABLE_NAME";
   *
   */
   public ResultSet getGenericIndexInfo(DatabaseMetaData md, FroqCatalogSchema cat_sch, String index_name) 
    throws SQLException
    { String prefix = "\""+cat_sch.catalog()+"\"" + ".";
      
      // Only owner, index_name and table_name carry data; the other columns are always null and
      // exist only to fill the documented shape.
      String query = ""
				+ "select\n"
				+ "	cs.name as owner,\n"
				+ "	i.name as index_name,\n"
				+ "	null as tablespace_name,\n"
				+ "	null as num_rows,\n"
				+ "	null as logging,\n"
				+ "	null as last_analyzed,\n"
				+ "	null as temporary,\n"
				+ "	null as partitioning_type,\n"
				+ "	null as uniqueness,\n"
				+ "	null as status,\n"
				+ "	t.name as table_name\n"
				+ "from\n"
				+ "	"+prefix+"sys.objects t left join "+ prefix+"sys.schemas cs on cs.schema_id = t.schema_id,\n"
				+ "	"+prefix+"sys.indexes i\n"
				+ "where\n"
				+ "	i.object_id = t.object_id\n"
				+ "	and cs.name = ? and i.name = ?"
				;
      
    PreparedStatement stmt = md.getConnection().prepareStatement(query);
    stmt.setString(1, cat_sch.schema());
    stmt.setString(2, index_name);
 
    ResultSet results = stmt.executeQuery(); 
    return results;
	}
  
  	/** getIndexColumns
     * Returns the index columns information for a given index
     *
     * @param md The metadata of the database connection
     * @param	 cat_sch   the schema and catalog
     * @param  index_name the index name
     *
     * @return a resultset containing the following properties:
     *                          "COLUMN_NAME";
     *                          "DESCEND";
     *                          "COLUMN_EXPRESSION";
     */

  	public ResultSet getIndexColumns(DatabaseMetaData md, FroqCatalogSchema cat_sch, String index_name) 
    throws SQLException
    { 
      // descend and COLUMN_EXPRESSION are always null here.
      String query = ""
				+ "select \n"
				+ "c.name as column_name, null as descend, null as COLUMN_EXPRESSION\n"
				+ "from\n"
				+ "\"" +cat_sch.catalog()+ "\".sys.indexes i,\n"
				+ "\"" +cat_sch.catalog()+ "\".sys.index_columns ic,\n"
				+ "\"" +cat_sch.catalog()+ "\".sys.columns c,\n"
				+ "\"" +cat_sch.catalog()+ "\".sys.objects tab left join \"" +cat_sch.catalog()+ "\".sys.schemas cs on cs.schema_id = tab.schema_id \n"
				+ "where\n"
				+ "i.object_id = tab.object_id\n"
				+ "and ic.object_id = i.object_id\n"
				+ "and ic.index_id = i.index_id\n"
				+ "and c.object_id = tab.object_id\n"
				+ "and c.column_id = ic.column_id\n"
				+ "and cs.name = ? and i.name = ?"
				;
      
    PreparedStatement stmt = md.getConnection().prepareStatement(query);
    stmt.setString(1, cat_sch.schema());
    stmt.setString(2, index_name);
 
    ResultSet results = stmt.executeQuery();
    return results; 
  }
  
   /** getIdentityColumns
     * Returns all identity columns for the given table
     *
     * @param con The connection to the database
     * @param cat_sch The catalog and schema to filter on
     * @param tabname The table that may contain identity columns
     *
     * @return vector with all identity columns
     */
  
  public Vector getIdentityColumns(FroqConnection con, FroqCatalogSchema cat_sch, String tabname)
    throws Exception
    {
      
    // A null result means either no catalog/schema or a failed query; an empty vector means the
    // table has no identity columns.
    if ( cat_sch == null ) return null;
    try
      {
      String query = ""
				+ "select c.name from \n"
				+ "\"" +cat_sch.catalog()+ "\".sys.columns c,\n"
				+ "\"" +cat_sch.catalog()+ "\".sys.objects tab left join \"" +cat_sch.catalog()+ "\".sys.schemas cs on cs.schema_id = tab.schema_id \n"
        + "where\n"
        + "c.object_id = tab.object_id\n"
        + "and cs.name = ? and tab.name = ?\n" 
        + "and c.is_identity=1\n";
      
      PreparedStatement stmt = con.connection().prepareStatement(query);
      stmt.setString(1, cat_sch.schema());
      stmt.setString(2, tabname);
      ResultSet results = stmt.executeQuery(); 
       
      Vector result = new Vector();
     
      while (results.next()) 
      {
        result.add(results.getString(1));
      }
      results.close();
      stmt.close();
      
      return result;
      }
    catch(Exception ex)
      {
      ex.printStackTrace(System.out);
      System.out.println("error obtain identity column: " + ex);
      return null;
      }
    }
  
  /** getIndexes
	 * returns a resultset with [catalog]+[schema]+[index-name]
	 * 
	 * @param md The metadata of the database connection
	 * @param cat_sch The cataloge+schema where the indexes need to be retrieved
	 */
	public ResultSet getIndexes(DatabaseMetaData md, FroqCatalogSchema cat_sch) 
	  throws SQLException
	{
		// Only user tables ('U') are listed, across all schemas of the catalog; the schema in
		// cat_sch is not used. Rows with a null index name (heaps) are left out.
		String query = "select '" + cat_sch.catalog() + "' AS catalog, cs.name as owner, i.name from \"" + cat_sch.catalog()
				+ "\".sys.indexes i, \"" + cat_sch.catalog() + "\".sys.objects o left join \"" + cat_sch.catalog()
				+ "\".sys.schemas cs on (cs.schema_id = o.schema_id) where i.object_id = o.object_id and o.type='U' and i.name is not null order by i.name";

		PreparedStatement stmt = md.getConnection().prepareStatement(query);
		ResultSet results = stmt.executeQuery();
		return results;
	}
  
  
  /** getConstraints
	 * returns a resultset with [catalog]+[schema]+[constraint-name]
	 * 
	 * @param md The metadata of the database connection
	 * @param cat_sch The cataloge+schema where the constraints need to be retrieved
	 */
	public ResultSet getConstraints(DatabaseMetaData md, FroqCatalogSchema cat_sch) 
	  throws SQLException
	{
		// Covers every schema in the catalog; only cat_sch.catalog() is used.
		String query = "SELECT '" + cat_sch.catalog() + "' AS catalog, cs.name AS owner, c.name AS constraint_name FROM \""
				+ cat_sch.catalog() + "\".sys.objects c left join \"" + cat_sch.catalog()
				+ "\".sys.schemas cs ON cs.schema_id = c.schema_id WHERE c.type IN ('C' ,'UQ' ,'PK' ,'F') ORDER BY c.name";

		PreparedStatement stmt = md.getConnection().prepareStatement(query);
		ResultSet results = stmt.executeQuery();
		return results;
	}
  
  /**
   * returns a resultset with:
   * 
   * [catalog]
   * [schema]
   * [procedure-name]
   * <ignore>
   * <ignore>
   * <ignore>
   * <ignore>
   * [realtype]
   *
   * @param md The metadata of the database connection
   * @param cat_sch The catalog+schema combination to retrieve the stored procedures from
   */
  public ResultSet getProcedures(DatabaseMetaData md, FroqCatalogSchema cat_sch) 
    throws SQLException
  { PreparedStatement stmt = md.getConnection().prepareStatement(
		    		"select routine_catalog, routine_schema, routine_name, null, null, null, null, case when routine_type = 'FUNCTION' then ? else ? end  from ["+cat_sch.catalog()+"].information_schema.routines where routine_catalog=? and routine_schema=?");
	stmt.setInt(1, DatabaseMetaData.procedureReturnsResult);
	stmt.setInt(2, DatabaseMetaData.procedureNoResult);
	stmt.setString(3, cat_sch.catalog());
	stmt.setString(4, cat_sch.schema());
  
    ResultSet results = stmt.executeQuery();
    return results; 
  } 
    
  /**
   *returns a resultset which includes the DDL of the provided object.<br>
   *the resultset has one column with the definition of the view or procedure.
   *
   * @param md The metadata of the database connection
   * @param cat_sch The catalog+schema combination to retrieve the DDL from
   * @param type the type of object to retrieve the definition
   * @param subtype the subtype of the object (in fact the keywords as used to create the previous listed objects)
   * @param name the name of the object
   *
   */
  public ResultSet getDDL(DatabaseMetaData md, FroqCatalogSchema cat_sch, String type, String subtype,  String name) 
    throws SQLException
  { 
    // Any subtype other than exactly "procedure" reads a view definition.
    String query = "select VIEW_DEFINITION from [" + cat_sch.catalog() + "].information_schema.views where table_catalog = ? and table_schema = ? and table_name = ?"
   ;
    if (subtype.equals("procedure")) {
    	query = "select ROUTINE_DEFINITION from [" + cat_sch.catalog() + "].information_schema.routines where routine_catalog = ? and routine_schema = ? and routine_name = ?"
        	    ;    
    }
    PreparedStatement stmt = md.getConnection().prepareStatement(query);
    stmt.setString(1, cat_sch.catalog());
    stmt.setString(2, cat_sch.schema());
    stmt.setString(3,name);
  
    ResultSet results = stmt.executeQuery();
    return results; 
  } 
  
  /**
   * Helper to allow for DB specific types in the 'new column' window.
   * 
   * @return returns the default column type to support. 
   */
  public String defaultColumnType() {
	  return "int";
  }
  
  /**
   * JDBC timestamp to SQL [string] in filter-window
   * 
   */
  public String timestampToFilterString(Timestamp in) 
  {
	  // Produces an ISO-style literal with a 'T' separator and millisecond precision in the JVM's
	  // default time zone. Digits below the millisecond are dropped.
	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	  String formatValue = sdf.format(in);
	  return "'"+formatValue+"'";	  		
 	 }
  
  
  
  /**
	 * retrieve all schema's from the provided connection
	 * 
	 * @param con the connecection to the database
	 * @param md  the metadata which belongs to the connection to the database
	 * 
	 * @throws Exception if the database cannot return a vector of cat.sch
	 *
	 * @returns the catalog-schema's of the database
	 */
	public Vector<FroqCatalogSchema> schemas(FroqConnection con, DatabaseMetaData md) throws Exception {
		Vector<FroqCatalogSchema> result = new Vector<FroqCatalogSchema>();
		String db = con.database();
		db = "-- non";

		// Catalog names are lowercased so the membership test below ignores case.
		Vector<String> catalogs = new Vector<String>();
		ResultSet resultset = md.getCatalogs();
		while (resultset.next()) {
			String cat = resultset.getString("TABLE_CAT");
			catalogs.add(cat.toLowerCase());
		}

		resultset.close();
		if (catalogs.contains(db.toLowerCase())) {
			PreparedStatement stmt = con.connection().prepareStatement(
					"SELECT s.name TABLE_SCHEM, d.name TABLE_CATALOG FROM sys.databases AS d, sys.schemas AS S where lower(d.name)=? ORDER BY d.name, s.name");
			stmt.setString(1, db);
			resultset = stmt.executeQuery();
		} else {
			PreparedStatement stmt = con.connection().prepareStatement(
					"SELECT s.name TABLE_SCHEM, d.name TABLE_CATALOG FROM sys.databases AS d, sys.schemas AS S ORDER BY d.name, s.name");
			resultset = stmt.executeQuery();
		}

		while (resultset.next()) {
			String sch = resultset.getString("TABLE_SCHEM");
			String cat = null;
			// Both queries above return two columns, so the catalog is read in either branch.
			if (resultset.getMetaData().getColumnCount() > 1) {
				cat = resultset.getString("TABLE_CATALOG");
			}
			// contains() relies on FroqCatalogSchema equality, so each catalog/schema pair is
			// added once.
			if (!result.contains(new FroqCatalogSchema(cat, sch))) {
				result.add(new FroqCatalogSchema(cat, sch));
			}
		}

		return result;
	}
  
  // sqlserver doesn't need to drop before create procedure
  public boolean needsDropBeforeUpdateProcedure() {
  		return false;
  }
  
  public boolean needsToModifyCreateToAlterProcedure() {
	  return true;
  }
  
  public String modifyCreateProcedureStatement(String in) {
	  // replace the first 'create' outside of comments by 'ALTER'
	 int start = 0; 
	 while (start < in.length()) {
	 int lc = in.indexOf("--", start);
	 int bc=  in.indexOf("/*", start);
	 int cr =in.toLowerCase().indexOf("create", start);
	 if (cr == -1) {
		 return in;
	 }
	 boolean hasLC = lc > -1; 
	 boolean hasBC = bc > -1;
	 // A line comment counts only if it starts before the keyword and before any block comment;
	 // scanning then resumes at the end of that line.
	 if (hasLC && lc < cr  && (!hasBC || lc < bc)) {
		 int eol=in.indexOf("\n", lc + 2);	
		 if (eol == -1) {
			 return in;
		 }
		 start = eol;
		 continue;
	 }
	 // A block comment that opens before the keyword is skipped up to its closing marker, so a
	 // "create" inside it is never rewritten.
	 if (hasBC && bc < cr ) {
		 int eol=in.indexOf("*/", bc + 2);
		 if (eol == -1) {
			 return in;
		 }
		 start = eol;
		 continue;
	 }
	 // The 6 is the length of "create"; only that word is swapped and the rest of the text is kept
	 // as is.
	 return in.substring(0, cr) + "ALTER" + in.substring(cr + 6);
	 }
	 return in;
  }
  
  public boolean ignoreCatalogOnDropQueries() {
      return true;
  }	
  
  
  /**
   * returns the drop procedure query to use
   * 
   * @param meta connection metadata
   * @param cat_sch the catalog and schema the procedure belongs to
   * @param type the type of the object to drop
   * @param subtype the subtype of the procedure to drop (or another object)
   * @param name the name of the procedure
   * 
   * @return a string which contains the drop statement
   */
  public String dropProcedureQuery(FroqConnectionMetaData meta, FroqCatalogSchema cat_sch, String type, String subtype, String name) {
	meta.fullyQualifiedNameOfElement(type, cat_sch, name);
	   
	// Schema and name are bracket-quoted and the catalog is left out, matching
	// ignoreCatalogOnDropQueries returning true. The statement is always "drop procedure",
	// whatever type or subtype is passed.
	String item =  "["+cat_sch.schema()+"].["+name+"]";
	return "drop procedure "+item;
  }
  
}
