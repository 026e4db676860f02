/*
 * Provides read-only views of a database instance (database and instance properties, version
 * banners, system statistics, parameters, sessions, locks, long operations, open cursors, SQL
 * text, segments, tablespaces and datafiles) plus a session-kill action, all by running SQL over
 * the root's connection. Nearly every query goes through readResultset, which hands the statement
 * to executeStoppableStatement so that another thread can cancel it while it runs or while rows
 * are read. Each row comes back as a Hashtable from column name to value, collected in a Vector.
 * The clustering mode, set through the setClustering methods, decides for many queries whether the
 * per-instance v$ views or the cluster-wide gv$ views are read and whether rows are limited to one
 * instance id. The volatile stop flags are shared between the thread running a query and any
 * thread that calls the stop methods.
 */
package nl.fentedex.froq;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Froq tool to manage instance, i.e. get database info, user sessions, objects, tablespace usage, etc.
 */
@SuppressWarnings("unchecked")
public class FroqManagement
{
	public FroqRoot root()
	{
		return(root);
	}
		
	/**
	 * Supplies the connection, the timestamp format and the success and failure registration used
	 * by every query; it must be set before any query runs.
	 */
	private FroqRoot root = null;
	
	public FroqManagement(FroqRoot aRoot)
	{
		root = aRoot;
	}
	
	/**
	 * The statement currently running under executeStoppableStatement, or null when none is
	 * running; the stop methods use it to tell whether there is anything to cancel.
	 */
	private PreparedStatement stoppableStatement = null;
	/**
	 * The stop flags are volatile because a different thread sets them, and the polling loop and
	 * the row-reading loop only see the change if each read goes to memory.
	 */
	private volatile boolean shouldStopStoppableStatement = false;
	/**
	 * Set once cancel() has been sent, so that a second stop request does not cancel the same
	 * statement again.
	 */
	private volatile boolean isStoppingStoppableStatement = false;
	/**
	 * True only while readResultset walks the rows of a result, so a stop request can also end the
	 * row loop after the statement itself has finished.
	 */
	private volatile boolean isReadingOut = false;
	private volatile boolean shouldStopReadout = false;
	/**
	 * When set, a failure caused by the stop is not registered as an error:
	 * executeStoppableStatement returns null and readResultset returns an empty Vector.
	 */
	private volatile boolean stopSilently = false;
	
	
	/**
	 * The three fields encode the instance mode: clustering false means current instance through
	 * v$ views; clustering true with an instanceId means one instance through gv$ views;
	 * clustering true with a null id means all instances combined.
	 */
	private boolean clustering = false;
	private boolean allInstances = false;
	private Integer instanceId = null;

	// Executes the stoppable statement in its own thread so the caller can cancel it
	class ExecuteThread implements Runnable
	{
		/**
		 * Handed from the worker thread back to the waiting caller, which rethrows it once running
		 * turns false.
		 */
		protected volatile Exception runningException = null;
		/**
		 * The caller polls this flag; it goes false only after execute() has returned or thrown,
		 * so the exception field is already set by then.
		 */
		protected volatile boolean running = true;
		public void run()
		{
			try
			{
				runningException = null;
				// Blocks this worker thread until the database finishes the statement or a
				// cancel() from the polling thread makes it throw.
				stoppableStatement.execute();
				runningException = null;
			}
			catch (Exception e)
			{
				runningException = e;
			}
			running = false;
		}
	}
	
	
	/**
	 * True while a statement executes and has not yet been cancelled, or while rows are being read
	 * out, which are the two phases the stop methods can act on.
	 */
	public boolean canStopStoppableStatement() 
	{
		return (stoppableStatement != null && 
				!isStoppingStoppableStatement) || isReadingOut;
	}
	
	/**
	 * Only raises flags; the polling loop in executeStoppableStatement sends the actual cancel,
	 * and the row loop in readResultset checks the readout flag before each row.
	 */
	public void stopStoppableStatement() 
	{
		if (stoppableStatement != null &&
			!isStoppingStoppableStatement)
			shouldStopStoppableStatement = true;
		if (isReadingOut)
			shouldStopReadout = true;
	}

	public void stopStoppableStatementSilently() 
	{
		// Set before the stop flags so that the failure the cancel causes is already marked silent
		// when the running query catches it.
		stopSilently = true;
		if (stoppableStatement != null &&
			!isStoppingStoppableStatement)
			shouldStopStoppableStatement = true;
		if (isReadingOut)
			shouldStopReadout = true;
	}

	/**
	 * Runs the statement on a new thread and polls every 10 ms until it ends; a stop request seen
	 * during the loop turns into one cancel() call. A failure is rethrown unless the stop was
	 * silent, in which case null is returned. The finally block clears the shared fields so the
	 * next query starts with no leftover stop request.
	 */
	protected ResultSet executeStoppableStatement(PreparedStatement pStatement) throws Exception
	{
		try
		{
			ExecuteThread executeThread = new ExecuteThread();
			// Clears the flags before publishing the statement, so a stop request left over from
			// an earlier query cannot cancel this one.
			shouldStopStoppableStatement = false;
			isStoppingStoppableStatement = false;
			stopSilently = false;
			stoppableStatement = pStatement;
			(new Thread(executeThread)).start();
			while (executeThread.running)
			{
				// Checking isStoppingStoppableStatement keeps cancel() to one call, even though
				// the loop runs again every 10 ms until the worker thread ends.
				if (shouldStopStoppableStatement &&
					!isStoppingStoppableStatement)
				{
					isStoppingStoppableStatement = true;
					stoppableStatement.cancel();
				}
				Thread.sleep(10);
			}
			// The exception from the worker thread is rethrown here on the caller's thread, so the
			// catch block below treats it like any other failure.
			if (executeThread.runningException!=null)
				throw(executeThread.runningException);
			// By JDBC rules getResultSet returns null when the statement produced an update count
			// instead of rows; readResultset treats null as an empty result.
			ResultSet result = stoppableStatement.getResultSet(); 
			return(result);
		}
		catch (Exception e) 
		{
			if (!stopSilently)
				throw(e);
			return(null);
		}
		finally
		{
			stoppableStatement = null;
			shouldStopStoppableStatement = false;
			isStoppingStoppableStatement = false;
			stopSilently = false;
		}
	}

	
	private Vector readResultset(
			String aQuery,
			Vector someVars,
			FroqActivityState anActivity)
	{
		return(readResultset(aQuery, someVars, 0, anActivity));
	}

