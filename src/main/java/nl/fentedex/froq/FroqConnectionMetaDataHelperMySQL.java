/*
 * Serves MySQL database metadata by running SHOW statements and information_schema queries, using
 * the schema's catalog as the MySQL database name. Most query methods return the live ResultSet,
 * with fixed column positions padded by nulls or empty strings where MySQL has no matching value.
 * Primary key constraints are named "PRIMARY (table)" by getConstraints and by the
 * referenced-table columns, and getConstraintInfo turns that name back into PRIMARY plus a table
 * filter. The advanced options work as a set: advancedOptions names Engine, Charset and Collation,
 * choicesForAdvancedOption lists their values with "Default" first, and scriptForOptions maps
 * chosen indexes back through those lists into a table clause.
 */
package nl.fentedex.froq;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FroqConnectionMetaDataHelperMySQL extends FroqConnectionMetaDataHelperBasic {

  // Escapes backticks so the value can be used inside a backtick-quoted identifier
  private static String quoteIdentifier(String identifier) {
    // A null identifier passes through as null, and a name such as a`b becomes a``b.
    return identifier == null ? null : identifier.replace("`", "``");
  }

  /**
   * Picks a SHOW CREATE statement from subtype and type and returns null when none of the three
   * cases matches. The checks are separate ifs, so a FUNCTION or PROCEDURE type replaces a query
   * already chosen for subtype "table". Subtype and type must not be null, because equals is
   * called on both.
   */
  public ResultSet getDDL(java.sql.DatabaseMetaData metaData, FroqCatalogSchema schema, String type, String subtype, String name) throws SQLException {
    String query = null;
    if(subtype.equals("table")) {
      query = "show create table `"+quoteIdentifier(schema.catalog())+"`.`"+quoteIdentifier(name)+"`";
    }
    if(type.equals("FUNCTION")) {
      query = "show create function `"+quoteIdentifier(schema.catalog())+"`.`"+quoteIdentifier(name)+"`";
    }
    if(type.equals("PROCEDURE")) {
      query = "show create procedure `"+quoteIdentifier(schema.catalog())+"`.`"+quoteIdentifier(name)+"`";
    }
    if(query!=null) {
      PreparedStatement statement = metaData.getConnection().prepareStatement(query);
      ResultSet resultset = statement.executeQuery();
      return resultset;
    }
    return null;
  }

  public ResultSet getGenericTableInfo(java.sql.DatabaseMetaData metaData, FroqCatalogSchema schema, String table) throws SQLException {
    // The aliases and null columns give the result a fixed layout, with MySQL's table_rows in the
    // num_rows position and engine and collation last.
    PreparedStatement statement = metaData.getConnection().prepareStatement("select table_schema, table_name, null tablespace_name, table_rows num_rows, null as logging, null as backed_up, null as last_analyzed, null as temporary, null as partitioning_type, engine, table_collation from information_schema.tables where table_schema=? AND TABLE_NAME=?");
    statement.setString(1, schema.catalog());
    statement.setString(2, table);
    ResultSet resultSet = statement.executeQuery();
    return resultSet;
  }

  /**
   * Indexes for a whole schema come from getIndexes, not from a call per table.
   */
  public boolean retrieveIndexesPerTable() { return false; }
  /**
   * Matches getIndexes, which already leaves out PRIMARY indexes.
   */
  public boolean skipPrimaryIndexesPerTable() { return true; }

  public ResultSet getIndexes(java.sql.DatabaseMetaData metaData, FroqCatalogSchema schema) throws SQLException {
    // STATISTICS has one row per index column, so distinct gives one row per index; the second
    // column stays null because a MySQL index has no separate schema.
    PreparedStatement statement = metaData.getConnection().prepareStatement("select distinct index_schema, null, index_name from information_schema.STATISTICS where table_schema = ? and index_name!='PRIMARY'");
    statement.setString(1, schema.catalog());
    ResultSet resultSet = statement.executeQuery();
    return resultSet;
  }

  public ResultSet getGenericIndexInfo(java.sql.DatabaseMetaData metaData, FroqCatalogSchema schema, String index) throws SQLException {
    // Limit 1 keeps only the first of the per-column rows; the eight nulls pad the layout so
    // table_name lands in the eleventh column.
    PreparedStatement statement = metaData.getConnection().prepareStatement("select table_schema, index_name, null, null, null, null, null, null, null, null, table_name from information_schema.STATISTICS where index_schema = ? and index_name = ? limit 1");
    statement.setString(1, schema.catalog());
    statement.setString(2, index);
    ResultSet resultSet = statement.executeQuery();
    return resultSet;
  }

  public ResultSet getIndexColumns(java.sql.DatabaseMetaData metaData, FroqCatalogSchema schema, String index) throws SQLException {
    // Collation 'A' maps to ASC and every other value, NULL included, maps to DESC; ordering by
    // SEQ_IN_INDEX gives the columns in index order.
    PreparedStatement statement = metaData.getConnection().prepareStatement("select column_name, case when collation='A' then 'ASC' else 'DESC' end descend , null column_expression\n" +
      "from information_schema.STATISTICS\n" +
      "where index_schema = ? and index_name = ?\n" +
      "order by SEQ_IN_INDEX\n");
    statement.setString(1, schema.catalog());
    statement.setString(2, index);
    ResultSet resultSet = statement.executeQuery();
    return resultSet;
  }

  /**
   * Reads the value itself, so the statement is closed here; a missing table yields null.
   */
  public String getTableComment(java.sql.DatabaseMetaData metaData, FroqCatalogSchema schema, String table) throws SQLException {
    PreparedStatement statement = metaData.getConnection().prepareStatement("select table_comment from information_schema.tables where table_schema=? AND TABLE_NAME=?");
    statement.setString(1, schema.catalog());
    statement.setString(2, table);
    ResultSet resultSet = statement.executeQuery();
    String comment = null;
    if(resultSet.next()) {
      comment = resultSet.getString(1);
    }
    statement.close();
    return comment;
  }


  public ResultSet getConstraints(java.sql.DatabaseMetaData metaData, FroqCatalogSchema schema) throws SQLException {
    // Every primary key in a MySQL database is named PRIMARY, so its name gets the table appended
    // to stay unique: the key on table orders becomes "PRIMARY (orders)". The catalog is bound to
    // both placeholders.
    String query = "select constraint_schema as cat, null as schem, case when constraint_name = 'PRIMARY' then concat(constraint_name, ' (', table_name,')') else constraint_name end as name from information_schema.table_constraints where constraint_schema = ? and table_schema=?";
    PreparedStatement statement = metaData.getConnection().prepareStatement(query);
    statement.setString(1, schema.catalog());
    statement.setString(2, schema.catalog());
    ResultSet resultSet = statement.executeQuery();
    return resultSet;
  }

  public ResultSet getExportedKeys(java.sql.DatabaseMetaData metaData, FroqCatalogSchema schema) throws SQLException {
    // Joins each constraint to its key columns on name, schema and table, and keeps only rows with
    // a referenced table, one row per foreign key column; cast(null as char) fills both schema
    // slots.
    String query = "select\n" +
      "ts.table_schema,\n" +
      "cast(null as char) empty,\n" +
      "ts.table_name,\n" +
      "cu.column_name,\n" +
      "cu.referenced_table_schema,\n" +
      "cast(null as char) empty,\n" +
      "cu.referenced_table_name,\n" +
      "cu.REFERENCED_COLUMN_NAME\n" +
      "from\n" +
      "information_schema.table_constraints ts,\n" +
      "INFORMATION_SCHEMA.KEY_COLUMN_USAGE cu\n" +
      "where ts.constraint_name = cu.constraint_name\n" +
      "and ts.constraint_schema = cu.constraint_schema\n" +
      "and ts.table_name = cu.table_name\n" +
      "and not referenced_table_name is null\n" +
      "and ts.constraint_schema = ?";
    PreparedStatement statement = metaData.getConnection().prepareStatement(query);
    statement.setString(1, schema.catalog());
    ResultSet resultSet = statement.executeQuery();
    return resultSet;
  }

  public ResultSet getTableConstraints(java.sql.DatabaseMetaData metaData, FroqCatalogSchema schema, String table) throws SQLException {
    // Maps PRIMARY KEY, UNIQUE and FOREIGN KEY to P, U and R, and any other type to NULL. The
    // fifth column builds the referenced key's name in the "PRIMARY (table)" form used by
    // getConstraints; when there is no referenced table, concat gives NULL. Sorting by constraint
    // name, then ordinal position, keeps the columns of each constraint together and in key order.
    PreparedStatement statement = metaData.getConnection().prepareStatement("select\n" +
      "cu.constraint_name, \n" +
      "case when constraint_type = 'PRIMARY KEY' then 'P'\n" +
      "when constraint_type = 'UNIQUE' then 'U'\n" +
      "when constraint_type = 'FOREIGN KEY' then 'R' end constraint_type,\n" +
      "column_name,\n" +
      "REFERENCED_TABLE_SCHEMA,\n" +
      "concat('PRIMARY (', REFERENCED_TABLE_NAME,')'),\n" +
      "'',\n" +
      "REFERENCED_TABLE_NAME,\n" +
      "REFERENCED_COLUMN_NAME\n" +
      "from\n" +
      "information_schema.table_constraints ts,\n" +
      "INFORMATION_SCHEMA.KEY_COLUMN_USAGE cu\n" +
      "where ts.constraint_name = cu.constraint_name\n" +
      "and ts.constraint_schema = cu.constraint_schema\n" +
      "and ts.table_name = cu.table_name\n" +
      "and ts.constraint_schema = ?\n" +
      "and ts.table_schema = ?\n" +
      "and ts.table_name = ?\n" +
      "order by ts.constraint_name, cu.ordinal_position");
    statement.setString(1, schema.catalog());
    statement.setString(2, schema.catalog());
    statement.setString(3, table);
    ResultSet resultSet = statement.executeQuery();
    return resultSet;
  }
  public ResultSet getConstraintInfo(java.sql.DatabaseMetaData metaData, FroqCatalogSchema schema, String constraint) throws SQLException {
    String tableName = null;
    // "PRIMARY (" is 9 characters, so for "PRIMARY (orders)" the substring from 9 to length-1
    // gives "orders", dropping the closing parenthesis.
    if(constraint.startsWith("PRIMARY (")) {
      tableName = constraint.substring(9, constraint.length()-1);
      constraint = "PRIMARY";
    }
    PreparedStatement statement = metaData.getConnection().prepareStatement("select\n" +
      "ts.table_name,\n" +
      "'' empty1,\n" +
      "case when constraint_type = 'PRIMARY KEY' then 'P'\n" +
      "when constraint_type = 'UNIQUE' then 'U'\n" +
      "when constraint_type = 'FOREIGN KEY' then 'R' end constraint_type,\n" +
      "cu.column_name,\n" +
      "REFERENCED_TABLE_SCHEMA,\n" +
      "concat('PRIMARY (', REFERENCED_TABLE_NAME,')'),\n" +
      "'' empty2, \n" +
      "REFERENCED_TABLE_NAME,\n" +
      "REFERENCED_COLUMN_NAME\n" +
      "from\n" +
      "information_schema.table_constraints ts,\n" +
      "INFORMATION_SCHEMA.KEY_COLUMN_USAGE cu\n" +
      "where ts.constraint_name = cu.constraint_name\n" +
      "and ts.constraint_schema = cu.constraint_schema\n" +
      "and ts.table_name = cu.table_name\n" +
      "and ts.constraint_schema = ?\n" +
      "and ts.constraint_name = ?\n" +
      ((tableName!=null)?" and ts.table_name=?\n":"")+
      "order by ts.constraint_name, cu.ordinal_position");
    // The catalog and constraint name always fill placeholders 1 and 2.
    statement.setString(1, schema.catalog());
    statement.setString(2, constraint);
    // The third placeholder exists only when the table clause was added above, so it is bound
    // under the same condition.
    if(tableName!=null) {
      statement.setString(3, tableName);
    }
    ResultSet resultSet = statement.executeQuery();
    return resultSet;
  }

  public ResultSet getTableExternalConstraints(java.sql.DatabaseMetaData metaData, FroqCatalogSchema schema, String table) throws SQLException {
    // Finds constraints in other tables whose foreign keys reference this table, all typed EXT.
    // The referenced column comes third, and the referencing table and its column come last.
    PreparedStatement statement = metaData.getConnection().prepareStatement("select\n" +
      "cu.constraint_name, \n" +
      "'EXT' constraint_type,\n" +
      "REFERENCED_COLUMN_NAME,\n" +
      "REFERENCED_TABLE_SCHEMA,\n" +
      "concat('PRIMARY (', REFERENCED_TABLE_NAME,')'),\n" +
      "ts.table_name,\n" +
      "COLUMN_NAME\n" +
      "from\n" +
      "information_schema.table_constraints ts,\n" +
      "INFORMATION_SCHEMA.KEY_COLUMN_USAGE cu\n" +
      "where ts.constraint_name = cu.constraint_name\n" +
      "and ts.constraint_schema = cu.constraint_schema\n" +
      "and ts.table_name = cu.table_name\n" +
      "and referenced_table_schema = ?\n" +
      "and REFERENCED_TABLE_NAME = ?\n" +
      "order by ts.constraint_name, cu.ordinal_position\n");
    statement.setString(1, schema.catalog());
    statement.setString(2, table);
    ResultSet resultSet = statement.executeQuery();
    return resultSet;
  }
  public String defaultColumnType() { return "INTEGER"; }
  public boolean supportsAutoNumber() { return true; }
  /**
   * Only the exact upper-case "VARCHAR" returns true, and a null typeName throws.
   */
  public boolean sizeForRequiredForType(String typeName) {
    if (typeName.equals("VARCHAR")) {return true;}
    return false;
  }
  /**
   * The order fixes the positions scriptForOptions reads: index 0 is Engine, 1 is Charset, 2 is
   * Collation.
   */
  public java.util.Vector advancedOptions() {
    java.util.Vector result = new java.util.Vector();
    result.add("Engine");
    result.add("Charset");
    result.add("Collation");
    return result;
  }

  /**
   * Collects the first column of the SHOW output. Any option other than Engine or Charset lists
   * collations. If a query fails, the values read so far are kept and both resources are closed
   * with errors ignored.
   */
  public java.util.Vector choicesForAdvancedOption(java.sql.Connection connection, String option) {
    java.util.Vector result = new java.util.Vector();
    java.sql.ResultSet rs = null;
    java.sql.Statement st = null;
    try {
      st = connection.createStatement();
      rs = st.executeQuery(option.equals("Engine")?"SHOW engines":
        (option.equals("Charset")?"SHOW charset":"SHOW collation"));
      while(rs.next()) {
        result.add(rs.getString(1));
      }
      rs.close();
      st.close();
    } catch(Exception e) {
      try {rs.close();} catch(Exception closeError) {}
      try {st.close();} catch(Exception closeError) {}
    }
    // "Default" always sits at index 0, so server values start at index 1, even when the query
    // failed and returned nothing.
    result.add(0, "Default");
    return result;
  }

  public String commentSql(String fullTableDefinition, String comment) {
    // Doubles single quotes for the SQL string literal, so it's becomes it''s.
    comment = comment.replaceAll("'", "''");
    return "ALTER TABLE "+fullTableDefinition+" comment = '"+comment+"'";
  }

  /**
   * Each known option defaults to "Default", the entry at index 0 of its choice list; an unknown
   * option gives null.
   */
  public String defaultForOption(java.sql.Connection connection, String option) {
    if(option.equals("Engine")) {
      return "Default";
    }
    if(option.equals("Charset")) {
      return "Default";
    }
    if(option.equals("Collation")) {
      return "Default";
    }
    return null;
  }

  /**
   * Options holds three Integer indexes into freshly queried choice lists. For example, indexes
   * [0, 2, 0] skip the engine and give " DEFAULT CHARSET=" plus the second charset from the
   * server, with a leading space because the engine part is empty.
   */
  public String scriptForOptions(java.sql.Connection connection, java.util.Vector options) {
    java.util.Vector engines = choicesForAdvancedOption(connection, "Engine");
    java.util.Vector charsets = choicesForAdvancedOption(connection, "Charset");
    java.util.Vector collations = choicesForAdvancedOption(connection, "Collation");
    String engine = ""+engines.get(((Integer)options.get(0)).intValue());
    String charset = ""+charsets.get(((Integer)options.get(1)).intValue());
    String collation = ""+collations.get(((Integer)options.get(2)).intValue());
    String result = "";
    if(!engine.equals("Default")) {result+="ENGINE="+engine;}
    // DEFAULT is written once, before whichever of CHARSET and COLLATE follow.
    if(!charset.equals("Default") || !collation.equals("Default")) {
      result+=" DEFAULT";
    }
    if(!charset.equals("Default")) { result+=" CHARSET="+charset; }
    if(!collation.equals("Default")) { result+=" COLLATE="+collation; }
    return result;

  }
  /**
   * Takes option values by name instead of by index. A value that is missing or "Default" is
   * skipped, and each clause ends with a space: Engine X with both others at Default gives
   * "ENGINE=X ".
   */
  public String scriptForOptions3(java.sql.Connection connection, java.util.Hashtable options) {
    String Engine = (String)options.get("Engine");
    String Charset = (String)options.get("Charset");
    String Collation = (String)options.get("Collation");
    String result = "";
    if(Engine!=null && !Engine.equals("Default")) { result+="ENGINE="+Engine+" "; }
    if(Charset!=null && !Charset.equals("Default")) { result+="CHARSET="+Charset+" "; }
    if(Collation!=null && !Collation.equals("Default")) { result+="COLLATE="+Collation+" "; }

    return result;
  }

  public boolean supportsDateInQueries() { return false; }

  public boolean needsDropBeforeUpdateProcedure() { return true; }
  /**
   * The type is inserted as given, so "PROCEDURE" with name p gives "drop PROCEDURE if exists"
   * followed by the qualified name of p, and IF EXISTS avoids an error when p is absent.
   */
  public String dropProcedureQuery(FroqConnectionMetaData metaData, FroqCatalogSchema schema, String type, String subtype, String name) {
    String item = metaData.fullyQualifiedNameOfElement(type, schema, name);
    return "drop "+type+" if exists "+item;
  }

}
