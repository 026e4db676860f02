/*
 * Supplies PostgreSQL catalog queries that a metadata layer calls to list and describe indexes,
 * sequences, foreign keys, constraints, tables, procedures and schemas, plus helpers for column
 * types and dropping procedures. Each query method reaches the Connection through the given
 * DatabaseMetaData and prepares a query over pg_class, pg_namespace, pg_constraint, pg_attribute
 * or pg_proc. It binds the schema name, and often an object name, as parameters and hands the open
 * ResultSet back to the caller. The class keeps no fields, so the methods share no state and need
 * no call order. getProcedures builds names of the form "name (args)", and getDDL,
 * getProcedureColumns and dropProcedureQuery accept and split names in that form.
 */
package nl.fentedex.froq;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FroqConnectionMetaDataHelperPostgreSQL extends FroqConnectionMetaDataHelperBasic {

	/**
	 * Lists every relation of kind 'i' (an index) in the schema, ordered by index name; the
	 * catalog column is always NULL. Only the schema is bound as a parameter.
	 */
	public ResultSet getIndexes(DatabaseMetaData meta, FroqCatalogSchema catalogSchema) throws SQLException {

		PreparedStatement statement = meta.getConnection().prepareStatement(
			"SELECT NULL AS catalog, ns.nspname AS owner, g.relname AS index_name "
				+ "FROM PG_CLASS g left join pg_namespace ns ON (ns.oid=g.relnamespace) "
				+ "WHERE RELKIND = 'i' AND ns.nspname = ? "
				+ "ORDER BY index_name");
		statement.setString(1, catalogSchema.schema());
		ResultSet rs = statement.executeQuery();
		return rs;
	}

	/**
	 * Sequences are relations of kind 'S'; the cast to "char" matches the type of the relkind
	 * column. Result columns are catalog, sequence_owner and sequence_name.
	 */
	public ResultSet getSequences(DatabaseMetaData meta, FroqCatalogSchema catalogSchema) throws SQLException {

		PreparedStatement statement = meta.getConnection().prepareStatement(
			"SELECT\t"
				+ "NULL AS catalog, N . NSPNAME AS sequence_owner,\t"
				+ "C . RELNAME as sequence_name "
				+ "FROM (PG_CLASS C "
				+ "LEFT JOIN PG_NAMESPACE N ON ((N . OID = C . RELNAMESPACE))) "
				+ "WHERE\t(C . RELKIND = 'S' :: \"char\") AND n.nspname = ? "
				+ "order by N . NSPNAME");

		statement.setString(1, catalogSchema.schema());
		ResultSet rs = statement.executeQuery();
		return rs;
	}

	// the keys of every table in the schema (the driver takes a table name literally), without a catalog like the schemas
	public ResultSet getExportedKeys(DatabaseMetaData meta, FroqCatalogSchema catalogSchema) throws SQLException {

		// generate_subscripts yields each position k of the conkey array, so a multi-column
		// foreign key gives one row per column pair, pairing conkey[k] on the referencing table
		// with confkey[k] on the referenced table. For example, a key (a, b) referencing (x, y)
		// gives rows (x, a) for k = 1 and (y, b) for k = 2. Ordering by referencing table,
		// constraint name and k keeps the rows of one key together and in key order.
		PreparedStatement statement = meta.getConnection().prepareStatement(
			"SELECT NULL AS pktable_cat, pkn.nspname AS pktable_schem, pkc.relname AS pktable_name, pka.attname AS pkcolumn_name, "
				+ "NULL AS fktable_cat, fkn.nspname AS fktable_schem, fkc.relname AS fktable_name, fka.attname AS fkcolumn_name "
				+ "FROM pg_constraint c, generate_subscripts(c.conkey, 1) k, "
				+ "pg_class pkc, pg_namespace pkn, pg_attribute pka, pg_class fkc, pg_namespace fkn, pg_attribute fka "
				+ "WHERE c.contype = 'f' AND pkc.oid = c.confrelid AND pkn.oid = pkc.relnamespace AND fkc.oid = c.conrelid AND fkn.oid = fkc.relnamespace "
				+ "AND pka.attrelid = c.confrelid AND pka.attnum = c.confkey[k] AND fka.attrelid = c.conrelid AND fka.attnum = c.conkey[k] "
				+ "AND pkn.nspname = ? ORDER BY fkc.relname, c.conname, k");
		statement.setString(1, catalogSchema.schema());
		ResultSet rs = statement.executeQuery();
		return rs;
	}

	public ResultSet getConstraints(DatabaseMetaData meta, FroqCatalogSchema catalogSchema) throws SQLException {

		// Returns the name of every constraint of any type whose namespace matches the schema,
		// ordered by name.
		PreparedStatement statement = meta.getConnection().prepareStatement(
			"SELECT NULL AS catalog, ns.nspname AS owner, c.conname AS constraint_name "
				+ "FROM pg_constraint c left join PG_NAMESPACE ns ON ns.oid = c.connamespace "
				+ "WHERE ns.nspname = ? ORDER BY c.conname");
		statement.setString(1, catalogSchema.schema());
		ResultSet rs = statement.executeQuery();
		return rs;
	}

	public ResultSet getGenericTableInfo(DatabaseMetaData meta, FroqCatalogSchema catalogSchema, String name) throws SQLException {

		// Looks up one relation by schema and name. A relation without its own tablespace finds no
		// pg_tablespace row and is reported as 'default'. num_rows is the planner estimate
		// reltuples, and the remaining columns are fixed NULLs.
		PreparedStatement statement = meta.getConnection().prepareStatement(
			"SELECT\n"
				+ "	n.nspname AS owner,\n"
				+ "	relname AS table_name,\n"
				+ "	CASE WHEN t.spcname is null then 'default' else t.spcname end AS tablespace_name,\n"
				+ "	reltuples AS num_rows,\n"
				+ "	NULL AS logging,\n"
				+ "	NULL AS backed_up,\n"
				+ "	NULL AS last_analyzed,\n"
				+ "	NULL AS TEMPORARY,\n"
				+ "	NULL AS partitioning_type,\n"
				+ "   NULL AS engine,\n"
				+ "   NULL AS table_collation\n"
				+ "FROM\n"
				+ "	pg_class tab\n"
				+ "	left join pg_tablespace t ON (t.oid = tab.reltablespace)\n"
				+ "	left join pg_namespace n ON (n.oid = tab.relnamespace)\n"
				+ "	where n.nspname = ? and tab.relname = ?");
		statement.setString(1, catalogSchema.schema());
		statement.setString(2, name);
		ResultSet rs = statement.executeQuery();
		return rs;
	}

	public ResultSet getConstraintInfo(DatabaseMetaData meta, FroqCatalogSchema catalogSchema, String name) throws SQLException {
			
		// Returns one row per column of the named constraint. The types check, foreign, primary
		// and unique map to C, R, P and U, and any other type gives NULL. For a foreign key, the
		// subqueries find the referenced table, the lowest-named primary key on it and the first
		// referenced column; confrelid is 0 for other types, so those columns come back NULL.
		// search_condition is the full definition text from pg_get_constraintdef, and the LEFT
		// join keeps a row with a NULL column_name for a constraint without columns.
		PreparedStatement statement = meta.getConnection().prepareStatement(
			"SELECT\n"	
				+ "	tab.relname,\n"
				+ "	c.conname AS constraint_name,\n"
				+ "	    CASE c.contype\n"
				+ "	    WHEN 'c' THEN 'C'\n"
				+ "	    WHEN 'f' THEN 'R'\n"
				+ "	    WHEN 'p' THEN 'P'\n"
				+ "	    WHEN 'u' THEN 'U'\n"
				+ "	    END AS constraint_type,\n"
				+ "	a.attname AS column_name,\n"
				+ "	ns.nspname AS r_owner,\n"
				+ "	(select MIN(o.conname) FROM pg_constraint o WHERE o.conrelid=c.confrelid AND c.confrelid>0 AND o.contype='p') AS r_constraint_name,\n"
				+ "	pg_get_constraintdef(c.oid) AS search_condition,\n"
				+ "	(SELECT MIN(t.relname) FROM pg_class t WHERE t.oid=c.confrelid AND confrelid>0) AS othertable,\n"
				+ "	(SELECT rc.attname FROM pg_attribute rc WHERE rc.attnum=c.confkey[1] AND attrelid=confrelid) AS otherfirstcolumn\n"
				+ "FROM\n"
				+ "pg_constraint c\n"
				+ "LEFT join pg_attribute a ON a.attnum = ANY(c.conkey) AND c.conrelid = attrelid,\n"
				+ "pg_class tab\n"
				+ "left join PG_NAMESPACE ns ON ns.oid = tab.relnamespace\n"
				+ "WHERE tab.oid = c.conrelid\n"
				+ "AND ns.nspname = ?\n"
				+ "AND c.conname = ?\n"
				+ "ORDER BY c.conname, a.attnum\n");
		statement.setString(1, catalogSchema.schema());
		statement.setString(2, name);
		ResultSet rs = statement.executeQuery();
		return rs;
	}
	
	public ResultSet getTableExternalConstraints(DatabaseMetaData meta, FroqCatalogSchema catalogSchema, String table) throws SQLException {
			
		// Finds foreign keys in other tables that point at the given table, giving one row per
		// referenced column of that table together with the referencing table's name and schema.
		// type is always 'EXT', and otherfirstcolumn is the referencing table's column at
		// conkey[1].
		PreparedStatement statement = meta.getConnection().prepareStatement(
			"select\n"
				+ "	c.conname,\n"
				+ "	'EXT'::varchar as type,\n"
				+ "	attname,\n"
				+ "	ons.nspname as owner,\n"
				+ "	null as constraint_name,\n"
				+ "	othertab.relname,\n"	
				+ "	(select attname from pg_attribute where attrelid = c.conrelid and attnum = c.conkey[1]) as otherfirstcolumn\n"	
				+ "from\n"
				+ "pg_constraint c,\n"
				+ "pg_attribute a,\n"
				+ "pg_class tab left join PG_NAMESPACE ns ON ns.oid = tab.relnamespace,\n"
				+ "pg_class othertab left join PG_NAMESPACE ons ON ons.oid = othertab.relnamespace\n"
				+ "where\n"
				+ "tab.oid = c.confrelid\n"
				+ "and a.attnum = ANY(c.confkey) AND c.confrelid = attrelid\n"
				+ "and c.contype='f'\n"
				+ "and ns.nspname = ?\n"
				+ "and tab.relname = ?\n"
				+ "and othertab.oid = c.conrelid\n"
				+ "ORDER BY c.conname, a.attnum\n");
		statement.setString(1, catalogSchema.schema());
		statement.setString(2, table);
		ResultSet rs = statement.executeQuery();
		return rs;
	}

	public ResultSet getProcedures(DatabaseMetaData meta, FroqCatalogSchema schema) throws SQLException {
			
		// Names are built as "proname (arguments)", for example "add (a integer, b integer)", so
		// overloaded functions get distinct names. The null columns fill the positions of the
		// standard JDBC getProcedures layout.
		PreparedStatement statement = meta.getConnection().prepareStatement(
			"select null PROCEDURE_CAT, ns.nspname PROCEDURE_SCHEM, p.proname||' ('|| pg_get_function_arguments(p.oid)||')' PROCEDURE_NAME," + 
				"null none1,null none2,null none3,null REMARKS, ? PROCEDURE_TYPE, null SPECIFIC_NAME from pg_proc p " +
				"left join pg_namespace ns ON (ns.oid = p.pronamespace) WHERE ns.nspname = ?");
		// Placeholder 1 sits in the select list before the schema placeholder in WHERE, so this
		// fills PROCEDURE_TYPE with procedureReturnsResult on every row.
		statement.setInt(1,java.sql.DatabaseMetaData.procedureReturnsResult);
		statement.setString(2, schema.schema());
		ResultSet rs = statement.executeQuery();
		return rs;
	}
	
	public ResultSet getProcedureColumns(DatabaseMetaData meta, String catalog, String schema, String nameSpecific) throws SQLException {
		String name = nameSpecific;

		// Strips the argument list that getProcedures appends, so "add (a integer)" becomes "add".
		// The test is > 0, so a name without "(" or one starting with "(" passes unchanged.
		if(name.indexOf("(") > 0)
			name = name.substring(0,name.indexOf("(")).trim();
		
		// A null column pattern asks the driver for every column of the procedure.
		ResultSet rs = meta.getProcedureColumns(catalog, schema, name, null);
		return rs;
	}
	
	/**
	 * Reports that a procedure must be dropped before it is created again.
	 */
	public boolean needsDropBeforeUpdateProcedure() {
		return true;
	}
	
	public String dropProcedureQuery(FroqConnectionMetaData metaData, FroqCatalogSchema schema, String type, String subtype, String name) {

		String suffix = "";
		
		// Splits "add (a integer, b integer)" into the name "add" and the suffix "(a integer, b
		// integer)", giving DROP FUNCTION "public"."add"(a integer, b integer) for type FUNCTION
		// and schema public. The quotes keep the case of the schema and the name, and the suffix
		// keeps the argument list that picks out one overload; metaData and subtype are not used.
		if(name.indexOf("(") > 0) {
			suffix = name.substring(name.indexOf("(")).trim();
			name = name.substring(0,name.indexOf("(")).trim();
		}
		
		String query = "DROP "+ type + " \"" + schema.schema() + "\".\"" + name + "\"" + suffix;
		return query;
	}
	
	public ResultSet getTableConstraints(DatabaseMetaData meta, FroqCatalogSchema catalogSchema, String name) throws SQLException {
			
		// Same columns as getConstraintInfo, with the table name last, but covers every constraint
		// of one table, ordered by constraint and then column number.
		PreparedStatement statement = meta.getConnection().prepareStatement(
			"SELECT\n"	
				+ "	c.conname AS constraint_name,\n"
				+ "	    CASE c.contype\n"
				+ "	    WHEN 'c' THEN 'C'\n"
				+ "	    WHEN 'f' THEN 'R'\n"
				+ "	    WHEN 'p' THEN 'P'\n"
				+ "	    WHEN 'u' THEN 'U'\n"
				+ "	    END AS constraint_type,\n"
				+ "	a.attname AS column_name,\n"
				+ "	ns.nspname AS r_owner,\n"
				+ "	(select MIN(o.conname) FROM pg_constraint o WHERE o.conrelid=c.confrelid AND c.confrelid>0 AND o.contype='p') AS r_constraint_name,\n"	
				+ "	pg_get_constraintdef(c.oid) AS search_condition,\n"	
				+ "	(SELECT MIN(t.relname) FROM pg_class t WHERE t.oid=c.confrelid AND confrelid>0) AS othertable,\n"	
				+ "	(SELECT rc.attname FROM pg_attribute rc WHERE rc.attnum=c.confkey[1] AND attrelid=confrelid) AS otherfirstcolumn,\n"
				+ "	tab.relname\n"		
				+ "FROM\n"
				+ "pg_constraint c\n"
				+ "LEFT join pg_attribute a ON a.attnum = ANY(c.conkey) AND c.conrelid = attrelid,\n"
				+ "pg_class tab\n"
				+ "left join PG_NAMESPACE ns ON ns.oid = tab.relnamespace\n"
				+ "WHERE tab.oid = c.conrelid\n"
				+ "AND ns.nspname = ?\n"
				+ "AND tab.relname = ?\n"
				+ "ORDER BY c.conname, a.attnum\n");
		statement.setString(1, catalogSchema.schema());
		statement.setString(2, name);
		ResultSet rs = statement.executeQuery();
		return rs;
	}
	
	public ResultSet getDDL(DatabaseMetaData meta, FroqCatalogSchema catalogSchema, String type, String subtype, String name) throws SQLException {
			
		String query = null;

		// The checks run in order, and a later match overwrites an earlier query; for example,
		// type VIEW with subtype "constraint" gets the constraint query. The view check looks at
		// type, while the others look at subtype, so neither may be null. The result column is
		// named INDEXDEF for indexes, views and constraints.
		if(subtype.equals("index")) {		
			query = "SELECT PG_GET_INDEXDEF (r . oid) AS INDEXDEF FROM pg_class r left join pg_namespace ns ON (ns.oid = r.relnamespace) WHERE ns.nspname = ? AND r.relname = ?";
		} 
			
		if(type.equals("VIEW") || type.equals("SYSTEM VIEW")) {
			query = "SELECT PG_GET_VIEWDEF (r . oid) AS INDEXDEF FROM pg_class r left join pg_namespace ns ON (ns.oid = r.relnamespace) WHERE ns.nspname = ? AND r.relname = ?";
		}

		if(subtype.equals("constraint")) {
			query = "SELECT PG_GET_CONSTRAINTDEF (R . OID) AS INDEXDEF FROM PG_CONSTRAIN"+"T R LEFT JOIN PG_NAMESPACE NS ON (NS . OID = R . CONNAMESPACE) "
						+ "WHERE ns.nspname = ? AND r.conname = ?";
		}
			
		// Compares against the same "name (arguments)" string that getProcedures returns, so name
		// must be passed in that form.
		if(subtype.equals("procedure")) {
			query = "select pg_get_functiondef(p.oid) from pg_proc p left join pg_namespace ns ON (ns.oid = p.pronamespace) WHERE ns.nspname = ? and p.proname||' ('|| pg_get_function_arguments(p.oid)||')' = ?";
		}

		// When no case matches, no query runs and null is returned.
		if (query != null) {
			PreparedStatement statement = meta.getConnection().prepareStatement(query);
			statement.setString(1, catalogSchema.schema());
			statement.setString(2, name);
			ResultSet resultset = statement.executeQuery();
			return resultset;
		}
		return null;
	}
	
	
	public ResultSet getGenericIndexInfo(DatabaseMetaData meta, FroqCatalogSchema catalogSchema, String name) throws SQLException {

		// Returns one row for the named index, joined through pg_index to the table it belongs to.
		// The 'default' tablespace rule matches getGenericTableInfo, and the other columns are
		// fixed NULLs.
		PreparedStatement statement = meta.getConnection().prepareStatement(
			"SELECT\n"
				+ "	n.nspname AS owner,\n"
				+ "	ind.relname AS index_name,\n"
				+ "	CASE WHEN t.spcname IS NULL THEN 'default' ELSE t.spcname END AS tablespace_name,\n"
				+ "	ind.reltuples AS num_rows,\n"
				+ "	NULL AS logging,\n"
				+ "	NULL AS last_analyzed,\n"
				+ "	NULL AS TEMPORARY,\n"
				+ "	NULL AS partitioning_type,\n"
				+ "	NULL AS uniqueness,\n"
				+ "	NULL AS status,\n"
				+ "	tab.relname AS table_name\n"
				+ "FROM\n"
				+ "	pg_class ind\n"
				+ "	left join pg_index idx on (idx.indexrelid = ind.oid)\n"
				+ "	left join pg_class tab on (tab.oid = idx.indrelid)\n"
				+ "	left join pg_tablespace t ON (t.oid = ind.reltablespace)\n"
				+ "	left join pg_namespace n ON (n.oid = ind.relnamespace)\n"
				+ "	WHERE n.nspname = ? AND ind.relname = ?\n");
		statement.setString(1, catalogSchema.schema());
		statement.setString(2, name);
			ResultSet rs = statement.executeQuery();
		return rs;
	}
	
	public ResultSet getIndexColumns(DatabaseMetaData meta, FroqCatalogSchema catalogSchema, String name) throws SQLException {

		// Reads pg_attribute rows of the relation with this name in attnum order; for an index
		// relation these are its columns by position. descend is the fixed text 'ASC', and
		// column_expression is always NULL.
		PreparedStatement statement = meta.getConnection().prepareStatement(
			"SELECT a.attname AS column_name, 'ASC' AS descend, NULL AS column_expression\n"
				+ "FROM \n"
				+ "pg_attribute a,\n"
				+ "pg_class tab\n"
				+ "left join PG_NAMESPACE ns ON ns.oid = tab.relnamespace\n"
				+ "WHERE a.attrelid = tab.oid\n"
				+ "AND ns.nspname = ?\n"
				+ "AND tab.relname = ?\n"
				+ "ORDER BY a.attnum\n");
		statement.setString(1, catalogSchema.schema());
		statement.setString(2, name);			
		ResultSet rs = statement.executeQuery();
		return rs;
	}

	/**
	 * int8 is the column type offered by default.
	 */
	public String defaultColumnType() {
		return "int8";
	}	

	/**
	 * Returns false for the listed fixed-size types and true for any other name, unknown ones
	 * included. The comparison is exact and case-sensitive, so "INT4" returns true.
	 */
	public boolean canSpecifySizeForType(String typeName) {
		
		if(typeName.equals("bigserial"))
			return false;
		if(typeName.equals("bit"))
			return false;
		if(typeName.equals("bool"))
			return false;
		if(typeName.equals("date"))
			return false;
		if(typeName.equals("float4"))
			return false;
		if(typeName.equals("float8"))
			return false;
		if(typeName.equals("int2"))
			return false;
		if(typeName.equals("int4"))
			return false;
		if(typeName.equals("int8"))
			return false;
		if(typeName.equals("money"))
			return false;
		if(typeName.equals("oid"))
			return false;
		if(typeName.equals("time"))
			return false;
		if(typeName.equals("timestamp"))
			return false;
		if(typeName.equals("timestamptz"))
			return false;
		if(typeName.equals("timetz"))
			return false;
		return true;		
	}
	
	/**
	 * No type takes a precision here, and none requires a size.
	 */
	public boolean canSpecifyPrecisionForType(String typeName) {
		return false;
	}
	
	public boolean sizeForRequiredForType(String typeName) {
		return false;		
	}

	/**
	 * No catalog list is offered; callers get null.
	 */
	public ResultSet getCatalogs(DatabaseMetaData meta) throws Exception {
		return null;
	}

	// the schemas without their catalog (the database itself), as (null, schema)
	public ResultSet getSchemas(DatabaseMetaData meta, String catalog) throws Exception {
		// The backslashes escape the underscores so LIKE matches them literally, leaving out
		// schemas starting with pg_toast and per-session pg_temp_ schemas. The catalog argument is
		// not used.
		return meta.getConnection().createStatement().executeQuery(
			"SELECT nspname AS TABLE_SCHEM FROM pg_namespace WHERE nspname NOT LIKE 'pg\\_toast%' AND nspname NOT LIKE 'pg\\_temp\\_%' ORDER BY nspname");
	}

}
