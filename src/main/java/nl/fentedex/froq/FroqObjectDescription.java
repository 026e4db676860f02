/*
 * Builds readable descriptions of database objects by querying each database system's catalog
 * views. generateSimpleContent picks the SQL by connection type and object type. It runs a detail
 * query through alignedResult, which renders one row as right-aligned "Label: value" lines, and
 * usually a column-list query through commaSeparatedResult, then joins the two texts.
 * tableDescription instead runs a fixed sequence of Oracle dictionary queries, reusing one
 * statement variable through prepare, and collects the answers into a Hashtable of strings,
 * Integers, Vectors and nested Hashtables. getTableForIndex and getTableForConstraint resolve an
 * index or constraint to a browse state for the table that owns it. Values reach the SQL as bound
 * string parameters, except catalog, schema and sequence names, which are embedded as
 * double-quoted identifiers.
 */
package nl.fentedex.froq;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds only static helpers and has no fields, so nothing is kept between calls and each
 * description is fetched afresh from the database.
 */
public class FroqObjectDescription {

    /**
     * Builds the result by appending char_ once per step while counting down, so a count of zero
     * or less returns the empty string. Example: genString(" ", 3) yields three spaces, which
     * alignedResult uses to left-pad labels.
     */
    private static String genString(String char_, int count) {
        String string = "";
        for (; count > 0; count--) {
            string = string + char_;
        }

        return string;
    }

    /**
     * Turns a catalog column name into a label in three steps: underscores become spaces,
     * everything is lower-cased, then only the first character is upper-cased, so "INDEX_NAME"
     * becomes "Index name". Expects a non-empty input, because substring(0, 1) throws on an empty
     * string.
     */
    private static String capitalize(String input) {
        input = input.replaceAll("_", " ");
        input = input.toLowerCase();

        input = input.substring(0, 1).toUpperCase() + input.substring(1);

        return input;
    }

