package nl.fentedex.froq;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class provides info for a particular object of a certain browse state:
 * generic information, column info, constraint info, index info, partition
 * info, ddl info etc.
 * 
 */
public class FroqInfo {

    /**
     * The manager for connections, user preferences, loaded css etc.
     */
    private FroqRoot root;

    /**
     * The browse state which is required here to obtain info.
     */
    private FroqBrowseState browseState;

    /**
     * A connection on which queries are send to retrieve data displayed in the
     * GUI.
     */
    private FroqConnection _connection;

    /**
     * Status information for the last performed action.
     */
    private String lastStatus = null;

    /**
     * A Vector containing a Hashtable for each known column of a table or
     * function.
     */
    private Vector columns;

    /**
     * A Vector containing a Hashtable for each known constraint of a table.
     */
    private Vector constraints;

    /**
     * A Vector containing a Hashtable for each known trigger of a table.
     */
    private Vector triggers;

    /**
     * A Hashtable with the 'names', 'columns', 'unicity' and
     * 'indexPartitions' elements describing the indexes of a table.
     */
    private Hashtable indexes;

    /**
     * Contains generic 'as known and cached' info for the current database
     * object.
     */
    private Hashtable genericInfo;

    /**
     * The DDL for the current database object.
     */
    private String ddl;

    /**
     * Whether or not a foreground connection is obtained for info retrieval.
     */
    private boolean foreground;

    /**
     * Whether or not the root of this FroqInfo is backgrounded.
     */
    private boolean rootIsBackgrounded;

    /**
     * Creates a FroqInfo with the root of this framework
     */
    public FroqInfo(FroqRoot root, FroqBrowseState browseState) {
        this.root = root;
        this.browseState = browseState;
        // Retained on the root until endConnection, or until reserveBackgroundRoot moves the
        // retain to the duplicate.
        root().retainObject(this);
    }

    /**
     * Returns the root of this framework, which handles connections and all
     * generic data.
     */
    public FroqRoot root() {
        return root;
    }