	/**
	 * Binds someVars in order to the placeholders, runs the query through
	 * executeStoppableStatement and turns each row into a Hashtable keyed by column name. A
	 * positive aMaxResults caps the rows kept, and zero means no cap. Any failure gives an empty
	 * Vector and is registered on the root unless the stop was silent, so callers cannot tell an
	 * error from a query that found no rows. A non-null activity is reported to
	 * FroqActivityController before the query starts.
	 */
	private Vector readResultset(
			String aQuery,
			Vector someVars,
			int aMaxResults,
			FroqActivityState anActivity)
	{
		Vector result = new Vector(100);
		
		// No connection: skip the call and return an empty vector
		if (!root.hasConnection())
			return(new Vector());
		
		Connection con = root.connection().connection();
		PreparedStatement statement = null;
		if (anActivity != null)
			FroqActivityController.getInstance().setState(root, anActivity);
		try
		{
			statement = con.prepareStatement(aQuery); 
			// Placeholders are numbered from 1, so element i of someVars binds to parameter i+1;
			// the order of someVars must therefore match the order of the ? marks in the query.
			for (int i=0; i<someVars.size(); i++)
				statement.setObject(i+1, someVars.get(i));
			ResultSet resultset = executeStoppableStatement(statement);
			if (resultset==null)
				return(new Vector());
			ResultSetMetaData rsmd = resultset.getMetaData();
			Vector columnNames = new Vector(10);
			for (int i=0; i<rsmd.getColumnCount(); i++)
				columnNames.add(rsmd.getColumnName(i+1));
			// The readout flags are set only after the statement has finished, so from here on a
			// stop request ends the row loop instead of cancelling the statement.
			shouldStopReadout = false;
			isReadingOut = true;
			while (resultset.next())
			{
				// Throwing sends control to the catch block, so rows already read are dropped and
				// an empty Vector is returned.
				if (shouldStopReadout)
					throw(new Exception("User requested cancel of current operation"));
				Hashtable hash = new Hashtable(20);
				for (int i=0; i<columnNames.size(); i++)
				{
					Object o = resultset.getObject(i+1);
					// Date values, timestamps included since they extend Date, are passed through
					// FroqSqlUtils.fromTimestamp with the root's timestamp format before being
					// stored in the row.
					if (o instanceof Date)
					{
						o = FroqSqlUtils.fromTimestamp((Date)o, root().timestampFormat(), true);
					}
					// Hashtable rejects null values, so a NULL column is left out of the row
					// rather than stored; callers see a missing key.
					if (o!=null)
						hash.put(columnNames.get(i), o);

					// When a row has an INST_ID column but no INSTANCE_NAME column, the name is
					// looked up through getInstanceName, which uses its cache first, and stored
					// under the extra key ____INSTANCE_NAME.
					if (columnNames.get(i).equals("INST_ID") &&
						!columnNames.contains("INSTANCE_NAME"))
					{
						String instanceName = getInstanceName(new Integer(""+o));
						if (instanceName!=null)
							hash.put("____INSTANCE_NAME", instanceName);
					}
				}
				// The cap is checked before adding, so with aMaxResults 200 the loop keeps rows 1
				// to 200 and stops when the 201st row arrives.
				if (aMaxResults>0 && result.size()>=aMaxResults) break;
				result.add(hash);
			}
			root.registerSuccess();
		}
		catch (Exception e)
		{
			if (stopSilently)
			{
				root.registerSuccess();
			}
			else
			{
				root.registerFailure(e);
			}
			// This return inside the catch block means a failed or cancelled read never reaches
			// the final return of the collected rows.
			return(new Vector());
		}
		finally
		{
			try { statement.close(); } catch (Exception e) { }
			// The readout flags are cleared whether the loop ended normally, by a stop or by an
			// error, so canStopStoppableStatement goes back to false.
			shouldStopReadout = false;
			isReadingOut = false;
			stopSilently = false;
		}
		return(result);
	}
	