    /**
     * Wraps a name in double quotes so it can be embedded as an SQL identifier, doubling any quote
     * inside it, so my"seq becomes "my""seq". The argument goes through String.valueOf, so any
     * object is quoted by its string form.
     */
    private static String quoteIdentifier(Object name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * Binds each entry as a string, in array order, to the 1-based JDBC placeholders, so params[0]
     * fills the first question mark. The array length has to match the number of placeholders in
     * the query.
     */
    private static void bind(PreparedStatement stmt, String[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            stmt.setString(i + 1, params[i]);
        }
    }

    /**
     * Closes the statement from the previous step before preparing the next one, ignoring any
     * failure to close, which lets tableDescription walk through its queries with a single
     * variable. Closing a JDBC statement also closes its open result set. The new statement is
     * scroll-insensitive and read-only.
     */
    private static PreparedStatement prepare(Connection con, Statement previous, String query, String... params) throws SQLException {
        if (previous != null) {
            try {
                previous.close();
            } catch (SQLException e) {
            }
        }
        PreparedStatement stmt = con.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        bind(stmt, params);
        return stmt;
    }

    /**
     * Shortcut for queries with no placeholders, such as the PostgreSQL sequence query whose
     * identifiers are written into the SQL text.
     */
    private static String alignedResult(FroqConnection connection, String query) throws Exception {
        return alignedResult(connection, query, new String[0]);
    }

    /**
     * Renders only the first row of the result as one labelled line per column and ignores any
     * further rows. The statement is closed in the finally block, which also releases its result
     * set.
     */
    private static String alignedResult(FroqConnection connection, String query, String... params) throws Exception {
        PreparedStatement stmt = null;
        ResultSet rset = null;
        String result = "";

        // columns and values are parallel lists: entry i of one belongs to entry i of the other.
        Vector columns = new Vector();
        Vector values = new Vector();

        try {
            stmt = connection.connection().prepareStatement(query);
            bind(stmt, params);
            rset = stmt.executeQuery();

            ResultSetMetaData rsmd = rset.getMetaData();
            int cc = rsmd.getColumnCount();

            // A query without rows returns the empty string, which callers append as is.
            if (!rset.next()) {
                return "";
            }

            // only columns of the first row that have a value are shown
            for (int i = 1; i <= cc; i++) {
                // Columns whose value is null are dropped here, so they get no line and do not
                // count toward the label width computed below.
                String n = rsmd.getColumnName(i);
                Object v = rset.getObject(i);

                if (v != null) {
                    columns.add(n);
                    values.add(v);
                }
            }

            // The width is measured on the raw names before capitalize runs; for plain ASCII names
            // capitalize keeps the length, so the padding still lines up.
            int w = 0; // width of column names, longest name

            for (int i = 0; i < columns.size(); i++) {
                if (((String) columns.get(i)).length() > w) {
                    w = ((String) columns.get(i)).length();
                }
            }

            for (int i = 0; i < columns.size(); i++) {
                String col = (String) columns.get(i);
                Object v = values.get(i);
                // Each label is right-aligned by prefixing w minus its length in spaces. Example:
                // with OWNER (5 chars) and INDEX_NAME (10 chars), w is 10, so the lines read "
                // Owner: HR" and "Index name: EMP_IX", each ending in a newline.
                result = result + genString(" ", w - col.length())
                        + //this will create a column of equal length
                        capitalize(col) + ": " + v + "\n";
            }
        } finally {
            try {
                stmt.close();
            } catch (Exception e3) {
            }
        }
        return result;
    }

    private static String commaSeparatedResult(FroqConnection connection, String query) throws Exception {
        return commaSeparatedResult(connection, query, new String[0]);
    }

    /**
     * Flattens every row into text: the columns of one row are joined by a single space and the
     * rows by ", ". Example: rows (ID, ASC) and (NAME, DESC) give "ID ASC, NAME DESC". No rows
     * give the empty string and a null value prints as null. Column 1 is read for every row, so
     * the query must return at least one column.
     */
    private static String commaSeparatedResult(FroqConnection connection, String query, String... params) throws Exception {
        PreparedStatement stmt = null;
        ResultSet rset = null;
        String result = "";

        try {
            stmt = connection.connection().prepareStatement(query);
            bind(stmt, params);
            rset = stmt.executeQuery();

            ResultSetMetaData rsmd = rset.getMetaData();
            int cc = rsmd.getColumnCount();

            // i only counts rows, so the separator is written before every row except the first.
            int i = 0;
            while (rset.next()) {
                if (i > 0) {
                    result = result + ", ";
                }
                result = result + "" + rset.getObject(1);
                for (int j = 2; j <= cc; j++) {
                    result = result + " " + rset.getObject(j);
                }
                i++;
            }
        } finally {
            try {
                stmt.close();
            } catch (Exception e3) {
            }
        }
        return result;
    }

    /**
     * The table that owns the index, as a browse state.
     */
    protected static FroqBrowseState getTableForIndex(FroqConnection connection, String schema, String name) throws Exception {
        // Looks the index up in ALL_INDEXES by owner and name and passes the owner and name of its
        // table to tableOf.
        return tableOf(connection, "SELECT TABLE_OWNER, TABLE_NAME FROM ALL_INDEXES WHERE OWNER = ? AND INDEX_NAME = ?", schema, name);
    }

    /**
     * The table that owns the constraint, as a browse state.
     */
    protected static FroqBrowseState getTableForConstraint(FroqConnection connection, String schema, String name) throws Exception {
        // Same lookup as getTableForIndex, but in ALL_CONSTRAINTS; here OWNER is the first
        // selected column, which tableOf uses as the schema of the table.
        return tableOf(connection, "SELECT OWNER, TABLE_NAME FROM ALL_CONSTRAINTS WHERE OWNER = ? AND CONSTRAINT_NAME = ?", schema, name);
    }

    /**
     * Runs a two-column lookup with schema and name bound in that order and builds a TABLE browse
     * state from the first row, passing column 1 as the owner and column 2 as the table name. An
     * empty result raises an Exception that names the object, and further rows are ignored. The
     * statement is closed on every path.
     */
    private static FroqBrowseState tableOf(FroqConnection connection, String query, String schema, String name) throws Exception {
        PreparedStatement stmt = connection.connection().prepareStatement(query);
        try {
            bind(stmt, new String[] { schema, name });
            ResultSet rset = stmt.executeQuery();
            if (!rset.next()) {
                throw new Exception("No table found for " + name);
            }
            return new FroqBrowseState(null, rset.getString(1), "TABLE", "table", rset.getString(2));
        } finally {
            stmt.close();
        }
    }

    /**
     * Builds the text shown for one constraint, index, sequence or trigger. The outer branch
     * chooses the connection type and the inner branch the object type. Each supported pair
     * returns at once; any other pair, including an unsupported connection type, falls through to
     * the fixed message at the end. Most branches append a "Columns:" line only when the column
     * query returned something, so objects without listed columns end after the detail lines.
     */
    protected static String generateSimpleContent(FroqConnection connection, FroqBrowseState browseState) throws Exception {
        if (connection.connectionType() == FroqConnection.CONNECTION_TYPE_ORACLE) {
            if (browseState.type().equals("CONSTRAINT")) {
                // Both Oracle constraint queries bind the name before the owner, matching the
                // order of their placeholders; the owner is the string form of the browse state's
                // schema.
                String query = "SELECT * FROM ALL_CONSTRAINTS "
                        + "WHERE constraint_name = ? AND owner = ?";
                String description = alignedResult(connection, query, browseState.name(), String.valueOf(browseState.schema()));

                // also query the columns that the constraint is on. In ORDER.

                query = "SELECT column_name FROM ALL_CONS_COLUMNS "
                        + "WHERE constraint_name = ? AND owner = ? "
                        + "ORDER BY position";
                // Columns come back one per row in POSITION order, so a two-column key reads like
                // "DEPT_ID, EMP_ID".
                String columns = commaSeparatedResult(connection, query, browseState.name(), String.valueOf(browseState.schema()));

                if (columns != null && columns.length() > 0) {
                    description = description + "\nColumns: " + columns;
                }
                return description;
            } else if (browseState.type().equals("INDEX")) {
                String query = "SELECT * FROM ALL_INDEXES "
                        + "WHERE index_name = ? AND owner = ?";
                String description = alignedResult(connection, query, browseState.name(), String.valueOf(browseState.schema()));

                // also query the columns that the index is on. In ORDER.

                query = "SELECT column_name, descend FROM ALL_IND_COLUMNS "
                        + "WHERE index_name = ? AND index_owner = ? "
                        + "ORDER BY column_position";
                // Each row gives the column name and its DESCEND value joined by a space, for
                // example "LAST_NAME ASC, HIRE_DATE DESC".
                String columns = commaSeparatedResult(connection, query, browseState.name(), String.valueOf(browseState.schema()));

                if (columns != null && columns.length() > 0) {
                    description = description + "\nColumns: " + columns;
                }
                return description;
            } else if (browseState.type().equals("SEQUENCE")) {
                String query = "SELECT * FROM ALL_SEQUENCES "
                        + "WHERE sequence_name = ? AND sequence_owner = ?";
                // Sequences get no column list, so only the ALL_SEQUENCES row is shown.
                String description = alignedResult(connection, query, browseState.name(), String.valueOf(browseState.schema()));
                return description;
            }
        } else if (connection.connectionType() == FroqConnection.CONNECTION_TYPE_POSTGRESQL) {
            if (browseState.type().equals("INDEX")) {
                // Joins the index to its table, schema and optional tablespace. The aliases are
                // already readable, and capitalize leaves them as they are, so "Index definition"
                // is shown unchanged. A tablespace that the left join cannot find is null and is
                // dropped by alignedResult.
                String query = "SELECT n.nspname AS \"Schema name\", "
                        + "c.relname AS \"Table name\", "
                        + "i.relname AS \"Index name\", "
                        + "t.spcname AS \"Tablespace\", "
                        + "pg_get_indexdef(i.oid) AS \"Index definition\" "
                        + "FROM ((((pg_index x "
                        + "JOIN pg_class c ON ((c.oid = x.indrelid))) "
                        + "JOIN pg_class i ON ((i.oid = x.indexrelid))) "
                        + "LEFT JOIN pg_namespace n ON ((n.oid = c.relnamespace))) "
                        + "LEFT JOIN pg_tablespace t ON ((t.oid = i.reltablespace))) "
                        + "WHERE ((c.relkind = 'r'::\"char\") "
                        + "AND (i.relkind = 'i'::\"char\")) and i.relname = ? "
                        + "AND n.nspname = ?";
                String description = alignedResult(connection, query, browseState.name(), String.valueOf(browseState.schema()));

                // Lists, in attnum order, the attributes of the relation whose name equals the
                // index name, restricted to the browse state's schema by the namespace join.
                query = "SELECT attname "
                        + "FROM pg_attribute a, pg_class c left join pg_namespace ns ON (ns.oid = c.relnamespace) "
                        + "WHERE a.attrelid = c.oid AND c.relname = ? AND ns.nspname = ? "
                        + "ORDER BY attnum ";
                String columns = commaSeparatedResult(connection, query, browseState.name(), String.valueOf(browseState.schema()));

                if (columns != null && columns.length() > 0) {
                    description = description + "\nColumns: " + columns;
                }
                return description;
            } else if (browseState.type().equals("CONSTRAINT")) {
                // The CASE expressions turn PostgreSQL's one-letter catalog codes into words and
                // the deferrable flags into 0 or 1. A code not listed yields null, and
                // alignedResult drops that line.
                String query = "SELECT ns.nspname as \"Schema name\",\n  "
                        + "\t\t\tc.conname AS \"Constraint name\",\n"
                        + "          CASE c.contype\n"
                        + "            WHEN 'c' THEN 'CHECK'\n"
                        + "            WHEN 'f' THEN 'FOREIGN KEY'\n"
                        + "            WHEN 'p' THEN 'PRIMARY KEY'\n"
                        + "            WHEN 'u' THEN 'UNIQUE'\n"
                        + "          END AS \"Constraint type\",\n"
                        + "          CASE WHEN c.condeferrable = 'f' THEN 0 ELSE 1 END AS \"Deferrable\",\n"
                        + "          CASE WHEN c.condeferred = 'f' THEN 0 ELSE 1 END AS \"Is deferred\",\n"
                        + "          t.relname as \"Table name\",\n"
                        + "          CASE confupdtype\n"
                        + "            WHEN 'a' THEN 'NO ACTION'\n"
                        + "            WHEN 'r' THEN 'RESTRICT'\n"
                        + "            WHEN 'c' THEN 'CASCADE'\n"
                        + "            WHEN 'n' THEN 'SET NULL'\n"
                        + "            WHEN 'd' THEN 'SET DEFAULT'\n"
                        + "          END AS \"On update\",\n"
                        + "          CASE confdeltype\n"
                        + "            WHEN 'a' THEN 'NO ACTION'\n"
                        + "            WHEN 'r' THEN 'RESTRICT'\n"
                        + "            WHEN 'c' THEN 'CASCADE'\n"
                        + "            WHEN 'n' THEN 'SET NULL'\n"
                        + "            WHEN 'd' THEN 'SET DEFAULT'\n"
                        + "          END AS \"On delete\",\n"
                        + "          CASE confmatchtype\n"
                        + "            WHEN 'u' THEN 'UNSPECIFIED'\n"
                        + "            WHEN 'f' THEN 'FULL'\n"
                        + "            WHEN 'p' THEN 'PARTIAL'\n"
                        + "          END AS \"Match type\",\n"
                        + "          t2.relname AS \"References table\"\n"
                        + "     FROM pg_constraint c\n"
                        + "LEFT JOIN pg_class t  ON c.conrelid  = t.oid\n"
                        + "LEFT JOIN pg_class t2 ON c.confrelid = t2.oid\n"
                        + "left join pg_namespace ns ON (ns.oid = t.relnamespace)\n"
                        + "    WHERE \n"
                        + "c.conname = ? and ns.nspname=?\n";
                // Unlike the other branches, the schema parameter here is the string form of
                // schema().schema() rather than of schema() itself.
                String description = alignedResult(connection, query, browseState.name(), String.valueOf(browseState.schema().schema()));

                return description;
            } else if (browseState.type().equals("SEQUENCE")) {
                // A PostgreSQL sequence can be selected from like a table and returns its settings
                // as one row. Identifiers cannot be bound as parameters, so schema and name are
                // embedded as quoted identifiers.
                String query = "SELECT * FROM " + quoteIdentifier(browseState.schema()) + "." + quoteIdentifier(browseState.name());
                String description = alignedResult(connection, query);
                return description;
            }
        } else if (connection.connectionType() == FroqConnection.CONNECTION_TYPE_SQLITE) {
            if (browseState.type().equals("INDEX")) {
                // sqlite_master holds one row per schema object, so every non-null column of the
                // index's row is shown, including its CREATE statement. The lookup is by name
                // alone, without a schema.
                String query = "SELECT * FROM sqlite_master WHERE name = ?";
                String description = alignedResult(connection, query, browseState.name());

                return description;
            } else if (browseState.type().equals("TRIGGER")) {
                String query = "SELECT sql FROM sqlite_master WHERE name = ?";
                // Only the stored CREATE TRIGGER text is fetched and wrapped between the
                // __SQLSYNTAX[ and ]SQLSYNTAX__ markers. If several objects share the name, their
                // texts are joined by ", " inside one pair of markers.
                String description = "__SQLSYNTAX[" + commaSeparatedResult(connection, query, browseState.name()) + "]SQLSYNTAX__";
                return description;
            }
        } else if (connection.connectionType() == FroqConnection.CONNECTION_TYPE_MYSQL) {
            if (browseState.type().equals("INDEX")) {
                // MySQL's STATISTICS view has one row per index column, so alignedResult shows the
                // values of the first row only. Here the schema is bound before the index name.
                String query = "select table_schema \"Schema name\", table_name \"Table name\", INDEX_NAME \"Index name\", index_type \"Index Type\", nullable \"Nullable\", COLLATION \"Colation\",  cardinality \"Cardinality\" "
                        + "FROM INFORMATION_SCHEMA.STATISTICS where table_schema=? and index_name=?";
                String description = alignedResult(connection, query, String.valueOf(browseState.schema()), browseState.name());

                // also query the columns that the index is on. In ORDER.

                query = "select column_name FROM INFORMATION_SCHEMA.STATISTICS where table_schema=? and index_name=? order by seq_in_index ";


                // seq_in_index orders the columns as they appear in the index.
                String columns = commaSeparatedResult(connection, query, String.valueOf(browseState.schema()), browseState.name());

                if (columns != null && columns.length() > 0) {
                    description = description + "\nColumns: " + columns;
                }
                return description;
            } else if (browseState.type().equals("CONSTRAINT")) {
                // For a primary key the browse-state name carries the owning table, because MySQL
                // names every primary key PRIMARY and the table is needed to tell them apart.
                String constraint = browseState.name();
                String tableName = null;

                // primary keys are named "PRIMARY (<table>)"
                if (constraint.startsWith("PRIMARY (")) {
                    // 9 is the length of "PRIMARY (" and the last character is the closing
                    // parenthesis, so "PRIMARY (orders)" yields the table orders and the
                    // constraint PRIMARY.
                    tableName = constraint.substring(9, constraint.length() - 1);
                    constraint = "PRIMARY";
                }

                // The "Referencing constraint" alias is built in the same PRIMARY (<table>) form
                // as the names handled above. When REFERENCED_TABLE_NAME is null, concat returns
                // null and alignedResult drops the line.
                String query = "select\n"
                        + "ts.constraint_name \"Name\",\n"
                        + "constraint_type \"Constraint Type\",\n"
                        + "ts.table_name \"Table\",\n"
                        + "ts.table_schema \"Database\",\n"
                        + "REFERENCED_TABLE_NAME \"Referencing table\",\n"
                        + "concat('PRIMARY (', REFERENCED_TABLE_NAME,')') \"Referencing constraint\"\n"
                        + "from\n"
                        + "information_schema.table_constraints ts,\n"
                        + "INFORMATION_SCHEMA.KEY_COLUMN_USAGE cu\n"
                        + "where ts.constraint_name = cu.constraint_name\n"
                        + "and ts.constraint_schema = cu.constraint_schema\n"
                        + "and ts.table_name = cu.table_name\n"
                        + "and ts.constraint_schema = ?\n"
                        + "and ts.constraint_name = ?";

                // One array serves both queries: schema, constraint and, only for primary keys,
                // the table. Each query gets its table_name condition appended at the end, so the
                // third value always meets the third placeholder.
                String[] params = tableName != null
                        ? new String[] {String.valueOf(browseState.schema()), constraint, tableName}
                        : new String[] {String.valueOf(browseState.schema()), constraint};

                if (tableName != null) {
                    query = query + " and ts.table_name = ?";
                }

                String description = alignedResult(connection, query, params);

                // The spaces before the appended conditions keep the SQL tokens apart.
                query = "select column_name from INFORMATION_SCHEMA.KEY_COLUMN_USAGE cu where cu.constraint_schema = ? and cu.constraint_name = ? ";

                if (tableName != null) {
                    query = query + " and cu.table_name = ? ";
                }

                query = query + "order by ORDINAL_POSITION";
                // Reuses params; its length matches this query because the table condition was
                // added under the same test.
                String columns = commaSeparatedResult(connection, query, params);

                if (columns != null && columns.length() > 0) {
                    description = description + "\nColumns: " + columns;
                }

                return description;
            }
        } else if (connection.connectionType() == FroqConnection.CONNECTION_TYPE_SQLSERVER) {
            if (browseState.type().equals("CONSTRAINT")) {
                // we are working within specific database; therefore select from specfic tables in specific table system
                String catalog = quoteIdentifier(browseState.databaseSchema().catalog());
                // Schema and object name are bound. The catalog cannot be bound, so it is quoted
                // and used as the first part of three-part names in every SQL Server query of this
                // branch.
                String schema = String.valueOf(browseState.databaseSchema().schema());
                String query = "SELECT * FROM " + catalog + ".information_schema.table_constraints "
                        + "WHERE constraint_schema = ? and constraint_name = ?";
                // The table_constraints row gives the constraint's type, owning table and deferral
                // settings.
                String description = alignedResult(connection, query, schema, browseState.name());

                // for a referential constraint, also add the referential details
                query = "SELECT unique_constraint_catalog, unique_constraint_schema, unique_constraint_name, match_option, update_rule, delete_rule "
                        + "FROM " + catalog + ".information_schema.referential_constraints "
                        + "WHERE constraint_schema = ? and constraint_name = ?";
                // The referential and check queries run whatever the constraint type. For a
                // constraint that is neither, alignedResult returns an empty string and only a
                // blank line is added.
                description = description + "\n" + alignedResult(connection, query, schema, browseState.name());

                // If it is a check constraint, then also the following on the description:
                query = "SELECT check_clause FROM " + catalog + ".information_schema.check_constraints "
                        + "WHERE constraint_schema = ? and constraint_name = ?";
                // A check constraint adds its CHECK_CLAUSE text here.
                description = description + "\n" + alignedResult(connection, query, schema, browseState.name());

                return description;
            } else if (browseState.type().equals("INDEX")) {
                String catalog = quoteIdentifier(browseState.databaseSchema().catalog());
                String schema = String.valueOf(browseState.databaseSchema().schema());
                // Selects every sys.indexes column plus the table name; the left join to
                // sys.schemas lets the schema name be matched against the bound schema.
                String query = "SELECT i.*, o.name as table_name FROM " + catalog + ".sys.indexes i, "
                        + catalog + ".sys.objects o left join "
                        + catalog + ".sys.schemas cs on cs.schema_id = o.schema_id where i.object_id = o.object_id and "
                        + "cs.name = ? and i.name = ?";
                String description = alignedResult(connection, query, schema, browseState.name());

                // also query the columns that the index is on.

                query = "select \n"
                        + "c.name\n"
                        + "from\n"
                        + catalog + ".sys.indexes i,\n"
                        + catalog + ".sys.index_columns ic,\n"
                        + catalog + ".sys.columns c,\n"
                        + catalog + ".sys.objects tab left join "
                        + catalog + ".sys.schemas cs on cs.schema_id = tab.schema_id \n"
                        + "where\n"
                        + "i.object_id = tab.object_id\n"
                        + "and ic.object_id = i.object_id\n"
                        + "and ic.index_id = i.index_id\n"
                        + "and c.object_id = tab.object_id\n"
                        + "and c.column_id = ic.column_id\n"
                        + "and cs.name = ? and i.name = ?";

                // This column query has no ORDER BY, so the columns are listed in whatever order
                // the server returns them.
                String columns = commaSeparatedResult(connection, query, schema, browseState.name());

                if (columns != null && columns.length() > 0) {
                    description = description + "\nColumns: " + columns;
                }
                return description;
            }
        }

        // No information available regarding the selected object.
        return "Information regarding this type is not supported";
    }

    /** This function returns a Hashtable representing the table for the browseState.
     * The Hashtable contains the following entries:
     * <ul>
     * <li>"name": should contain the name of the table or view</li>
     * <li>"owner": should contain the name of the owner or schema</li>
     * <li>"type": should contain the type</li>
     * <li>"tablespace": should contain the tablespace (ORACLE)</li>
     * <li>"rows": if available should contain the number of rows</li>
     * <li>"columns": the set of columns
     * </ul>
     *
     * @param connection The connection information for the specfic database system
     * @param browseState The object to fetch the table description for.
     */
    protected static Hashtable tableDescription(FroqConnection connection, FroqBrowseState browseState) throws Exception {
        // The name, type, owner and connection entries are set up front, so the table is
        // identified even if every query below fails; the first query may overwrite owner and name
        // with the dictionary's values. The connection entry has the form database@server:port.
        Hashtable result = new Hashtable();
        result.put("name", browseState.name());
        result.put("type", browseState.type());
        result.put("owner", browseState.schema().schema());
        result.put("connection",
                connection.database() + "@" + connection.server() + ":" + connection.port());
        Connection con = connection.connection();

        // Every query below binds these two strings; the view, index and constraint queries bind
        // the name before the owner.
        String ownerName = String.valueOf(browseState.schema().schema());
        String objectName = browseState.name();

        // One statement and result-set pair is shared by all sections. prepare closes the previous
        // statement before each new query, and the finally block at the end closes the last one.
        PreparedStatement stat = null;
        ResultSet rset = null;

        // TABLE INFO

        try {
            // Get table information
            stat = prepare(con, stat, "SELECT OWNER, TABLE_NAME, "
                    + "NVL(TABLESPACE_NAME, (SELECT MIN(tablespace_name) FROM ALL_TAB_PARTITIONS p WHERE p.table_name = t.table_name AND p.table_owner=t.owner)), "
                    + "NUM_ROWS, "
                    + "NVL(logging, (SELECT MIN(logging) FROM ALL_TAB_PARTITIONS p WHERE p.table_name = t.table_name AND p.table_owner=t.owner)), BACKED_UP, LAST_ANALYZED, TEMPORARY, "
                    + "(select partitioning_type from ALL_PART_TABLES pt where pt.table_name=t.table_name and pt.owner=t.owner) PARTITIONING_TYPE "
                    + "FROM ALL_TABLES t "
                    + "WHERE OWNER=? AND TABLE_NAME=?", ownerName, objectName);
            // Only the first ALL_TABLES row is used. When the table-level tablespace or logging
            // value is null, NVL takes the smallest value among the table's partitions, and
            // PARTITIONING_TYPE stays null when ALL_PART_TABLES has no row.
            rset = stat.executeQuery();

            if (rset.next()) {
                if (rset.getString(1) != null) {
                    result.put("owner", rset.getString(1));
                }
                if (rset.getString(2) != null) {
                    result.put("name", rset.getString(2));
                }
                if (rset.getString(3) != null) {
                    result.put("tablespace", rset.getString(3));
                }
                if (rset.getBigDecimal(4) != null) {
                    // NUM_ROWS is read as a BigDecimal and narrowed with intValue, which keeps
                    // only the low 32 bits for counts above Integer.MAX_VALUE.
                    result.put("rows", new Integer(rset.getBigDecimal(4).intValue()));
                }
                if (rset.getString(5) != null) {
                    result.put("logging", rset.getString(5));
                }
                if (rset.getString(6) != null) {
                    result.put("backedup", rset.getString(6));
                }
                if (rset.getTimestamp(7) != null) {
                    // LAST_ANALYZED is turned into text using the timestamp format of
                    // connection.root().
                    result.put("lastanalyzed", FroqSqlUtils.fromTimestamp(rset.getTimestamp(7), connection.root().timestampFormat(), false));
                }
                if (rset.getString(8) != null) {
                    result.put("temporary", rset.getString(8));
                }
                if (rset.getString(9) != null) {
                    result.put("partitioningType", rset.getString(9));
                }
            }

            // Each section sits in its own try block, so a failing query is reported on standard
            // output and the later sections still run; the keys of the failed section are simply
            // absent.
            rset.close();
        } catch (Exception exc) {
            System.out.println("Problem obtaining table info "+exc);
        }

        // TABLE COMMENTS

        try {
            // Get table comments

            stat = prepare(con, stat, "SELECT COMMENTS FROM ALL_TAB_COMMENTS WHERE OWNER=?" +
                    " AND TABLE_NAME=?", ownerName, objectName);
            // The comment is stored only when ALL_TAB_COMMENTS returns a non-null text.
            rset = stat.executeQuery();

            if (rset.next()) {
                if (rset.getString(1) != null) {
                    result.put("tablecomment", rset.getString(1));
                }
            }

            rset.close();
        } catch (Exception exc) {
            System.out.println("Problem obtaining table comment "+exc);
        }

        // VIEW SOURCE CODE

        try {
            // Get view sources
            stat = prepare(con, stat, "SELECT TEXT from all_views where view_name = ? AND owner=?", objectName, ownerName);
            // For a view this yields its defining query; for a plain table no row is found and
            // viewsource stays absent.
            rset = stat.executeQuery();

            if (rset.next()) {
                if (rset.getString(1) != null) {
                    result.put("viewsource", rset.getString(1));
                }
            }

            rset.close();
        } catch (Exception exc) {
            System.out.println("Problem obtaining view info "+exc);
        }


        // TABLE COLUMNS

        try {
            // Get columns
            Vector columns = new Vector();

            // Columns are fetched in column_id order, so the Vector follows the table's definition
            // order.
            stat = prepare(con, stat, "select column_name, data_type, data_length, nullable, data_default "
                    + "from ALL_TAB_COLUMNS where OWNER=? AND TABLE_NAME=? "
                    + "order by column_id\t", ownerName, objectName);
            rset = stat.executeQuery();

            while (rset.next()) {
                // The columns key is added only once a row exists, so a table without visible
                // columns has no columns entry; repeating the put for each row stores the same
                // Vector again.
                result.put("columns", columns);
                // Each column is a small Hashtable with name, type, length, nullable and default
                // keys. A key is left out when its value is null, because Hashtable rejects null
                // values.
                Hashtable one = new Hashtable(5);

                // Some columns may be NULL !
                if (rset.getString(1) != null) {
                    one.put("name", rset.getString(1));
                }
                if (rset.getString(2) != null) {
                    one.put("type", rset.getString(2));
                }
                if (rset.getBigDecimal(3) != null) {
                    // Length and default are stored as strings by concatenating them with the
                    // empty string.
                    one.put("length", "" + rset.getBigDecimal(3));
                }
                if (rset.getString(4) != null) {
                    one.put("nullable", rset.getString(4));
                }
                if (rset.getObject(5) != null) {
                    one.put("default", "" + rset.getObject(5));
                }
                columns.add(one);
            }

            rset.close();
        } catch (Exception exc) {
            System.out.println("Problem obtaining table columns "+exc);
        }

        // TABLE INDICES

        try {
            // Get indices
            Vector indices = new Vector();

            // Returns one row per index column, ordered by column position across all indexes of
            // the table. The (+) outer join on ALL_IND_EXPRESSIONS keeps ordinary columns, whose
            // expression is then null, and the subqueries add partition count, partitioning type
            // and locality for partitioned indexes.
            stat = prepare(con, stat, "select ind.index_name, index_type, uniqueness,column_name,descend,\n"
                    + "(SELECT COUNT(1) FROM ALL_IND_PARTITIONS ap WHERE ap.index_name=ind.index_name AND ap.index_owner=ind.owner) partCount ,\n"
                    + "(SELECT partitioning_type FROM ALL_PART_INDEXES pi WHERE pi.index_name=ind.index_name AND pi.table_name=ind.table_name AND pi.owner=ind.owner) partitioningType,\n"
                    + "(SELECT locality FROM ALL_PART_INDEXES pi WHERE pi.index_name=ind.index_name AND pi.table_name=ind.table_name AND pi.owner=ind.owner) locality, \n"
                    + "aie.column_expression\n"
                    + "from all_indexes ind, all_ind_columns col, all_ind_expressions aie\n"
                    + "where col.index_name = ind.index_name\n"
                    + "AND col.index_owner = ind.owner\n"
                    + "AND aie.table_name (+)= col.table_name AND aie.index_name (+)= col.index_name AND aie.column_position (+)= col.column_position\n"
                    + "and ind.table_name = ? and ind.OWNER = ?\n"
                    + "order by col.column_position\n", objectName, ownerName);
            rset = stat.executeQuery();

            while (rset.next()) {
                // As with columns, the indices key appears only when at least one row is returned.
                result.put("indices", indices);
                Hashtable one = new Hashtable(8);

                String name = rset.getString(1);
                String type = rset.getString(2);
                String uniqueness = rset.getString(3);
                String columnname = rset.getString(4);
                String descend = rset.getString(5);
                BigDecimal partitionCount = rset.getBigDecimal(6);
                String partitioningType = rset.getString(7);
                String locality = rset.getString(8);
                String expression = rset.getString(9);

                // function-based indices report their expression instead of a column
                if (expression != null) {
                    // The expression text replaces the column name in the listed columns.
                    columnname = expression;
                }

                one.put("name", name);
                if (type != null) {
                    one.put("type", type);
                }
                if (uniqueness != null) {
                    one.put("uniqueness", uniqueness);
                }

                Vector indexColumns = new Vector();
                // Descending columns get a DESC suffix, so an index on (A, B DESC) lists "A" and
                // "B DESC".
                if (descend != null && descend.equals("DESC")) {
                    indexColumns.add(columnname + " DESC");
                } else {
                    indexColumns.add(columnname);
                }

                one.put("indexColumns", indexColumns);

                // Partition details are recorded only when ALL_IND_PARTITIONS has at least one row
                // for the index.
                if (partitionCount != null && partitionCount.intValue() > 0) {
                    one.put("partitions", new Integer(partitionCount.intValue()));
                    one.put("partitioningType", partitioningType);
                    one.put("locality", locality);
                }


                // merge the column into an index that was already encountered
                boolean foundPrevious = false;
                // Rows of one index arrive spread across the result, so each row is merged into an
                // earlier entry with the same name by appending its column. That entry keeps the
                // type, uniqueness and partition data of its first row. Example: rows (IX, A) then
                // (IX, B) give a single IX entry with indexColumns [A, B].
                for (int i = 0; i < indices.size(); i++) {
                    Hashtable other = (Hashtable) indices.get(i);
                    if (other.get("name").equals(name)) {
                        ((Vector) other.get("indexColumns")).addAll(indexColumns);
                        foundPrevious = true;
                        break;
                    }
                }

                if (!foundPrevious) {
                    indices.add(one);
                }

            }

            rset.close();
        } catch (Exception exc) {
            System.out.println("Problem obtaining table indices "+exc);
        }

        // TABLE CONSTRAINTS

        try {
            // Get constraints
            Vector constraints = new Vector();

            // One row per constraint column, for check (C), referential (R) and primary-key (P)
            // constraints, sorted by constraint name and then column position. For a foreign key
            // the subqueries find the referenced table and the alphabetically smallest column name
            // of the referenced constraint.
            stat = prepare(con, stat,
                    "SELECT\n"
                    + "	con.constraint_name,\n"
                    + "	con.constraint_type,\n"
                    + "	col.column_name,\n"
                    + "	con.r_owner,\n"
                    + "	con.r_constraint_name,\n"
                    + "	con.search_condition,\n"
                    + "	(select table_name from all_constraints where constraint_name=con.r_constraint_name and owner=con.r_owner) othertable,\n"
                    + "	(select min(column_name) from all_cons_columns where constraint_name=con.r_constraint_name and owner=con.r_owner) otherfirstcolumn\n"
                    + "FROM\n"
                    + "	ALL_CONSTRAINTS con,\n"
                    + "	ALL_CONS_COLUMNS COL \n"
                    + "WHERE\n"
                    + "	col.constraint_name = con.constraint_name \n"
                    + "	AND col.owner = con.owner \n"
                    + "	AND con.table_name = ? \n"
                    + "	AND con.OWNER = ? \n"
                    + "	AND constraint_type IN ('C', 'R', 'P') \n"
                    + "ORDER BY\n"
                    + "	con.constraint_name,\n"
                    + "	position\n", objectName, ownerName);
            rset = stat.executeQuery();

            while (rset.next()) {

                // As with columns and indices, the constraints key appears only when at least one
                // row is returned.
                result.put("constraints", constraints);
                Hashtable one = new Hashtable(8);

                // Get the information
                String name = rset.getString(1);
                String type = rset.getString(2);
                String columnname = rset.getString(3);
                String rowner = rset.getString(4);
                String rconstraint = rset.getString(5);
                String condition = rset.getString(6);
                String othertable = rset.getString(7);
                String otherfirstcolumn = rset.getString(8);

                // Add the information to a Hashtable
                one.put("name", name);
                if (type != null) {
                    one.put("type", type);
                }
                if (rowner != null) {
                    one.put("rowner", rowner);
                }
                if (rconstraint != null) {
                    one.put("rconstraint", rconstraint);
                }
                if (condition != null) {
                    one.put("condition", condition);
                }
                if (othertable != null) {
                    one.put("othertable", othertable);
                }
                if (otherfirstcolumn != null) {
                    one.put("otherfirstcolumn", otherfirstcolumn);
                }

                // add the columnname to the vector of columns of this constraint
                Vector constraintColumns = new Vector();
                // Each row adds one column; rows of the same constraint are merged below.
                constraintColumns.add(columnname);

                one.put("constraintColumns", constraintColumns);

                // Primary-key columns are also gathered in a primarykey Vector on the result,
                // created on the first P row and extended in position order by later ones.
                if (type != null && type.equals("P")) {
                    Vector primaryKey = (Vector) result.get("primarykey"); // get the primary key vector

                    if (primaryKey == null) {
                        primaryKey = new Vector();
                    }

                    primaryKey.addAll(constraintColumns);
                    result.put("primarykey", primaryKey);
                }

                // add the record to the existing list of constraints of this table
                // if this constraint was encountered, the 'add columnname' to the Vector<String> of columns.

                boolean foundPrevious = false;
                // Same merge as for indices: a repeated constraint name appends its column to the
                // first entry, whose type, condition and reference data are kept. Rows are sorted
                // by name, so the entries end up in name order.
                for (int i = 0; i < constraints.size(); i++) {
                    Hashtable other = (Hashtable) constraints.get(i);
                    if (other.get("name").equals(name)) {
                        Vector ccColumns = (Vector) other.get("constraintColumns");
                        ccColumns.addAll(constraintColumns);
                        foundPrevious = true;
                        break;
                    }
                }

                if (!foundPrevious) {
                    constraints.add(one);
                }

            }

            rset.close();
        } catch (Exception exc) {
            System.out.println("Problem obtaining table constraints "+exc);
        }

        try {
            // Get partitions (if any)
            Vector partitions = new Vector();

            // Partitions are read in PARTITION_POSITION order; for a table with no partitions no
            // row comes back and the partitions key is never set.
            stat = prepare(con, stat, "SELECT PARTITION_NAME, HIGH_VALUE, NUM_ROWS, LOGGING, LAST_ANALYZED FROM ALL_TAB_PARTITIONS "
                    + "WHERE TABLE_OWNER=? AND TABLE_NAME=? "
                    + "order by PARTITION_POSITION", ownerName, objectName);
            rset = stat.executeQuery();

            while (rset.next()) {
                result.put("partitions", partitions);
                Hashtable one = new Hashtable(5);

                if (rset.getString(1) != null) {
                    one.put("name", rset.getString(1));
                }
                if (rset.getString(2) != null) {
                    one.put("highValue", rset.getString(2));
                }
                if (rset.getBigDecimal(3) != null) {
                    // Row counts are narrowed to Integer in the same way as the table's NUM_ROWS.
                    one.put("rows", new Integer(rset.getBigDecimal(3).intValue()));
                }
                if (rset.getString(4) != null) {
                    one.put("logging", rset.getString(4));
                }
                if (rset.getTimestamp(5) != null) {
                    one.put("lastanalyzed", FroqSqlUtils.fromTimestamp(rset.getTimestamp(5), connection.root().timestampFormat(), false));
                }
                partitions.add(one);
            }

        } catch (Exception exc) {
            System.out.println("Problem obtaining table partitions "+exc);
        } finally {
            // Closes the shared statement and then the last result set, ignoring failures from
            // either.
            try {
                stat.close();
            } catch (Exception x) {
            }
            try {
                rset.close();
            } catch (Exception x) {
            }
        }
        // The caller gets whatever was collected; sections that failed or found nothing leave
        // their keys out rather than raising an error.
        return result;
    }

}
