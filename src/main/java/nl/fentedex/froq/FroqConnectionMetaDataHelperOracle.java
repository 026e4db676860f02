/*
 * Answers database-browser metadata requests for an Oracle connection by querying the Oracle data
 * dictionary views (ALL_*, USER_TABLESPACES, DBMS_METADATA, DBMS_TRANSACTION). Most query methods
 * bind the schema of the given FroqCatalogSchema, plus a table, index or constraint name where one
 * is taken, and return the open ResultSet for the caller to read. A second group describes the DDL
 * options offered for tables and indexes: advancedOptions names them, choicesForAdvancedOption
 * lists their choices, and the scriptFor methods turn the chosen values back into
 * LOGGING/NOLOGGING and TABLESPACE clauses. The last methods check compile errors and whether the
 * connection holds an open transaction.
 */
package nl.fentedex.froq;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

public class FroqConnectionMetaDataHelperOracle extends FroqConnectionMetaDataHelperBasic
{
	/**
	 * Builds the list of object types from literal rows on DUAL: TABLE, SYNONYM and VIEW. The
	 * UNION removes duplicates but no ORDER BY is given, so callers should not rely on row order.
	 */
	public ResultSet getTablesTypes(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema) throws SQLException
	{
		PreparedStatement ps= metaData.getConnection().prepareStatement("select 'TABLE' from dual union select 'SYNONYM' from dual union select 'VIEW' from dual", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		ResultSet tabletypes= ps.executeQuery();
		return tabletypes;
	}

	public ResultSet getTables(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema, String type) throws SQLException
	{
		// Synonyms get their own query so each row also carries the schema, name and type of the
		// object the synonym points to. The inner join to all_objects drops any synonym whose
		// target is not visible there.
		if ("SYNONYM".equals(type))
		{
			String statement="select null table_cat, s.owner table_schema, synonym_name name, 'SYNONYM' TABLE_TYPE, null base_cat, base_object.owner base_schema, base_object.object_name base_name, base_object.object_type base_type from all_synonyms s, all_objects base_object WHERE base_object.owner = s.table_owner and base_object.object_name = s.table_name and s.owner = ? ";
			PreparedStatement ps= metaData.getConnection().prepareStatement(statement);
			ps.setString(1, catalogSchema.schema());
			ResultSet synonyms= ps.executeQuery();
			return synonyms;
		} else
		{
			// Every other type goes to the driver's getTables with name pattern "%", meaning all
			// names. A null type passes a null type array, which JDBC treats as all table types.
			ResultSet tables= metaData.getTables(catalogSchema.catalog(), catalogSchema.schema(), "%", type != null ? new String[] { type } : null);
			return tables;
		}
	}

	public ResultSet getColumns(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema) throws SQLException
	{
		// The second UNION ALL branch lists a synonym's target columns under the synonym's own
		// schema and name. For example, synonym S in schema A pointing at table B.T yields T's
		// columns as A/S. The schema is therefore bound twice, and ORDER BY 2, 3 sorts by schema
		// and then table name.
		String query="SELECT /*+all_rows*/ NULL AS table_cat, t.owner AS table_schem, t.table_name AS table_name, t.column_name AS column_name "+
		"FROM all_tab_columns t "+
		"WHERE t.owner = ? union all "+
		"select null as table_cat, s.owner as table_schem, s.synonym_name as table_name, t.column_name as column_name "+
		"from all_synonyms s, all_tab_columns t "+
		"where t.owner = s.table_owner and t.table_name = s.table_name and s.owner = ? "+
		"order by 2, 3";
		PreparedStatement stmnt= metaData.getConnection().prepareStatement(query);
		stmnt.setString(1, catalogSchema.schema());
		stmnt.setString(2, catalogSchema.schema());
		ResultSet resultset= stmnt.executeQuery();

		return resultset;
	}

	public ResultSet getIndexes(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema) throws SQLException
	{
			// Rows have the shape (null, owner, name); getSequences and getConstraints return the
			// same three-column layout, with the null in place of a catalog.
			PreparedStatement ps= metaData.getConnection().prepareStatement("select null, owner, index_name from all_indexes where owner=? order by index_name");
			ps.setString(1, catalogSchema.schema());
			ResultSet resultset= ps.executeQuery();
			return resultset;
	}

	public ResultSet getProcedures(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema) throws SQLException
	{
			// PROCEDURE_TYPE is derived from OBJECT_TYPE: FUNCTION gives 2, PACKAGE gives -9, and
			// PROCEDURE gives 0. The null columns b to e pad the row so PROCEDURE_TYPE lands in
			// column 8, the position JDBC's getProcedures uses.
			PreparedStatement ps= metaData.getConnection().prepareStatement("select null as PROCEDURE_CAT, owner as PROCEDURE_SCHEM, OBJECT_NAME as PROCEDURE_NAME, null as b, null as c, null as d, null as e, case when OBJECT_TYPE='FUNCTION' then 2 when OBJECT_TYPE='PACKAGE' then -9 else 0 end as PROCEDURE_TYPE from all_objects where owner = ? and object_type in ('FUNCTION','PROCEDURE','PACKAGE') order by OBJECT_NAME");
			ps.setString(1, catalogSchema.schema());
			ResultSet resultset= ps.executeQuery();
			return resultset;
	}

	public ResultSet getSequences(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema) throws SQLException
	{
			PreparedStatement ps= metaData.getConnection().prepareStatement("select null, sequence_owner, sequence_name from all_sequences where sequence_owner=? order by sequence_name");
			ps.setString(1, catalogSchema.schema());
			ResultSet resultset= ps.executeQuery();
			return resultset;
	}

	public ResultSet getConstraints(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema) throws SQLException
	{
		// Names starting with BIN$ belong to objects in Oracle's recycle bin and are left out of
		// the list.
		PreparedStatement ps= metaData.getConnection().prepareStatement("select null, owner, constraint_name from all_constraints where owner=? and not constraint_name like 'BIN$%' order by constraint_name");
		ps.setString(1, catalogSchema.schema());
		ResultSet resultset= ps.executeQuery();
		return resultset;
	}

	public ResultSet getPrimaryKeys(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema, String table) throws SQLException
	{
		// Returns primary keys for the whole schema, sorted by owner and table. The position=1
		// filter keeps one row per key, holding only its first column.
		PreparedStatement ps= metaData.getConnection().prepareStatement("SELECT NULL, CONS.OWNER, CONS.TABLE_NAME, COLL.COLUMN_NAME, COLL.POSITION, CONS.CONSTRAINT_NAME FROM ALL_CONSTRAINTS CONS, ALL_CONS_COLUMNS COLL WHERE CONS.CONSTRAINT_NAME = COLL.CONSTRAINT_NAME AND COLL.OWNER = CONS.OWNER AND CONS.CONSTRAINT_TYPE = 'P' AND position=1 AND cons.owner=? order by CONS.OWNER,CONS.TABLE_NAME");
		ps.setString(1, catalogSchema.schema());
		ResultSet resultset= ps.executeQuery();
		return resultset;
	}

	public ResultSet getExportedKeys(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema) throws SQLException
	{
		// Pairs each foreign key (type R) column with the referenced constraint's column at the
		// same position. For example, a key on (A, B) that references a key on (X, Y) gives two
		// rows: A with X at position 1 and B with Y at position 2.
		String query= "SELECT NULL, CONS.OWNER, CONS.TABLE_NAME, COLL.COLUMN_NAME, null, col2.owner, col2.table_name, col2.column_name, coll.position FROM ALL_CONSTRAINTS CONS, ALL_CONS_COLUMNS COLL, ALL_CONS_COLUMNS COL2 WHERE CONS.CONSTRAINT_NAME = COLL.CONSTRAINT_NAME AND coll.owner = cons.owner AND CONS.CONSTRAINT_TYPE = 'R' AND cons.owner = ? and col2.owner = cons.r_owner and col2.constraint_name = cons.r_constraint_name and col2.position = coll.position order by CONS.OWNER, CONS.TABLE_NAME, coll.position";
		PreparedStatement ps= metaData.getConnection().prepareStatement(query);
		ps.setString(1, catalogSchema.schema());
		ResultSet resultset= ps.executeQuery();
		return resultset;
	}

	public ResultSet getGenericTableInfo(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema, String table) throws SQLException
	{
			// A partitioned table has no tablespace or logging value of its own, so NVL falls back
			// to the alphabetically lowest value among its partitions. PARTITIONING_TYPE is null
			// for a table without partitions. The constant null engine and collation columns keep
			// the row at eleven columns.
			PreparedStatement ps= metaData.getConnection().prepareStatement("SELECT OWNER, TABLE_NAME, NVL(TABLESPACE_NAME, (SELECT MIN(tablespace_name) FROM ALL_TAB_PARTITIONS p WHERE p.table_name = t.table_name AND p.table_owner=t.owner)), NUM_ROWS, NVL(logging, (SELECT MIN(logging) FROM ALL_TAB_PARTITIONS p WHERE p.table_name = t.table_name AND p.table_owner=t.owner)), BACKED_UP, LAST_ANALYZED, TEMPORARY, (select partitioning_type from ALL_PART_TABLES pt where pt.table_name=t.table_name and pt.owner=t.owner) PARTITIONING_TYPE, NULL AS engine, NULL AS table_collation FROM ALL_TABLES t WHERE OWNER=? AND TABLE_NAME=?");
			ps.setString(1, catalogSchema.schema());
			ps.setString(2, table);
			ResultSet resultset= ps.executeQuery();
			return resultset;
	}

	public ResultSet getTableIndexes(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema, String table) throws SQLException
	{
		// Rows follow the JDBC getIndexInfo column layout. non_unique is 0 for UNIQUE indexes, and
		// descend ASC or DESC becomes A or D. The (+) outer joins keep plain columns, whose
		// expression comes back null. partCount is 0 for an index without partitions. Unique
		// indexes sort first, and columns within an index follow their position.
		PreparedStatement ps= metaData.getConnection().prepareStatement("SELECT NULL AS table_cat, \n"+
				"       i.owner AS table_schem, \n"+
				"       i.table_name, \n"+
				"       decode (i.uniqueness, 'UNIQUE', 0, 1) non_unique, \n"+
				"       NULL AS index_qualifier, \n"+
				"       i.index_name, \n"+
				"       1 AS type, \n"+
				"       c.column_position AS ordinal_position, \n"+
				"       c.column_name, \n"+
				"       decode(c.descend, 'ASC', 'A', 'DESC', 'D', c.descend) AS asc_or_desc, \n"+
				"       i.distinct_keys AS cardinality, \n"+
				"       i.leaf_blocks AS pages, \n"+
				"       NULL AS filter_condition,\n"+
				"       column_expression expression,\n"+
				"       (SELECT COUNT(1) FROM ALL_IND_PARTITIONS ap WHERE ap.index_name=i.index_name AND ap.index_owner=i.owner) partCount ,\n"+
				"       (SELECT partitioning_type FROM ALL_PART_INDEXES pi WHERE pi.index_name=i.index_name AND pi.table_name=i.table_name AND pi.owner=i.owner) partitioningType,\n"+
				"       (SELECT locality FROM ALL_PART_INDEXES pi WHERE pi.index_name=i.index_name AND pi.table_name=i.table_name AND pi.owner=i.owner) locality \n"+
				"FROM ALL_INDEXES i, ALL_IND_COLUMNS c, ALL_IND_EXPRESSIONS ai \n"+
				"WHERE i.owner = ?\n"+
				"  AND i.table_name = ?\n"+
				"  AND i.index_name = c.index_name \n"+
				"  AND i.table_owner = c.table_owner \n"+
				"  AND i.table_name = c.table_name \n"+
				"  AND i.owner = c.index_owner \n"+
				"  AND ai.table_name (+)= c.table_name\n"+
				"  AND ai.index_name (+)= c.index_name\n"+
				"  AND ai.column_position (+)= c.column_position\n"+
				"  AND ai.table_owner (+)= c.table_owner\n"+
				"ORDER BY non_unique, type, index_name, ordinal_position\n");
		ps.setString(1, catalogSchema.schema());
		ps.setString(2, table);
		ResultSet resultset= ps.executeQuery();
		return resultset;
	}

	public ResultSet getGenericIndexInfo(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema, String index) throws SQLException
	{
		// Uses the same NVL fallback to partition values as getGenericTableInfo, for partitioned
		// indexes. The eleventh column is the table the index belongs to.
		PreparedStatement ps= metaData.getConnection().prepareStatement("SELECT owner, index_name, NVL(TABLESPACE_NAME, (SELECT MIN(tablespace_name) FROM ALL_IND_PARTITIONS p WHERE p.INDEX_name = t.index_name AND p.index_owner = t.owner)), num_rows, NVL(logging, (SELECT MIN(logging)  FROM ALL_IND_PARTITIONS p WHERE p.INDEX_name = t.index_name AND p.index_owner = t.owner)), last_analyzed,TEMPORARY , (SELECT partitioning_type FROM ALL_PART_INDEXES p WHERE p.INDEX_name = t.index_name AND p.owner = t.owner) PARTITIONING_TYPE, UNIQUENESS, STATUS, t.table_name  FROM ALL_INDEXES t WHERE OWNER=? AND INDEX_NAME=?");
		ps.setString(1, catalogSchema.schema());
		ps.setString(2, index);
		ResultSet resultset= ps.executeQuery();
		return resultset;
	}

	public ResultSet getTablePartitions(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema, String table) throws SQLException
	{
		// Partitions come in their defined order (PARTITION_POSITION), so HIGH_VALUE bounds read
		// in ascending range order.
		PreparedStatement ps= metaData.getConnection().prepareStatement("SELECT PARTITION_NAME, HIGH_VALUE, NUM_ROWS, LOGGING, LAST_ANALYZED FROM ALL_TAB_PARTITIONS WHERE TABLE_OWNER=? AND TABLE_NAME=? order by PARTITION_POSITION");
		ps.setString(1, catalogSchema.schema());
		ps.setString(2, table);
		ResultSet resultset= ps.executeQuery();
		return resultset;
	}

	/**
	 * Returns null when the table has no row in ALL_TAB_COMMENTS. Closing the statement also
	 * closes its ResultSet under JDBC.
	 */
	public String getTableComment(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema, String table) throws SQLException
	{
		PreparedStatement ps= metaData.getConnection().prepareStatement("SELECT COMMENTS FROM ALL_TAB_COMMENTS WHERE OWNER=? AND TABLE_NAME=?");
		ps.setString(1, catalogSchema.schema());
		ps.setString(2, table);
		ResultSet rs= ps.executeQuery();

		String comment= null;
		if (rs.next())
		{
			comment= rs.getString(1);
		}
		ps.close();
		return comment;
	}

	public ResultSet getConstraintInfo(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema, String constraint) throws SQLException
	{
		// Gives one row per constraint column, ordered by column position. Only check (C), foreign
		// (R), primary (P) and unique (U) constraints are included. For a foreign key, othertable
		// and otherfirstcolumn come from the referenced constraint. MIN picks the alphabetically
		// lowest column name, not the column at position 1.
		PreparedStatement ps= metaData.getConnection().prepareStatement("SELECT\n"+
					"	con.table_name,\n"+
					"	con.constraint_name,\n"+
					"	con.constraint_type,\n"+
					"	col.column_name,\n"+
					"	con.r_owner,\n"+
					"	con.r_constraint_name,\n"+
					"	con.search_condition,\n"+
					"	(select min(table_name) from all_constraints where constraint_name=con.r_constraint_name and owner=con.r_owner) othertable,\n"+
					"	(select min(column_name) from all_cons_columns where constraint_name=con.r_constraint_name and owner=con.r_owner) otherfirstcolumn\n"+
					"FROM\n"+
					"	ALL_CONSTRAINTS con,\n"+
					"	ALL_CONS_COLUMNS COL \n"+
					"WHERE\n"+
					"	col.constraint_name = con.constraint_name \n"+
					"	AND col.owner = con.owner \n"+
					"	AND con.OWNER = ? \n"+
					"	AND con.constraint_name = ? \n"+
					"	AND constraint_type IN ('C', 'R', 'P', 'U') \n"+
					"ORDER BY\n"+
					"	con.constraint_name,\n"+
					"	position\n"+
					"");
		ps.setString(1, catalogSchema.schema());
		ps.setString(2, constraint);
		ResultSet rs= ps.executeQuery();
		return rs;
	}

	public ResultSet getTableExternalConstraints(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema, String table) throws SQLException
	{
		// Finds constraints on other tables whose r_constraint_name points at a constraint of this
		// table. The literal 'EXT' fills the type column. Each row repeats the columns of this
		// table's referenced constraint.
		PreparedStatement ps= metaData.getConnection().prepareStatement("SELECT\n"+
					"	other.constraint_name,\n"+
					"	'EXT',\n"+
					"	col.column_name,\n"+
		      "   con.owner,\n"+
					"	con.constraint_name,\n"+
					"	other.table_name,\n"+
					"	(select min(column_name) from all_cons_columns where constraint_name=con.constraint_name and owner=con.owner) otherfirstcolumn\n"+
					"FROM\n"+
					"	ALL_CONSTRAINTS con,\n"+
					"	ALL_CONS_COLUMNS COL ,\n"+
					"	all_constraints other\n"+
					"WHERE\n"+
					"	col.constraint_name = con.constraint_name \n"+
					"	AND col.owner = con.owner \n"+
					"	AND con.OWNER = ?\n"+
					"	AND con.table_name = ? \n"+
					"	and other.r_constraint_name = con.constraint_name\n"+
					"ORDER BY\n"+
					"	other.constraint_name,\n"+
					"	position\n"+
					"");
		ps.setString(1, catalogSchema.schema());
		ps.setString(2, table);
		ResultSet rs= ps.executeQuery();
		return rs;
	}

	public ResultSet getTableConstraints(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema, String table) throws SQLException
	{
		// Same query as getConstraintInfo, but it selects by table and omits con.table_name. Every
		// column index is therefore one lower than in getConstraintInfo.
		PreparedStatement ps= metaData.getConnection().prepareStatement("SELECT\n"+
					"	con.constraint_name,\n"+
					"	con.constraint_type,\n"+
					"	col.column_name,\n"+
					"	con.r_owner,\n"+
					"	con.r_constraint_name,\n"+
					"	con.search_condition,\n"+
					"	(select min(table_name) from all_constraints where constraint_name=con.r_constraint_name and owner=con.r_owner) othertable,\n"+
					"	(select min(column_name) from all_cons_columns where constraint_name=con.r_constraint_name and owner=con.r_owner) otherfirstcolumn\n"+
					"FROM\n"+
					"	ALL_CONSTRAINTS con,\n"+
					"	ALL_CONS_COLUMNS COL \n"+
					"WHERE\n"+
					"	col.constraint_name = con.constraint_name \n"+
					"	AND col.owner = con.owner \n"+
					"	AND con.OWNER = ? \n"+
					"	AND con.table_name = ? \n"+
					"	AND constraint_type IN ('C', 'R', 'P', 'U') \n"+
					"ORDER BY\n"+
					"	con.constraint_name,\n"+
					"	position\n"
					);
		ps.setString(1, catalogSchema.schema());
		ps.setString(2, table);
		ResultSet rs= ps.executeQuery();
		return rs;
	}

	public ResultSet getDDL(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema, String recordType, String recordSubType, String recordName) throws SQLException
	{
		// Only the table, index, procedure and sequence subtypes get DDL; any other subtype
		// returns null, and a null recordSubType throws. recordType is passed as the DBMS_METADATA
		// object type, so it must be a name that function accepts.
		if (recordSubType.equals("table") || recordSubType.equals("index") || recordSubType.equals("procedure") || recordSubType.equals("sequence"))
		{
			PreparedStatement ps= metaData.getConnection().prepareStatement("SELECT DBMS_METADATA.GET_DDL(?,?,?) FROM DUAL");
			ps.setString(1, recordType);
			ps.setString(2, recordName);
			ps.setString(3, catalogSchema.schema());
			ResultSet resultset= ps.executeQuery();
			return resultset;
		}
		return null;
	}

	public ResultSet getIndexPartitions(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema, String index) throws SQLException
	{
			PreparedStatement ps= metaData.getConnection().prepareStatement("SELECT PARTITION_NAME, HIGH_VALUE, NUM_ROWS, LOGGING, LAST_ANALYZED FROM ALL_IND_PARTITIONS WHERE INDEX_OWNER=? AND INDEX_NAME=? order by PARTITION_POSITION");
			ps.setString(1, catalogSchema.schema());
			ps.setString(2, index);
			ResultSet resultset= ps.executeQuery();
			return resultset;
	}

	public ResultSet getIndexColumns(DatabaseMetaData metaData, FroqCatalogSchema catalogSchema, String index) throws SQLException
	{
		// The outer join to ALL_IND_EXPRESSIONS gives a null column_expression for plain columns
		// and the expression text for function-based ones, in column order.
		PreparedStatement ps= metaData.getConnection().prepareStatement("SELECT column_name, descend, column_expression FROM ALL_IND_COLUMNS i, ALL_IND_EXPRESSIONS ie WHERE ie.index_name(+)=i.index_name AND ie.index_owner(+)=i.index_owner AND ie.column_position(+)=i.column_position\n"+
				"AND i.index_owner = ? and i.index_name = ? \n"+
				"ORDER BY i.column_position\n"+
				"");
		ps.setString(1, catalogSchema.schema());
		ps.setString(2, index);
		ResultSet resultset= ps.executeQuery();
		return resultset;
	}

	/**
	 * Returns tablespace names sorted by name, or an empty Vector if the query throws. The sorted
	 * order matters because scriptForOptions picks a tablespace by its index in this list.
	 */
	public Vector getTablespaces(Connection conn)
	{
		Statement st=null;
		ResultSet rs=null;
		try
		{
			st= conn.createStatement();
			rs= st.executeQuery("SELECT tablespace_name FROM user_tablespaces ORDER BY tablespace_name");
			Vector result= new Vector();
			while (rs.next())
			{
				result.add(rs.getString(1));
			}
			return result;
		} catch (Exception o)
		{
			return new Vector();
		} finally
		{
			try
			{
				rs.close();
			} catch (Exception o)
			{
			}
			try
			{
				st.close();
			} catch (Exception o)
			{
			}
		}
	}

	public String defaultColumnType()
	{
		return "NUMBER";
	}

	public boolean canSpecifySizeForType(String type)
	{
		// Every type accepts a size; only NUMBER accepts a precision; only VARCHAR2 requires a
		// size. Matching is case-sensitive, and a null type throws.
		return true;
	}

	public boolean canSpecifyPrecisionForType(String type)
	{
		if (type.equals("NUMBER"))
			return true;
		else
			return false;
	}

	public boolean sizeForRequiredForType(String type)
	{
		if (type.equals("VARCHAR2"))
			return true;
		else
			return false;
	}

	public Vector advancedOptions()
	{
		// The order is significant: scriptForOptions reads index 0 as Logging and index 1 as
		// Tablespace.
		Vector options= new Vector();
		options.add("Logging");
		options.add("Tablespace");
		return options;
	}

	public Vector choicesForAdvancedOption(Connection conn, String option)
	{
		Vector result= new Vector();
		// Choice index 0 is always Default. Logging index 1 means LOGGING and index 2 means
		// NOLOGGING, as scriptForOptions expects. An unknown option gives an empty Vector.
		if (option.equals("Logging"))
		{
			result.add("Default");
			result.add("Logging");
			result.add("No logging");
		}
		if (option.equals("Tablespace"))
		{
			// Prepending Default shifts each tablespace up by one, so choice k greater than 0 maps
			// to tablespace k-1 in getTablespaces.
			result = getTablespaces(conn);
			result.add(0, "Default");
		}
		return result;
	}

	public String defaultForOption(Connection conn, String option)
	{
		// Both known options default to the Default choice; any other option name gives an empty
		// string.
		if (option.equals("Logging"))
			return "Default";
		if (option.equals("Tablespace"))
			return "Default";
		return "";
	}

	public String scriptForOptions(Connection conn, Vector optionValues)
	{
		String result="";
		for (int i=0; i< optionValues.size(); i++)
		{
			// Each value is the Integer index of the chosen entry from choicesForAdvancedOption,
			// and a value of another type throws ClassCastException. For example, [2, 3] gives
			// "NOLOGGING TABLESPACE " followed by the third tablespace name. A value of 0 adds
			// nothing.
			Integer value= (Integer) optionValues.get(i);
			if (i==0) // logging
			{
				if (value.intValue()==1)
					result+="LOGGING ";
				if (value.intValue()==2)
					result+="NOLOGGING ";
			}
			if (i==1) // tablespace
			{
				// The tablespace list is fetched again here, so the index only matches if the list
				// has not changed since the choices were shown.
				Vector tablespaces= getTablespaces(conn);
				if (value.intValue()>0)
					result+="TABLESPACE "+tablespaces.get(value.intValue()-1);
			}
		}
		return result;
	}

	// new style
	public String scriptForOptions3(Connection conn, Hashtable options)
	{
		// Takes the chosen strings themselves, keyed by option name, rather than indexes. "No
		// logging" gives NOLOGGING, and any other value except Default gives LOGGING. For example,
		// Logging "No logging" with Tablespace "TS1" gives "NOLOGGING TABLESPACE TS1 ". Each
		// clause ends with a space.
		String Logging= (String) options.get("Logging");
		String Tablespace= (String) options.get("Tablespace");
		String result="";
		if (Logging!=null && (!Logging.equals("Default")))
			result+=(Logging.equals("No logging")?"NOLOGGING":"LOGGING")+" ";
		if (Tablespace!=null && (!Tablespace.equals("Default")))
			result+="TABLESPACE "+Tablespace+" ";
		return result;
	}

	public String scriptForIndexOptions3(Connection conn, Hashtable optionValues)
	{
		// same as table
		return scriptForOptions3(conn, optionValues);
	}

	public Vector advancedIndexOptions()
	{
		// same as table
		return advancedOptions();
	}

	public Vector choicesForAdvancedIndexOption(Connection conn, String option)
	{
		// same as table
		return choicesForAdvancedOption(conn, option);
	}

	public String defaultForIndexOption(Connection conn, String option)
	{
		// same as table
		return defaultForOption(conn, option);
	}

	public String scriptForIndexOptions(Connection conn, Vector indexOptionValues)
	{
		// same as table
		return scriptForOptions(conn, indexOptionValues);
	}

	public String timestampToFilterString(Timestamp input)
	{
		// The Java pattern and the Oracle mask describe the same layout, with milliseconds in
		// both. A time of 13:05:09 plus 7 ms prints as 13:05:09.007. The formatter uses the JVM
		// default time zone. Creating it on each call means no SimpleDateFormat instance, which is
		// not thread-safe, is shared between callers.
		SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String formatValue= sdf.format(input);
		return "to_timestamp('"+formatValue+"', 'YYYY-MM-DD HH24:MI:SS.ff')";
	}

	// simple query that can be issued when nothing else needs to be executed to keep connection alive
	public String keepAliveQuery()
	{
		return "SELECT 1 FROM DUAL";
	}

	public Vector<Hashtable<String, String>> procedureWarnings(Connection conn, FroqCatalogSchema catalogSchema, String recordType, String recordSubType, String recordName)
	{
		// Each entry maps "position" to "line:column" and "message" to the error text, in the
		// order given by all_errors.sequence. Any exception is printed and swallowed, and the
		// entries collected so far are returned.
		Vector<Hashtable<String, String>> result= new Vector<Hashtable<String, String>>();

		PreparedStatement ps=null;
		ResultSet msgs=null;
		try
		{
			String query="SELECT line || ':'||position, text from all_errors where owner=? and type=? and name=? ORDER BY sequence";
						// For a package, errors from its body are included alongside the package's
						// own errors.
						if (recordType.equals("PACKAGE"))
							query="SELECT line || ':'||position, text from all_errors where owner=? and type in (?, 'PACKAGE BODY') and name=? ORDER BY sequence";
			ps= conn.prepareStatement(query);
			ps.setString(1, catalogSchema.schema());
			ps.setString(2, recordType);
			ps.setString(3, recordName);
			msgs= ps.executeQuery();
			while (msgs.next())
			{
				String position= msgs.getString(1);
				String message= msgs.getString(2);
				Hashtable<String, String> entry= new Hashtable <String, String>();
				entry.put("position", position);
				entry.put("message", message);
				result.add(entry);
			}
		} catch (Exception ex)
		{
			ex.printStackTrace(System.out);
		} finally
		{
			try
			{
				msgs.close();
				ps.close();
			} catch (Exception ex){}
		}

		return result;
	}

	public boolean canCheckForDirtyTransaction(Connection conn)
	{
		ResultSet rs=null;
		Statement st=null;
		try
		{
			st= conn.createStatement();
			// This is only a probe: the method returns true if DBMS_TRANSACTION can be queried at
			// all and false on any exception. The value is not read.
			rs= st.executeQuery("select nvl2(sys.DBMS_TRANSACTION.LOCAL_TRANSACTION_ID,1,0) from DUAL");
			return true;
		} catch (Exception ex)
		{
			return false;
		} finally
		{
			try
			{
				rs.close();
				st.close();
			}catch (Exception og) {}
		}
	}

	public boolean isCurrentTransactionDirty(Connection conn)
	{
		ResultSet rs=null;
		Statement st=null;
		try
		{
			st= conn.createStatement();
			// LOCAL_TRANSACTION_ID is non-null while the session has an open transaction, so nvl2
			// turns it into 1 (dirty) or 0 (clean).
			rs= st.executeQuery("select nvl2(sys.DBMS_TRANSACTION.LOCAL_TRANSACTION_ID,1,0) from DUAL");
			if (rs.next())
			{
				int i= rs.getInt(1);
				return (i==1);
			}
			// When there is no row, or the query fails, the method answers true, so callers treat
			// an unknown state as dirty.
			return true;
		} catch (Exception ex)
		{
			ex.printStackTrace(System.out);
			return true;
		} finally
		{
			try
			{
				rs.close();
			}catch (Exception og) {}
			try
			{
				st.close();
			}catch (Exception og) {}
		}
	}
}
