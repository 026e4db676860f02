/*
 * Holds the state of one database session: its settings, the current connection, lazily created
 * helper objects, the current result or procedure, and the success flag and error text of the last
 * action. startNewConnection opens the connection on a separate thread and polls until it
 * finishes, times out or is cancelled. A connection id counter lets late results from dropped
 * attempts be discarded. Most accessors set lastActionSuccessful or pass exceptions to
 * registerFailure, which derives lastErrorMessage and marks the connection lost when it no longer
 * reports connected. Each root registers with FroqActivityController, which is told about
 * reservations, states and connection info.
 */
package nl.fentedex.froq;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class FroqRoot {
	/**
	 * Public, static and mutable, so one change applies to every root; numberOfResultSetRows()
	 * returns it for every connection type except the MySQL type.
	 */
	public static int MAX_NUMBER_OF_RESULTSET_ROWS=1000000;
	private String cachesFolder=null;
	private String timestampFormat="";
	private boolean quickFilterLike=true;
	private boolean quickFilterLikeOnDecimal=false;
	private boolean timestampRoundMidnight=false;
	/**
	 * Used only when requiresMaxNumberOfResultsetRows() is true; 4000 is also the value initRoot
	 * falls back to when given null.
	 */
	private int numberOfResultSetRows=4000;
	
	/**
	 * Helper objects are created on first access and cached; browser, connection, result set and
	 * recycle bin references are dropped by endConnection or when registerFailure detects a lost
	 * connection.
	 */
	private FroqManagement froqManagement=null;
	private FroqConnection froqConnection=null;
	private FroqBrowser froqBrowser=null;
	private FroqResultset froqResultset=null;
	private FroqProcedure froqProcedure=null;
	private FroqAnalyse froqAnalyse=null;
	private FroqAssistant froqAssistant=null;
	private FroqSqlConnection froqSqlConnection=null;
	private FroqRecyclebin froqRecyclebin=null;
	private FroqImporter froqImporter=null;
	
	private String contentDescription;
	
	/**
	 * Set only on roots made by duplicate(); connectionMetaData() then returns the metadata
	 * captured at duplication time.
	 */
	private boolean isDuplicate=false;
	private FroqConnectionMetaData metadataForDuplicate=null;
	
	private boolean debug=false;
	
	/**
	 * Reservation flag, set and cleared only under the object monitor by reserveRoot and
	 * releaseReservedRoot.
	 */
	private boolean busy=false;
	
	private boolean lastActionSuccessful=true;
	private volatile boolean isConnecting=false; // actual connect thread is connecting
	private volatile boolean cancelConnecting=false; // true if connect request has been canceled
	/**
	 * Each connect thread keeps a copy taken at start and publishes its result only while that
	 * copy still equals this field.
	 */
	private volatile int currentConnectionId; // incremented to invalidate a connect thread that is still running
	
	private String lastErrorMessage=null;
	
	/**
	 * Set by registerFailure when a connection object exists but no longer reports connected;
	 * isConnected and hasConnection then return false until reconnect or endConnection clears it.
	 */
	private boolean lostConnection=false;
	
	/**
	 * Keeps strong references to objects until they are released.
	 */
	private Vector retainedObjects= new Vector();
	
	/**
	 * Integer flags become true only when exactly 1; null or any other value gives false. Example:
	 * a null quickFilterLike sets it false even though the field starts as true. A null row count
	 * falls back to 4000.
	 */
	public void initRoot(String cachesFolder, String timestampFormat, 
						 Integer quickFilterLike, Integer quickFilterLikeOnDecimal, Integer timestampRoundMidnight, 
						 Integer numberOfResultSetRows, Integer debug) {
		this.cachesFolder=cachesFolder;
		this.timestampFormat=timestampFormat;
		this.quickFilterLike=quickFilterLike != null && quickFilterLike.intValue()==1;
		this.quickFilterLikeOnDecimal=quickFilterLikeOnDecimal != null && quickFilterLikeOnDecimal.intValue()==1;
		this.timestampRoundMidnight=timestampRoundMidnight != null && timestampRoundMidnight.intValue()==1;
		this.numberOfResultSetRows=numberOfResultSetRows != null ? numberOfResultSetRows.intValue() : 4000;
		this.debug=debug != null && debug.intValue()==1;
		if (this.debug)
			System.out.println("Initialized FroqRoot in debug mode");	
		
		// The returned cache is not kept; endConnection later reaches it through the no-argument
		// getInstance().
		FroqCache.getInstance(this);
		
		fixRuntimeDriverProperties();
		FroqActivityController.getInstance().registerRoot(this);
	} 

	public void deInitialize() {
		FroqActivityController.getInstance().unregisterRoot(this);
	}
	
	/**
	 * Splits the class path on ':' and, for the first entry ending with the bundled jar path, sets
	 * the SQLite native library path to that entry's folder. Example:
	 * ".../Contents/Resources/Java/FroqJava.jar" gives ".../Contents/Resources/Java", cut at the
	 * last '/'. If no entry matches, no property is set.
	 */
	private void fixRuntimeDriverProperties() {
		// For e.g. SQLite when running on MacOs JVM we need to tell it where the temporary lib/dll resides
		String classpath=System.getProperty("java.class.path");
		String[] paths=classpath.split(":");
		for (int i=0;i<paths.length;i++) {
			if (paths[i].endsWith("/Froq.app/Contents/Resources/Java/FroqJava.jar")) {
				String froqLib=paths[i];
				String sqlLiteLibraryPath=froqLib.substring(0,froqLib.lastIndexOf("/"));
				System.setProperty("org.sqlite.lib.path",sqlLiteLibraryPath);
				break;
			}	
		}
	}
	
	public synchronized boolean lastActionSuccessful() {
		return lastActionSuccessful;
	}
	
	/**
	 * Reading the message resets the success flag to true, so callers should check
	 * lastActionSuccessful() before fetching the text. The message itself is kept.
	 */
	public synchronized String lastErrorMessage() {
		lastActionSuccessful=true;
		return lastErrorMessage;
	}
	
	public synchronized boolean reserved() {
		return busy;
	}
	
	/**
	 * Test-and-set under the monitor; a second caller gets false and the activity controller is
	 * not told.
	 */
	public synchronized boolean reserveRoot(String actionDescription) {
		if (busy)
			return false;
		FroqActivityController.getInstance().becomeActive(this,actionDescription);
		busy=true;
		return true;
	}

	/**
	 * A release without a reservation only prints a warning and still marks the root idle.
	 */
	public synchronized void releaseReservedRoot() {
		if (!busy)
			System.out.println("WARNING: Releasing non reserved root");
		FroqActivityController.getInstance().becomeIdle(this);
		busy=false;
	}
	
	public synchronized boolean dataDefinitionCausesTransactionCommit() {
		return connection().dataDefinitionCausesTransactionCommit();
	}
	
	/**
	 * Blocks the caller, polling every 100 ms, while the connect runs on its own thread. The
	 * outcome is reported through lastActionSuccessful and lastErrorMessage, not thrown; the
	 * declared exception can come from the interrupted sleep.
	 */
	public void startNewConnection(final String server, final String port, final String database, 
						    final String username, final String password, final String databasetype, final String programName, 
						    int timeout, int froqOptions) throws Exception {
		if (froqConnection != null && this.isConnected()) {
			System.out.println("FroqRoot allready had a FroqConnection, will start a new one");
		}
		final FroqRoot lroot=this;
		isConnecting=true; // set here -just in case a failed thread leaves this to true...
		cancelConnecting=false;
		lostConnection=false;
		
		// Makes any earlier connect thread that is still running stale, so its result is
		// discarded.
		currentConnectionId++;
		
		FroqActivityController.getInstance().setState(this,FroqActivityState.CONNECT);
		String connectTo;
		connectTo=database;
		// Example: database "db", server "host", port "5432" gives "db@host:5432"; adding username
		// "u" gives "u@db - host:5432"; a blank server leaves just "db".
		if (database != null && server != null && server.trim().length() > 0 && port != null)
			connectTo=database+"@"+server+":"+port;
		if (username != null && database != null && server != null && server.trim().length() > 0 && port != null)
			connectTo=username+"@"+database+" - "+server+":"+port;
		FroqActivityController.getInstance().setConnectionInfo(this,connectTo);
		
		final int startConnectionId=currentConnectionId;
		Thread connectThread=new Thread("ConnectThread") {
			public void run() {
				try {
					// Any unmatched type string keeps the Oracle constant. A null databasetype
					// throws inside the thread and ends in the Exception branch.
					int connectiontype=FroqConnection.CONNECTION_TYPE_ORACLE; // the default
					if (databasetype.equals("MySQL"))
						connectiontype=FroqConnection.CONNECTION_TYPE_MYSQL;
					if (databasetype.equals("SQLite"))
						connectiontype=FroqConnection.CONNECTION_TYPE_SQLITE;
					if (databasetype.equals("PostgreSQL"))
						connectiontype=FroqConnection.CONNECTION_TYPE_POSTGRESQL;
					if (databasetype.equals("SQL Server"))
						connectiontype=FroqConnection.CONNECTION_TYPE_SQLSERVER;
					
					// This may take a while
					FroqConnection newConnection=FroqConnection.
										getConnection(lroot,server,port,database,username,password,connectiontype,programName,timeout,froqOptions,-1);
					
					// A stale thread closes the connection it opened so that connection is not
					// left open.
					if (startConnectionId==currentConnectionId) { // connection still needed
						froqConnection=newConnection;
						lastActionSuccessful=true;
					} else { // connection already canceled from the outside
						try {
							newConnection.connection().close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} catch (ClassNotFoundException cn) {
					// Recorded whatever the connection id, so even a stale attempt can set this
					// message.
					lastErrorMessage="NO_JDBC";
					cn.printStackTrace(System.out);
					lastActionSuccessful=false;
				} catch (Error e) {
					// Errors are wrapped because registerFailure accepts only Exception.
					if (startConnectionId==currentConnectionId)
						registerFailure(new Exception(e.getMessage()));
				} catch (Exception e) {
					if (startConnectionId==currentConnectionId)
						registerFailure(e);
				}
				// Only the current attempt ends the wait; a stale thread finishing late cannot end
				// the wait of a newer attempt.
				if (startConnectionId==currentConnectionId) {
					isConnecting=false;
				}
			}
		};
		connectThread.start();
		// Counts sleep time in milliseconds against timeout, which is in seconds. Example: timeout
		// 10 exits when the counter reaches 10200, the first step above 10100. A timeout of 0 or
		// less waits until the thread finishes or a cancel arrives.
		int additionalTimeOutCheck=0;
		while (isConnecting && !cancelConnecting) { // wait for connectThread to do its job
			Thread.sleep(100);
			additionalTimeOutCheck+=100;
			if (timeout > 0 && additionalTimeOutCheck > timeout*1000+100) { // watchdog when the driver does not honour its own timeout
				currentConnectionId++; // prevent the connection thread from completing later
				isConnecting=false;
				lastErrorMessage="TIME_OUT";
				lastActionSuccessful=false;
				FroqActivityController.getInstance().removeConnectionInfo(this);
				break;
			}
		}
		// Same bookkeeping as the timeout branch, but with a CANCEL_CONNECT message and the
		// two-argument removeConnectionInfo call.
		if (cancelConnecting) {
			currentConnectionId++; // prevent the connection thread from completing later
			isConnecting=false;
			lastErrorMessage="CANCEL_CONNECT";
			lastActionSuccessful=false;
			FroqActivityController.getInstance().removeConnectionInfo(this,false);
		}
	}
	
	/**
	 * Unknown strings return false without asking FroqConnection. Unlike startNewConnection,
	 * "Oracle" must match exactly here.
	 */
	public static boolean hasDriverForDatabaseType(String databasetype) {
		int connectiontype=-1;
		if (databasetype.equals("Oracle"))
			connectiontype=FroqConnection.CONNECTION_TYPE_ORACLE;
		if (databasetype.equals("MySQL"))
			connectiontype=FroqConnection.CONNECTION_TYPE_MYSQL;
		if (databasetype.equals("SQLite"))
			connectiontype=FroqConnection.CONNECTION_TYPE_SQLITE;
		if (databasetype.equals("PostgreSQL"))
			connectiontype=FroqConnection.CONNECTION_TYPE_POSTGRESQL;
		if (databasetype.equals("SQL Server"))
			connectiontype=FroqConnection.CONNECTION_TYPE_SQLSERVER;
		if (connectiontype==-1)
			return false;
		return FroqConnection.hasDriverForDatabaseType(connectiontype);
	}
	
	public static boolean databaseTypeHasLocalDatabaseFileConnection(String databasetype) {
		return databasetype.equals("SQLite");
	}
	
	public static boolean databaseTypeHasDedicatedTransactionSupport(String databasetype) {
		return !databasetype.equals("MySQL");
	}

	/**
	 * Returns null on success or the error message on failure. Any existing file at location is
	 * deleted first, so an existing database there is replaced. The driver is loaded and
	 * registered on every call.
	 */
	public static String createSqlLiteDatabase(String location) {	
		java.sql.Connection connection = null;
		try {
			Driver dbDriver = (Driver)Class.forName("org.sqlite.JDBC").newInstance();
			if  (dbDriver == null) 
				throw new Exception("No SQLite driver found");		
			java.sql.DriverManager.registerDriver(dbDriver);
			
			final String connectString="jdbc:sqlite:"+location;
			File f=new File(location);
			if (f.exists())
				f.delete();
			Properties props=new Properties();
			connection = java.sql.DriverManager.getConnection(connectString,props);
			// Autocommit is off, so the create and drop take effect only with the explicit commit
			// below.
			connection.setAutoCommit(false);
			Statement statement=connection.createStatement();
			statement.execute("create table froq_init(id integer)"); // this should physically create the db on disk -do not remove this
			statement.execute("drop table froq_init"); // make sure there are no modifications when we exit...
			try {
				statement.execute("commit");
			} catch (Exception ignored) {
				// NA - (not all sqlite connections need a commit)	
			}
			// The finally block closes again; under JDBC, closing an already closed connection has
			// no effect.
			connection.close();
		} catch (Error e) {
			return e.getMessage();
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			try { if (connection != null) connection.close(); } catch (Exception e) {}
		}
		return null;
	}
	
	/**
	 * Reverse of the string-to-constant mapping; gives "Other" when there is no connection or the
	 * type is not matched.
	 */
	public String connectionType() {
		if (froqConnection != null) {
			if (froqConnection.connectionType()==FroqConnection.CONNECTION_TYPE_ORACLE)
				return "Oracle";
			if (froqConnection.connectionType()==FroqConnection.CONNECTION_TYPE_MYSQL)
				return "MySQL";
			if (froqConnection.connectionType()==FroqConnection.CONNECTION_TYPE_SQLITE)
				return "SQLite";
			if (froqConnection.connectionType()==FroqConnection.CONNECTION_TYPE_POSTGRESQL)
				return "PostgreSQL";
			if (froqConnection.connectionType()==FroqConnection.CONNECTION_TYPE_SQLSERVER)
				return "SQL Server";
		} 
		return "Other";
	}

	
	/**
	 * Builds a second root with the same settings, turning the booleans back into 0 or 1 so
	 * initRoot gives identical flags. It registers the copy as a child of this root, gives it its
	 * own copy of the connection, copies clustering, and captures its metadata once. On any
	 * failure the partial copy is ended and deinitialized, and null is returned instead of
	 * throwing.
	 */
	protected FroqRoot duplicate(String activity) throws Exception {
		FroqRoot duplicate=null;
		try {
			duplicate=new FroqRoot();
			duplicate.initRoot(cachesFolder,timestampFormat,
						   new Integer(quickFilterLike ? 1 : 0 ),new Integer(quickFilterLikeOnDecimal ? 1 : 0),
						   new Integer(timestampRoundMidnight ? 1: 0),new Integer(numberOfResultSetRows),new Integer(debug ? 1 : 0));

			FroqActivityController.getInstance().setParent(duplicate,this);
			FroqActivityController.getInstance().becomeActive(duplicate,activity);
			FroqActivityController.getInstance().setState(duplicate,FroqActivityState.CONNECT);
			
			String username=this.username();
			String server=this.server(); 
			String database=this.database();
			String port=this.port();
			String connectTo=database;
			if (database != null && server != null && server.trim().length() > 0 && port != null)
				connectTo=database+"@"+server+":"+port;
			if (username != null && database != null && server != null && server.trim().length() > 0 && port != null)
				connectTo=username+"@"+database+" - "+server+":"+port;
			FroqActivityController.getInstance().setConnectionInfo(duplicate,connectTo);
			
			// Must come before the clustering copy and the metadata capture, since both go through
			// the duplicate's connection.
			duplicate.froqConnection=froqConnection.duplicateConnection(duplicate);
			duplicate.froqManagement().setClusteringFromOther(this.froqManagement());
			duplicate.isDuplicate=true;
			// At this point metadataForDuplicate is still null, so connectionMetaData() reads from
			// the new connection; later calls return this captured value.
			duplicate.metadataForDuplicate=duplicate.connectionMetaData(); 
			return duplicate;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			if (duplicate != null) {
				try {	
					duplicate.endConnection();
				} catch (Exception ex) {}
				try {
					duplicate.deInitialize();
				} catch (Exception ex) {}
			}
		}
		return null;
	}

	/**
	 * Only sets the flag while a connect is in progress; the polling loop in startNewConnection
	 * sees it within about 100 ms.
	 */
	public void cancelConnecting() {
		if (isConnecting) {
			cancelConnecting=true;
		}
	}
	
	/**
	 * Stops a running browser statement before closing the connection, then drops per-connection
	 * state and synchronizes the cache. Failures are recorded through registerFailure, but
	 * connection info is always removed and the root is always marked idle, because those calls
	 * sit outside the try.
	 */
	public void endConnection() {
		FroqActivityController.getInstance().setState(this,FroqActivityState.DISCONNECT);
		try {
			try {
				// Kill browser statement if applicable
				if (browser() != null && browser().canStopStoppableStatement()) 
					browser().stopStoppableStatement();
			} catch (Exception e) {
				System.out.println("[err] Trying to stop browser");
			}
			try {
				if (froqConnection != null)
					froqConnection.endConnection();
			} catch (Exception e) {} // in case it was interrupted somehow...

			if (froqResultset != null)
				froqResultset.cleanup();
			if (froqBrowser != null)
				froqBrowser.clearBrowseState();
			froqBrowser=null;
			froqConnection=null;
			froqResultset=null;
			froqRecyclebin=null;
			lastActionSuccessful=true;
			lostConnection=false;
			FroqCache.getInstance().synchronizeCache(); // So that caches are always in a consistent state when nothing is running
			FroqMemoryOptimization.evaluate("endConnection");
		} catch (Exception e) {
			registerFailure(e);
		}
		FroqActivityController.getInstance().removeConnectionInfo(this);
		FroqActivityController.getInstance().becomeIdle(this);
	}

	public FroqManagement froqManagement() {
		if (froqManagement==null)
			froqManagement=new FroqManagement(this);
		return froqManagement;
	}

	/**
	 * Gives false when there is no connection, no metadata yet, or on any exception.
	 */
	public boolean supportsRecycleBin() {
		try {
			if (!hasConnection())
				return false;
			if (!froqConnection.hasConnectionMetaData())
				return false;
			return froqConnection.connectionMetaData().supportsRecycleBin();
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Returns null with no connection, or records the failure and returns null when reading the
	 * metadata throws.
	 */
	public FroqConnectionMetaData connectionMetaData() {
		try {
			if (isDuplicate && metadataForDuplicate != null)
				return metadataForDuplicate;
			if (!hasConnection())
				return null;
			FroqConnectionMetaData froqConnectionMetaData=froqConnection.connectionMetaData();
			lastActionSuccessful=true;
			return froqConnectionMetaData;
		} catch (Exception e) {
			registerFailure(e);
		}
		return null;
	} 
	
	protected void injectExternalMetadata(FroqConnectionMetaData metadata) {
		System.out.println("injectExternalMetadata");
	}
	
	/**
	 * Created only while connected; once created, the cached instance is returned even if the
	 * connection has since dropped. The same pattern is used by recyclebin, importer,
	 * sqlConnection, analyse and assistant.
	 */
	public FroqBrowser browser() {
		try {
			if (froqBrowser==null) {
				if (!isConnected())
					return null;
				froqBrowser=new FroqBrowser(this);
			}
			lastActionSuccessful=true;
			return froqBrowser;
		} catch (Exception e) {
			registerFailure(e);
		}
		return null;
	}
	
	public FroqRecyclebin recyclebin() {
		try {
			if (froqRecyclebin==null) {
				if (!isConnected())
					return null;
				froqRecyclebin=new FroqRecyclebin(this);
			}
			lastActionSuccessful=true;
			return froqRecyclebin;
		} catch (Exception e) {
			registerFailure(e);
		}
		return null;
	}
	
	public FroqImporter importer() {
		try {
			if (froqImporter==null) {
				if (!isConnected())
					return null;
				froqImporter=new FroqImporter(this);
			}
			lastActionSuccessful=true;
			return froqImporter;
		} catch (Exception e) {
			registerFailure(e);
		}
		return null;
	}
	
	public FroqSqlConnection sqlConnection() {
		try {
			if (froqSqlConnection==null) {
				if (!isConnected())
					return null;
				froqSqlConnection=new FroqSqlConnection(this);
			}
			lastActionSuccessful=true;
			return froqSqlConnection;
		} catch (Exception e) {
			registerFailure(e);
		}
		return null;
	}
	
	public boolean fullyLoadedForSchema(String schema) {
		return connectionMetaData().fullyLoadedForSchema(schema,this);	
	}
	
	public void fullyLoadForSchema(String schema) {
		connectionMetaData().fullyLoadForSchema(schema,froqConnection,this);
	}

	/**
	 * Returns false with no connection or on any exception, which is printed instead of being
	 * recorded.
	 */
	public boolean backgroundCheckValidAndUpdateMetaData(String activity, Vector schemas, boolean forceUpdate) {
		try {
			if (froqConnection == null)
				return false;
			return froqConnection.backgroundCheckValidAndUpdateMetaData(activity,schemas,forceUpdate);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return false;
	}
	
	/**
	 * Runs the recycle bin check on a duplicate root, so it uses its own connection instead of
	 * this root's. The duplicate is always ended and deinitialized in the finally block.
	 */
	public boolean backgroundCheckRecycleBin(String activity) {
		FroqRoot duplicateRoot=null;
		try {
			duplicateRoot=this.duplicate(activity);
			if (duplicateRoot==null)
				return false;
			FroqRecyclebin bin=duplicateRoot.recyclebin();
			if (bin==null)
				return false;
			bin.update();
			return bin.isFilled();
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		} finally {
			try {
				duplicateRoot.endConnection();
			} catch (Exception ex) {}
			if (duplicateRoot != null)
				duplicateRoot.deInitialize();
		}
		return false;
	}
	
	public FroqAnalyse analyse() {
		try {
			if (froqAnalyse==null) {
				if (!isConnected())
					return null;
				froqAnalyse=new FroqAnalyse(this);
			}
			lastActionSuccessful=true;
			return froqAnalyse;
		} catch (Exception e) {
			registerFailure(e);
		}
		return null;
	}
		
	public FroqAssistant assistant() {
		try {
			if (froqAssistant==null) {
				if (!isConnected())
					return null;
				froqAssistant=new FroqAssistant(this);
			}
			lastActionSuccessful=true;
			return froqAssistant;
		} catch (Exception e) {
			registerFailure(e);
		}
		return null;
	}
	
	public boolean supportsAssistants() {
		return assistant().supportsAssistants();
	}
	
	public boolean lostConnection() {
		return lostConnection;
	}
	
	public boolean canReconnect() {
		// Requires the connection object that registerFailure leaves in place when it marks the
		// connection lost.
		return froqConnection != null && lostConnection;
	}
	
	/**
	 * Opens a new connection with the old one's settings and swaps it in only if it reports
	 * connected; the browser was dropped on loss and is recreated lazily.
	 */
	public boolean reconnect() {
		try {
			if (froqConnection == null)
				return false;
			FroqConnection newConnection=froqConnection.duplicateConnection(this);
			if (newConnection != null && newConnection.isConnected()) {
				froqConnection=newConnection;
				lostConnection=false;
				return true;
			}
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * isConnected asks FroqConnection.isConnected and hasConnection asks hasConnection; both give
	 * false on lost connection, null, or any exception.
	 */
	public boolean isConnected() {
		try {
			return !lostConnection && froqConnection != null && froqConnection.isConnected();
		} catch (Exception e) {}
		return false;
	}
	
	public boolean hasConnection() {
		try {
			return !lostConnection && froqConnection != null && froqConnection.hasConnection();
		} catch (Exception e) {}
		return false;
	}
	
	public void clearResultset() {
		try {
			contentDescription=null;
			if (froqResultset != null)
				froqResultset.cleanup();
			froqProcedure=null;
			froqResultset=null;
			registerSuccess();
		} catch (Exception e) {
			registerFailure(e);
		}
		froqResultset=null;
	}
	
	public void clearSelection() {
		if (froqBrowser != null)
			froqBrowser.clearSelection();
	}
	
	/**
	 * Resultset, procedure and content description are mutually exclusive: each setter first
	 * clears all three, so the root holds at most one of them.
	 */
	protected void setResultset(FroqResultset froqResultset) throws Exception {
		clearResultset();
		this.froqResultset=froqResultset;
	}
	
	protected void setProcedure(FroqProcedure froqProcedure) throws Exception {
		clearResultset();
		this.froqProcedure=froqProcedure;
	}
	
	public FroqResultset resultset() {
		return froqResultset;
	}
	
	public FroqProcedure procedure() {
		return froqProcedure;
	}
	
	protected void setContentDescription(String contentDescription) throws  Exception {
		clearResultset();
		this.contentDescription=contentDescription;
	}
	
	public String contentDescription() {
		return contentDescription;
	}
	
	public boolean hasResultSet() {
		return froqResultset != null;
	}
	
	public boolean hasProcedure() {
		return froqProcedure != null;
	}
	
	public boolean hasContentDescription() {
		return contentDescription != null;
	}
	
	/**
	 * A reservation blocks focus changes; otherwise an open result set decides first, then an open
	 * procedure.
	 */
	public boolean allowFocusChange() {
		if (busy)
			return false;
		if (resultset() != null)
			return froqResultset.allowFocusChange();
		if (procedure() != null)
			return froqProcedure.allowFocusChange();
		return true;
	}
	
	protected FroqConnection connection() {
		return froqConnection;
	}
	
	/**
	 * A null exception counts as success.
	 */
	protected synchronized void releaseConnection(Exception e) {
		if (e != null)
			registerFailure(e);
		else
			registerSuccess();
	}
	
	protected synchronized void registerSuccess() {
		lastActionSuccessful=true;
	}
	
	/**
	 * Takes the localized message, or toString() if there is none, and uses INVALID_INPUT for
	 * number parse errors. Driver messages with "due to underlying exception:" are shortened. The
	 * text after the last "MESSAGE:" starts 9 characters later, skipping that label and one space,
	 * and is cut at the first newline with a period added. Without that label, the text is kept up
	 * to index+27, which drops the colon. A detected connection loss then replaces the whole
	 * message.
	 */
	protected void registerFailure(Exception e) {
		if (debug)
			e.printStackTrace(System.out);
		lastActionSuccessful=false;
		lastErrorMessage=e.getLocalizedMessage();
		if (lastErrorMessage==null)
			lastErrorMessage=e.toString();
		if (e instanceof NumberFormatException)
			lastErrorMessage="INVALID_INPUT";
		if (e != null && e.getMessage() != null && e.getMessage().indexOf("due to underlying exception:") > -1) {
			// java.sql.SQLException: Transport Exception: IO Error: java.net.ConnectException: Connection timed out: connect,  due to underlying exception: 'INFORMATION'.  ERRORCODE: '0'.  MESSAGE: 'Connection timed out: connect'
			if (e.getMessage().lastIndexOf("MESSAGE:") > -1) {
				String messagePart=e.getMessage().substring(e.getMessage().lastIndexOf("MESSAGE:")+9);
				if (messagePart.indexOf("\n") > -1)
					lastErrorMessage=messagePart.substring(0,messagePart.indexOf("\n"))+".";
				else
					lastErrorMessage=messagePart;
			} else {
				lastErrorMessage=e.getMessage().substring(0,e.getMessage().indexOf("due to underlying exception:")+27);
			}
		}
		// Detects loss as a connection object that no longer reports connected: drops result and
		// browser state, sets a fixed loss message (in Dutch under an "nl" default locale) and
		// sets lostConnection.
		if (froqConnection != null && !this.isConnected()) {
			contentDescription=null;
			try {
				if (froqResultset != null)
					froqResultset.cleanup();
			} catch (Exception ex) {/*ok*/}
			froqProcedure=null;
			froqResultset=null;
			froqBrowser=null;
			lastErrorMessage="Froq lost the connection with the database.";
			if (Locale.getDefault() != null && Locale.getDefault().getLanguage() != null)
				if (Locale.getDefault().getLanguage().equals("nl"))
					lastErrorMessage="Froq heeft de verbinding met de database verloren.";
			
			lostConnection=true;
		}
		// Always true after the loss branch above, because lostConnection makes isConnected false.
		if (!this.isConnected()) {
			FroqActivityController.getInstance().removeConnectionInfo(this);
		}
		
		if (debug) {
			e.printStackTrace(System.out);
		}
	}
	
	protected String cachesFolder() {
		return cachesFolder;
	}
	
	protected String timestampFormat() {
		return timestampFormat;
	}
	
	protected boolean quickFilterLike() {
		return quickFilterLike;
	}
	
	protected boolean quickFilterLikeOnDecimal() {
		return quickFilterLikeOnDecimal;
	}
	
	protected boolean timestampRoundMidnight() {
		return timestampRoundMidnight;
	}
	
	/**
	 * Example: configured 4000 gives 4000 on the MySQL type and 1000000 (the static maximum) on
	 * any other type or with no connection.
	 */
	protected int numberOfResultSetRows() {
		if (requiresMaxNumberOfResultsetRows())
			return numberOfResultSetRows;
		return FroqRoot.MAX_NUMBER_OF_RESULTSET_ROWS;
	}
	
	public boolean dirty() {
		return froqConnection != null && froqConnection.dirty();
	}
	
	/**
	 * Returns 0 while reserved, without a connection, or when nothing is dirty.
	 */
	public long dirtySeconds() {
		if (busy || froqConnection == null || !froqConnection.dirty())
			return 0L;
		return froqConnection.dirtySeconds();
	}

	public void resetDirtySeconds() {
		if (froqConnection!=null) {
			froqConnection.resetDirtySeconds();
		}
	}
	
	/**
	 * When the connection object exists but is not connected, noConnectionRollback is called
	 * instead; with no connection object nothing happens. rollback follows the same rule.
	 */
	public void commit() {
		if (isConnected())
			froqConnection.commit();
		else if (froqConnection != null)
			froqConnection.noConnectionRollback();
	}
	
	public void rollback() {
		if (isConnected())
			froqConnection.rollback();
		else if (froqConnection != null)
			froqConnection.noConnectionRollback();
	}
	
	/**
	 * Evicts cached metadata, reloads it, and restores the schema that was selected before. Needs
	 * browser() to be non-null, that is, a live connection.
	 */
	public void reloadConnectionMetaDataCache() {
		if (froqConnection != null)
			FroqCache.getInstance().removeConnectionMetaData(froqConnection);
		String selectedSchema=this.browser().selectedSchema();
		this.browser().clearBrowseState();
		this.connectionMetaData();
		this.browser();
		this.browser().typesInSchema(selectedSchema);
		this.browser().setSelectedSchema(selectedSchema);
	}
	
	public boolean needsRefreshAfterCommit() {
		return froqConnection != null && froqConnection.needsRefreshAfterCommit();
	}
	
	public String server() {
		return froqConnection != null ? froqConnection.server() : null;
	}
	
	public String port() {
		return froqConnection != null ? froqConnection.port() : null;
	}
	
	public String database() {
		return froqConnection != null ? froqConnection.database() : null;
	}
	
	public String username() {
		return froqConnection != null ? froqConnection.username() : null;
	}
	
	public String password() {
		return froqConnection != null ? froqConnection.password() : null;
	}
	
	public boolean localDatabaseFileConnection() {
		return froqConnection != null && froqConnection.connectionType()==FroqConnection.CONNECTION_TYPE_SQLITE;
	}
	
	public boolean transactionsSupported() { 
		return froqConnection != null && froqConnection.supportsTransactions();
	}
	
	public boolean generatedKeysSupported() {
		return froqConnection != null && froqConnection.supportsGetGeneratedKeys();
	}

	public boolean forwardCursorsOnly() {
		return connectionMetaData() != null && connectionMetaData().forwardCursorsOnly();
	}
	
	public boolean analysisSupported() { 
		return froqConnection != null && (froqConnection.connectionType()==FroqConnection.CONNECTION_TYPE_ORACLE
										  || froqConnection.connectionType()==FroqConnection.CONNECTION_TYPE_POSTGRESQL
										  || froqConnection.connectionType()==FroqConnection.CONNECTION_TYPE_MYSQL);
	}
	
	public boolean tnsServiceConnection() {
		return froqConnection != null ? froqConnection.connectedUsingTns() : false;
	}
	
	public boolean requiresSavePoint() { 
		return froqConnection != null && froqConnection.connectionType()==FroqConnection.CONNECTION_TYPE_POSTGRESQL;
	}
	
	/**
	 * Only the MySQL type uses the configured row limit; see numberOfResultSetRows().
	 */
	public boolean requiresMaxNumberOfResultsetRows() {
		return froqConnection != null && froqConnection.connectionType()==FroqConnection.CONNECTION_TYPE_MYSQL;
	}
	
	public String connectionStart() {
		return froqConnection != null ? froqConnection.connectionStart() : null;
	}
	
	/**
	 * Returns an empty table when there is no connection.
	 */
	public Hashtable oracleSessionInfo() {
		Hashtable result=new Hashtable();
		if (hasConnection()) {
			result.put("oracleSessionId",new Integer(connection().oracleSessionId()));
			result.put("oracleSerialNo",new Integer(connection().oracleSerialNo()));
		}
		return result;
	}
	
	/**
	 * Returns null when not connected or on failure. Product and driver entries are added only
	 * when non-null. A local file connection shows only the database and no user, and flags are
	 * added only for their matching connection type.
	 */
	public Hashtable connectionInfo() {
		Hashtable result=new Hashtable();
		try {
			if (!isConnected())
				return null;
			Connection connection=connection().connection();
			DatabaseMetaData dbmd=connection.getMetaData();
			if (dbmd.getDatabaseProductName() != null)
				result.put("dbProductName",dbmd.getDatabaseProductName());
			if (dbmd.getDatabaseProductVersion() != null)
				result.put("dbProductVersion",dbmd.getDatabaseProductVersion());
			if (dbmd.getDriverName() != null)
				result.put("dbDriverName",dbmd.getDriverName());
			if (dbmd.getDriverVersion() != null)
				result.put("dbDriverVersion",dbmd.getDriverVersion());
			String connectedTo=this.database()+"@"+this.server()+":"+this.port();
			if (this.localDatabaseFileConnection())
				connectedTo=this.database();
			result.put("connectedTo",connectedTo);
			if (!this.localDatabaseFileConnection()) 
				result.put("connectedAs",this.username());	
			result.put("connectedSince",connectionStart());
			if (this.connection().connectionType()==FroqConnection.CONNECTION_TYPE_ORACLE)
				result.put("connectedUsingTns",new Boolean(this.connection().connectedUsingTns()));
			if (this.connection().connectionType()==FroqConnection.CONNECTION_TYPE_POSTGRESQL)
				result.put("connectedUsingSsl",new Boolean(this.connection().connectedUsingSSL()));
			if (this.connection().connectionType()==FroqConnection.CONNECTION_TYPE_SQLSERVER) {
				result.put("connectedUsingWindowsAuthentication",new Boolean(this.connection().connectedUsingWindowsAuthentication()));
				if (this.connection().windowsAuthenticationDomain() != null)
					result.put("windowsAuthenticationDomain",this.connection().windowsAuthenticationDomain());
			}
			// Added for every connection type, not only the Oracle type.
			result.put("oracleSessionId",new Integer(connection().oracleSessionId()));
			result.put("oracleSerialNo",new Integer(connection().oracleSerialNo()));
			lastActionSuccessful=true;
			return result;
		} catch (Exception e) {
			registerFailure(e);
			e.printStackTrace(System.out);
		}
		return null;
	}
	
	/**
	 * The Vector allows duplicates and remove drops only the first equal entry, so each retain
	 * needs its own release.
	 */
	public void retainObject(Object object) {
		retainedObjects.add(object);
	}
	
	public void releaseRetainedObject(Object object) {
		retainedObjects.remove(object);
	}
	
	@Override
	public String toString() {
		return "FroqRoot:\n\tlastActionSuccessful: "+lastActionSuccessful+"\n\tlastErrorMessage: "+lastErrorMessage+"\n\tfroqConnection: "+
				 froqConnection+"\n\tfroqBrowser: "+froqBrowser+"\n\tfroqResultset: "+froqResultset+"\n\tcachesFolder: "+cachesFolder+"\n\ttimestampFormat: "+
				 timestampFormat+"\n\tquickFilterLike: "+quickFilterLike+"\n\tquickFilterLikeOnDecimal: "+quickFilterLikeOnDecimal+
				 "\n\ttimestampRoundMidnight: "+timestampRoundMidnight;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
