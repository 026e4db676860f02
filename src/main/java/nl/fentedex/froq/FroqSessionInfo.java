/*
 * Tracks one database session, identified by SID, serial number and an optional instance id, and
 * fetches details about it for display. The constructor retains this object on a FroqRoot.
 * reserveBackgroundRoot or makeRootOwner must run before any query, because connection() refuses
 * to go on without a stored connection. Session, lock, long-operation and cursor data come from
 * FroqManagement through the refresh methods and are cached for the getters. genericSessionInfo
 * and getInstanceName run their own queries through readResultset, which executes the statement on
 * a helper thread so a polling loop can cancel it, and turns each row into a Hashtable keyed by
 * column name. close ends the root and releases the retain.
 */
package nl.fentedex.froq;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class FroqSessionInfo {
    /**
     * Replaced by a duplicate root on the first reserveBackgroundRoot call, and the retain
     * registration moves with it.
     */
    private FroqRoot root;
    private BigDecimal sid;
    private BigDecimal serialId;
    private BigDecimal instId;
	/**
	 * Null until reserveBackgroundRoot or makeRootOwner stores the root's connection; connection()
	 * rejects queries while it is null.
	 */
	private FroqConnection _connection = null;

	/**
	 * Statement currently run by executeStoppableStatement; the worker thread reads it, and it is
	 * cleared when execution ends.
	 */
	private PreparedStatement stoppableStatement = null;
	/**
	 * Cancel request polled by executeStoppableStatement; the isStopping flag beside it makes sure
	 * cancel() is sent at most once per execution.
	 */
	private volatile boolean shouldStopStoppableStatement = false;
	private volatile boolean isStoppingStoppableStatement = false;
	/**
	 * Readout flags: readResultset checks shouldStopReadout before each row and throws, which ends
	 * the read with an empty result.
	 */
	private volatile boolean isReadingOut = false;
	private volatile boolean shouldStopReadout = false;
	/**
	 * When set, a failure caused by stopping is counted as success instead of being registered as
	 * a failure.
	 */
	private volatile boolean stopSilently = false;
	
    /**
     * Results of the last refresh calls, returned by the getters; null until the matching refresh
     * has run, or after it failed.
     */
    private Vector cachedSessionInfo = null, cachedLocksInfo = null;
    private String cachedLastSql = null;
    private Vector cachedLongops, cachedCursors;
    
    /**
     * Set by close; the refresh, reserve and kill-check methods return early once it is true.
     */
    boolean closed;
    
    public FroqSessionInfo(FroqRoot root, BigDecimal sid, BigDecimal serialId,
            BigDecimal instId) {
        this.root = root;
        this.sid = sid;
        this.instId = instId;
        this.serialId = serialId;
        // Retained on the root so the root keeps it registered until close releases it.
        root().retainObject(this);
        closed = false;
    }
    
    public FroqRoot root() {
        return root;
    }
    
    public int sid() {
        return sid.intValue();
    }
    
    public int serialId() {
        return serialId.intValue();
    }
    
    /**
     * Returns -1 when no instance id was given.
     */
    public int instId() {
        if (instId != null) {
        	return instId.intValue();
    	}
        else {
        	return -1;
        }
    }
    
    public void close() {
        // Second and later calls return at once, so the root is ended and released only once.
        if (closed) {
        	return;
        }
        closed = true;
        // Failures here are swallowed so close never throws; the finally releases the retain on
        // the root either way.
        try {
        	if (root.hasConnection()) {
        	    root.endConnection();
        	}
	        root.deInitialize();
        }
        catch (Exception e) {
        	// Nothing...
        }
        finally {
            root().releaseRetainedObject(this);
        }
    }
    
    public String instanceName() {
        if (instId != null) {
            // Looked up through FroqManagement; null when the session has no instance id.
            return root.froqManagement().getInstanceName(
                    new Integer(instId.intValue()));
        }
        else {
            return null;
        }
    }
    
    /**
     * Gives this object its own connection. On the first call the shared root is swapped for a
     * duplicate made for the activity, its connection is stored, and the retain moves from the old
     * root to the new one. Every call then reserves the root for the activity. Returns false when
     * closed or when any step throws.
     */
    public boolean reserveBackgroundRoot(String activity) {
        if (closed) {
            return false;
        }
        try {
            if (_connection == null) {
                root().releaseRetainedObject(this);
                root = root.duplicate(activity);
                _connection = root.connection();
                root().retainObject(this);
            }
            root().reserveRoot(activity);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the current root's connection directly instead of a duplicate; after this,
     * reserveBackgroundRoot skips duplication.
     */
    public void makeRootOwner() {
        _connection = root.connection();
    }
    
    public void releaseReservedRoot() {
        root().releaseReservedRoot();
    }
    
    private FroqConnection connection() throws Exception {
        // Throws an Error rather than an Exception, so the callers' catch (Exception) blocks do
        // not intercept it.
        if (_connection == null) {
            throw new Error("reserveBackgroundRoot not called");
        }
        return _connection;
    }
    
    public Vector genericSessionInfo() {
        Vector param = new Vector();
        String query = "SELECT s.SID, s.SERIAL#, s.USERNAME, s.STATUS, s.OSUSER, " +
        		"p.spid process " +
        		",s.MACHINE, s.PROGRAM," +
        		"s.LOGON_TIME, s.LAST_CALL_ET," +
        		"s.SQL_ADDRESS, s.SQL_HASH_VALUE\n" +
        		"FROM V$SESSION s, V$PROCESS p WHERE s.paddr = p.addr and s.SID = ?";
        // Parameters fill the placeholders in order: the SID, then, in the instance-aware query,
        // the instance id twice, once for the session view and once for the process view.
        param.add(sid);
        if (instId != null) {
            // With an instance id, the cluster-wide GV$ views are queried, and both joined rows
            // are restricted to that instance.
            query = "SELECT s.INST_ID, s.SID, s.SERIAL#, s.USERNAME, s.STATUS, s.OSUSER, " +
            		"p.spid process " +
            		",s.MACHINE, s.PROGRAM," +
            		"s.LOGON_TIME, s.LAST_CALL_ET," +
            		"s.SQL_ADDRESS, s.SQL_HASH_VALUE\n" +
            		"FROM GV$SESSION s, GV$PROCESS p WHERE s.paddr = p.addr and s.SID = ? and s.INST_ID=? and p.INST_ID = ?";
            param.add(instId);
            param.add(instId);
        }
        return readResultset(query, param);
    }
    
    /**
    Read a table of values, as specified by the query.

    @param query    A select statement
    @param vars      a list of values used as parameters for the query
    @return The resultset as vector of hashtables, each hashtable representing
    <i>one</i> row.
    */
   private Vector readResultset(String query, Vector vars)
   {
       Vector result = new Vector(100);
       Connection con;
       PreparedStatement statement = null;

       // Any failure, including a cancel during readout, is registered on the root (or counted as
       // success when stopping silently) and yields an empty Vector, so callers cannot tell a
       // failure from zero rows.
       try {
           con = connection().connection();
           statement = con.prepareStatement(query);
           for (int i = 0; i < vars.size(); i++) {
               statement.setObject(i+1, vars.get(i));
           }

           // Null only when a silent stop ended the execution; that case returns an empty Vector.
           ResultSet resultset = executeStoppableStatement(statement);
           if (resultset == null) {
               return new Vector();
           }

           ResultSetMetaData rsmd = resultset.getMetaData();
           Vector columnNames = new Vector(10);
           // JDBC columns are 1-based, hence i+1.
           for (int i = 0; i < rsmd.getColumnCount(); i++) {
               columnNames.add(rsmd.getColumnName(i+1));
           }

           // Reset here, so a readout stop requested before the rows are read is discarded.
           shouldStopReadout = false;
           isReadingOut = true;
           
           while (resultset.next()) {
               if (shouldStopReadout) {
                   throw new Exception("User requested cancel of current operation");
               }
               Hashtable hash = new Hashtable(20);
               for (int i = 0; i < columnNames.size(); i++) {
                   Object o = resultset.getObject(i+1);
                   // Date values, java.sql.Timestamp included, are replaced by
                   // FroqSqlUtils.fromTimestamp's conversion using the root's timestamp format.
                   if (o instanceof Date) {
                       o = FroqSqlUtils.fromTimestamp((Date) o,
                               root().timestampFormat(), true);
                   }
                   // Hashtable rejects null values, so SQL NULL columns are simply absent from the
                   // row map.
                   if (o != null) {
                       hash.put(columnNames.get(i), o);
                   }
                   // For an INST_ID column, unless the query already returns INSTANCE_NAME, the
                   // instance name is looked up (possibly running another readResultset) and
                   // stored under ____INSTANCE_NAME. A null INST_ID becomes the text "null", whose
                   // parse throws and ends the whole read in the catch.
                   if (columnNames.get(i).equals("INST_ID")) {
                       if (!columnNames.contains("INSTANCE_NAME")) {
                           String instanceName = getInstanceName(new Integer("" + o));
                           if (instanceName != null) {
                               hash.put("____INSTANCE_NAME", instanceName);
                           }
                       }
                   }
               }
               result.add(hash);
           }
           // Success is registered only after every row was read.
           root.registerSuccess();
           return result;
       }
       catch (Exception e) {
           if (stopSilently) {
               root.registerSuccess();
           }
           else {
               root.registerFailure(e);
           }
   	    return new Vector();
       }
       finally {
       	try {
       	    statement.close();
       	}
       	catch (Exception e) {
       	    // Nothing
       	}
       	shouldStopReadout = false;
       	isReadingOut = false;
       	stopSilently = false;
       }
   }
   
   /**
    * Runs the statement on a new thread while this thread polls every 10 ms, and sends cancel()
    * once when shouldStopStoppableStatement is raised. After the thread finishes, its exception is
    * rethrown; otherwise the statement's result set is returned. With stopSilently set, a failure
    * yields null instead of an exception.
    */
   protected ResultSet executeStoppableStatement(PreparedStatement statement) throws Exception {
       ResultSet result = null;
       try {
           ExecuteThread executeThread = new ExecuteThread();
           // Stop flags are reset before the thread starts, so a request left over from an earlier
           // run cannot cancel this one.
           shouldStopStoppableStatement = false;
           isStoppingStoppableStatement = false;
           stopSilently = false;
           stoppableStatement = statement;
           new Thread(executeThread).start();
           
           while (executeThread.running) {
             if (shouldStopStoppableStatement && !isStoppingStoppableStatement) {
                 isStoppingStoppableStatement = true;
                 stoppableStatement.cancel();
             }
             Thread.sleep(10);
           }
       
           if (executeThread.runningException != null) {
               throw executeThread.runningException;
           }
           
           // Per JDBC, getResultSet returns null when execute produced an update count rather than
           // rows.
           result = stoppableStatement.getResultSet();
       }
       catch (Exception e) {
       	    if (stopSilently) {
       	        result = null;
       	    }
       	    else {
       	        throw e;
       	    }
       }
       finally {
           stoppableStatement = null;
           shouldStopStoppableStatement = false;
           isStoppingStoppableStatement = false;
	   	    stopSilently = false;
       }
       return result;
   }

   /**
    * Maps instance number to name. It is filled from one gv$instance read on the first miss and
    * kept for this object's lifetime.
    */
   private Hashtable instanceCache = new Hashtable();
   
   public String getInstanceName(Integer instId) {
       String name = (String) instanceCache.get(instId);
       if (name != null) {
           return name;
       }
       
       // Not yet in cache. 
       Vector data = readResultset("SELECT * FROM gv$instance order by inst_id", new Vector());
       for (int i = 0; i < data.size(); i++) {
           Hashtable info = (Hashtable) data.get(i);
           // Keys are built from the text of INSTANCE_NUMBER, so they match the Integer argument
           // whatever numeric type the driver returns.
           instanceCache.put(new Integer("" + info.get("INSTANCE_NUMBER")), info.get("INSTANCE_NAME"));
       }
       return (String) instanceCache.get(instId);
   }
   
   // Executes the stoppable statement in the background so it can be cancelled.
   class ExecuteThread implements Runnable {
       /**
        * Volatile so the polling thread sees the outcome written by the worker thread.
        */
       protected volatile Exception runningException = null;
       protected volatile boolean running = true;
       
	   public void run() {
	       try {
	           runningException = null;
	           stoppableStatement.execute();
	           runningException = null;
	       }
	       catch (Exception e) {
	           runningException = e;
	       }
	       // Cleared only after runningException is set, so when the poller sees running false,
	       // the exception is already visible.
	       running = false;
	   }
   }

    public String getLastSql() {
        return cachedLastSql;
    }

    public Vector getSessionInfo() {
        return cachedSessionInfo;
    }
    
    public Vector getLockInfo() {
        return cachedLocksInfo;
    }

    public Vector getLongops_() {
        return cachedLongops;
    }
    
    public Vector getCursors() {
        return cachedCursors;
    }
    
    /**
     * Reports progress 0, then caches the session rows and, from the first row's SQL_ADDRESS and
     * SQL_HASH_VALUE, the text of its current SQL. Returns null when closed or on any Exception;
     * cachedLastSql stays null when no row came back.
     */
    public Vector refreshSessionInfo(String orderby) {
        try {
        	if (closed) {
        		return null;
        	}
        	FroqActivityController.getInstance().setState(root, FroqActivityState.SESSION_INFO);
        	FroqActivityController.getInstance().setProgress(root, 0);
            // Called only to enforce that a connection was reserved; its Error is not an
            // Exception, so it passes through this catch.
            connection();
            cachedSessionInfo = root.froqManagement().getSessionInfo(sid, instId, serialId, orderby);
            cachedLastSql = null;
            if (cachedSessionInfo != null && cachedSessionInfo.size() > 0) {
                Hashtable session = (Hashtable) cachedSessionInfo.get(0);
                Object sqlAddress = session.get("SQL_ADDRESS");
                Object sqlHashvalue = session.get("SQL_HASH_VALUE");
                cachedLastSql = root.froqManagement().
                	getSqlText(sqlAddress, sqlHashvalue, instId);
            }
            return getSessionInfo();
        }
        catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Same pattern as refreshSessionInfo, with progress 0.5, caching the session's locks.
     */
    public Vector refreshSessionLocks(String orderby) {
        try {
        	if (closed) {
        		return null;
        	}
        	FroqActivityController.getInstance().setState(root, FroqActivityState.SESSION_INFO);
        	FroqActivityController.getInstance().setProgress(root, 0.5f);
            connection();
            cachedLocksInfo = root.froqManagement().getSessionLocks(sid, instId, serialId, orderby);
    	    return getLockInfo();
        }
        catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Progress 0.75. Each long-operation row gets its statement text under SQL when FroqManagement
     * finds it, then progress moves to 0.9. A null list throws inside the loop and makes the
     * method return null.
     */
    public Vector refreshSessionLongops(String orderby) {
        try {
        	if (closed) {
        		return null;
        	}
        	FroqActivityController.getInstance().setState(root, FroqActivityState.SESSION_INFO);
        	FroqActivityController.getInstance().setProgress(root, 0.75f);
            connection();
            cachedLongops = root.froqManagement().getSessionLongops(sid, instId, serialId, orderby);
            for (int i = 0; i < cachedLongops.size(); i++) {
                Hashtable longOp = (Hashtable) cachedLongops.get(i);
                Object sqlAddress = longOp.get("SQL_ADDRESS");
                Object sqlHashvalue = longOp.get("SQL_HASH_VALUE");
                String sql = root.froqManagement().getSqlText(sqlAddress, sqlHashvalue, instId);
                if (sql != null) {
                    longOp.put("SQL", sql);
                }
            }
        	FroqActivityController.getInstance().setProgress(root, 0.9f);
    	    return getLongops_();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Progress 0.25; cursor rows use ADDRESS and HASH_VALUE instead of the SQL_ prefixed keys to
     * find their text.
     */
    public Vector refreshCursors() {
        try {
        	if (closed) {
        		return null;
        	}
        	FroqActivityController.getInstance().setState(root, FroqActivityState.SESSION_INFO);
        	FroqActivityController.getInstance().setProgress(root, 0.25f);
            connection();
            cachedCursors = root.froqManagement().getSessionCursors(new Integer(sid.intValue()), instId);
            for (int i = 0; i < cachedCursors.size(); i++) {
                Hashtable cursor = (Hashtable) cachedCursors.get(i);
                Object sqlAddress = cursor.get("ADDRESS");
                Object sqlHashvalue = cursor.get("HASH_VALUE");
                String sql = root.froqManagement().getSqlText(sqlAddress, sqlHashvalue, instId);
                if (sql != null) {
                    cursor.put("SQL", sql);
                }
            }
    	    return getCursors();
        }
        catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Without an instance id, the kill is allowed. Otherwise it is allowed only when the first row
     * of getDatabaseAndInstanceName has an INSTANCE_NUMBER equal to instId. BigDecimal.equals
     * matches only another BigDecimal of equal value and scale, so 1 and 1.0 differ.
     */
    public boolean canKillSession() {
    	if (closed) {
    		return false;
    	}
    	if (instId == null) {
    		return true;
    	}
    	FroqManagement management = root.froqManagement();
    	Vector v = management.getDatabaseAndInstanceName();
    	if (v.size() > 0) {
    		Hashtable h = (Hashtable) v.get(0);
    		Object o = h.get("INSTANCE_NUMBER");
    		if (instId.equals(o)) {
    			return true;
    		}
    		else {
    			return false;
    		}
    	}
    	else {
    		return false;
    	}
    }
    
    /**
     * Kills by SID and serial number; it checks neither closed nor the instance itself, since
     * canKillSession makes those checks.
     */
    public void killSession(String activity) {
        FroqManagement management = root.froqManagement();
        management.killSession(sid, serialId, activity);
    }
    
}
