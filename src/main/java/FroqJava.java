/*
 * Runs a command-line demo: given a -oledebug or -biffdebug flag plus a file path, it only runs
 * that debugger on the file and exits. Otherwise it writes a two-column spreadsheet through
 * ExcelWriter. In a separate try it then opens a database connection with FroqRoot, selects a
 * table through the root's browser, and prints the result set before and after removing rows and
 * preloading. Paths, connection fields, schema and table come from froq.* system properties, each
 * with a built-in default.
 */
import java.util.Vector;

import nl.fentedex.froq.FroqBrowser;
import nl.fentedex.froq.FroqResultset;
import nl.fentedex.froq.FroqRoot;
import nl.fentedex.froq.FroqSort;
import nl.fentedex.ole2.Ole2Debug;
import nl.fentedex.ole2.excel.BiffDebug;
import nl.fentedex.ole2.excel.ExcelWriter;

public class FroqJava {
    
    public static void main(String[] args) {
        
        // Any failure while exporting is printed to standard output, and main still goes on to the
        // database part below.
        try {
            // A debug mode needs both a flag and a path; with fewer than two arguments or an
            // unknown flag, main falls through to the spreadsheet demo.
            if (args.length > 1) {
                String fileName = args[1];
                
                if (args[0].equals("-oledebug")) {
                    System.out.println("Running oledebug");
                    Ole2Debug debug = new Ole2Debug(fileName);
                    debug.debug();
                    return;
                }
                
                if (args[0].equals("-biffdebug")) {
                    System.out.println("Running biffdebug");
                    BiffDebug debug = new BiffDebug(fileName);
                    debug.debug();
                    return;
                }
            }
            
            // The column count, types and widths are all set before the header row is started, and
            // every row is opened with a start call and closed with endRow.
            ExcelWriter ew = new ExcelWriter(System.getProperty("froq.xls", "/Users/demo/Desktop/test.xls"), "blad 1");
            ew.init();
            ew.setColumnCount(2);
            ew.setColumnTypeForColumn(0, "N");
            ew.setColumnTypeForColumn(1, "S");
            
            ew.setColumnWidthForColumn(0, 20);
            ew.setColumnWidthForColumn(1, 20);
            ew.startHeaderRow();
            ew.setColumnValue(0, "Nummer");
            ew.setColumnValue(1, "Naam");
            ew.endRow();
            for (int i = 0; i < 500; ++i) {
                ew.startRow();
                // The number column is passed as a string, so the rows hold "1" through "500".
                ew.setColumnValue(0, "" + (i + 1));
                ew.setColumnValue(1, "Jan Jansen");
                ew.endRow();
            }
            // Called once, after the loop has written all 500 data rows.
            ew.close();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        
        
        // Runs independently of the export, so a failed spreadsheet write does not stop the
        // connection test.
        try {
            FroqRoot root = new FroqRoot();

            // The second argument is a date pattern with day first and tenths of a second, such as
            // 05-03-2020 14:07:09.3.
            root.initRoot(System.getProperty("froq.caches", "/Users/demo/Library/Containers/com.example.froq/Data/Library/Application Support"), "dd-MM-yyyy HH:mm:ss.S", 1, 1, 1, 1000000, 1);

            /*
             Connect
             */
            root.startNewConnection(System.getProperty("froq.server", "db.example"), System.getProperty("froq.port", "1521"),
                    System.getProperty("froq.database", "XE"), System.getProperty("froq.user", "demo_user"),
                    System.getProperty("froq.password", "PASSWORD"), System.getProperty("froq.type", "Oracle"), "JavaTest", 30, 0);

            /*
             Now we have a connection, select a table
             */
            FroqBrowser browser = root.browser();

            browser.selectElement(System.getProperty("froq.schema", "DEMO_USER"), "TABLE", System.getProperty("froq.table", "TEST_TABLE"));

            /*
             Apply a new sort; the FroqSort created here is not added to the vector,
             so the sort is empty
             */

            Vector newSort = new Vector();
            new FroqSort("ID", "DESC");
            // The sort is replaced with the vector built above.
            browser.updateSort(newSort);

            FroqResultset resultset = root.resultset();
            // The result set is printed before any change, after the three removals at index 4,
            // and after preload, so the three dumps can be compared.
            resultset.debug();

            resultset.removeRow(4);
            resultset.removeRow(4);
            resultset.removeRow(4);

            resultset.debug();
            resultset.preload();
            resultset.debug();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