    /**
     * Reserves the use of background connections for info retrieval
     */
    public boolean reserveBackgroundRoot(String activity) {
        try {
            // The retain is released on the current root before it is replaced by its duplicate.
            // The new root retains this object only once the duplicate exists.
            root().releaseRetainedObject(this);
            root = root.duplicate(activity);
            // If duplicate returns null, root stays null. releaseReservedRoot then does nothing,
            // and endConnection skips both the teardown and the release.
            if (root == null) {
                return false;
            }
            // The reserved connection belongs to the duplicate, so queries here never use the
            // shared root connection.
            _connection = root.connection();

            root().retainObject(this);
            root().reserveRoot(activity);
            // Marks the copy as owned here, so endConnection will end its connection and
            // deinitialize it.
            rootIsBackgrounded = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return false;
    }

    /**
     * Reserves the use of a foreground connection for info retrieval
     */
    public boolean reserveForegroundRoot(String activity) {
        try {
            _connection = root().connection();
            root().reserveRoot(activity);
            foreground = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return false;
    }

    /**
     * Releases the currently reserved foreground connection or background copy
     * of this framework.
     */
    public void releaseReservedRoot() {
        // Only releases the reservation. The connection and the retain stay until endConnection.
        if (root() != null) {
            root().releaseReservedRoot();
        }
    }

    /**
     * Retrieves a connection for this FroqInfo. If no connection is available
     * an exception is thrown.
     */
    private FroqConnection connection() throws Exception {
        // Throws an Error rather than an Exception, so it passes through every catch (Exception e)
        // block in this class and reaches the caller. Every query method therefore needs
        // reserveBackgroundRoot or reserveForegroundRoot to have succeeded first.
        if (_connection == null)
            throw new Error("FroqInfo reserveBackgroundRoot not called");
        return _connection;
    }

    /**
     * Ends the connections retrieved by this FroqInfo.
     */
    public void endConnection() {
        // A foreground-only reservation uses the root's own connection. That connection is left
        // open, and this object stays retained.
        if (foreground && !rootIsBackgrounded)
            return;
        try {
            if (_connection != null) {
                FroqActivityController.getInstance().setState(root(),
                        FroqActivityState.DISCONNECT);
                _connection.endConnection();
                _connection = null;
                // Deinitialization runs only after the connection is ended and cleared. It is
                // skipped when no connection was reserved.
                root().deInitialize();
            }
            if (root() != null)
                root().releaseRetainedObject(this);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Finalization
     */
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Returns a FroqInfo to obtain info for a subobject ( e.g. the owner table
     * for an index )
     * 
     * @param	referredName			The name of the subobject.
     * @param	referredType			The type of subobject to obtain.
     */
    public FroqInfo referredInstanceFor(String referredName, String referredType) {
        /**
         * Get the subtype
         */
        String referredSubtype = root.connectionMetaData()
                .subtypeOfElementOfTypeInSchemaWithName(referredType,
                        browseState.schema(), referredName);

        /**
         * Create a browse state to obtain info for
         */
        FroqBrowseState newBrowseState = new FroqBrowseState(
                browseState.schema(), referredType, referredSubtype,
                referredName);
        /**
         * Fill out a database schema if necessary
         */
        root.connectionMetaData().updateBrowseStateWithDatabaseSchema(
                newBrowseState);

        /**
         * obtain the info
         */
        return new FroqInfo(root, newBrowseState);
    }

    /**
     * Returns wether the subobject is listed among the elements of the given
     * type in the current schema.
     * 
     * @param	name				The name of the subobject
     * @param	type				The type required
     */
    public boolean canObtainInfoFor(String name, String type) {
        /**
         * Browser ensures an connectonMetaData is avilable
         */
        root.browser();

        // A pattern lookup can return other names that fit the pattern. Only an exact,
        // case-sensitive match counts.
        Vector v = root.connectionMetaData().elementsOfTypeInSchemaLike(type,
                browseState.schema(), name);
        for (int i = 0; i < v.size(); i++) {
            String element = (String) v.get(i);
            if (element.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns wether or not this FroqInfo may contain partition information
     * based on the nature of the database server and the browse state.
     */
    public boolean couldContainPartitionInfo() {
        /**
         * Only for Oracle and table or index subtypes
         */
        int connectionType = (root.connection() != null ? root.connection()
                .connectionType() : (_connection != null ? _connection
                .connectionType() : -1));
        // The root connection is preferred over the reserved one. When both are absent the type is
        // -1, so no server type matches and the result is false.
        return connectionType == FroqConnection.CONNECTION_TYPE_ORACLE
                && (browseState.subtype().equals("table") || browseState
                        .subtype().equals("index"));
    }

    /**
     * Returns wether or not this FroqInfo may contain index information based
     * on the nature of the database server and the browse state. All Supported
     * servers support indexes so always returns true.
     */
    public boolean couldContainIndexInfo() {
        return true;
    }

    /**
     * Returns wether or not this FroqInfo may contain index column information
     * based on the nature of the database server and the browse state.
     */
    public boolean couldContainIndexColumnInfo() {
        int connectionType = (root.connection() != null ? root.connection()
                .connectionType() : (_connection != null ? _connection
                .connectionType() : -1));
        if (connectionType == FroqConnection.CONNECTION_TYPE_SQLITE)
            return false;
        return true;
    }

    /**
     * Returns wether or not this FroqInfo may contain trigger information based
     * on the nature of the database server and the browse state.
     */
    public boolean couldContainTriggerInfo() {
        int connectionType = (root.connection() != null ? root.connection()
                .connectionType() : (_connection != null ? _connection
                .connectionType() : -1));
        // Trigger info is offered only for SQLite connections.
        if (connectionType == FroqConnection.CONNECTION_TYPE_SQLITE)
            return true;
        return false;
    }

    /**
     * Returns wether or not this FroqInfo may contain DDL information based on
     * the nature of the database server and the browse state.
     */
    public boolean couldContainDdlInfo() {
        int connectionType = (root.connection() != null ? root.connection()
                .connectionType() : (_connection != null ? _connection
                .connectionType() : -1));
        // DDL availability by server: Oracle for any subtype except constraints; MySQL for tables
        // and procedures; SQLite always; SQL Server for views and procedures; PostgreSQL for
        // everything except TABLE and SYSTEM TABLE types.
        if (connectionType == FroqConnection.CONNECTION_TYPE_ORACLE
                && !browseState.subtype().equals("constraint")) {
            return true;
        }
        if (connectionType == FroqConnection.CONNECTION_TYPE_MYSQL
                && (browseState.subtype().equals("table") || browseState
                        .subtype().equals("procedure"))) {
            return true;
        }
        if (connectionType == FroqConnection.CONNECTION_TYPE_SQLITE) {
            return true;
        }
        if (connectionType == FroqConnection.CONNECTION_TYPE_SQLSERVER) {
            if (browseState.type().equals("VIEW")
                    || browseState.subtype().equals("procedure"))
                return true;
        }
        if (connectionType == FroqConnection.CONNECTION_TYPE_POSTGRESQL) {
            if (browseState.type().equals("TABLE")
                    || browseState.type().equals("SYSTEM TABLE"))
                return false;
            return true;
        }
        return false;
    }

    /**
     * Returns wether or not this FroqInfo may contain constraint information
     * based on the nature of the database server and the browse state.
     */
    public boolean couldContainConstraintInfo() {
        int connectionType = (root.connection() != null ? root.connection()
                .connectionType() : (_connection != null ? _connection
                .connectionType() : -1));
        return (connectionType == FroqConnection.CONNECTION_TYPE_ORACLE
                || connectionType == FroqConnection.CONNECTION_TYPE_POSTGRESQL
                || connectionType == FroqConnection.CONNECTION_TYPE_SQLSERVER
                || connectionType == FroqConnection.CONNECTION_TYPE_MYSQL);
    }

    /**
     * Returns generic information about the current database object and the
     * underlying connection and connection type.
     */
    public Hashtable genericInfo() {
        // Once fillOutGenericInfo has run, the cached table is returned. Before that, a fresh
        // table is built on every call and not stored.
        if (genericInfo != null)
            return genericInfo;
        Hashtable result = new Hashtable();

        /**
         * Put the name of the Db object
         */
        result.put("name", browseState.name());
        // Without a database schema only "name" is filled in, and there is no "connection" entry.
        if (browseState.databaseSchema() == null)
            return result;
        /**
         * Put catalog and schema if needed
         */
        if (browseState.databaseSchema().catalog() != null
                && !browseState.databaseSchema().catalog().equals("")) {
            result.put("catalog", browseState.databaseSchema().catalog());
        }
        if (browseState.databaseSchema().schema() != null
                && !browseState.databaseSchema().schema().equals(""))
            result.put("schema", browseState.databaseSchema().schema());
        if (browseState.type() != null)
            result.put("type", browseState.type());
        if (browseState.subtype() != null)
            result.put("subtype", browseState.subtype());

        // This default stays only when there is no root.
        result.put("connection", "Not Connected");
        if (root != null) {
            /**
             * Put the various specific terms supported by the database server
             */
            if (root.connectionMetaData().schemaTerm() != null) {
                result.put("schemaTerm", root.connectionMetaData().schemaTerm());
            }
            if (root.connectionMetaData().catalogTerm() != null) {
                result.put("catalogTerm",
                        root.connectionMetaData().catalogTerm());
            }

            /**
             * Put a reference to the connection, database and server
             */
            result.put("connection", root.connection().database() + "@"
                    + root.connection().server() + ":"
                    + root.connection().port());
            // SQLite has no server or port, so only the database name is shown.
            if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_SQLITE) {
                result.put("connection", root.connection().database());
            }
            if (root.localDatabaseFileConnection())
                result.put("localDatabaseFileConnection", Boolean.TRUE);
        }
        return result;
    }

    /**
     * Retrieves the generic information for the database object and connection
     * as available. This may require additional queries for some database
     * servers for cases where the connection pool did not obtain this
     * information before on the first read.
     *  
     */
    public void fillOutGenericInfo() {
        // genericInfo is stored before any query. A failing query therefore leaves a partly filled
        // table cached, and this method never runs its queries again.
        if (genericInfo != null)
            return;
        genericInfo = this.genericInfo();

        ResultSet resultset = null;
        Statement statement = null;

        try {
            /**
             * Use the reserved connection as returned by connection()
             */
            FroqConnection connection = connection();
            FroqActivityController.getInstance().setProgress(root(),
                    FroqActivityState.OBJECT_INFO, 0f);

            statement = connection.connection().createStatement();

            DatabaseMetaData dmd = connection.connection().getMetaData();
            FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper
                    .getInstance(connection.connectionType());

            if (browseState.type().equals("TABLE")
                    || browseState.type().equals("VIEW")) {

                /**
                 * Retrieve generic table/view information using the proper
                 * helper
                 */
                resultset = helper.getGenericTableInfo(dmd,
                        browseState.databaseSchema(), browseState.name());
                if (resultset != null) {
                    if (resultset.next()) {
                        // The helper result uses fixed positions: 1 owner, 2 name, 3 tablespace, 4
                        // rows, 5 logging, 6 backedup, 7 lastAnalyzed, 8 temporary, 9
                        // partitioningType, 10 engine, 11 collation. Only the first row is read.
                        if (resultset.getString(1) != null)
                            genericInfo.put("owner", resultset.getString(1));
                        if (resultset.getString(2) != null)
                            genericInfo.put("name", resultset.getString(2));
                        if (resultset.getString(3) != null)
                            genericInfo.put("tablespace", resultset.getString(3));
                        // The row count is stored as a String of its int value, e.g. 1234 becomes
                        // "1234".
                        if (resultset.getBigDecimal(4) != null)
                            genericInfo.put("rows", ""
                                    + new Integer(resultset.getBigDecimal(4)
                                            .intValue()));
                        if (resultset.getString(5) != null)
                            genericInfo.put("logging", resultset.getString(5));
                        if (resultset.getString(6) != null)
                            genericInfo.put("backedup", resultset.getString(6));
                        if (resultset.getTimestamp(7) != null)
                            genericInfo.put("lastAnalyzed", FroqSqlUtils
                                    .fromTimestamp(resultset.getTimestamp(7),
                                            connection.root()
                                                    .timestampFormat(), false));
                        if (resultset.getString(8) != null)
                            genericInfo.put("temporary", resultset.getString(8));
                        if (resultset.getString(9) != null)
                            genericInfo.put("partitioningType", resultset
                                    .getString(9));
                        if (resultset.getString(10) != null)
                            genericInfo.put("engine", resultset.getString(10));
                        if (resultset.getString(11)!= null)
                            genericInfo.put("collation", resultset.getString(11));
                    }
                    resultset.close();
                }

                /**
                 * Retrieve the primary key columns
                 */
                resultset = dmd.getPrimaryKeys(
                        browseState.databaseSchema().catalog(), browseState
                                .databaseSchema().schema(), browseState.name());
                // Slots are indexed by KEY_SEQ, so columns come out in key order whatever order
                // the rows arrive in; KEY_SEQ must stay below 100. Example: rows (b, seq 2) and
                // (a, seq 1) give ["a", "b"].
                String[] keys = new String[100];
                String primaryKeyName = null;
                while (resultset.next()) {
                    String columnName = resultset.getString("COLUMN_NAME");
                    primaryKeyName = resultset.getString("PK_NAME");
                    int KEY_SEQ = resultset.getShort("KEY_SEQ");
                    keys[KEY_SEQ] = columnName;
                }
                Vector primaryKeyColumns = new Vector();
                for (int i = 0; i < 100; i++) {
                    if (keys[i] != null) {
                        primaryKeyColumns.add(keys[i]);
                    }
                }
                if (primaryKeyColumns != null && primaryKeyColumns.size() > 0)
                    genericInfo.put("primaryKeyColumns", primaryKeyColumns);
                if (primaryKeyName != null) {
                    genericInfo.put("primaryKeyName", primaryKeyName);
                }
                resultset.close();

                /**
                 * Retrieve the table partitions if available
                 */
                if (connection.connectionType() == FroqConnection.CONNECTION_TYPE_ORACLE) {
                    try {
                        Vector partitions = new Vector();

                        resultset = helper.getTablePartitions(dmd, browseState
                                .databaseSchema(), browseState.name());

                        while (resultset.next()) {
                            // Put on each row, so "partitions" appears only when at least one
                            // partition row exists.
                            genericInfo.put("partitions", partitions);
                            Hashtable one = new Hashtable(5);

                            String name = resultset.getString(1);
                            String highValue = resultset.getString(2);
                            String rows = resultset.getString(3);
                            String logging = resultset.getString(4);
                            String lastAnalyzed = FroqSqlUtils.fromTimestamp(
                                    resultset.getTimestamp(5), connection
                                            .root().timestampFormat(), false);

                            if (name != null)
                                one.put("name", name);
                            if (highValue != null)
                                one.put("highValue", highValue);
                            if (rows != null)
                                one.put("rows", rows);
                            if (lastAnalyzed != null)
                                one.put("lastAnalyzed", lastAnalyzed);
                            if (logging != null)
                                one.put("logging", logging);

                            partitions.add(one);
                        }
                    } catch (Exception e) {
                        System.out
                                .println("Problem obtaining table partitions "
                                        + e);
                    }
                    // This close runs even when the partition query threw, since that exception is
                    // caught just above.
                    resultset.close();
                }

                /**
                 * Get table comment if available.
                 */
                String comment = null;

                /**
                 * Attempt to retrieve from TABLE_REMARKS column of
                 * DatabaseMetaData.getTables()
                 */
                resultset = dmd.getTables(browseState.databaseSchema()
                        .catalog(), browseState.databaseSchema().schema(),
                        browseState.name(), null);
                if (resultset.next()) {
                    comment = resultset.getString(5);
                    // Blank remarks count as absent, so the helper fallback below still runs.
                    if (comment != null && comment.trim().length() == 0)
                        comment = null;
                }
                resultset.close();

                /**
                 * If not available, retrieve from database specific possibly
                 * costly query
                 */
                if (comment == null)
                    comment = helper.getTableComment(dmd, browseState
                            .databaseSchema(), browseState.name());

                // An empty comment from the fallback is not stored.
                if (comment != null && comment.length() > 0)
                    genericInfo.put("comment", comment);
            }

            if (browseState.type().equals("INDEX")) {
                /**
                 * Retrieve generic index information using the proper helper
                 */
                resultset = helper.getGenericIndexInfo(dmd, browseState
                        .databaseSchema(), browseState.name());
                if (resultset != null) {
                    if (resultset.next()) {
                        if (resultset.getString(1) != null)
                            genericInfo.put("owner", resultset.getString(1));
                        if (resultset.getString(2) != null)
                            genericInfo.put("name", resultset.getString(2));
                        if (resultset.getString(3) != null)
                            genericInfo.put("tablespace", resultset.getString(3));
                        if (resultset.getBigDecimal(4) != null)
                            genericInfo.put("rows", ""
                                    + new Integer(resultset.getBigDecimal(4)
                                            .intValue()));
                        if (resultset.getString(5) != null)
                            genericInfo.put("logging", resultset.getString(5));
                        // Position 6 holds lastAnalyzed for indexes. Later positions are
                        // temporary, partitioningType, uniqueness, status and tablename.
                        if (resultset.getObject(6) != null)
                            genericInfo.put("lastAnalyzed", FroqSqlUtils
                                    .fromTimestamp(resultset.getTimestamp(6),
                                            connection.root()
                                                    .timestampFormat(), false));
                        if (resultset.getString(7) != null)
                            genericInfo.put("temporary", resultset.getString(7));
                        if (resultset.getString(8) != null)
                            genericInfo.put("partitioningType", resultset
                                    .getString(8));
                        if (resultset.getString(9) != null)
                            genericInfo.put("uniqueness", resultset
                                    .getString(9));
                        if (resultset.getString(10) != null)
                            genericInfo.put("status", resultset.getString(10));
                        if (resultset.getString(11) != null)
                            genericInfo.put("tablename", resultset
                                    .getString(11));
                    }
                    resultset.close();
                }

                /**
                 * Retrieve the index partitions if available
                 */
                if (connection.connectionType() == FroqConnection.CONNECTION_TYPE_ORACLE) {
                    try {
                        resultset = helper.getIndexPartitions(dmd,
                                browseState.databaseSchema(), browseState
                                        .name());

                        if (resultset != null) {
                            Vector partitions = new Vector();

                            while (resultset.next()) {
                                // As for tables, "partitions" is present only when at least one
                                // index partition row exists.
                                genericInfo.put("partitions", partitions);
                                Hashtable one = new Hashtable(5);

                                /**
                                 * Pick up the columns
                                 */
                                String name = resultset.getString(1);
                                String highValue = resultset.getString(2);
                                String rows = resultset.getString(3);
                                String logging = resultset.getString(4);
                                String lastAnalyzed = FroqSqlUtils
                                        .fromTimestamp(resultset.getTimestamp(5),
                                                connection.root()
                                                        .timestampFormat(),
                                                false);

                                /**
                                 * Set them in an hashtable if not null
                                 */
                                if (name != null)
                                    one.put("name", name);
                                if (highValue != null)
                                    one.put("highValue", highValue);
                                if (rows != null)
                                    one.put("rows", rows);
                                if (lastAnalyzed != null)
                                    one.put("lastAnalyzed", lastAnalyzed);
                                if (logging != null)
                                    one.put("logging", logging);

                                /**
                                 * Add hashtable to the partitions vector
                                 */
                                partitions.add(one);
                            }

                            /**
                             * Close resultset and its statement
                             */
                            resultset.getStatement().close();
                            // The statement is closed before the result set; both are inside the
                            // try whose catch only logs.
                            resultset.close();
                        }
                    } catch (Exception e) {
                        System.out
                                .println("Problem obtaining index partitions "
                                        + e);
                    }
                }
            }

            if (browseState.type().equals("CONSTRAINT")) {
                resultset = helper.getConstraintInfo(dmd, browseState
                        .databaseSchema(), browseState.name());
                if (resultset != null) {
                    Vector columns = new Vector();
                    // Registered before the loop, so "constraintColumns" is present even when
                    // there are no rows.
                    genericInfo.put("constraintColumns", columns);
                    // One row per constraint column. Scalar entries are overwritten by each row,
                    // so the last non-null value wins, while column 4 accumulates in order.
                    while (resultset.next()) {
                        if (resultset.getString(1) != null)
                            genericInfo
                                    .put("tablename", resultset.getString(1));
                        if (resultset.getString(3) != null)
                            genericInfo.put("constraint_type", resultset
                                    .getString(3));
                        if (resultset.getString(4) != null)
                            columns.add(resultset.getString(4));
                        if (resultset.getString(5) != null)
                            genericInfo.put("referenceowner", resultset
                                    .getString(5));
                        if (resultset.getString(6) != null)
                            genericInfo.put("referenceconstraint", resultset
                                    .getString(6));
                        String cond = resultset.getString(7);
                        if (cond != null)
                            genericInfo.put("search_condition", cond);
                        if (resultset.getString(8) != null)
                            genericInfo.put("referencetable", resultset
                                    .getString(8));
                        if (resultset.getString(9) != null)
                            genericInfo.put("referencefirstcolumn", resultset
                                    .getString(9));
                    }
                    resultset.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            lastStatus = e.getLocalizedMessage();
        } finally {
            /**
             * Close resultset and statement if available
             */
            if (resultset != null) {
                try {
                    resultset.close();
                } catch (Exception e) {
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns a Vector of Hashtables describing all columns of a database
     * table, view, procedure or function.
     */
    public Vector columns() {
        // Only a successful query is cached. After a failure this returns null and the next call
        // queries again.
        if (this.columns != null)
            return this.columns;

        // Progress steps through the info sections in roughly sixths: columns 0.16, indexes 0.33,
        // constraints 0.5, triggers 0.67, DDL 0.83.
        FroqActivityController.getInstance().setProgress(root(),
                FroqActivityState.OBJECT_INFO_COLUMNS, 0.16f);

        // TABLES and VIEWS
        if (browseState.subtype().equals("table")) {
            ResultSet resultset = null;
            try {
                /** Use the reserved connection as returned by connection() **/
                FroqConnection connection = connection();

                /** Obtain the columns via the DatabaseMetaData class **/
                DatabaseMetaData dmd = connection.connection().getMetaData();
                resultset = dmd.getColumns(browseState.schema().catalog(),
                        browseState.schema().schema(), browseState.name(), null);

                Vector result = new Vector();

                while (resultset.next()) {
                    Hashtable column = new Hashtable();

                    String name = resultset.getString("COLUMN_NAME");
                    String type = resultset.getString("TYPE_NAME");
                    String size = ""
                            + new Integer(resultset.getInt("COLUMN_SIZE"));
                    // SQLite column sizes are not reported, so "size" is left out.
                    if (connection.connectionType() == FroqConnection.CONNECTION_TYPE_SQLITE)
                        size = null;

                    int nullable = resultset.getInt("NULLABLE");
                    String colDef = resultset.getString("COLUMN_DEF");

                    column.put("name", name);
                    column.put("type", type);
                    if (size != null)
                        column.put("size", size);
                    // 0 is the JDBC "no nulls" value for NULLABLE.
                    if (nullable == 0)
                        column.put("NoNulls", Boolean.TRUE);
                    if (colDef != null)
                        column.put("default", colDef);

                    result.add(column);
                }

                /**
                 * Store and return the result.
                 */
                this.columns = result;
                lastStatus = null;
                return this.columns;
            } catch (Exception e) {
                /**
                 * Store error message in status.
                 */
                e.printStackTrace(System.out);
                lastStatus = e.getLocalizedMessage();
            } finally {
                if (resultset != null) {
                    try {
                        resultset.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        else if (browseState.subtype().equals("procedure")) {
            ResultSet resultset = null;
            try {
                /** Use the reserved connection as returned by connection() **/
                FroqConnection connection = connection();

                /** Obtain the columns via the DatabaseMetaData class **/
                DatabaseMetaData dmd = connection.connection().getMetaData();
                resultset = FroqConnectionMetaDataHelper.getInstance(connection.connectionType()).getProcedureColumns(dmd,
                        browseState.schema().catalog(), browseState.schema()
                                .schema(), browseState.name());

                Vector result = new Vector();
                while (resultset.next()) {
                    Hashtable column = new Hashtable();

                    String name = resultset.getString("COLUMN_NAME");
                    // A procedure's return value can come without a column name. This placeholder
                    // keeps the "name" key non-null.
                    if (name == null || name.equals(""))
                        name = "___RETURN___";
                    String type = resultset.getString("TYPE_NAME");
                    int columnType = resultset.getInt("COLUMN_TYPE");
                    String size = resultset.getString("LENGTH");
                    int nullable = resultset.getInt("NULLABLE");

                    column.put("name", name);
                    column.put("type", type);
                    if (size != null)
                        column.put("size", size);
                    // A procedure parameter is marked NoNulls only for the JDBC procedureNoNulls
                    // value.
                    if (nullable == DatabaseMetaData.procedureNoNulls)
                        column.put("NoNulls", Boolean.TRUE);

                    // These codes match the JDBC procedure column kinds: 1 in, 2 in/out, 3 result,
                    // 4 out, 5 return. Any other value leaves "ptype" unset.
                    if (columnType == 1)
                        column.put("ptype", "IN");
                    if (columnType == 2)
                        column.put("ptype", "INOUT");
                    if (columnType == 4)
                        column.put("ptype", "OUT");
                    if (columnType == 3)
                        column.put("ptype", "RESULT");
                    if (columnType == 5)
                        column.put("ptype", "RETURN");

                    result.add(column);
                }

                /**
                 * Return result
                 */
                this.columns = result;
                lastStatus = null;
                return this.columns;
            } catch (Exception e) {
                /**
                 * Store error message in status.
                 */
                e.printStackTrace(System.out);
                lastStatus = e.getLocalizedMessage();
            } finally {
                if (resultset != null) {
                    try {
                        resultset.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        else if (browseState.subtype().equals("index")) {
            ResultSet resultset = null;
            try {
                /** Use the reserved connection as returned by connection() **/
                FroqConnection connection = connection();

                /** Obtain the columns via the proper metadata helper **/
                DatabaseMetaData dmd = connection.connection().getMetaData();
                FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper
                        .getInstance(connection.connectionType());
                resultset = helper.getIndexColumns(dmd, browseState
                        .databaseSchema(), browseState.name());
                // No helper result gives null without caching, so a later call tries again.
                if (resultset == null)
                    return null;

                Vector result = new Vector();
                while (resultset.next()) {
                    Hashtable column = new Hashtable();

                    String name = resultset.getString("COLUMN_NAME");
                    String type = resultset.getString("DESCEND");

                    String expression = resultset.getString("COLUMN_EXPRESSION");
                    // For expression-based index columns the expression replaces the DESCEND value
                    // as "type".
                    if (expression != null)
                        type = expression;

                    column.put("name", name);
                    if (type != null)
                        column.put("type", type);

                    result.add(column);
                }

                /**
                 * Return result and close resultset
                 */
                this.columns = result;
                lastStatus = null;
                return this.columns;
            } catch (Exception e) {
                /**
                 * Store error message in status.
                 */
                e.printStackTrace(System.out);
                lastStatus = e.getLocalizedMessage();
            } finally {
                if (resultset != null) {
                    try {
                        resultset.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Subtypes other than table, procedure and index, and failed queries, give null.
        return null;
    }

    /**
     * Returns a Hashtable describing the names, columns, unicity and
     * partitions of the indexes of the current database table.
     */
    public Hashtable indexes() {
        if (indexes != null)
            return indexes;

        FroqActivityController.getInstance().setProgress(root(),
                FroqActivityState.OBJECT_INFO_INDICES, 0.33f);

        // Check if the reference is a table
        if (browseState.subtype().equals("table")) {
            ResultSet resultset = null;
            try {
                /** Use the reserved connection as returned by connection() **/
                FroqConnection connection = connection();

                /** Obtain the indexes via the proper metadata helper **/
                DatabaseMetaData dmd = connection.connection().getMetaData();
                FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper
                        .getInstance(connection.connectionType());
                resultset = helper.getTableIndexes(dmd, browseState
                        .databaseSchema(), browseState.name());

                Hashtable collect = new Hashtable();
                Hashtable unicity = new Hashtable();
                Hashtable indexPartitions = new Hashtable();
                Vector indexNames = new Vector();
                // A null result from the helper gives an index table with empty entries instead of
                // null.
                while (resultset != null && resultset.next()) {
                    String name = resultset.getString("INDEX_NAME");
                    resultset.getShort("ORDINAL_POSITION");
                    String columnName = resultset.getString("COLUMN_NAME");
                    String ascOrDesc = resultset.getString("ASC_OR_DESC");
                    boolean nonUnique = resultset.getBoolean("NON_UNIQUE");

                    int type = resultset.getShort("TYPE");

                    String expression = null;
                    BigDecimal partitionCount = null;
                    String partitioningType = null;
                    String locality = null;

                    // The expression and partition columns are read only for Oracle; for other
                    // servers they stay null.
                    if (connection.connectionType() == FroqConnection.CONNECTION_TYPE_ORACLE) {
                        expression = resultset.getString("EXPRESSION");
                        partitionCount = resultset.getBigDecimal("PARTCOUNT");
                        partitioningType = resultset
                                .getString("PARTITIONINGTYPE");
                        locality = resultset.getString("LOCALITY");
                    }

                    /**
                     * Take the expression column if it is filled in
                     */
                    if (expression != null)
                        columnName = expression;

                    // The check comes after the reads, so every row's columns are read before
                    // statistic rows and rows without an index name are dropped.
                    if (type == DatabaseMetaData.tableIndexStatistic
                            || name == null)
                        continue;

                    // indexNames keeps the first-seen order of the indexes; collect maps each name
                    // to its column list.
                    Vector index = (Vector) collect.get(name);
                    if (index == null) {
                        index = new Vector();
                        collect.put(name, index);
                        indexNames.add(name);
                    }
                    // Each index list alternates column and direction, e.g. ["A", "A", "B", "D"]
                    // for two columns.
                    index.add(columnName);
                    index.add(ascOrDesc);
                    // Uniqueness is not recorded for SQLite. Elsewhere the last row of an index
                    // sets its value.
                    if (connection.connectionType() != FroqConnection.CONNECTION_TYPE_SQLITE) {
                        unicity.put(name, nonUnique ? "NONUNIQUE" : "UNIQUE");
                    }
                    // Partition info is recorded only for a positive partition count, which only
                    // Oracle supplies. It is keyed by index name and overwritten per row.
                    if (partitionCount != null
                            && partitionCount.intValue() > 0) {
                        Hashtable partitionInfo = new Hashtable();
                        partitionInfo.put("partitionCount", ""
                                + partitionCount);
                        if (partitioningType != null)
                            partitionInfo.put("partitioningType",
                                    partitioningType);
                        if (locality != null)
                            partitionInfo.put("locality", locality);
                        indexPartitions.put(name, partitionInfo);
                    }
                }

                Hashtable result = new Hashtable();
                result.put("names", indexNames);
                result.put("columns", collect);
                result.put("unicity", unicity);
                result.put("indexPartitions", indexPartitions);

                /**
                 * Return result and close resultset
                 */
                indexes = result;
                lastStatus = null;
                return indexes;
            } catch (Exception e) {
                /**
                 * Store error message in status.
                 */
                e.printStackTrace(System.out);
                lastStatus = e.getLocalizedMessage();
            } finally {
                if (resultset != null) {
                    try {
                        resultset.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Subtypes other than "table", and failed queries, give null without caching.
        return null;
    }

    /**
     * Returns a Vector of Hashtables containing database-specific information
     * about all constraints defined on the current browse state.
     */
    public Vector constraints() {
        if (constraints != null)
            return constraints;

        FroqActivityController.getInstance().setProgress(root(),
                FroqActivityState.OBJECT_INFO_CONSTRAINTS, 0.5f);
        // Check if the reference is a table
        if (browseState.subtype().equals("table")) {
            // Assigned before any query runs, so a failure caches an empty or partial Vector and
            // later calls never retry. Subtypes other than "table" leave the field null and return
            // null.
            constraints = new Vector();
            ResultSet resultset = null;
            try {
                /** Use the reserved connection as returned by connection() **/
                FroqConnection connection = connection();

                /** Obtain the constraints via the proper metadata helper **/
                DatabaseMetaData dmd = connection.connection().getMetaData();
                FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper
                        .getInstance(connection.connectionType());
                resultset = helper.getTableConstraints(dmd, browseState
                        .databaseSchema(), browseState.name());
                if (resultset != null) {
                    while (resultset.next()) {
                        Hashtable one = new Hashtable(8);
                        String name = resultset.getString(1);
                        String type = resultset.getString(2);
                        String columnname = resultset.getString(3);

                        String rowner = resultset.getString(4);
                        String rconstraint = resultset.getString(5);
                        String condition = resultset.getString(6);
                        String othertable = resultset.getString(7);
                        String otherfirstcolumn = resultset.getString(8);

                        one.put("name", name);
                        if (type != null)
                            one.put("type", type);
                        if (rowner != null)
                            one.put("rowner", rowner);
                        if (rconstraint != null)
                            one.put("rconstraint", rconstraint);
                        if (condition != null)
                            one.put("condition", condition);
                        if (othertable != null)
                            one.put("othertable", othertable);
                        if (otherfirstcolumn != null)
                            one.put("otherfirstcolumn", otherfirstcolumn);

                        Vector constraintColumns = new Vector();
                        if (columnname != null)
                            constraintColumns.add(columnname);
                        one.put("constraintColumns", constraintColumns);

                        // A multi-column constraint arrives as one row per column. Rows are merged
                        // into the first entry with the same name, so that entry's
                        // constraintColumns collects every column, e.g. ["A", "B"].
                        boolean foundPrevious = false;
                        for (int i = 0; i < constraints.size(); i++) {
                            Hashtable other = (Hashtable) constraints.get(i);
                            if (other.get("name").equals(name)) {
                                ((Vector) other.get("constraintColumns"))
                                        .addAll(constraintColumns);
                                foundPrevious = true;
                                break;
                            }
                        }
                        if (!foundPrevious) {
                            constraints.add(one);
                        }
                    }
                }

                if (resultset != null) {
                    // The first result set's statement is closed here because the variable is
                    // reassigned next, and finally only closes the last one.
                    try { resultset.getStatement().close(); } catch (Exception e) {}
                }
                resultset = helper.getTableExternalConstraints(dmd,
                        browseState.databaseSchema(), browseState.name());
                // The external constraints are appended to the same Vector. Their column layout
                // lacks the condition, so positions 6 and 7 are othertable and otherfirstcolumn.
                if (resultset != null) {
                    while (resultset.next()) {
                        Hashtable one = new Hashtable(8);
                        String name = resultset.getString(1);
                        String type = resultset.getString(2);
                        String columnname = resultset.getString(3);

                        String rowner = resultset.getString(4);
                        String rconstraint = resultset.getString(5);
                        String othertable = resultset.getString(6);
                        String otherfirstcolumn = resultset.getString(7);

                        one.put("name", name);
                        if (type != null)
                            one.put("type", type);
                        if (rowner != null)
                            one.put("rowner", rowner);
                        if (rconstraint != null)
                            one.put("rconstraint", rconstraint);
                        if (othertable != null)
                            one.put("othertable", othertable);
                        if (otherfirstcolumn != null)
                            one.put("otherfirstcolumn", otherfirstcolumn);

                        Vector constraintColumns = new Vector();
                        if (columnname != null)
                            constraintColumns.add(columnname);
                        one.put("constraintColumns", constraintColumns);

                        boolean foundPrevious = false;
                        for (int i = 0; i < constraints.size(); i++) {
                            Hashtable other = (Hashtable) constraints.get(i);
                            // In the external constraints, only rows with the same name and the
                            // same type merge. An entry from the first query with a matching name
                            // but a different type stays separate.
                            if (other.get("name").equals(name)
                                    && other.get("type").equals(type)) {
                                ((Vector) other.get("constraintColumns"))
                                        .addAll(constraintColumns);
                                foundPrevious = true;
                                break;
                            }
                        }
                        if (!foundPrevious) {
                            constraints.add(one);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
                lastStatus = e.getLocalizedMessage();
            } finally {
                if (resultset != null) {
                    try {
                        resultset.close();
                    } catch (Exception e) {
                    }
                    try {
                        resultset.getStatement().close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return constraints;
    }

    /**
     * Returns a vector of hashtables containing the metadata of the triggers
     * defined on the database table/view for which this FroqInfo is targetted
     */
    public Vector triggers() {
        // Cached even when the query failed, because the Vector is assigned inside the try before
        // the query.
        if (triggers != null)
            return triggers;

        FroqActivityController.getInstance().setProgress(root(),
                FroqActivityState.OBJECT_INFO_TRIGGERS, 0.67f);
        ResultSet resultset = null;
        try {
            // Only trigger names are collected; each entry has just the "name" key.
            triggers = new Vector();

            /**
             * Use the reserved connection as returned by connection() and
             * obtain the trigger metadata for current browse state via the
             * proper connectionmetadatahelper
             */
            FroqConnection connection = this.connection();
            DatabaseMetaData dmd = connection.connection().getMetaData();
            FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper
                    .getInstance(connection.connectionType());
            resultset = helper.getTableTriggers(dmd, browseState
                    .databaseSchema(), browseState.name());
            while (resultset != null && resultset.next()) {
                String name = resultset.getString("TRIGGER_NAME");
                Hashtable one = new Hashtable(8);
                one.put("name", name);
                triggers.add(one);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            lastStatus = e.getLocalizedMessage();
        } finally {
            if (resultset != null) {
                try {
                    resultset.close();
                } catch (Exception e) {
                }
            }
        }
        return triggers;
    }

    /**
     * Returns the DDL for the current database object, or an empty string if
     * none could be obtained.
     */
    public String ddl() {
        if (ddl != null)
            return ddl;

        FroqActivityController.getInstance().setProgress(root(),
                FroqActivityState.OBJECT_INFO_DDL, 0.83f);
        // Set to "" before querying, so a failed or empty lookup caches "" and later calls return
        // it without retrying.
        ddl = "";
        ResultSet resultset = null;

        try {
            /**
             * Use the reserved connection as returned by connection() and
             * obtain the DDL metadata for current browse state via the proper
             * connectionmetadatahelper
             */
            FroqConnection connection = connection();
            DatabaseMetaData dmd = connection.connection().getMetaData();
            FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper
                    .getInstance(connection.connectionType());

            FroqActivityController.getInstance().setProgress(root(),
                    FroqActivityState.OBJECT_INFO_DDL, 0.85f);
            resultset = helper.getDDL(dmd, browseState.databaseSchema(),
                    browseState.type(), browseState.subtype(), browseState
                            .name());
            FroqActivityController.getInstance().setProgress(root(),
                    FroqActivityState.OBJECT_INFO_DDL, 0.95f);

            // Only the first row is used; no row leaves the DDL as "".
            if (resultset != null && resultset.next()) {
                /**
                 * For MySQL the DDL is found in a later column
                 */
                int column = 1;
                // For MySQL the DDL is read from column 2, or from column 3 for functions and
                // procedures; for every other server from column 1.
                if (connection.connectionType() == FroqConnection.CONNECTION_TYPE_MYSQL) {
                    column = 2;
                    if (browseState.type() != null
                            && (browseState.type().equals("FUNCTION") || browseState
                                    .type().equals("PROCEDURE")))
                        column = 3;
                }

                // Values other than String or Clob leave the DDL as "".
                Object o = resultset.getObject(column);
                if (o instanceof String) {
                    ddl = (String) o;
                }
                if (o instanceof Clob) {
                    Clob c = (Clob) o;
                    // The Clob is read whole: getSubString starts at 1, and the length is narrowed
                    // to int.
                    int l = (int) c.length();
                    ddl = c.getSubString(1L, l);
                }
            }
        } catch (Exception e) {
            lastStatus = e.getLocalizedMessage();
            e.printStackTrace(System.out);
        } finally {
            // Progress is set to complete in finally, so it ends even on failure.
            FroqActivityController.getInstance().setProgress(root(),
                    FroqActivityState.OBJECT_INFO, 1f);
            if (resultset != null) {
                try {
                    resultset.close();
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
        }
        return ddl;
    }

    /**
     * Executes a certain actions on a selected Session
     */
    public void sessionAction(String query, Object sessionId, Object optionalId) {
        // Runs the statement on the reserved connection without reading any result. Failures only
        // set lastStatus.
        FroqActivityController.getInstance().setProgress(root(),
                FroqActivityState.SESSION_INFO, 0.5f);

        PreparedStatement statement = null;

        try {
            /**
             * Use the reserved connection as returned by connection()
             */
            FroqConnection connection = connection();

            /** Special case for Oracle **/
            if (query.equals("alter system kill session '?,?'")) {
                // A '?' inside a quoted SQL literal is plain text, not a bind parameter. For this
                // exact query text, both ids are therefore concatenated into the statement instead
                // of bound. Only a string equal to this literal takes this path.
                query = "alter system kill session '" + sessionId + ","
                        + optionalId + "'";
                statement = connection.connection().prepareStatement(query);
            }

            else {
                // The query must have one placeholder when optionalId is null, and two when it is
                // given.
                statement = connection.connection().prepareStatement(query);

                /**
                 * Bind the session id.
                 */
                statement.setObject(1, sessionId);

                /**
                 * If an optional Id is given fill it in.
                 */
                if (optionalId != null) 
                    statement.setObject(2, optionalId);
            }

            /**
             * Execute the statement
             */
            statement.execute();
        } catch (Exception e) {
            lastStatus = e.getLocalizedMessage();
            e.printStackTrace(System.out);
        } finally {
            FroqActivityController.getInstance().setProgress(root(),
                    FroqActivityState.SESSION_INFO, 1f);
            try {
                // The empty catch also absorbs the case where connection() threw before a
                // statement was prepared.
                statement.close();
            } catch (Exception e) {}
        }

    }

    /**
     * Returns a Vector of Hashtables containing session data
     * 
     * @param progress
     *            Value between 0 and 1 indicating the level of progress of this
     *            action.
     * @param transpose 
     *            Whether or not to display each column value as a row at the grid. 
     *            This is commonly the case for values containing multi-line values such
     *            as SQL statements.  
     */
    public Vector sessionData(String query, Object sessionId, Object optionalId, boolean transpose,
            float progress) {
        FroqActivityController.getInstance().setProgress(root(),
                FroqActivityState.SESSION_INFO, progress);

        PreparedStatement statement = null;
        ResultSet resultset = null;
        FroqConnection connection = null;
        // prepareSaveExecution in this try is paired with endSaveExecution in finally. If
        // connection() throws, connection stays null and finally skips the end call.
        try {
            /**
             * Use the reserved connection as returned by connection()
             */
            connection = connection();

            /**
             * Make sure the database is processing one statement at a time.
             */
            connection.prepareSaveExecution();
            
            statement = connection.connection().prepareStatement(query);

            /**
             * Bind the session id.
             */
            statement.setObject(1, sessionId);

            /**
             * If an optional Id is given fill it in.
             */
            if (optionalId != null) 
                statement.setObject(2, optionalId);


            /**
             * Execute the statement
             */
            resultset = statement.executeQuery();
            // Column metadata is read once for the whole result set.
            ResultSetMetaData rmd = resultset.getMetaData();

            Vector result = new Vector();
            while (resultset.next()) {
                Hashtable entry = new Hashtable();
                // Columns whose value converts to null are left out. A row's Hashtable holds only
                // the non-null columns, and in transpose mode those columns add no {name, value}
                // entry.
                for (int ci = 1; ci <= rmd.getColumnCount(); ci++) {

                    String columnName = rmd.getColumnLabel(ci);
                    int columnType = rmd.getColumnType(ci);
                    String columnTypeName = rmd.getColumnTypeName(ci);

                    /**
                     * Request utility methods at the FroqSqlUtils class to
                     * obtain the value as a JDK type
                     */
                    Object object = FroqSqlUtils.getColumnValueForType(
                            resultset, ci, columnType, columnTypeName, true,
                            root());
                    if (object != null) {
                        // In transpose mode, the {name, value} entries of every row are appended
                        // to one flat Vector, so rows are not kept apart.
                        if (transpose) {
                            /**
                             * Every column with data is an entry:
                             * row=<field> column='value'
                             */
                            Hashtable single = new Hashtable();
                            single.put("name", columnName);
                            single.put("value", object);
                            result.add(single);
                        }

                        else {
                            /**
                             * Multiple records becomes one entry:
                             * row=<multiple> column='field1' column='field2'
                             * .. 'fieldn'
                             */
                            entry.put(columnName, object);
                        }
                    }
                }
                // Added even when every column was null, so each result row yields exactly one
                // Hashtable, possibly empty.
                if (!transpose)
                    result.add(entry);
            }
            return result;
        } catch (Exception e) {
            lastStatus = e.getLocalizedMessage();
            e.printStackTrace(System.out);
            root().registerFailure(e);
            // Callers get null on failure, as opposed to an empty Vector when the query simply
            // returned no rows.
            return null;
        } finally {
            /**
             * Make sure the connection is available for the next action. 
             */
            if (connection != null)
                connection.endSaveExecution();
            
            FroqActivityController.getInstance().setProgress(root(),
                    FroqActivityState.SESSION_INFO, progress);
            if (resultset != null) {
                // The statement is closed before its result set. Each close is guarded on its own,
                // so one failing does not skip the other.
                try { resultset.getStatement().close(); } catch (Exception e) {}
                try {
                    resultset.close();
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }

        }

    }

}
