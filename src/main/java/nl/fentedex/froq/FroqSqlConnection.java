/*
 * Runs user SQL against the root's connection and keeps the state needed to cancel it and to track
 * whether the transaction is dirty. executeQuery classifies the text by its first two words,
 * rewrites an Oracle DESCRIBE into a data-dictionary query, and executes on a helper thread while
 * the calling thread polls for cancelQuery. It then either wraps the rows in a FroqResultset set
 * on the root or marks the connection clean or dirty. Each root-based execution is bracketed by
 * prepareSaveExecution and endSaveExecution on the connection. The string helpers strip comments
 * or quoted literals and split words for that classification; singleResultQuery fetches one value.
 */
package nl.fentedex.froq;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

public class FroqSqlConnection {

    private FroqRoot root = null;
    /**
     * Non-null only while executeQuery is running it; running() and canCancelQuery() read it.
     */
    private PreparedStatement currentRunningStatement = null;
    /**
     * Cancel request and its once-only marker, written from other threads and polled by
     * executeQuery.
     */
    private volatile boolean shouldCancel = false;
    private volatile boolean canceling = false;
    /**
     * Update count of the last execution, -1 when it returned rows.
     */
    private int resultCount;
    /**
     * First two words upper-cased, as computed by determineStatement, e.g. "SELECT *".
     */
    private String statementType;

    private String delimiter = ";";
    
    public FroqSqlConnection(FroqRoot root) {
        this.root = root;
    }

    public FroqRoot root() {
        return root;
    }

    class ExecuteThread implements Runnable {
	    protected volatile Exception runningException = null;
        protected volatile boolean running = true;

    public void run()
        {
        	// Reports EXECUTING_QUERY before the execute starts on the worker thread.
        	FroqActivityController.getInstance().setState(
        		root(), FroqActivityState.EXECUTING_QUERY);
            try {
                runningException = null;
                currentRunningStatement.execute();
                runningException = null;
            }
            catch (Exception e) {
                runningException = e;
            }
            // Set last, so the poller reads runningException only after it is final.
            running = false;
        }
    }
    
    /**
     * Builds the column query for owner.name from ALL_TAB_COLUMNS, taking char_length as the
     * length for character-semantics columns and data_length otherwise. Before returning, it runs
     * SELECT null on the upper-cased owner.name, so a missing or inaccessible object throws here
     * instead of yielding an empty column list.
     */
    private String prepareDescribe(String owner, String name)
    throws Exception {
        String query = "SELECT\n" +
                "	column_name,\n" +
                "	data_type,\n" +
                "	case when char_used='C' then char_length else data_length end length,\n" +
                "	data_precision,\n" +
                "	data_scale,\n" +
                "	nullable,\n" +
                "	default_length,\n" +
                "	data_default \n" +
                "FROM\n" +
                "	ALL_TAB_COLUMNS \n" +
                "WHERE\n" +
                "	UPPER (table_name) = UPPER ('" + name + "') \n" +
                "	AND UPPER (owner) = UPPER ('" + owner + "')\n" +
                "ORDER BY\n" +
                "	COLUMN_ID";


        Statement statement = null;
        // The probe runs between prepareSaveExecution and endSaveExecution; the end call sits in
        // finally, so it happens even when the probe throws.
        root().connection().prepareSaveExecution();

        try {
            statement = root().connection().connection().createStatement();
            statement.executeQuery(("SELECT null from " + owner + "." + name).toUpperCase());
        }
        finally {
        	try {
        		statement.close();
        	}
        	catch (Exception e) {
        	    // Nog niets
        	}
            root().connection().endSaveExecution();
        }
        return query;
    }
    
    /**
     * Only DESCRIBE followed by a name, on an Oracle connection, is rewritten; any other text is
     * returned unchanged. The owner defaults to the browser's user name. Example: "describe
     * hr.employees" yields "DESCRIBE HR.EMPLOYEES", so the owner is HR and the name is EMPLOYEES.
     */
    private String rewriteQuery(String query)
    throws Exception {
        
        String tempQuery = determineStatement(query);
        if (tempQuery.toUpperCase().startsWith("DESCRIBE") &&
            tempQuery.indexOf(" ") > -1 && 
            root().connection().connectionType() == FroqConnection.CONNECTION_TYPE_ORACLE) {
            String name = tempQuery.substring(tempQuery.indexOf(" ") + 1).trim();
            String owner = root().browser().username();
            if (name.indexOf(".") > -1) {
                owner = name.substring(0, name.indexOf("."));
                name = name.substring(name.indexOf(".") + 1);
            }
            return prepareDescribe(owner, name);
        }
        return query;
    }
    