	/**
	 * Turns a Vector of NAME/VALUE pairs into a new Vector of pairs sorted by NAME through a
	 * TreeMap. Pairs with the same NAME collapse to the last one seen. For example, pairs B=2 and
	 * A=1 come back as A=1 then B=2. The names must be mutually comparable, as TreeMap requires,
	 * and neither a name nor a value may be null, because Hashtable rejects nulls.
	 */
	public Vector getOrderedNameValue(Vector nameValueTable)
	{
		Vector result = new Vector();
		Hashtable keyPair = new Hashtable();
		for (int i=0; i<nameValueTable.size(); i++)
		{
			Hashtable pair = (Hashtable)nameValueTable.get(i);
			keyPair.put(pair.get("NAME"), pair.get("VALUE"));
		}
		TreeMap map = new TreeMap(keyPair);
		Set keys = map.keySet();
		Object keysA[] = keys.toArray();
		for (int i=0; i<keysA.length; i++)
		{
			Hashtable pair = new Hashtable(2);
			pair.put("NAME", keysA[i]);
			pair.put("VALUE", keyPair.get(keysA[i]));
			result.add(pair);
		}
		return(result);
	}
	
	
	/**
	 * Utility function, returns value as NAME, VALUE array
	 * transformed from the (1 row) result
	 */
	public Vector getTransformedNameValue(Vector values, String filter)
	{
		// Only the first row of values is used; each of its columns becomes one NAME/VALUE pair.
		Vector result = new Vector();
		if (values==null || values.size()==0)
			return(new Vector());
		Hashtable single = (Hashtable)values.get(0);
		Enumeration keys = single.keys();
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			Object value = single.get(key);
			// A null or blank filter keeps every column; otherwise the filter is trimmed and
			// matched as a case-insensitive substring of the column name, so a filter of " log "
			// keeps a column named LOG_MODE.
			if (filter==null || filter.trim().length()==0 || 
				key.toUpperCase().indexOf(filter.trim().toUpperCase())>-1)
			{
				Hashtable element = new Hashtable(2);
				element.put("NAME", key);
				element.put("VALUE", value);
				result.add(element);
			}
		}
		// Hashtable enumeration order is unspecified, so the pairs are sorted by name before they
		// are returned.
		return(getOrderedNameValue(result));
	}
				
	/**
	 * Get database information from v$database with filter to name 
	 */
	public Vector getDatabaseInformation(String filter)
	{
		Vector data = readResultset(
				"SELECT * FROM v$database", new Vector(), FroqActivityState.DATABASE_INFO); 
		Vector result = getTransformedNameValue(data, filter);
		return(result);
	}


	/**
	 * In the single-instance cluster mode it reads that instance's row from gv$instance; in every
	 * other mode it reads v$instance, the instance of the current connection.
	 */
	public Vector getInstanceInformation(String filter)
	{
		Vector data = clustering && instanceId!=null ?
				readResultset(
						"SELECT * FROM gv$instance WHERE INST_ID=" + instanceId, 
						new Vector(), FroqActivityState.DATABASE_INFO) : 
				readResultset(
						"SELECT * FROM v$instance", new Vector(), FroqActivityState.DATABASE_INFO);
		Vector result = getTransformedNameValue(data, filter);
		return(result);
	}
	
	/**
	 * Returns all version information from v$version in one string
	 */
	public String getVersionInformation()
	{
		Vector data = readResultset(
				"SELECT * FROM v$version", new Vector(), FroqActivityState.DATABASE_INFO);
		// Joins the BANNER column of every row, one per line; no rows gives an empty string.
		String result = "";
		for (int i=0; i<data.size(); i++)
		{
			if (i>0) result += "\n";
			Hashtable single = (Hashtable)data.get(i);
			result += single.get("BANNER");
		}
		return(result);
	}

	/**
	 * The filter must not be null, because it is trimmed; an empty filter becomes the pattern %%
	 * and so matches every statistic.
	 */
	public Vector getStatisticInformation(String filter)
	{
		Vector param = new Vector();
		param.add("%" + filter.trim().toUpperCase() + "%");
		if (clustering && instanceId != null)
		{
			// The instance id is added after the name pattern because its placeholder comes second
			// in the query.
			param.add(instanceId);
			Vector data = readResultset(
					"SELECT name, value FROM gv$sysstat "+
					"where upper(name) like ? and inst_id = ? order by name", param, FroqActivityState.DATABASE_INFO);
			return(data);
		}
		else
		{
			Vector data = readResultset(
					"SELECT name, value FROM v$sysstat where upper(name) like ? order by name", param, FroqActivityState.DATABASE_INFO);
			return(data);
		}
	}

	/**
	 * Both filters must be non-null and are matched as case-insensitive substrings of the
	 * parameter's name and description; the instance id, when used, binds to the third
	 * placeholder.
	 */
	public Vector getSettingsInformation(String filterName, String filterDescription)
	{
		Vector param = new Vector();
		param.add("%" + filterName.trim().toUpperCase() + "%");
		param.add("%" + filterDescription.trim().toUpperCase() + "%");
		
		if (clustering && instanceId != null)
		{
			param.add(instanceId);
			Vector data = readResultset(
					"SELECT * FROM GV$SYSTEM_PARAMETER "+
					"where upper(name) like ? and upper(description) like ? and inst_id=? " +
			"order by name", param, FroqActivityState.DATABASE_INFO);
			return(data);
		}
		else
		{
			Vector data = readResultset(
					"SELECT * FROM V$SYSTEM_PARAMETER "+
					"where upper(name) like ? and upper(description) like ? " +
			"order by name", param, FroqActivityState.DATABASE_INFO);
			return(data);
		}
	} 
	
	
	/**
	 * Filter-only form; the three exact keys are left null so that no exact-match conditions are
	 * added.
	 */
	public Vector getSessions(String sid, String pid, String username, String machine, 
			String osuser, String program, Integer status, 
			Integer type, Integer cursorCount, String orderby)
	{
		return(getSessions(sid, pid, username, machine, 
				osuser, program, status, 
				type, cursorCount, orderby, null, null, null));
	}

	/**
	 * Looks up one session by its exact sid, instance id and serial number, without text filters,
	 * through the full getSessions.
	 */
	public Vector getSessionInfo(
			BigDecimal exactSid, 
			BigDecimal exactInstid, 
			BigDecimal exactSerial, 
			String orderby)
	{
		return(getSessions(null, null, null, null, 
				null, null, null, 
				null, null, orderby, exactSid, exactInstid, exactSerial));
	}

	/**
	 * Builds a session query that joins sessions to their processes, wrapped in an outer SELECT so
	 * that filters can refer to the derived names process and since. Text filters become bind
	 * parameters and are added in the same order as their placeholders; the numeric status, type
	 * and exact keys are written into the SQL directly.
	 */
	public Vector getSessions(String sid, String pid, String username, String machine, 
			String osuser, String program, Integer status, 
			Integer type, Integer cursorCount, String orderby, 
			BigDecimal exactSid, BigDecimal exactInstid, BigDecimal exactSerial)
	{
		Vector param = new Vector();
		// With cursorCount equal to 1 each row also gets a count of that session's open cursors
		// from a correlated subquery; otherwise the cursors column is the constant '-'. In cluster
		// mode inst_id is selected and used in the joins, so the same sid on two instances stays
		// apart.
		String query = ""+
		"SELECT * FROM (SELECT s.sid, " +
		(clustering?"s.inst_id, ":"")+
		" s.serial#, p.spid process, s.status, s.since, s.username,s.machine,s.osuser,s.program," +
		"s.type,s.logon_time, s.SQL_ADDRESS, s.SQL_HASH_VALUE,\n" +
		(cursorCount!=null && cursorCount==1? 
		"	(SELECT COUNT(1) FROM gv$open_cursor c WHERE c.sid=s.sid " +
		(clustering?" AND c.inst_id=s.inst_id ":"") + ") cursors \n"
		:
			" '-' cursors \n") +
			"FROM (SELECT s.sid, "+
			(clustering?"s.inst_id, ":"")+
			" s.serial#, s.status, s.last_call_et since, s.username," +
			" s.machine, s.osuser, s.program, s.type, s.logon_time, s.paddr, s.SQL_ADDRESS, " +
			"s.SQL_HASH_VALUE FROM\n" +
			(clustering?" gv$session s\n":" v$session s\n")+
			") s,\n"+
			(clustering?" gv$process p\n":" v$process p\n")+
			"WHERE s.paddr = p.addr\n" +
			(clustering?"	AND s.inst_id = p.inst_id\n":"")+
			")WHERE 1=1\n";

		// The WHERE 1=1 at the end of the base query lets every filter below be appended with a
		// leading "and", whichever filters are present.
		if (clustering && instanceId!=null)
		{
			query += " and inst_id = " + instanceId;
		}
		if (sid!=null && sid.trim().length()>0) 
		{
			// Sid and process are compared for equality with the trimmed, upper-cased text, not
			// with a pattern.
			query += " and sid = ?";
			param.add(sid.trim().toUpperCase());
		}
		if (pid!=null && pid.trim().length()>0) 
		{
			query += " and process = ?";
			param.add(pid.trim().toUpperCase());
		}
		// Username, machine, OS user and program are matched as case-insensitive substrings by
		// wrapping the upper-cased value in %.
		if (username!=null && username.length()>0) 
		{
			query += " and upper(username) like ?";
			param.add("%" + username.trim().toUpperCase() + "%");
		}
		if (machine!=null && machine.length()>0) 
		{
			query += " and upper(machine) like ?";
			param.add("%" + machine.trim().toUpperCase() + "%");
		}
		if (osuser!=null && osuser.length()>0) 
		{
			query += " and upper(osuser) like ?";
			param.add("%" + osuser.trim().toUpperCase() + "%");
		}
		if (program!=null && program.length()>0) 
		{
			query += " and upper(program) like ?";
			param.add("%" + program.trim().toUpperCase() + "%");
		}
		
		// Status 1 keeps ACTIVE sessions, 2 keeps INACTIVE ones, and any other value or null adds
		// no condition; type 1 and 2 work the same way for USER and BACKGROUND.
		if (status!=null && status==1) 
			query += " and status='ACTIVE'";
		else if (status!=null && status==2) 
			query += " and status='INACTIVE'";
		if (type!=null && type==1) 
			query += " and type='USER'";
		else if (type!=null && type==2) 
			query += " and type='BACKGROUND'";
		
		if (exactSid!=null)
			query += " and sid = " + exactSid;
		if (exactInstid!=null)
			query += " and inst_id = " + exactInstid;
		if (exactSerial!=null)
			query += " and serial# = " + exactSerial;
		if (orderby!=null)
			query += " ORDER BY " + orderby;

		Vector data = readResultset(query, param, 
				exactSid==null ? FroqActivityState.SESSIONS_INFO : FroqActivityState.SESSIONS_INFO);
		return(data);
	}


	
	public Vector getLocks(String sessionId, String object, String owner, String username, String osuser, Integer type, Integer status, String orderby)
	{
		return(
				getLocks(sessionId, object, owner, username, osuser, type, status, orderby, null, null, null));		
	}
	
	public Vector getSessionLocks(
			BigDecimal exactSid, 
			BigDecimal exactInstid, 
			BigDecimal exactSerial, 
			String orderby)
	{
		return(getLocks(null, null, null, null, null, null, null, orderby, exactSid, exactInstid, exactSerial));
	}

	/**
	 * Lists locks held longer than one second by sessions that have a username, joined to the
	 * session and to the name and owner of the locked object. The inner query turns lock type
	 * codes, held and requested modes and the blocking flag into readable labels, so the type and
	 * status filters below compare with those labels. Rows whose object name cannot be resolved
	 * are dropped by the outer WHERE.
	 */
	public Vector getLocks(String sessionId, String object, String owner, String username, String osuser, Integer type, Integer status, String orderby, BigDecimal exactSid, BigDecimal exactInstid, BigDecimal exactSerial)
	{
		Vector param = new Vector();

		// Get current locks
		String query =  
			"select * from (\n" +
			"SELECT sess.sid, sess.serial#, ctime SINCE, " + 
			(clustering?" sess.inst_id, ":"")+
			"(select object_name from dba_objects where object_id=id1) object, " +
			"(SELECT owner FROM dba_objects WHERE object_id=id1) owner, username oracle_user, osuser, " + 
			"locks.type, held, requested, locks.status\n" + 
			"FROM\n" +
			"(\n"+
			"SELECT\n"+
			"	sid, "+
			(clustering?" inst_id,":"")+
			"id1, id2, ctime,\n"+
			"	decode(TYPE,\n"+
			"'BL','Buffer Cache Management (PCM lock)',\n"+
			"'CF','Controlfile Transaction',\n"+
			"'CI','Cross Instance Call',\n"+
			"'CU','Bind Enqueue',\n"+
			"'DF','Data File',\n"+
			"'DL','Direct Loader',\n"+
			"'DM','Database Mount',\n"+
			"'DR','Distributed Recovery',\n"+
			"'DX','Distributed Transaction',\n"+
			"'FS','File Set',\n"+
			"'IN','Instance Number',\n"+
			"'IR','Instance Recovery',\n"+
			"'IS','Instance State',\n"+
			"'IV','Library Cache Invalidation',\n"+
			"'JQ','Job Queue',\n"+
			"'KK','Redo Log Kick',\n"+
			"'LA','Library Cache Lock',\n"+
			"'LB','Library Cache Lock',\n"+
			"'LC','Library Cache Lock',\n"+
			"'LD','Library Cache Lock',\n"+
			"'LE','Library Cache Lock',\n"+
			"'LF','Library Cache Lock',\n"+
			"'LG','Library Cache Lock',\n"+
			"'LH','Library Cache Lock',\n"+
			"'LI','Library Cache Lock',\n"+
			"'LJ','Library Cache Lock',\n"+
			"'LK','Library Cache Lock',\n"+
			"'LL','Library Cache Lock',\n"+
			"'LM','Library Cache Lock',\n"+
			"'LN','Library Cache Lock',\n"+
			"'LO','Library Cache Lock',\n"+
			"'LP','Library Cache Lock',\n"+
			"'MM','Mount Definition',\n"+
			"'MR','Media Recovery',\n"+
			"'NA','Library Cache Pin',\n"+
			"'NB','Library Cache Pin',\n"+
			"'NC','Library Cache Pin',\n"+
			"'ND','Library Cache Pin',\n"+
			"'NE','Library Cache Pin',\n"+
			"'NF','Library Cache Pin',\n"+
			"'NG','Library Cache Pin',\n"+
			"'NH','Library Cache Pin',\n"+
			"'NI','Library Cache Pin',\n"+
			"'NJ','Library Cache Pin',\n"+
			"'NK','Library Cache Pin',\n"+
			"'NL','Library Cache Pin',\n"+
			"'NM','Library Cache Pin',\n"+
			"'NN','Library Cache Pin',\n"+
			"'NO','Library Cache Pin',\n"+
			"'NP','Library Cache Pin',\n"+
			"'NQ','Library Cache Pin',\n"+
			"'NR','Library Cache Pin',\n"+
			"'NS','Library Cache Pin',\n"+
			"'NT','Library Cache Pin',\n"+
			"'NU','Library Cache Pin',\n"+
			"'NV','Library Cache Pin',\n"+
			"'NW','Library Cache Pin',\n"+
			"'NX','Library Cache Pin',\n"+
			"'NY','Library Cache Pin',\n"+
			"'NZ','Library Cache Pin',\n"+
			"'PF','Password File',\n"+
			"'PI','Parallel Slaves',\n"+
			"'PR','Process Startup',\n"+
			"'PS','Parallel Slave Synchronization',\n"+
			"'QA','Row Cache Lock',\n"+
			"'QB','Row Cache Lock',\n"+
			"'QC','Row Cache Lock',\n"+
			"'QD','Row Cache Lock',\n"+
			"'QE','Row Cache Lock',\n"+
			"'QF','Row Cache Lock',\n"+
			"'QG','Row Cache Lock',\n"+
			"'QH','Row Cache Lock',\n"+
			"'QI','Row Cache Lock',\n"+
			"'QJ','Row Cache Lock',\n"+
			"'QK','Row Cache Lock',\n"+
			"'QL','Row Cache Lock',\n"+
			"'QM','Row Cache Lock',\n"+
			"'QN','Row Cache Lock',\n"+
			"'QO','Row Cache Lock',\n"+
			"'QP','Row Cache Lock',\n"+
			"'QQ','Row Cache Lock',\n"+
			"'QR','Row Cache Lock',\n"+
			"'QS','Row Cache Lock',\n"+
			"'QT','Row Cache Lock',\n"+
			"'QU','Row Cache Lock',\n"+
			"'QV','Row Cache Lock',\n"+
			"'QW','Row Cache Lock',\n"+
			"'QX','Row Cache Lock',\n"+
			"'QY','Row Cache Lock',\n"+
			"'QZ','Row Cache Lock',\n"+
			"'RT','Redo Thread',\n"+
			"'SC','System Commit number',\n"+
			"'SM','SMON synchronization',\n"+
			"'SN','Sequence Number',\n"+
			"'SQ','Sequence Enqueue',\n"+
			"'SR','Synchronous Replication',\n"+
			"'SS','Sort Segment',\n"+
			"'ST','Space Management Transaction',\n"+
			"'SV','Sequence Number Value',\n"+
			"'TA','Transaction Recovery',\n"+
			"'TM','DML',\n"+
			"'TS','Table Space (or Temporary Segment)',\n"+
			"'TT','Temporary Table',\n"+
			"'TX','Transaction',\n"+
			"'UL','User-defined Locks',\n"+
			"'UN','User Name',\n"+
			"'US','Undo segment Serialization',\n"+
			"'WL','Writing redo Log',\n"+
			"'XA','Instance Attribute Lock',\n"+
			"'XI','Instance Registration Lock', type) type,\n"+
			"	decode(LMODE,\n"+
			"		0, 'None',\n"+
			"		1, 'Null',\n"+
			"		2, 'Row-S (SS)',\n"+
			"		3, 'Row-X (SX)',\n"+
			"		4, 'Share',\n"+
			"		5, 'S/Row-X (SSX)',\n"+
			"		6, 'Exclusive', lmode) held,\n"+
			"	decode(REQUEST,\n"+
			"		0, 'None',\n"+
			"		1, 'Null',\n"+
			"		2, 'Row-S (SS)',\n"+
			"		3, 'Row-X (SX)',\n"+
			"		4, 'Share',\n"+
			"		5, 'S/Row-X (SSX)',\n"+
			"		6, 'Exclusive', request) requested,\n"+
			"	decode(BLOCK,\n"+
			"		0, 'Not Blocking',\n"+
			"		1, 'Blocking',\n"+
			"		2, 'Global', BLOCK) status\n"+ 
			"FROM\n"+
			(clustering?
			"	gv$lock\n":
				"	v$lock\n")+
			"	WHERE ctime > 1\n"+
			")\n"+
			"locks, \n"+
			(clustering?"	gv$session sess\n"
					:"	v$session sess\n")+
					"WHERE\n" +
					"username IS NOT NULL \n" +
					"AND locks.sid = sess.sid\n" +
					(clustering?"AND sess.inst_id = locks.inst_id\n"
							:"	\n")+
							(clustering && instanceId!=null ? "and locks.inst_id = ? \n":"")+
					") WHERE object IS NOT NULL\n";
		
		// The instance-id placeholder sits inside the base query, before any filter placeholder,
		// so its value must be the first bind parameter.
		if (clustering && instanceId!=null)
			param.add(instanceId);
		if (sessionId!=null && sessionId.length()>0) 
		{
			query += " and sid like ?";
			param.add("%" + sessionId.trim().toUpperCase() + "%");
		}
		if (object!=null && object.length()>0) 
		{
			query += " and upper(object) like ?";
			param.add("%" + object.trim().toUpperCase() + "%");
		}
		if (owner!=null && owner.length()>0) 
		{
			query += " and upper(owner) like ?";
			param.add("%" + owner.trim().toUpperCase() + "%");
		}
		if (username!=null && username.length()>0) 
		{
			query += " and upper(oracle_user) like ?";
			param.add("%" + username.trim().toUpperCase() + "%");
		}
		if (osuser!=null && osuser.length()>0) 
		{
			query += " and upper(osuser) like ?";
			param.add("%" + osuser.trim().toUpperCase() + "%");
		}
		// Type 1 keeps DML locks and type 2 Transaction locks, matching the labels that the inner
		// query gives to TM and TX.
		if (type!=null && type==1) 
			query += " and type='DML'";
		else if (type!=null && type==2) 
			query += " and type='Transaction'";
		// Status 1 and 2 match the labels Blocking and Not Blocking that the inner query gives to
		// BLOCK values 1 and 0.
		if (status!=null && status==1) 
			query += " and status='Blocking'";
		else if (status!=null && status==2) 
			query += " and status='Not Blocking'";
		if (exactSid!=null)
			query += " and sid = " + exactSid;
		if (exactInstid!=null)
			query += " and inst_id = " + exactInstid;
		if (exactSerial!=null)
			query += " and serial# = " + exactSerial;
		if (orderby!=null)
			query += " ORDER BY " + orderby;
		Vector data = readResultset(query, param,
				exactSid==null ? FroqActivityState.LOCKS_INFO : FroqActivityState.LOCKS_INFO);
		return(data);
	}



	
	public Vector getSessionLongops(
			BigDecimal exactSid, 
			BigDecimal exactInstid, 
			BigDecimal exactSerial, 
			String orderby)
	{
		return(getLongops(null, null, null, null, 
				orderby, exactSid, exactInstid, exactSerial));
	}

	public Vector getLongops(String sessionId, String operation, String username, Integer status, String orderby)
	{
		return(getLongops(sessionId, operation, username, status, orderby, null, null, null));
	}
	
	
	/**
	 * Lists long-running operations with a readable operation name, work left and percent done.
	 * Without an exact sid the result is capped at 200 rows; with one it is uncapped.
	 */
	public Vector getLongops(String sessionId, String operation, String username, Integer status, String orderby, 
			BigDecimal exactSid, BigDecimal exactInstid, BigDecimal exactSerial )
	{
		// With no ordering given, the newest operations come first.
		if (orderby==null)
			orderby = "started DESC";
		Vector param = new Vector();

		// Get longops
		String query =  
			"SELECT * \n" +
			"FROM (\n" +
			"SELECT \n"+
			(clustering?"INST_ID,":"")+
			"	sid,\n"+
			"	serial#,\n"+
			"	opname || (case when NOT target IS NULL THEN ' on '|| target ELSE '' end) operation,\n"+
			"	username,\n"+
			"	start_time started,\n"+
			"	elapsed_seconds elapsed,\n"+
			"	time_remaining,\n"+
			"	totalwork blocks,\n"+
			"	(totalwork-sofar) todo,\n"+
			"	message,\n"+
			"	last_update_time,\n"+
			"	case when totalwork=0 then 0 else floor(sofar / totalwork * 1000) / 10 end perc,\n"+
			"	sql_address, \n"+
			"	sql_hash_value\n"+
			"FROM\n"+
			(clustering?"gv$session_longops":"v$session_longops")+
			")\n" + 
			"	WHERE 1=1\n";

		if (clustering && instanceId!=null)
		{
			query += " and inst_id = " + instanceId;
		}
		if (sessionId!=null && sessionId.length()>0) 
		{
			query += " and sid like ?";
			param.add("%" + sessionId.trim().toUpperCase() + "%");
		}
		if (operation!=null && operation.length()>0) 
		{
			query += " and upper(operation) like ?";
			param.add("%" + operation.trim().toUpperCase() + "%");
		}
		if (username!=null && username.length()>0) 
		{
			query += " and upper(username) like ?";
			param.add("%" + username.trim().toUpperCase() + "%");
		}
		if (status!=null && status==1) 
			query += " and todo>0";
		else if (status!=null && status==2) 
			query += " and todo=0";
		if (exactSid!=null)
			query += " and sid = " + exactSid;
		if (exactInstid!=null)
			query += " and inst_id = " + exactInstid;
		if (exactSerial!=null)
			query += " and serial# = " + exactSerial;
		if (orderby!=null)
			query += " ORDER BY " + orderby;
		Vector data = readResultset(query, param, exactSid==null ? 200 : 0,
				exactSid==null ? FroqActivityState.LOCKS_INFO : FroqActivityState.LONG_OPS_INFO);
		return(data);
	}
	/**
	 * The instance id is passed on only in cluster mode, so a single-instance root never filters
	 * sessions by instance.
	 */
	public FroqSessionInfo sessionInfo(BigDecimal sid, BigDecimal serial, BigDecimal instId)
	{
		return(new FroqSessionInfo(root(), sid, serial, clustering ? instId : null));
	}
	
	/**
	 * Starts with the v$ query that binds only the sid; in cluster mode with an instance id it
	 * switches to the gv$ query, where the id is bound twice, once for the session and once for
	 * the process row.
	 */
	public Vector getSessionInfo(Integer sid, Integer instId)
	{
		Vector param = new Vector();
		String query = 
			"SELECT s.SID, s.SERIAL#, s.USERNAME, s.STATUS, " +
			"s.OSUSER, p.spid process " +
			",s.MACHINE, s.PROGRAM,s.LOGON_TIME, s.LAST_CALL_ET," +
			"s.SQL_ADDRESS, s.SQL_HASH_VALUE\n" +
			"FROM V$SESSION s, V$PROCESS p WHERE s.paddr = p.addr and s.SID = ?";
		param.add(sid);
		if (instId!=null && clustering)
		{
			query = 
				"SELECT s.INST_ID, s.SID, s.SERIAL#, s.USERNAME, s.STATUS, " +
				"s.OSUSER, p.spid process ," +
				"s.MACHINE, s.PROGRAM,s.LOGON_TIME, s.LAST_CALL_ET," +
				"s.SQL_ADDRESS, s.SQL_HASH_VALUE\n" +
				"FROM GV$SESSION s, GV$PROCESS p WHERE s.paddr = p.addr and s.SID = ? and s.INST_ID=? and p.INST_ID = ?";
			param.add(instId);
			param.add(instId);
		}
		return(readResultset(query, param, null));
	}

	public Vector getSessionCursors(Integer sid)
	{
		return(getSessionCursors(sid, null));
	}
	
	/**
	 * Any non-null instId switches to the cluster-wide view, whatever the clustering mode; the
	 * instance id binds after the sid.
	 */
	public Vector getSessionCursors(Integer sid, Object instId)
	{
		Vector param = new Vector();
		String query = 
			"SELECT SID, sql_text, user_name, ADDRESS, HASH_VALUE\n" +
			"FROM V$OPEN_CURSOR WHERE SID = ?";
		param.add(sid);
		if (instId!=null)
		{
			query = 
				"SELECT INST_ID, SID, sql_text, user_name, ADDRESS, HASH_VALUE\n" +
				"FROM GV$OPEN_CURSOR WHERE SID = ? AND INST_ID = ?";
			param.add(instId);
		}
		return(readResultset(query, param, null));
	}

	public Vector getSessionLocks(Integer sid)
	{
		return(getSessionLocks(sid, null));
	}
	
	/**
	 * Lists the distinct objects locked by one session, with type, held mode and blocking flag
	 * translated to labels. A non-null instId switches to the gv$ views and requires the lock and
	 * locked-object rows to come from that instance.
	 */
	public Vector getSessionLocks(Integer sid, Object instId)
	{
		Vector param = new Vector();
		// Get current locks
		String query =  
			"SELECT distinct l.sid,\n"+
			"	OBJECT_NAME OBJECT,\n"+
			"	OWNER,\n"+
			"	decode(TYPE,\n"+
			"		'MR', 'Media Recovery',\n"+
			"		'RT', 'Redo Thread',\n"+
			"		'UN', 'User Name',\n"+
			"		'TX', 'Transaction',\n"+
			"		'TM', 'DML',\n"+
			"		'UL', 'PL/SQL User Lock',\n"+
			"		'DX', 'Distributed Xaction',\n"+
			"		'CF', 'Control File',\n"+
			"		'IS', 'Instance State',\n"+
			"		'FS', 'File Set',\n"+
			"		'IR', 'Instance Recovery',\n"+
			"		'ST', 'Disk Space Transaction',\n"+
			"		'TS', 'Temp Segment',\n"+
			"		'IV', 'Library Cache Invalidation',\n"+
			"		'LS', 'Log Start or Switch',\n"+
			"		'RW', 'Row Wait',\n"+
			"		'SQ', 'Sequence Number',\n"+
			"		'TE', 'Extend Table',\n"+
			"		'TT', 'Temp Table', type) type,\n"+
			"	decode(LMODE,\n"+
			"		0, 'None',\n"+
			"		1, 'Null',\n"+
			"		2, 'Row-S (SS)',\n"+
			"		3, 'Row-X (SX)',\n"+
			"		4, 'Share',\n"+
			"		5, 'S/Row-X (SSX)',\n"+
			"		6, 'Exclusive', lmode) held,\n"+
			"	decode(BLOCK,\n"+
			"		0, 'Not Blocking',\n"+
			"		1, 'Blocking',\n"+
			"		2, 'Global', block) status\n"+ 
			"FROM \n" + 
			"" + (instId==null?"v$lock l,\n"+
			"dba_objects do,\n"+
			"v$locked_object lo\n" : "gv$lock l,\n"+
			"dba_objects do,\n"+
			"gv$locked_object lo\n")+
			"WHERE\n" +
			"lo.object_id = do.object_id AND l.sid = lo.session_id \n" +
			(instId!=null?" and l.inst_id=lo.inst_id and l.inst_id=?\n":"")+
			"and l.sid = ?\n";
		// Bind order follows the placeholders: instance id comes before sid
		if (instId!=null)
			param.add(instId);
		param.add(sid);
		Vector data = readResultset(query, param, null);
		return(data);
	}

	public Vector getSessionLongops(Integer sid)
	{
		return(getSessionLongops(sid, null));
	}
	
	/**
	 * Binds sid first and instance id second, following the placeholder order in the WHERE clause;
	 * rows come newest first.
	 */
	public Vector getSessionLongops(Integer sid, Object instId)
	{
		Vector param = new Vector();
		String query =  
			"SELECT \n"+
			(instId!=null?" inst_id,\n":"")+
			"	sid,\n"+
			"	serial#,\n"+
			"	opname || (case when NOT target IS NULL THEN ' on '|| target ELSE '' end) operation,\n"+
			"	username,\n"+
			"	start_time started,\n"+
			"	elapsed_seconds elapsed,\n"+
			"	time_remaining,\n"+
			"	totalwork blocks,\n"+
			"	(totalwork-sofar) todo,\n"+
			"	sofar,\n"+
			"	case when totalwork=0 then 0 else floor(sofar / totalwork * 1000) / 10 end perc,\n"+
			"	message,\n"+
			"	units,\n"+
			"	last_update_time,\n"+
			"	sql_address, \n"+
			"	sql_hash_value\n"+
			"FROM\n" +
			"" + (instId!=null?
					"	gv$session_longops\n" : 
						"	v$session_longops\n") +
					"WHERE sid=?\n" +
					(instId!=null?" and inst_id=?\n":"")+
					"ORDER BY start_time desc\n";
		
		param.add(sid);
		if (instId!=null)
			param.add(instId);
		Vector data = readResultset(query, param, null);
		return(data);
	}
	
	
	public String getSqlText(Object address, Object hashValue)
	{
		return(getSqlText(address, hashValue, null));
	}
	
	/**
	 * The statement text is stored in pieces; reading them ordered by PIECE and joining them with
	 * no separator rebuilds the full text. No matching rows gives an empty string.
	 */
	public String getSqlText(Object address, Object hashValue, Object instId)
	{
		String query = 
			"SELECT SQL_TEXT FROM v$sqltext_with_newlines where address=? AND HASH_VALUE=? ORDER BY PIECE";
		Vector param = new Vector();
		param.add(address);
		param.add(hashValue);
		if (instId!=null)
		{
			query = 
				"SELECT SQL_TEXT FROM gv$sqltext_with_newlines where address=? AND HASH_VALUE=? and inst_id=? ORDER BY PIECE";
			param.add(instId);
		}
		Vector data = readResultset(query, param, null);
		String result = "";
		for (int i=0; i<data.size(); i++)
		{
			Hashtable single = (Hashtable)data.get(i);
			result += single.get("SQL_TEXT");
		}
		return(result);
	}


	/**
	 * Lists segments with owner, type, tablespace, size and datafile name, read from dictionary
	 * base tables, capped at 200 rows. The filters are case-insensitive substring matches, bound
	 * in the order their placeholders are appended.
	 */
	public Vector getObjects(String owner, 
			String name, 
			String partitionName, 
			String objectType, 
			String tablespaceName, 
			Integer minBytes, 
			String fileName,
			String orderBy)
	{
		Vector param = new Vector();
		// Get general info
		String query = 
			"SELECT\n" +
			"*\n" +
			"FROM\n" +
			"(\n" +
			"SELECT objects.*, (select name FROM v$datafile d WHERE d.FILE# = fileno) file_name\n" +
			"FROM (\n" +
			"SELECT \n" +
			"nvl(u.name,'SYS') owner, "+
			"o.name name, "+ 
			"o.ctime creation_time, "+
			"o.subname partition_name, "+
			"so.object_type, "+ 
			"ts.name tablespace_name, "+ 
			"ts.blocksize / 1024 blocksize, "+ 
			"(S.blocks * ts.blocksize) / 1024 bytes, "+ 
			"f.FILE# fileno\n"+  
			" FROM sys.seg$ s, SYS.OBJ$ o, sYS.SYS_OBJECTS so, sys.ts$ ts, SYS.USER$ u, sys.file$ f WHERE\n"+
			"o.obj# = so.object_id AND o.type# = so.object_type_id\n"+ 
			"AND S.FILE# = so.header_file\n"+ 
			"  AND S.BLOCK# = so.header_block\n"+ 
			"  AND s.type# = so.segment_type_id\n"+ 
			"  AND S.ts# = so.ts_number\n"+ 
			"  AND S.ts# = ts.ts#\n"+ 
			"  AND o.owner# = u.USER# (+)\n"+ 
			"  AND f.ts#=s.ts#\n"+ 
			"  AND s.FILE# = f.relfile#\n"+
			") objects\n" +
			") where 1=1\n";
		
		// A blank filter is skipped, but a non-blank one is bound without trimming, so surrounding
		// spaces stay part of the pattern.
		if (owner!=null && owner.trim().length()>0) 
		{
			query += "and upper(owner) like ?\n";
			param.add("%" + owner.toUpperCase() + "%");
		}
		if (name!=null && name.trim().length()>0) 
		{
			query += "and upper(name) like ?\n";
			param.add("%" + name.toUpperCase() + "%");
		}
		if (partitionName!=null && partitionName.trim().length()>0) 
		{
			query += "and upper(partition_name) like ?\n";
			param.add("%" + partitionName.toUpperCase() + "%");
		}
		if (objectType!=null && objectType.trim().length()>0) 
		{
			query += "and upper(object_type) like ?\n";
			param.add("%" + objectType.toUpperCase() + "%");
		}
		if (tablespaceName!=null && tablespaceName.trim().length()>0) 
		{
			query += "and upper(tablespace_name) like ?\n";
			param.add("%" + tablespaceName.toUpperCase() + "%");
		}
		if (minBytes!=null) 
		{
			query += "and bytes>=?\n";
			param.add(minBytes);
		}
		if (fileName!=null && fileName.trim().length()>0) 
		{
			query += "and upper(file_name) like ?\n";
			param.add("%" + fileName.toUpperCase() + "%");
		}
		if (orderBy!=null) 
			query += "ORDER BY " + orderBy + "\n";
		return(readResultset(query, param, 200, FroqActivityState.OBJECTS_INFO));
	}

	
	
	/**
	 * Sends the kill statement for the session identified by sid and serial on a background
	 * thread, over a duplicated root and connection, so the caller does not wait. Success is
	 * registered as soon as the thread starts; a failure inside the thread is registered later
	 * through registerFailure on the main root.
	 */
	protected void killSession(Object sid, Object serial, final String activity)
	{
		// The statement identifies the session as 'sid,serial', for example '42,7' for sid 42 and
		// serial 7.
		String ss = "" + sid + "," + serial;
		final String query = "alter system kill session '" + ss + "'";
		// No connection: skip the call
		if (!root.hasConnection())
			return;
		Thread killThread = 
			new Thread()
		{
			public void run()
			{
				FroqRoot duplicateRoot = null;
				FroqConnection con = null;
				PreparedStatement statement = null;
				try
				{
					// The duplicate root is created with the activity label, and its connection is
					// duplicated from the main root, so the kill runs on a separate connection
					// from the main one.
					duplicateRoot = root.duplicate(activity);
					con = duplicateRoot.connection().duplicateConnection(root);
					statement = con.connection().prepareStatement(query); 
					statement.executeUpdate();
				}
				catch (Exception e)
				{
					root.registerFailure(e);
				}
				finally
				{
					try { statement.close(); } catch (Exception e) { }
					try { con.endConnection(); } catch (Exception e) { }
				}
				// The duplicate root is de-initialized after the connection has been ended in the
				// finally block above.
				if (duplicateRoot != null)
					duplicateRoot.deInitialize();
			}
		};
		killThread.start();
		root.registerSuccess();
	}

	
	/**
	 * Sums each tablespace's datafile sizes and free space in kilobytes. Usage is the used
	 * fraction: 1000 KB with 250 KB free gives (1000-250)/1000 = 0.75, and a size of 0 gives 0.
	 * Status 1 keeps ONLINE tablespaces, 2 keeps all others, and the order defaults to NAME.
	 */
	public Vector getTablespaces(String tablespaceName, Integer status, String orderby)
	{
		if (orderby==null)
			orderby = "NAME";
		String query = 
			"SELECT ts#, name, status, logging, CONTENTS, trunc(creation_time,'D') creation_time, create_bytes, bytes, free, CASE WHEN bytes=0 THEN 0 ELSE ((bytes-free)/bytes) END usage FROM (\n" +
			"SELECT /*+choose*/\n"+ 
			"	to_char(ts.ts#) as ts#, ts.name, \n"+ 
			"	DECODE (TS.ONLINE$,1,'ONLINE',2,'OFFLINE',4,'READ ONLY','UNDEFINED') status,\n"+
			"	DECODE (dflogging, 1, 'YES', 0, 'NO') logging, \n"+
			"	DECODE (TS.CONTENTS$,0,(DECODE (BITAND (TS.FLAGS,16),16,'UNDO','PERMANENT')),1,'TEMPORARY') CONTENTS,\n" +
			"	MIN (df.creation_time) creation_time,\n" +
			"	NULL create_bytes,\n"+
			"	(SUM(df.bytes) /1024) bytes, \n"+
			"	sum((SELECT SUM(db.bytes) FROM DBA_FREE_SPACE db WHERE db.tablespace_name = ts.name AND db.file_id=df.FILE#)) /1024 free\n"+
			"FROM \n"+
			"	sys.ts$ ts,\n"+
			"	sys.v_$datafile df\n" +
			"WHERE\n"+
			"	df.ts#=ts.ts#\n" +
			"GROUP BY\n"+
			"	ts.ts#, ts.name, TS.ONLINE$, dflogging, ts.contents$, ts.flags\n"+
			")\n"+
			"WHERE 1=1\n";
		Vector param = new Vector();
		// A null name means no filter, while an empty string becomes %% and matches every
		// tablespace.
		if (tablespaceName!=null) 
		{
			query += " AND upper(name) like ?\n";
			param.add("%" + tablespaceName.toUpperCase() + "%");
		}
		if (status!=null) 
		{
			if (status==1) query += " AND status='ONLINE'";
			if (status==2) query += " AND NOT status='ONLINE'";
		}
		if (orderby!=null)
			query += " ORDER BY " + orderby;
		Vector data = readResultset(query, param, FroqActivityState.TABLESPACES_INFO);
		return(data);
	}
	
	/**
	 * Returns the datafiles grouped by tablespace: each key is the TS# column, converted to text
	 * in the query as in getTablespaces so the two results can be matched by key, and each value
	 * is a Vector of that tablespace's datafile rows in rfile# order.
	 */
	public Hashtable getDatafiles()
	{
		String query =
			"/* All datafiles */\n" +
			"SELECT /*+choose*/\n"+
			"	to_char(df.ts#) as ts#, df.FILE#, df.name, df.status,trunc(df.creation_time,'D') creation_time, df.create_bytes/1024 CREATE_BYTES, df.bytes/1024 BYTES,\n"+
			"	nvl((SELECT sum(bytes) FROM DBA_FREE_SPACE WHERE file_id = FILE#),0)/1024 free,\n"+
			"	(SELECT min(autoextensible) FROM DBA_DATA_FILES WHERE file_id = FILE#) autoextend,\n"+
			"	(SELECT sum(increment_by) FROM DBA_DATA_FILES WHERE file_id = FILE#)*block_size/1024 auto_increment,df.block_size/1024,\n"+
			"	(SELECT min(maxbytes) FROM DBA_DATA_FILES WHERE file_id = FILE#)/1024 maxbytes,\n"+
			"	case when df.bytes=0 then 0 else (df.bytes - nvl((SELECT sum(bytes) FROM DBA_FREE_SPACE WHERE file_id = FILE#),0)) / df.bytes end usage\n"+
			"FROM\n"+
			"	V$DATAFILE df\n"+
			"ORDER BY rfile#\n"; 
		Vector data = readResultset(query, new Vector(), null);
		Hashtable result = new Hashtable();
		for (int i=0; i<data.size(); i++)
		{
			Hashtable datafile = (Hashtable)data.get(i);
			Object ts = datafile.get("TS#");
			// The first file of a tablespace creates its Vector; later files are appended to it,
			// and the put stores the same Vector again.
			Vector datafilespertablespace = (Vector)result.get(ts);
			if (datafilespertablespace==null)
				datafilespertablespace = new Vector();
			datafilespertablespace.add(datafile);
			result.put(ts, datafilespertablespace);
		}
		return(result);
	}


	public Vector getClusterInstances()
	{
		Vector data = readResultset("SELECT * FROM gv$instance order by inst_id", new Vector(),
				FroqActivityState.CLUSTERING_INFO);
		root().registerSuccess();
		return(data);
	}
	
	/**
	 * Maps an instance number to its instance name; a miss reloads every instance from
	 * gv$instance, and an unknown id stays uncached, so each lookup of it queries again.
	 */
	private Hashtable instanceCache = new Hashtable();
	
	public String getInstanceName(Integer instId)
	{
		String name = (String)instanceCache.get(instId);
		if (name!=null)
			return(name);
		Vector data = readResultset("SELECT * FROM gv$instance order by inst_id", new Vector(), null);
		for (int i=0; i<data.size(); i++)
		{
			Hashtable info = (Hashtable)data.get(i);
			// The number is rebuilt from its text form because the column value comes back from
			// the driver with a type chosen by the driver, and the cache keys must be Integer to
			// match the lookup in getInstanceName.
			instanceCache.put(new Integer(""+info.get("INSTANCE_NUMBER")), info.get("INSTANCE_NAME"));
		}
		root().registerSuccess();
		return((String)instanceCache.get(instId));
	}

	public Vector getDatabaseAndInstanceName()
	{
		Vector data = readResultset("SELECT d.name, i.host_name, i.instance_name, i.instance_number FROM v$instance i, v$database d", new Vector(), null);
		root().registerSuccess();
		return(data);
	}
	
	/**
	 * Selects cluster mode limited to one instance: later queries read gv$ views filtered on this
	 * id.
	 */
	public void setClusteringInstanceId(Integer anInstanceId)
	{
		clustering = true;
		allInstances = false;
		instanceId = anInstanceId;
	}
	
	/**
	 * Returns to single-instance mode, where queries read the v$ views of the connected instance.
	 */
	public void setClusteringCurrentInstance()
	{
		clustering = false;
		allInstances = false;
		instanceId = null;
	}
	
	/**
	 * Cluster mode over all instances: gv$ views without an instance filter, so rows from every
	 * instance come back together.
	 */
	public void setClusteringCombineInstances()
	{
		clustering = true;
		allInstances = true;
		instanceId = null;
	}
	
	/**
	 * Copies all three mode fields, so two management objects on the same root query the same
	 * instances.
	 */
	public void setClusteringFromOther(FroqManagement other)
	{
		clustering = other.clustering;
		allInstances = other.allInstances;
		instanceId = other.instanceId;
	}
	
	
}
