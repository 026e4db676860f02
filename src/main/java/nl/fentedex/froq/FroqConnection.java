package nl.fentedex.froq;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class FroqConnection 
{
	// which type of connection?
	public static final int CONNECTION_TYPE_ORACLE = 0;
	public static final int CONNECTION_TYPE_MYSQL = 1;
	public static final int CONNECTION_TYPE_SQLITE = 2;
	public static final int CONNECTION_TYPE_POSTGRESQL = 3;
	public static final int CONNECTION_TYPE_SQLSERVER = 4;
	public static final int CONNECTION_TYPE_OTHER = 99;
	
	// which type of metadata option(s)?
	public static final int CONNECTION_MDO_SYNONYMS = 1; // 1 << 0
	public static final int CONNECTION_MDO_INDICES = 2; // 1 << 1
	public static final int CONNECTION_MDO_CONSTRAINTS = 4; // 1 << 2
	public static final int CONNECTION_MDO_PRIMARYKEYS = 8; // 1 << 3
	public static final int CONNECTION_MDO_EXPORTEDKEYS = 16; // 1 << 4
	public static final int CONNECTION_MDO_PROCEDURES = 32; // 1 << 5
	public static final int CONNECTION_MDO_SEQUENCES = 64; // 1 << 6
	public static final int CONNECTION_MDO_COLUMNS = 128; // 1 << 7

	// semi-predefined options
	public static final int CONNECTION_MDO_ALL = -1; 
	//	-1 is 32x '1'
	public static final int CONNECTION_MDO_PERFORMANCE = CONNECTION_MDO_INDICES | CONNECTION_MDO_CONSTRAINTS | CONNECTION_MDO_PRIMARYKEYS | CONNECTION_MDO_EXPORTEDKEYS | CONNECTION_MDO_SEQUENCES;
	
	private boolean dirty = false;

	private boolean connectedUsingTns = false;
	private boolean connectedUsingSSL = false;
	private boolean connectedUsingWindowsAuthentication = false;
	private String windowsAuthenticationDomain = null;
	
	private Connection connection = null;

	private FroqRoot root;
	private String server;
	private String port;
	private String database;
	private String username;
	private String password;
	private int connectiontype;
	private String originalUsername;
	private String connectionStart;
	private String programName;
	private int froqOptions;
	private int timeout;
	private int metaDataOptions;
	private int oracleSessionId;
	private int oracleSerialNo;

	private long dirtySince;
	/**
	 * Hashtable with string key. 
	 * The string key is the name of a class that extends Driver
	 * Each of these classes need to be registered with DriverManager
	 * before they are used.
	 * In principle we only need one instance per class used.	 
	 */
	private static Hashtable<String, Driver> drivers;
	

	public static final int FROQ_AUTOCOMMIT = 1;
	public static final int FROQ_KEEP_ALIVE = 2;
	public static final int FROQ_USE_INDEX_HINTS = 4;

	private FroqConnection(FroqRoot root, String server, String port, String database, String username, String password, int connectiontype, String programName, int timeout, int froqOptions, int metaDataOptions) throws Exception {

		this.root = root;
		this.server = server;
		this.port = port;
		this.database = database;
		this.password = password;
		// username may be overwritten later, by the domain split and by the metadata, so the name
		// as given is kept separately.
		this.originalUsername = username;
		this.username = username; // may be overwritten when username contains domain, for MSSQL
		this.connectiontype = connectiontype;
		this.froqOptions = froqOptions;
		this.programName = programName;
		this.timeout = timeout;
		this.metaDataOptions = metaDataOptions;
	}
	
	/**
	 * Creates and a driver instance and a registers it at DriverManager. 
	 * @param driver Class name (package + name)
	 * @throws Exception
	 */
	private static void createAddAndRegisterDriver(String driver) throws Exception {
		Driver dbDriver = (Driver) Class.forName(driver).newInstance();
        DriverManager.registerDriver(dbDriver);
        drivers.put(driver, dbDriver);
	}
	
	// Lock guarding the shared drivers Hashtable.
	private static Object driverLock = new Object();
	
	// Get (create and register) the requested driver
	private static Driver getDriver(String driver) throws Exception {
		// ensure we are the only thread to access the drivers Hashtable
		synchronized(driverLock) {
			// The drivers table is created lazily and only under driverLock.
			if (drivers == null) {
				drivers = new Hashtable<String,Driver>();
				
				// create and add all drivers
				try {
					createAddAndRegisterDriver("oracle.jdbc.OracleDriver");
					createAddAndRegisterDriver("com.mysql.jdbc.Driver");
					createAddAndRegisterDriver("org.postgresql.Driver");
					createAddAndRegisterDriver("com.microsoft.sqlserver.jdbc.SQLServerDriver");
					createAddAndRegisterDriver("net.sourceforge.jtds.jdbc.Driver");
					createAddAndRegisterDriver("org.sqlite.JDBC");
				}
				catch (Exception e) {
					// a driver that is missing is loaded, and reported, on its own below
				}
			}
			// Only one Driver instance is kept per class name. A class that cannot be loaded
			// throws from here to the caller.
			if (drivers.get(driver) == null) {
				createAddAndRegisterDriver(driver);
			}

			// return it
			return drivers.get(driver);
		}
	}

	public static boolean hasDriverForDatabaseType(int connectiontype)
	{
		return true;
	}

	/**
	 * Get a connection to the database.
	 * @param root the FroqRoot the called this method
	 * @param server servername, f.i. "localhost"
	 * @param port port for the connection, f.i. "1521" or "3306"
	 * @param database name of the database ("SID" for Oracle)
	 * @param username username to connect to database
	 * @param password password for username
	 * @param connectiontype the type of connection, f.i. CONNECTION_TYPE_ORACLE
	 * @param programName the name that will be seen when viewing the current connections
	 * @param timeout the login timeout in seconds; 0 or less keeps the driver default
	 * @param froqOptions one of more FROQ_xxx constants joined together
	 * @param metaDataOptions one ore more CONNECTION_MD0_xxx constants to determine how to use metadata when logged in
	 * @return the started connection
	 * @throws Exception
	 */
	public static FroqConnection getConnection(FroqRoot root, String server, String port, String database, String username, String password, int connectiontype, String programName, int timeout, int froqOptions, int metaDataOptions) throws Exception
	{
		FroqConnection con = new FroqConnection(root,server,port,database,username,password,connectiontype,programName,timeout,froqOptions,metaDataOptions);
		con.startConnection();
		return con;
	}

	private void startConnection() throws Exception {
		
		Driver databaseDriver = null;
		if (connectiontype == CONNECTION_TYPE_ORACLE) {
			databaseDriver = getDriver("oracle.jdbc.OracleDriver");
		}
		else if (connectiontype == CONNECTION_TYPE_MYSQL) {
			databaseDriver = getDriver("com.mysql.jdbc.Driver");
		}
		else if (connectiontype == CONNECTION_TYPE_SQLITE) {
			databaseDriver = getDriver("org.sqlite.JDBC");
		}
		else if (connectiontype == CONNECTION_TYPE_POSTGRESQL) {
			databaseDriver = getDriver("org.postgresql.Driver");
		}
		else if (connectiontype == CONNECTION_TYPE_SQLSERVER) {
			// SQL Server always goes through jTDS, even though the Microsoft driver is also
			// registered.
			databaseDriver = getDriver("net.sourceforge.jtds.jdbc.Driver");
		}
		else {
			// CONNECTION_TYPE_OTHER also ends here, before any driver or connection is touched.
			throw new Exception("Unknown connection type in FroqConnection constructor");
		}

		Properties props = new Properties();
		
		boolean connected = false;
		
		String connectString = null;
		
		
		if (connectiontype == FroqConnection.CONNECTION_TYPE_ORACLE) {
	        connectString = "jdbc:oracle:thin:@" + server + ":" + port + ":" + database;
	        props.put("v$session.program", programName);
	        props.put("oracle.jdbc.TcpNoDelay", Boolean.TRUE);
	        props.put("applicationName", programName);
	        props.put("user",username);
	        props.put("password",password);
	        connectedUsingTns = false;
		}
		else if (connectiontype == FroqConnection.CONNECTION_TYPE_MYSQL) {
	        connectString = "jdbc:mysql://" + server + ":" + port + "/" + database;
	        props.put("user",username);
	        // An empty password is left out of the properties. A null password would throw here.
	        if (password.length()>0) props.put("password",password);
		}
		else if (connectiontype == FroqConnection.CONNECTION_TYPE_SQLITE) {
			connectString = "jdbc:sqlite:" + database;
		}
		else if (connectiontype == FroqConnection.CONNECTION_TYPE_POSTGRESQL) {
	        connectString = "jdbc:postgresql://" + server + ":" + port + "/" + database;
	        props.put("user",username);
	        if (password.length()>0) props.put("password",password);
	        props.put("application_name", programName);
	        props.put("ssl",   "true");
	        props.put("sslfactory",   "org.postgresql.ssl.NonValidatingFactory");
			connectedUsingSSL = true;
		}
		else if (connectiontype == FroqConnection.CONNECTION_TYPE_SQLSERVER) {
			String domain = null;
			connectedUsingWindowsAuthentication = false;
			windowsAuthenticationDomain = null;
			if (username.indexOf("\\")>-1) {
				domain = username.substring(0,username.indexOf("\\"));
				username = username.substring(username.indexOf("\\")+1);
	        	connectedUsingWindowsAuthentication = true;        	
	        	windowsAuthenticationDomain = domain;
			}
	        connectString = "jdbc:jtds:sqlserver://" + server + ":" + port;
	        props.put("appName", programName);
	        props.put("user",username);
	        props.put("databaseName",database);
	        if (domain != null) {
	        	props.put("domain",domain);
	        }
	        props.put("password",password);
		}
		
		
		try {
			if (timeout>0) {
				// DriverManager's login timeout is JVM-wide, so it also applies to later logins on
				// other connections. A timeout of 0 or less leaves whatever value an earlier
				// connection set.
				DriverManager.setLoginTimeout(timeout);
			}			
			connection = databaseDriver.connect(connectString,props);
			connected = true;
		}
		catch (Exception e) {
			// ORA-01017 is login error. 
			if (connectiontype==FroqConnection.CONNECTION_TYPE_ORACLE) {
				// Only a login failure is rethrown. Any other Oracle error falls through to the
				// URL retry below.
				if ((""+e.toString()).indexOf("ORA-01017")>-1) {
					throw e;
				}
			}
			else if (connectiontype==FroqConnection.CONNECTION_TYPE_POSTGRESQL) {
				// retried below without SSL
			}
			else {
				throw e;
			}
		}

		if (!connected) {
			// Oracle hack
			if (connectiontype==FroqConnection.CONNECTION_TYPE_ORACLE) { 
				// Fallback for any Oracle failure other than ORA-01017: retry with the user and
				// password inside the URL and the "//host:port/name" form, which names a service
				// rather than a SID. A failure here propagates, and connectedUsingTns is only true
				// when this retry succeeded.
				connectString = "jdbc:oracle:thin:" + username + "/" + password + "@//" + server + ":" + port + "/" + database;
				connection = databaseDriver.connect(connectString,props);
				connected = true;
				connectedUsingTns = true;
			}
		}
		if (!connected) {
			// Postgresql hack
			if (connectiontype==FroqConnection.CONNECTION_TYPE_POSTGRESQL) { 
				// Fallback for any PostgreSQL failure: retry the same URL with the ssl properties
				// removed. If this also fails the exception propagates and connectedUsingSSL is
				// still true.
				connectString = "jdbc:postgresql://" + server + ":" + port + "/" + database;
				props.put("application_name", programName);
				props.remove("ssl");
				props.remove("sslfactory");
				connection = databaseDriver.connect(connectString,props);
				connectedUsingSSL = false;
			}
		}

		SimpleDateFormat sdf = new SimpleDateFormat(root.timestampFormat());
		// The start time uses the root's timestamp format.
		connectionStart = sdf.format(new java.sql.Timestamp(System.currentTimeMillis()));

		// SQLite is left with its driver defaults for read-only mode and transaction isolation.
		if (connectiontype!=FroqConnection.CONNECTION_TYPE_SQLITE) {
			connection.setReadOnly(false);
		}		

		// set autocommit according to the FROQ_AUTOCOMMIT option
		connection.setAutoCommit(doAutoCommit());

		if (connectiontype!=FroqConnection.CONNECTION_TYPE_SQLITE) {
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		}


		// postgresql hack
		if (connectiontype==FroqConnection.CONNECTION_TYPE_POSTGRESQL) {
			// With is_local false the name stays for the whole session. In manual-commit mode the
			// commit below ends the transaction this SELECT opened, so the connection does not
			// start out with one open.
			PreparedStatement s = connection.prepareStatement("SELECT set_config('application_name', ?, false)");
			s.setString(1, String.valueOf(programName));
			s.executeQuery().close();
			s.close();
			if (!connection.getAutoCommit())
				connection.commit();
		}

		// sqlite hack
		if (connectiontype==FroqConnection.CONNECTION_TYPE_SQLITE) { 
			// query the catalog once when we start the sqlite connection
			Statement s = connection.createStatement();
			ResultSet r = s.executeQuery("SELECT * FROM SQLITE_MASTER");
			r.close();
			s.close();			
		}

		// oracle hack
		if (connectiontype == FroqConnection.CONNECTION_TYPE_ORACLE) { 
			// -1 means the session id is unknown. The serial number stays 0 when not found. Lookup
			// errors are printed and do not abort the connection.
			oracleSessionId = -1;
			try {
				BigDecimal _oracleSessionId = (BigDecimal)FroqSqlConnection.singleResultQuery(connection, "select distinct sid from v$mystat");
				BigDecimal _oracleSerialNo = (BigDecimal)FroqSqlConnection.singleResultQuery(connection, "select serial# from v$session where sid in (select distinct sid from v$mystat)");
				if (_oracleSessionId != null) {
					oracleSessionId = _oracleSessionId.intValue();
				}
				if (_oracleSerialNo != null) {
					oracleSerialNo = _oracleSerialNo.intValue();
				}
			}
			catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		
		
		if (doKeepAlive()) {
			startupKeepAlive();
		}		
	}
	
	protected boolean doAutoCommit() {
	    return (froqOptions & FROQ_AUTOCOMMIT) > 0;
	}
	
	private boolean doKeepAlive() {
		return (froqOptions & FROQ_KEEP_ALIVE) > 0;
	}
	
	protected boolean doUseIndexHints() {
	    return (froqOptions & FROQ_USE_INDEX_HINTS) > 0;	
	}
	
	public boolean checkShouldLoadMetaData(int metaDataOption) {
	    // True when any bit of the argument is set in metaDataOptions. With CONNECTION_MDO_ALL
	    // (-1) every single option passes, and PERFORMANCE is 2|4|8|16|64 = 94.
	    return (metaDataOptions & metaDataOption) > 0;	
	}
	
	public FroqRoot root() {
		return root;
	}
	
	public String server() {
		return server;
	}
	public String port() {
		return port;
	}
	public String database() {
		return database;
	}
	public String username() {
		return username;
	}
	public String originalUsername() {
		return originalUsername;
	}
	public String password() {
		return password;
	}
	public int connectionType() {
		return connectiontype;
	}
	
	public boolean connectedUsingTns() {
		return connectedUsingTns;
	}
	
	public boolean connectedUsingSSL() {
		return connectedUsingSSL;
	}
	
	public boolean connectedUsingWindowsAuthentication() {
		return connectedUsingWindowsAuthentication;
	}
	
	public String windowsAuthenticationDomain() {
		return windowsAuthenticationDomain;
	}
	
	public String connectionStart() {
		return connectionStart;
	}
	
	protected void endConnection() throws Exception
	{
		// The cached metadata is ended while the connection is still open. The connection field is
		// null afterwards, so hasConnection() turns false.
		FroqCache.getInstance().endCacheConnectionMetaData(this);
		if (!doAutoCommit()) {
			// roll back any open transaction before closing
			connection.rollback();
		}
		connection.close();
		connection = null;
		dirty = false;
	}
	
	public boolean isConnected() throws Exception
	{
		return connection!=null && !connection.isClosed();
	}

	public boolean hasConnection() throws Exception
	{
		// Unlike isConnected, this is true for a closed connection that was not ended.
		return connection!=null;
	}
	/**
	 * Check if the FroqConnectionMetaData has been loaded for this connection.
	 */
	protected boolean hasConnectionMetaData() {
        FroqConnectionMetaData connectionMetaData = FroqCache.getInstance().cachedConnectionMetaData(this);
		if (connectionMetaData!=null && connectionMetaData.hasTypesOfSchema(connectionMetaData.initialSchema())) {
			return true;
		}
	    return false;
	}
	
	protected FroqConnectionMetaData connectionMetaData() throws Exception {

        FroqConnectionMetaData connectionMetaData = FroqCache.getInstance().cachedConnectionMetaData(this);
		// The cached entry is reused only when the types of its initial schema are loaded.
		// Otherwise the metadata is built anew and replaces the cache entry.
		if (connectionMetaData!=null && connectionMetaData.hasTypesOfSchema(connectionMetaData.initialSchema())) {
			return connectionMetaData;
		}
		connectionMetaData = new FroqConnectionMetaData(connectiontype,this);
		// in some situations username along with the database type matters. f.i. schemas
		username = connectionMetaData.username();
		FroqCache.getInstance().cacheConnectionMetaData(this, connectionMetaData);
		return connectionMetaData;
	}
	
	private Savepoint savepoint = null;
	protected void prepareSaveExecution() {
		try {
			if (!root().requiresSavePoint()) return;
			if (savepoint != null) System.out.println("Warning: a savepoint was already set for this connection");
			// The millisecond timestamp makes each savepoint name distinct.
			savepoint = connection.setSavepoint("FroqSavePoint." + System.currentTimeMillis());
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}
	protected void endSaveExecution() {
		endSaveExecution(false);
	}

	/**
	 * When commitOrRollback is true, the savepoint is only forgotten here, neither released nor
	 * rolled back. Otherwise a successful last action releases it and a failed one rolls back to
	 * it.
	 */
	protected void endSaveExecution(boolean commitOrRollback) {
		try {
			if (!root().requiresSavePoint()) return;
			if (savepoint == null) System.out.println("Warning: no savepoint set when trying to remove it");
			else {
				if (!commitOrRollback) {
					if (root.lastActionSuccessful()) {
						connection.releaseSavepoint(savepoint);
					}
					else {
						connection.rollback(savepoint);
					}
				}
				savepoint = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	protected void commit() {
		try {
			// Dirty is cleared and success registered even when nothing was committed, i.e.
			// without a connection or in autocommit mode.
			if (connection==null || doAutoCommit()) {
				// nothing to commit without a connection or in autocommit mode
			}
			else {
				// The result set and selection are cleared first only when the metadata option
				// asks for it.
				if (clearBeforeCommitOrRollback()) {
					root().clearResultset();
					root().clearSelection();
				}
				connection.commit();
			}
			dirty = false;
			root().registerSuccess();
		}
		catch (Exception e) {
			root().registerFailure(e);
		}
	}
	protected void rollback() {
		try {
			// As in commit, dirty is cleared and success registered even when nothing was rolled
			// back.
			if (connection==null || doAutoCommit()) {
				// nothing to roll back without a connection or in autocommit mode
			}
			else {
				if (clearBeforeCommitOrRollback()) {
					root().clearResultset();
					root().clearSelection();
				}
				connection.rollback();
			}
			dirty = false;
			root().registerSuccess();
		}
		catch (Exception e) {
			root().registerFailure(e);
		}
	}
	protected void noConnectionRollback() {
		dirty = false;
		root().registerFailure(new Exception("Can't Commit or Rollback, Froq has lost connection to the database"));
	}
	public String toString() {
		return "FroqConnection (" + this.hashCode() + " Connection:" + this.connection + " dirty:"+dirty+")";
	}
	protected Connection connection() {
		return connection;
	}
	protected boolean dirty() {
		return dirty;
	}
	protected long dirtySeconds() {
		// Whole seconds since the first change; e.g. 90500 ms gives 90. Always 0 while clean.
		if (!dirty) {
			return 0;
		}
		return (System.currentTimeMillis()-dirtySince)/1000;
	}
	/**
	 * Restarts the dirty clock without changing the flag.
	 */
	protected void resetDirtySeconds() {
		dirtySince = System.currentTimeMillis();
	}
	protected void setDirty() {
		if (doAutoCommit()) {
			return;
		}
		// In autocommit mode nothing is ever marked dirty. Otherwise dirtySince keeps the time of
		// the first change, not the latest.
		if (!dirty) {
			// first time that we set a dirty flag.
			// If it is called a second time then 
			// the first save time is kept.
			dirtySince = System.currentTimeMillis();
		}
		dirty = true;
	}
	protected void setDirtyBasedOnConnection() {
		if (doAutoCommit()) {
			return;
		}
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connectionType());
		boolean isDirty = helper.isCurrentTransactionDirty(connection());
		if (isDirty) {
			setDirty();
		}
		else {
			setClean();
		}
	}
	protected void setClean() {
		dirty = false;
		dirtySince = 0;
	}
	protected void finalize()
		throws Throwable
	{
		super.finalize();
	}
	protected String identifierQuoteString() {
		try {			
			FroqConnectionMetaData metadata = connectionMetaData();
			Hashtable options = metadata.options();
			String result = (String) options.get("identifierQuoteString");
			// A missing quote string becomes "", as does a failure.
			if (result==null) result = "";
			root().registerSuccess();
			return result;
		}
		catch (Exception e) {
			root().registerFailure(e);
			return "";
		}
	}
	protected String catalogSeparator() {
		try {			
			FroqConnectionMetaData metadata = connectionMetaData();
			Hashtable options = metadata.options();
			String result = (String) options.get("catalogSeparator");
			// A missing or blank separator falls back to ".". A failure also returns ".".
			if (result==null || result.trim().length()==0) result = ".";
			root().registerSuccess();
			return result;
		}
		catch (Exception e) {
			root().registerFailure(e);
			return ".";
		}
	}
	protected boolean useRowIdAsPrimaryKey() {
		try {
			FroqConnectionMetaData metadata = connectionMetaData();
			return metadata.useRowIdAsPrimaryKey();
		}
		catch (Exception e) {
			root().registerFailure(e);
			return false;
		}
	}
	protected String schemaSeparator() {
			return ".";
	}
	protected boolean needsRefreshAfterCommit() {
		return clearBeforeCommitOrRollback();
	}
	protected boolean clearBeforeCommitOrRollback() {
		try {
			FroqConnectionMetaData metadata = connectionMetaData();
			Hashtable options = metadata.options();
			boolean result = options.get("clearBeforeCommitOrRollback")!=null && (((Boolean)options.get("clearBeforeCommitOrRollback")));
			root().registerSuccess();
			return result;
		}
		catch (Exception e) {
			root().registerFailure(e);
			return false;
		}
	}
	protected boolean supportsTransactions() {
		try {
			FroqConnectionMetaData metadata = connectionMetaData();
			Hashtable options = metadata.options();
			boolean result = options.get("supportsTransactions")!=null && (((Boolean)options.get("supportsTransactions")));
			root().registerSuccess();
			// In autocommit mode this reports false even when the metadata supports transactions.
			if (!(connection.getAutoCommit())) {
				return result;
			}		
			else {
				return false;
			}
		}
		catch (Exception e) {
			root().registerFailure(e);
			return false;
		}
	}
    protected boolean supportsGetGeneratedKeys() {
        try {
            FroqConnectionMetaData metadata = connectionMetaData();
            Hashtable options = metadata.options();
            boolean result = options.get("supportsGetGeneratedKeys")!=null && (((Boolean)options.get("supportsGetGeneratedKeys")));
            root().registerSuccess();
            return result;
        }
        catch (Exception e) {
            root().registerFailure(e);
            return false;
        }
    }
	protected boolean dataDefinitionCausesTransactionCommit() {
		try {
			FroqConnectionMetaData metadata = connectionMetaData();
			Hashtable options = metadata.options();
			boolean result = options.get("dataDefinitionCausesTransactionCommit")!=null && (((Boolean)options.get("dataDefinitionCausesTransactionCommit")));
			root().registerSuccess();
			return result;
		}
		catch (Exception e) {
			root().registerFailure(e);
			return false;
		}
	}
	public boolean canCheckForDirtyTransaction() {
		try {
			FroqConnectionMetaData metadata = connectionMetaData();
			boolean b = metadata.canCheckForDirtyTransaction();
			root().registerSuccess();
			return b;
		}
		catch (Exception e) {
			root().registerFailure(e);
			return false;
		}
	}
	protected long obtainActualSchemaHashForSchema(FroqCatalogSchema schema) throws Exception {
		long schemaHash = connectionMetaData().loadTableHash(connectiontype, connection.getMetaData(), schema, checkShouldLoadMetaData(CONNECTION_MDO_SYNONYMS));
		return schemaHash;
	}
	
	/**
	 * Create a new {@link FroqConnection} with the same settings as this one,
	 * but without the {@link FroqConnection#FROQ_KEEP_ALIVE} option.
	 * @param root the root for the new connection
	 * @return the new, started connection
	 * @throws Exception
	 */
	protected FroqConnection duplicateConnection(FroqRoot root) throws Exception {
		return FroqConnection.getConnection(root, server, port, database, originalUsername, password, connectiontype, programName, timeout, (froqOptions & ~FROQ_KEEP_ALIVE), metaDataOptions);
	}
	
	/**
	 * perform a verification and optional update on FroqConnectionMetaData for a schema
	 * -- reload the metadata for the schemas (on a separate connection)
	 * when any of the values in "schemas" differ from values in currentMetaData
	 * @param activity String for activity description
	 * @param schemas the schemas to check; the initial schema is always added
	 * @param forceUpdate TRUE=skip the check and always reload the metadata
	 * @return TRUE when we have updated metadata, false if not. 
	 */
	protected boolean backgroundCheckValidAndUpdateMetaData(String activity, Vector<String> schemas, boolean forceUpdate) {
		boolean updated = false;
		FroqRoot duplicateRoot = null;
		try {
			// a duplicate root provides a separate connection for the background work
			duplicateRoot = root().duplicate(activity);
			if (duplicateRoot!=null)
			{
				FroqConnection backgroundConnection = duplicateRoot.connection();
				// always add the current schema
				if (!schemas.contains(connectionMetaData().initialSchema().toString())) {
					schemas.add(connectionMetaData().initialSchema().toString());
				}
				boolean invalid = false;
				if (!forceUpdate) {
					for (String schema : schemas)
					{
						FroqCatalogSchema catalogschema = connectionMetaData().catalogSchemaForFancyString(schema);
						invalid |= !connectionMetaData().fullyLoadedForSchema(schema, duplicateRoot);
						long currentHash = connectionMetaData().schemaHashForSchema(catalogschema);
						FroqActivityController.getInstance().setState(duplicateRoot, FroqActivityState.CHECK_META_DATA);
						long actualHash = backgroundConnection.obtainActualSchemaHashForSchema(catalogschema);
						// One differing hash or one not fully loaded schema is enough to reload
						// every schema in the list.
						invalid |= (currentHash != actualHash);
					}
				}				
				// forceUpdate skips every check and reloads unconditionally. Any exception leaves
				// updated false.
				if (invalid || forceUpdate)
				{
					// use the metadata of the background connection
					FroqConnectionMetaData newConnectionMetadata = backgroundConnection.connectionMetaData();
					for (String schema : schemas) {
						// reload the metadata for this schema
						FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
						newConnectionMetadata.preloadTypesForSchema(backgroundConnection, catalogschema, true, false);
					}
					updated = true;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// close the background connection
			try {
				duplicateRoot.endConnection();
			}
			catch (Exception e) {
				
			}
		}
		if (duplicateRoot != null) {
			duplicateRoot.deInitialize();
		}
		return updated;
	}

	
	protected void startupKeepAlive() {
		// make sure keepAliveThread can access root
		// or otherwise run query against database.
	    final FroqRoot threadRoot = root;
	    final FroqConnectionMetaDataHelper metaData = FroqConnectionMetaDataHelper.getInstance(connectionType());
	    Thread keepAliveThread = new Thread("Connection keepAlive") {
	        public void run() {
	            try {
	                // The first keep-alive query runs 15 s after connecting, then every 180 s. A
	                // round is skipped when the root cannot be reserved.
	                Thread.sleep(15000);
	                // don't communicate after gui disconnects
	                while (threadRoot!=null && threadRoot.isConnected()) {
	                    if (threadRoot.reserveRoot("KEEP_ALIVE")) {
							FroqActivityController.getInstance().setState(root(),FroqActivityState.KEEP_ALIVE);
	                    	FroqSqlConnection tempConnection = new FroqSqlConnection(threadRoot);
		                    tempConnection.singleResultQuery(metaData.keepAliveQuery());
	                    	threadRoot.releaseReservedRoot();
	                    }
	                    Thread.sleep(180000);
	                }
	            }
	            catch (Exception e) {
	                // KeepAliveThread stopped due to disconnect
	                System.out.println("KeepAliveThread stopped " + e);
	            }
	        }
	    };
	    // As a daemon, this thread never keeps the JVM running.
	    keepAliveThread.setDaemon(true);
	    keepAliveThread.start();
	}

	public int oracleSessionId() {
		return oracleSessionId;
	}

	public int oracleSerialNo() {
		return oracleSerialNo;
	}

}