    public String delimiter() {
        return delimiter;
    }
    
    /**
     * Returns the first column of the first row, or null when there are no rows or the query
     * fails; failures are registered on the root. Uses a scroll-insensitive read-only statement
     * unless the root is limited to forward cursors.
     */
    public Object singleResultQuery(String query) {
        PreparedStatement stat = null;
        root().connection().prepareSaveExecution();
        try {
            Connection connection = root().connection().connection();
            if (root().forwardCursorsOnly()) {
                stat = connection.prepareStatement(query);
            }
            else {
                stat = connection.prepareStatement(query,
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            }
            ResultSet resultset = stat.executeQuery();

            if (!resultset.next()) {
                return null;
            }
            Object val = resultset.getObject(1);
            return val;
            
        }
        catch (Exception e) {
            root.registerFailure(e);
            return null;
        }
    	finally {
    	    try {
    	        stat.close();
    	    }
    	    catch (Exception e) {
    	        // Nog niet
    	    }
    	    stat = null;
            root().connection().endSaveExecution();
    	        
    	}
    }

    /**
     * Static variant for any connection: always scroll-insensitive, with no save-execution
     * bracketing, and failures only yield null without being registered.
     */
    public static Object singleResultQuery(Connection connection, String query) {
        PreparedStatement stat = null;
        try {
            stat = connection.prepareStatement(query, 
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            ResultSet resultset = stat.executeQuery();

            if (!resultset.next()) {
                return null;
            }
            Object val = resultset.getObject(1);
            return val;
            
        }
        catch (Exception e) {
            return null;
        }
    	finally {
    	    try {
    	        stat.close();
    	    }
    	    catch (Exception e) {
    	        // Nog niet
    	    }
    	    stat = null;
    	        
    	}
    }

    public FroqExporter exporter(int mode, int maximumRecords, String delimiter,
                                 boolean header, boolean doubleQuote,
                                 String query, Vector parameters) {
        // The export cursor is created at once from the query and parameters, and FroqExporter
        // receives it together with the formatting options.
        FroqExporter exporter = new FroqExporter(null,
                exportCursorForQuery(query, parameters),
                mode, maximumRecords, null, 
                delimiter, header, doubleQuote);
        return exporter;
    }
    
    public FroqExportCursor exportCursorForQuery(String query, Vector parameters) {
        FroqExportCursor fec = new FroqExportCursor(query, parameters, root()); 
        return fec;
    }
    
    /**
     * Returns true only when the statement produced a result set that was stored on the root. It
     * returns false for updates, DDL and failures, and when the root's last action is unsuccessful
     * after FroqResultset is built. The finally tells endSaveExecution whether a COMMIT or
     * ROLLBACK ran.
     */
    public boolean executeQuery(String query, Vector parameters) {
        root().connection().prepareSaveExecution();
        boolean didACommitOrRollback = false;
        
	    try {
		    root().browser().clearSelection();
            
            ExecuteThread executeThread = new ExecuteThread();
            Connection connection = root().connection().connection();
            
            // The unrewritten text goes to FroqResultset, so a rewritten DESCRIBE is stored with
            // the text the user typed.
            String originalQuery = query;
            
            query = rewriteQuery(query);
            if (query == null) {
                resultCount = 0;
                statementType = "GRANT";
                return false;
            }
            // In case of rewrite, re-determine the correct statement.
            statementType = determineStatement(query);
            
            if (root().forwardCursorsOnly()) {
                currentRunningStatement = connection.prepareStatement(query);
            }
            else {
                currentRunningStatement = connection.prepareStatement(query, 
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            }
            
            // In JDBC, 0 means no timeout, so a long statement runs until it ends or is cancelled.
            currentRunningStatement.setQueryTimeout(0);
            
            for (int i = 0; i < parameters.size(); i++) {
                currentRunningStatement.setObject(i+1, parameters.get(i));
            }
            
            try {
                // Fetch size and max rows are hints some drivers reject, so their failures are
                // ignored.
                currentRunningStatement.setFetchSize(10);
            }
            catch (Exception e) {
                // Nothing happens.
            }
            
            if (statementType.startsWith("SELECT")) {
                try {
                    // Caps SELECT results at the root's row count plus 500; e.g. a setting of 1000
                    // allows 1500 rows.
                    currentRunningStatement.setMaxRows(root().numberOfResultSetRows() + 500);
                }
                catch (Exception e) {
                    // Nothing happens.
                }
            }
            // Reset right before the thread starts, so a cancel left over from an earlier query
            // does not stop this one.
            shouldCancel = false;
            canceling = false;
            new Thread(executeThread).start(); 

            // Polls every 10 ms; the first poll that sees shouldCancel sets canceling, reports
            // CANCEL_EXECUTING_QUERY and calls cancel() once.
            while (executeThread.running) {
                if (shouldCancel &&
                    !canceling) {
                    canceling = true;
		         	FroqActivityController.getInstance().setState(
		                root(), FroqActivityState.CANCEL_EXECUTING_QUERY);
                    currentRunningStatement.cancel();
                }
                Thread.sleep(10);
            }
			if (executeThread.runningException != null) {
				// The statement is closed and cleared before rethrowing, so the outer catch has
				// nothing left to close.
				try { currentRunningStatement.close(); } catch (Exception ce) {}
				currentRunningStatement = null;
				throw executeThread.runningException;
			}
            // if all went well.
			
            resultCount = currentRunningStatement.getUpdateCount();
            ResultSet resultSet = (resultCount == -1) ? currentRunningStatement.getResultSet() : null;

            boolean hasResultSet = (resultCount == -1 && resultSet != null);
            
            if (!hasResultSet) {

                // It was not a result.
                currentRunningStatement.close();
                // When the connection can judge dirtiness itself it does so; otherwise the
                // statement type picks clean or dirty.
                if (root.connection().canCheckForDirtyTransaction()) {
                    root.connection().setDirtyBasedOnConnection();
                }                    
                else if (!statementType.startsWith("CREATE") && 
                    !statementType.startsWith("DROP") &&
                    !statementType.startsWith("GRANT") &&
                    !statementType.startsWith("REVOKE") &&
                    !statementType.startsWith("ALTER") &&
                    !statementType.startsWith("ANALYZE") &&
                    !statementType.startsWith("COMMENT") &&
                    !statementType.startsWith("TRUNCATE") &&
                    !statementType.startsWith("FLASHBACK") &&
                    !statementType.startsWith("PURGE")) {

                    // COMMIT or ROLLBACK makes the transaction clean and is reported to
                    // endSaveExecution. SELECT, or any statement when transactions are
                    // unsupported, leaves the state alone; other statements mark it dirty.
                    if (statementType.startsWith("COMMIT") ||
                        statementType.startsWith("ROLLBACK")) {
                        root.connection().setClean();
                        didACommitOrRollback = true;
                    }
                    else if (statementType.startsWith("SELECT") ||
                        !root().connection().supportsTransactions()) {   
                        // No issues
                    }
                    else {
                        root.connection().setDirty();
                    }
                }
                else {
                   // For the listed definition and privilege statements, the state becomes clean
                   // when the connection treats DDL as committing, else dirty if transactions are
                   // supported.
                   if (root().connection().dataDefinitionCausesTransactionCommit()) {
                       root.connection().setClean();
                   }
                   else if (root().connection().supportsTransactions()) {
                       root.connection().setDirty();
                   }
                }
                currentRunningStatement = null;
                // This means it wasn't a result.
            }
            else {
               // The statement and result set are handed to FroqResultset still open; this method
               // clears its reference instead of closing them.
               FroqResultset resultset = new FroqResultset(this,
                   currentRunningStatement,
                   resultSet,
                   originalQuery,
                   parameters);
               
               currentRunningStatement = null;
               
		       if (!root.lastActionSuccessful()) {
		           // If the resultset failed, return false;
		           return false;
		       }
		       root.setResultset(resultset);
            }
            root.registerSuccess();
            return hasResultSet;
        }
        catch (Exception e) {
        	try {
        	    // currentRunningStatement may already be null here, so this close is best-effort.
        	    currentRunningStatement.close();
        	}
        	catch (Exception ie) {
        	    // Nothing
        	}
            root.registerFailure(e);
            return false;
        }
    	finally {
    	    // Cleared on every path, so running() reports false once executeQuery returns.
    	    currentRunningStatement = null;
        root().connection().endSaveExecution(didACommitOrRollback);
        }
    }

    public String stripComments(String query) {
        // Removes block comments first, then line comments; an unterminated block comment cuts off
        // the rest of the text. Markers inside quoted strings are treated like any other text.
        while (query.indexOf("/*") > -1) {
            int i = query.indexOf("/*");
            int e = query.indexOf("*/", i + 2);
            if (e == -1) {
                query = query.substring(0, i);
                continue;
            }
            query = query.substring(0, i) + query.substring(e + 2);
        }

        while (query.indexOf("--") > -1) {
            int i = query.indexOf("--");
            int e = query.indexOf("\n", i);
            if (e == -1) {
                query = query.substring(0, i);
                continue;
            }
            // A line comment is removed together with its newline, so "a -- x", a newline and "b"
            // become "a b".
            query = query.substring(0, i) + query.substring(e + 1);
        }

        return query;
    }
    // end stripComments

    public String stripLiterals(String query) {
        // strip string definitions
        while (query.indexOf("\"") > -1) {
            // Removes each double-quoted span with its quotes, then each single-quoted span; an
            // unmatched quote cuts off the rest. Example: x = 'a' AND "B" = 1 becomes x =  AND  =
            // 1.
            int i = query.indexOf("\"");
            int e = query.indexOf("\"", i + 1);
            if (e == -1) {
                query = query.substring(0, i);
                continue;
            }
            query = query.substring(0, i) + query.substring(e + 1);
        }

        // strip string definitions
        while (query.indexOf("'") > -1) {
            int i = query.indexOf("'");
            int e = query.indexOf("'", i + 1);
            if (e == -1) {
                query = query.substring(0, i);
                continue;
            }
            query = query.substring(0, i) + query.substring(e + 1);
        }

        return query;
    }
    // end stripLiterals

    public String firstWord(String query) {

        int firstBreak;
        String firstWord;

        // Blank text has no word; otherwise text that starts with whitespace gives an empty word,
        // so callers trim first.
        if (query.trim().length() == 0) {
            return "";
        }

        // the first word ends at the earliest space, newline or tab.
        int spaceIndex = query.indexOf(' ');
        int newLineIndex = query.indexOf('\n');
        int tabIndex = query.indexOf('\t');
        // Combines indexes where -1 means absent: min when both exist, otherwise max picks
        // whichever exists, or -1. Example: "SELECT", a tab, then "x" has no space or newline, so
        // the break is the tab at 6 and the word is SELECT.
        int spaceOrNewLine = (spaceIndex > -1 && newLineIndex > -1) 
                                ? Math.min(spaceIndex,
                                           newLineIndex)
                                : Math.max(spaceIndex,
                                           newLineIndex);
        firstBreak = (tabIndex > -1 && spaceOrNewLine > -1) 
                        ? Math.min(tabIndex, spaceOrNewLine)
                        : Math.max(tabIndex, spaceOrNewLine);
        // No separator means the whole text is one word.
        if (firstBreak == -1) {
            return query;
        }
        firstWord = query.substring(0, firstBreak);
        return firstWord;
    }
    // end firstWord

    public String determineStatement(String query) {
        query = query.trim();
        query = stripComments(query).trim();


        String firstWord = firstWord(query);
        query = query.substring(firstWord.length()).trim();
        String secondWord = firstWord(query);
        return (firstWord + " " + secondWord).toUpperCase();
    }

    /**
     * True when anything besides comments and whitespace remains.
     */
    public boolean executable(String query) {
        query = query.trim();
        query = stripComments(query).trim();

        return query.length() > 0;
    }

    public boolean canCancelQuery() {
        // True while a statement runs and no cancel has been requested yet.
        return (currentRunningStatement != null && !shouldCancel);
    }

    public boolean running() {
        return currentRunningStatement != null;
    }
    
    public void cancelQuery() {
        // Only sets the flag; executeQuery's polling loop issues the actual cancel on its next
        // poll.
        shouldCancel = true;
    }
    
    public int resultCount() {
        return resultCount;
    }
    
    public String statementType() {
        return statementType;
    }

    public String identifierQuoteString() {
        // Null when there is no root or no connection.
        return ((root == null) || (root.connection() == null)) ?
            null : root.connection().identifierQuoteString();
    }
}
// end class FroqSqlConnection
