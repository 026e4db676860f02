package nl.fentedex.froq;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class FroqAnalyse {

	private FroqRoot root = null;
	private String query;
	
	/**
	 * Creates a new object with the given root FroqRoot as its creator
	 *
	 * @param root the FroqRoot which created the object
	 */
	public FroqAnalyse(FroqRoot root) {
		this.root = root;
	}

	/**
	 * Returns the root FroqRoot which this object belongs to.
	 *
	 * @return the root FroqRoot
	 */
	public FroqRoot root() {
		return root;
	}

	/**
	 * This method creates a new ANALYSE plan_table in the schema of the given user.
	 * It also creates the appropriate grants and synonyms for all users.
	 *
	 * @param username the username to connect with
	 * @param password the password to connect with
	 * @param server the server to connect to
	 * @param port the port where the db server listens to
	 * @param database the name of the database (sid)
	 *
	 * @return wether the command succeeded
	 */
	public boolean createPlanTable(String username, String password, String server, String port, String database) {
		FroqConnection froqConnection = null;
		try {
			// A separate connection with the given credentials is opened, so the table lands in
			// that user's schema; it is ended in the finally block.
			froqConnection = FroqConnection.getConnection(root, server, port, database, username, password, FroqConnection.CONNECTION_TYPE_ORACLE, "Froq 2", 0, 0, 0);
			java.sql.Connection dbConnection = froqConnection.connection();
			dbConnection.setReadOnly(false);
			dbConnection.setAutoCommit(false);
			Statement statement = dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			// The table must exist before the grant and the synonym refer to it. If a later step
			// throws, earlier ones are not undone here.
			statement.execute(CREATE_PLAN_TABLE_SCRIPT);
			statement.execute(CREATE_PLAN_GRANTS);
			statement.execute(CREATE_PLAN_SYNONYM);
			statement.close();
			root.registerSuccess();
			return true;
		} catch (Exception e) {
			root.registerFailure(e);
			return false;
		} finally {
			// The empty catch also absorbs the NullPointerException when getConnection itself
			// failed and froqConnection is still null.
			try { froqConnection.endConnection(); } catch (Exception e) {}
		}
	}

	/**
	 * This method detects wether the plan_table is available in the
	 * current connection.
	 *
	 * @return wether the plan_table is available.
	 */
	public boolean planTableAvailable() {
		try {
			if (root.connection() == null) return false;
			// PostgreSQL and MySQL return EXPLAIN output as rows, so they need no plan table.
			if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_POSTGRESQL) return true;
			if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_MYSQL) return true;
			java.sql.Connection dbConnection = (root.connection() != null && root.connection().connection() != null) ? root.connection().connection() : null;
			if (null == dbConnection) return false;
			Statement statement = dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			// The check is by unquoted upper-case name across all tables visible to the user, so a
			// FROQ_PLAN_TABLE in any such schema counts.
			ResultSet resultset = statement.executeQuery("SELECT TABLE_NAME FROM ALL_TABLES WHERE TABLE_NAME='FROQ_PLAN_TABLE'");
			boolean tableAvailable = resultset.next();
			resultset.close();
			statement.close();
			root.registerSuccess();
			return tableAvailable;
		} catch (Exception e) {
			System.out.println("FroqAnalyse.planTableAvailable had exception " + e);
			root.registerFailure(e);
			return false;
		}
	}

	/**
	 * Builds the execution plan of the given query for the currently connected database.
	 *
	 * @param query the query to analyse
	 *
	 * @return a Hashtable with keys "ID", "info" and "children". The info
	 * contains information about the current item. The children contain a 
	 * Vector of Hashtables containing the children in the same format.
	 */
	public Hashtable getPlanTable(String query) {
		// The query is stored and the activity state set before dispatch, even when the connection
		// type has no plan support and null is returned.
		this.query = query;
		FroqActivityController.getInstance().setState(root,FroqActivityState.ANALYZE);
		if (root().connection().connectionType() == FroqConnection.CONNECTION_TYPE_ORACLE) return getOraclePlanTable(query);
		if (root().connection().connectionType() == FroqConnection.CONNECTION_TYPE_POSTGRESQL) return getPostgreSQLPlanTable(query);
		if (root().connection().connectionType() == FroqConnection.CONNECTION_TYPE_MYSQL) return getMySQLPlanTable(query);
		return null;
	}

	public Hashtable getMySQLPlanTable(String query) {
		Statement statement=null;
		ResultSet resultset=null;
		try {
			// Every EXPLAIN row becomes a direct child of a synthetic "Analysis" node with ID 0.
			// Rows are numbered from 1 in result order, and no nesting is built.
			Hashtable analyzeRoot = new Hashtable();
			Hashtable rootInfo = new Hashtable();
			Vector rootChildren = new Vector();
			analyzeRoot.put("info",rootInfo);
			analyzeRoot.put("ID",new Integer(0));
			analyzeRoot.put("children",rootChildren);
			rootInfo.put("OPERATION","Analysis");
			statement = root.connection().connection().createStatement();
			resultset = statement.executeQuery("EXPLAIN " + query);
			int i=1;
			while (resultset.next()) {
				// Columns are read by position, so this order must match the server's EXPLAIN
				// output. The fifth column is read and not used.
				String id=resultset.getString(1);
				String select_type=resultset.getString(2);
				String table=resultset.getString(3);
				String type=resultset.getString(4);
				resultset.getString(5);
				String key=resultset.getString(6);
				String key_len=resultset.getString(7);
				String ref=resultset.getString(8);
				String rows=resultset.getString(9);
				String extra=resultset.getString(10);
				Hashtable info = new Hashtable(10);
				Hashtable item = new Hashtable(10);
				// A null id or select_type prints as "null" through concatenation, while type and
				// key are omitted when null. Example: "1 SELECT SIMPLE ON t ref(idx_a)".
				String text="" + id + " SELECT " + select_type + " ON " + table + " " + (null==type ? "":type) + (null==key?"":("("+key+")"));
				String costs="";
				// When key_len is empty, the collected text starts with a space, e.g. " rows=5".
				if (key_len!=null && key_len.trim().length()>0) costs+="key_len="+key_len; 
				if (ref!=null && ref.trim().length()>0) costs+=" ref="+ref;
				if (rows!=null && rows.trim().length()>0) costs+=" rows="+rows;
				if (extra!=null && extra.trim().length()>0) costs+=" extra="+extra;
				info.put("COST_COLLECTION",costs);
				info.put("text",text);
				info.put("OPERATION",text);
				item.put("ID",new Integer(i));
				item.put("info",info);
				item.put("depth",new Integer(1));
				item.put("children",new Vector());
				rootChildren.add(item);
				i++;
			}
			root().registerSuccess();
			return analyzeRoot;
		} catch (Exception e) {
			root().registerFailure(e);
			return null;
		} finally {
			try {
				statement.close();
			} catch (Exception e) {
			}
			try {
				resultset.close();
			} catch (Exception e) {
			}
			root().connection().endSaveExecution();
		}
	}

	public Hashtable getPostgreSQLPlanTable(String query) {
		// This is paired with endSaveExecution in the finally block, so the pair completes whether
		// EXPLAIN succeeds or throws.
		root().connection().prepareSaveExecution();
		Statement statement=null;
		ResultSet resultset=null;
		try {
			statement = root.connection().connection().createStatement();
			resultset = statement.executeQuery("EXPLAIN " + query);
			Vector items = new Vector();
			while (resultset.next()) items.add(resultset.getObject(1));
			Hashtable result=prepareNewPostgreSQLPlanTable(items);
			root().registerSuccess();
			return result;
		} catch (Exception e) {
			root().registerFailure(e);
			return null;
		} finally {
			try {
				statement.close();
			} catch (Exception e) {
			}
			try {
				resultset.close();
			} catch (Exception e) {
			}
			root().connection().endSaveExecution();
		}
	}

	/**
	 * This method actually does the Plan_table queries and contains the required explain-specific code.
	 *
	 * @return a Hashtable with keys "ID", "info" and "children". The info
	 * contains information about the current item. The children contain a 
	 * Vector of Hashtables containing the children in the same format.
	 */
	public Hashtable getOraclePlanTable(String query) {
		Statement statement = null;
		try {
			Vector results = new Vector(20);
			Connection connection = root().connection().connection();
			Savepoint s=null;
			// Without auto-commit, a savepoint is taken so the EXPLAIN PLAN insert and the later
			// DELETE can be rolled back, leaving the caller's transaction as it was.
			if (!root().connection().doAutoCommit()) {
				s = connection.setSavepoint();
			}
			boolean hasResultSet;
			// The statement id tags this run's rows in the shared plan table, so each session
			// reads and deletes only its own rows. It is built from the OS user name and the
			// current time in milliseconds.
			String myId=System.getProperty("user.name") + "-" + System.currentTimeMillis();
			// Single quotes are doubled because the id is pasted inside SQL string literals below.
			myId = myId.replaceAll("'","''");
			// STATEMENT_ID is VARCHAR2(30), so only the last 28 characters are kept, which
			// preserves the timestamp end. Example: a 20-character user name plus "-" plus 13
			// digits is 34 characters, so the first 6 are dropped.
			if (myId.length() > 28) {
				myId = myId.substring(myId.length() - 28,myId.length());
			}
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			statement.execute("EXPLAIN PLAN SET STATEMENT_ID = '"+myId+"' INTO FROQ_PLAN_TABLE FOR "+query);
			hasResultSet = statement.execute("SELECT ID, PARENT_ID, POSITION, COST, CARDINALITY, BYTES, OPTIMIZER, OBJECT_TYPE, OBJECT_NAME, OBJECT_OWNER, OPTIONS, OPERATION FROM FROQ_PLAN_TABLE WHERE STATEMENT_ID='"+myId+"'");
			if (hasResultSet) {
				ResultSet resultSet = statement.getResultSet();
				while (resultSet.next()) {
					Hashtable result = new Hashtable(20);
					// Ids stay BigDecimal so that addChildren can match PARENT_ID to ID with
					// equals; both come from the same NUMBER(38) columns.
					BigDecimal ID = resultSet.getBigDecimal("ID");
					BigDecimal PARENT_ID = resultSet.getBigDecimal("PARENT_ID");
					BigDecimal POSITION = resultSet.getBigDecimal("POSITION");
					BigDecimal COST = resultSet.getBigDecimal("COST");
					BigDecimal CARDINALITY = resultSet.getBigDecimal("CARDINALITY");
					BigDecimal BYTES = resultSet.getBigDecimal("BYTES");
					String OPTIMIZER = resultSet.getString("OPTIMIZER");
					String OBJECT_TYPE = resultSet.getString("OBJECT_TYPE");
					String OBJECT_NAME = resultSet.getString("OBJECT_NAME");
					String OBJECT_OWNER = resultSet.getString("OBJECT_OWNER");
					String OPTIONS = resultSet.getString("OPTIONS");
					String OPERATION = resultSet.getString("OPERATION");
					// Hashtable rejects null values, so SQL NULL columns are left out. A missing
					// PARENT_ID key is how prepareNewOraclePlanTable finds the root row.
					if(ID != null) {
						result.put("ID", ID);
					}
					if(PARENT_ID != null) {
						result.put("PARENT_ID", PARENT_ID);
					}
					if(POSITION != null) {
						result.put("POSITION", POSITION);
					}
					if(COST != null) {
						result.put("COST", COST);
					}
					if(CARDINALITY != null) {
						result.put("CARDINALITY", CARDINALITY);
					}
					if(BYTES != null) {
						result.put("BYTES", BYTES);
					}
					if(OPTIMIZER != null) {
						result.put("OPTIMIZER", OPTIMIZER);
					}
					if(OBJECT_TYPE != null) {
						result.put("OBJECT_TYPE", OBJECT_TYPE);
					}
					if(OBJECT_NAME != null) {
						result.put("OBJECT_NAME", OBJECT_NAME);
					}
					if(OBJECT_OWNER != null) {
						result.put("OBJECT_OWNER", OBJECT_OWNER);
					}
					if(OPTIONS != null) {
						result.put("OPTIONS", OPTIONS);
					}
					if(OPERATION != null) {
						result.put("OPERATION", OPERATION);
					}
					results.add(result);
				}
				resultSet.close();
			} else {
				// Returns null when the SELECT yields no result set.
				return null;
			}
			// Only rows carrying this run's id are removed, so other sessions' rows in the public
			// table stay.
			hasResultSet = statement.execute("DELETE FROM FROQ_PLAN_TABLE WHERE STATEMENT_ID='"+myId+"'");
			statement.close();
			// This rolls back to the savepoint taken before EXPLAIN PLAN. In auto-commit mode, the
			// DELETE above is what removes this run's rows.
			if (!root().connection().doAutoCommit()) {
				connection.rollback(s);
			}
			Hashtable planTree = prepareNewOraclePlanTable(results);
			root().registerSuccess();
			return planTree;
		} catch (Exception e) {
			System.out.println("FroqAnalyse.getOraclePlanTable caught an exception " + e);
			root().registerFailure(e);
			return null;
		} finally {
			try {
				statement.close();
			} catch (Exception e) {
			}
		}
	}

	// SQL script that creates the plan table
	private static String CREATE_PLAN_TABLE_SCRIPT="CREATE TABLE FROQ_PLAN_TABLE ("+"\n"+
			"STATEMENT_ID                    VARCHAR2(30),"+"\n"+
			"TIMESTAMP                       DATE,"+"\n"+
			"REMARKS                         VARCHAR2(80),"+"\n"+
			"OPERATION                       VARCHAR2(30),"+"\n"+
			"OPTIONS                         VARCHAR2(30),"+"\n"+
			"OBJECT_NODE                     VARCHAR2(128),"+"\n"+
			"OBJECT_OWNER                    VARCHAR2(30),"+"\n"+
			"OBJECT_NAME                     VARCHAR2(30),"+"\n"+
			"OBJECT_INSTANCE                 NUMBER(38),"+"\n"+
			"OBJECT_TYPE                     VARCHAR2(30),"+"\n"+
			"OPTIMIZER                       VARCHAR2(255),"+"\n"+
			"SEARCH_COLUMNS                  NUMBER,"+"\n"+
			"ID                              NUMBER(38),"+"\n"+
			"PARENT_ID                       NUMBER(38),"+"\n"+
			"POSITION                        NUMBER(38),"+"\n"+
			"COST                            NUMBER(38),"+"\n"+
			"CARDINALITY                     NUMBER(38),"+"\n"+
			"BYTES                           NUMBER(38),"+"\n"+
			"OTHER_TAG                       VARCHAR2(255),"+"\n"+
			"PARTITION_START                 VARCHAR2(255),"+"\n"+
			"PARTITION_STOP                  VARCHAR2(255),"+"\n"+
			"PARTITION_ID                    NUMBER(38),"+"\n"+
			"OTHER                           LONG,"+"\n"+
			"DISTRIBUTION                    VARCHAR2(30)"+"\n"+
			")"+"\n";

	/**
	 * The table is granted to PUBLIC and given a public synonym so every user can EXPLAIN into
	 * FROQ_PLAN_TABLE without a schema prefix.
	 */
	private static String CREATE_PLAN_GRANTS="GRANT SELECT, INSERT, UPDATE, DELETE ON FROQ_PLAN_TABLE TO PUBLIC"+"\n";

	private static String CREATE_PLAN_SYNONYM="CREATE PUBLIC SYNONYM FROQ_PLAN_TABLE FOR FROQ_PLAN_TABLE"+"\n";

	/**
	 * Returns the query last passed to getPlanTable.
	 *
	 * @return the query string
	 */
	public String query() {
		return query;
	} 

	private Hashtable prepareNewPostgreSQLPlanTable(Vector newItems) {
		for (int i=0; i<newItems.size(); i++) {
			Hashtable item=new Hashtable(10);
			Hashtable info=new Hashtable(10);
			String text = (String)newItems.get(i);
			// Replacing "->" with four spaces makes the arrow count as indentation. Example: "  ->
			// Seq Scan on t  (cost=0.00..1.10 rows=10 width=4)" gets depth 2+4+2 = 8, while the
			// top line gets depth 0.
			text = text.replaceAll("->","    ");
			String trimmedText = text.trim();
			int depth = text.length() - trimmedText.length();
			// Everything after the first "(" minus the final character becomes COST_COLLECTION,
			// e.g. "cost=0.00..1.10 rows=10 width=4". The text before "(" keeps its trailing
			// spaces.
			if (text.indexOf("(")>-1) {
				String costCollection = trimmedText.substring(trimmedText.indexOf("(")+1);
				costCollection=costCollection.substring(0,costCollection.length()-1);
				trimmedText = trimmedText.substring(0,trimmedText.indexOf("("));
				info.put("COST_COLLECTION",costCollection);
			}
			info.put("text",trimmedText);
			info.put("OPERATION",trimmedText);
			item.put("ID",new Integer(i+1));
			item.put("info",info);
			item.put("depth",new Integer(depth));
			item.put("children",new Vector());
			newItems.setElementAt(item,i);
		}
		// attach each item to the nearest preceding item with a smaller depth
		for (int i=newItems.size()-1; i>0; i--) {
			Hashtable item = (Hashtable)newItems.get(i);
			int depth=((Integer)item.get("depth")).intValue();
			int j=i-1;
			while (j>=0) {
				Hashtable parent=(Hashtable)newItems.get(j);
				int parentDepth=((Integer)parent.get("depth")).intValue();
				if (parentDepth<depth) {
					Vector c = (Vector)parent.get("children");
					// Walking backwards and inserting at index 0 keeps children in their original
					// top-to-bottom order.
					c.insertElementAt(item,0);
					break;
				}
				j--;
			}
		}
		// The first line is taken as the tree root, and lines with no shallower line before them
		// stay unattached. An empty list makes get(0) throw, which the caller turns into null.
		return (Hashtable)newItems.get(0);
	}

	/**
	 * This method builds the parent-child tree from the rows of the Oracle plan table,
	 * linking every row to the row whose ID equals its PARENT_ID.
	 *
	 * @param newItems a Vector containing Hashtables with the columns of the Oracle explain plan table rows.
	 *
	 * @return the tree node of the row without PARENT_ID, or null if there is none.
	 */
	private Hashtable prepareNewOraclePlanTable(Vector newItems) {
		// Each row without PARENT_ID gets a fresh tree. With several such rows the last one is
		// returned, and with no rows the result is null.
		Hashtable root=null;
		for (int i=0; i<newItems.size(); i++) {
			Hashtable item = (Hashtable)newItems.get(i);
			if (item.get("PARENT_ID")==null) {
				root = new Hashtable(3);
				root.put("ID",item.get("ID"));
				root.put("info",item);
				root.put("children",new Vector(10));
				addChildren(root,newItems);
			}
		} 
		return root;
	}

	/**
	 * Recursively attaches every row whose PARENT_ID equals this node's ID, keeping query order
	 * among siblings. Each level scans all rows, so the work grows with the square of the row
	 * count.
	 */
	private void addChildren(Hashtable item,Vector items) {
		BigDecimal ID=(BigDecimal)item.get("ID");
		Vector children=(Vector)item.get("children");
		for (int i=0; i<items.size(); i++) {
			Hashtable otherItem = (Hashtable)items.get(i);
			BigDecimal parentId = (BigDecimal)otherItem.get("PARENT_ID");
			if (null!=parentId && parentId.equals(ID)) {
				Hashtable newItem=new Hashtable(3);
				newItem.put("ID",otherItem.get("ID"));
				newItem.put("info",otherItem);
				newItem.put("children",new Vector(10));
				children.add(newItem);
				addChildren(newItem,items);
			}
		}
	}

	@Override
    public void finalize() throws Throwable {
        super.finalize();
    }
 
}
