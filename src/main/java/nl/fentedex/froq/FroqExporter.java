/*
 * Streams the records of an export cursor out as delimited text, an Excel worksheet or SQL insert
 * statements, writing either to a file named before initialization or to an in-memory buffer. A
 * caller builds the exporter and may adjust delimiter, header, quoting, row limit, mode, file
 * name, enabled columns, titles and order. It then calls initialize, calls exportNext until it
 * returns false, and finally calls finish. The column list, enabled set and title table are shared
 * by these steps: initialize trims the list to enabled names, and exportNext reads titles and
 * values in list order. initialize, finish and the Excel and SQL paths of exportNext register
 * errors on the cursor's root instead of throwing.
 */
package nl.fentedex.froq;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import nl.fentedex.ole2.excel.ExcelWriter;

public class FroqExporter
{
	/**
	 * Values for mode: Custom writes delimited text, Excel writes rows through ExcelWriter, and
	 * Sql writes one insert statement per record.
	 */
	public final static int ExporterModeCustom = 0;
	public final static int ExporterModeExcel = 1;
	public final static int ExporterModeSql = 2;

	FroqResultset resultset;

	FroqExportCursor cursor;

	int exportCount;
	int mode;
	int maximumRecords;

	Vector columns;
	String delimiter;
	boolean header;
	boolean doubleQuote;

	/**
	 * Holds the last value passed to setRequery; the cursor can be told true even when this is
	 * false (see setRequery).
	 */
	boolean requery = false;
	/**
	 * Created by initialize only when no file name is set; printStream is created only for a file
	 * in a non-Excel mode, and excelStream only for a file in Excel mode.
	 */
	StringBuffer exportResult = null;

	PrintStream printStream = null;
	ExcelWriter excelStream = null;

	/**
	 * Set by the first record exportNext receives, so the header and the Excel column setup happen
	 * once, and only if at least one record exists.
	 */
	boolean didHeader = false;

	String filename = null;

	/**
	 * The insert prefix is built from the first SQL-mode record and reused for every later record.
	 */
	String sqlCache = null;

	/**
	 * This is the ordered list that gets written. The set and table below start out holding every
	 * name the cursor reported, each titled with itself.
	 */
	Vector columnNamesToExport;
	HashSet enabledColumnNames = new HashSet();
	Hashtable columnTitles = new Hashtable();

	public FroqExporter(FroqResultset results, FroqExportCursor export_cursor, int export_mode, int max_records, Vector export_columns, String delim, boolean head, boolean do_double_quote)
	{
		resultset = results;
		cursor = export_cursor;
		mode = export_mode;
		maximumRecords = max_records;
		columns = export_columns;
		delimiter = delim;
		header = head;
		doubleQuote = do_double_quote;

		requery = false;
		exportCount = 0;

		// When the cursor has no resultset of its own, the second call forces requery to true, so
		// the field also ends up true in that case.
		setRequery(requery);

		if (!reQueryOptional())
			setRequery(true);

		columnNamesToExport = cursor.columnNames();

		if (columnNamesToExport != null)
		{
			for (int i = 0; i < columnNamesToExport.size(); i++)
				enabledColumnNames.add(columnNamesToExport.get(i));
			for (int i = 0; i < columnNamesToExport.size(); i++)
				columnTitles.put(columnNamesToExport.get(i), columnNamesToExport.get(i));
		}

		// The root holds this exporter until finish releases it, so each constructed exporter must
		// be finished.
		cursor.root().retainObject(this);
	}

	public void setDelimiter(String dlm)
	{
		delimiter = dlm;
	}

	public void setHeader(boolean hdr)
	{
		header = hdr;
	}

	public void setDoubleQuote(boolean dbl)
	{
		doubleQuote = dbl;
	}

	public void setMaxRows(int maxi)
	{
		maximumRecords = maxi;
	}

	public int exportCount()
	{
		return exportCount;
	}

	public boolean shouldPreload()
	{
		return cursor.needsPreload();
	}

	public void initialize()
	{
		try
		{
			// If begin fails, the method returns with the error already on the root and no output
			// target created.
			cursor.begin();
			if (!cursor.root().lastActionSuccessful())
				return;

			if (columnNamesToExport == null)
				columnNamesToExport = cursor.columnNames();
			else
			{
				// Walks backwards so that removing an element does not shift the indexes still to
				// be checked. For example, in [a, b, c] with b disabled, index 1 is removed and
				// index 0 is visited next, unaffected.
				for (int i = columnNamesToExport.size()-1; i >= 0; i--)
				{
					String s;
					s = (String)columnNamesToExport.get(i);
					if (enabledColumnNames.contains(s) == false)
						columnNamesToExport.remove(i);
				}
			}

			if (filename != null)
			{
				// The file name must be set before this call. Excel mode opens a worksheet; other
				// modes open UTF-8 text with autoflush on.
				if (mode == ExporterModeExcel)
				{
					excelStream = new ExcelWriter(filename, "Worksheet 1");
					excelStream.init();
				}
				else
					printStream = new PrintStream(new FileOutputStream(filename), true, "UTF-8");
			}

			else
			{
				// With no file, all output collects here for exportResult to return.
				exportResult = new StringBuffer(2000);
			}

			cursor.root().registerSuccess();
		}

		catch(Exception e)
		{
			cursor.root().registerFailure(e);
		}
	}

	/**
	 * Falls back to the identifier itself when no title is stored.
	 */
	public String titleOfColumn(String identifier)
	{
		String prop = (String)columnTitles.get(identifier);

		if (prop != null)
			return prop;

		return identifier;
	}

	public void setTitleForColumn(String identifier, String title)
	{
		columnTitles.put(identifier, title);
	}

	/**
	 * Reads one record and writes it in the current mode. It returns false when the cursor is
	 * exhausted, the row limit is hit or a failure was registered. The limit test is an equality
	 * check after the increment, so a maximumRecords of zero or less is never reached and
	 * everything is exported.
	 */
	public boolean exportNext()
	{
		Hashtable record = cursor.next();

		if (record == null)
			return false;

		StringBuffer line = new StringBuffer(100);

		// print header
		if (!didHeader && mode != ExporterModeSql)
		{
			didHeader = true;

			// In custom mode the header text goes at the start of the same line buffer as the
			// first record, so both are written together.
			if ((mode == ExporterModeCustom) && (header))
			{
				for (int i = 0; i < columnNamesToExport.size(); i++)
				{
					if (i > 0)
						line.append(delimiter);

					String name = titleOfColumn((String)columnNamesToExport.get(i));

					if (doubleQuote)
						line.append("\"");

					if (name != null)
						line.append("" + name);

					if (doubleQuote)
						line.append("\"");
				}

				line.append("\n");
			}

			if (mode == ExporterModeExcel)
			{
				try
				{
					excelStream.setColumnCount(columnNamesToExport.size());

					Hashtable column_types = cursor.columnTypes();

					for (int i = 0; i < columnNamesToExport.size(); i++)
					{
						excelStream.setColumnTypeForColumn(i, (String)column_types.get(columnNamesToExport.get(i)));

						String name = titleOfColumn((String)columnNamesToExport.get(i));
						// The width is the title length plus four; for example, a title of Name
						// gives 8.
						excelStream.setColumnWidthForColumn(i, name.length()+4);
					}

					if (header)
					{
						excelStream.startHeaderRow();

						for (int i = 0; i < columnNamesToExport.size(); i++)
						{

							String name = titleOfColumn((String)columnNamesToExport.get(i));

							if (name != null)
								excelStream.setColumnValue(i, name);
						}

						excelStream.endRow();
					}

				}

				catch (Exception e)
				{
					cursor.root().registerFailure(e);
					return false;
				}
			}
		}

		if (mode == ExporterModeSql)
		{
			if (sqlCache == null)
			{
				// Both the table name and the column names are passed through safeIdentifier with
				// the connection's quote string. This builds a prefix such as insert into T(a, b)
				// values .
				String quote = cursor.root().connection().identifierQuoteString();
				String table_name = cursor.tableName();
				table_name = FroqResultset.safeIdentifier(table_name, quote);

				sqlCache = "insert into " + table_name + "(";

				for (int i = 0; i < columnNamesToExport.size(); i++)
				{
					if (i > 0)
						sqlCache += ", ";
					sqlCache += FroqResultset.safeIdentifier((String)columnNamesToExport.get(i), quote);
				}

				sqlCache += ") values ";
			}

			try
			{
				line.append(sqlCache);
				line.append("(");

				Hashtable column_types = cursor.columnTypes();
				int type = cursor.root().connection().connectionType();

				for (int i = 0; i < columnNamesToExport.size(); i++)
				{
					if (i > 0)
						line.append(", ");

					String colname = (String)columnNamesToExport.get(i);

					Object value = record.get(colname);

					// Character wrappers are written as their string form, and binary wrappers
					// become SQL null.
					if (value instanceof CharacterWrapper)
						value = ((CharacterWrapper)value).stringValue();
					if (value instanceof BinaryWrapper)
						value = null;

					if (value == null)
						line.append("null");

					else
					{
						String ctype = (String)column_types.get(colname);
						value = FroqResultset.safeValue((String)value, ctype, type, cursor.root());
						line.append(value);
					}
				}

				// Each statement ends with a semicolon and a blank line, for example insert into
				// T(a, b) values (1, null);
				line.append(");\n\n");

				if (printStream != null)
					printStream.print(line.toString());

				if (exportResult != null)
					exportResult.append(line.toString());

				exportCount++;
				cursor.root().registerSuccess();

				if (exportCount == maximumRecords)
					return false;
			}

			catch (Exception e)
			{
				cursor.root().registerFailure(e);
				return false;
			}

			return true;
		}

		if (mode == ExporterModeExcel)
		{
			try
			{
				excelStream.startRow();

				for (int i = 0; i < columnNamesToExport.size(); i++)
				{
					Object value = record.get(columnNamesToExport.get(i));

					if (value instanceof CharacterWrapper)
						value = ((CharacterWrapper)value).stringValue();
					if (value instanceof BinaryWrapper)
						value = null;

					if (value != null)
						excelStream.setColumnValue(i, value);
				}

				excelStream.endRow();
			}

			catch (Exception e)
			{
				cursor.root().registerFailure(e);
				return false;
			}

			exportCount++;

			// Stops at maximumRecords, or when data rows plus the header row reach 65500. With a
			// header, that is after 65499 data rows.
			if ((exportCount == maximumRecords) || ((exportCount + (header ? 1 : 0)) == 65500))
				return false;
			else
				return true;
		}

		for (int k = 0; k < columnNamesToExport.size(); k++)
		{
			if (k > 0)
				line.append(delimiter);

			Object value = record.get(columnNamesToExport.get(k));

			if (doubleQuote)
				line.append("\"");

			if (value instanceof CharacterWrapper)
				value = ((CharacterWrapper)value).stringValue();
			if (value instanceof BinaryWrapper)
				value = null;

			if (value != null)
				line.append(doubleQuote ? ("" + value).replace("\"", "\"\"") : "" + value);

			if (doubleQuote)
				line.append("\"");
		}

		line.append("\n");

		if (printStream != null)
			printStream.print(line.toString());

		if (exportResult != null)
			exportResult.append(line.toString());

		exportCount++;
		if (exportCount == maximumRecords)
			return false;
		return true;
	}

	public Vector columnNames()
	{
		return columnNamesToExport;
	}

	public boolean reQueryOptional()
	{
		return cursor.hasFroqResultset();
	}

	public boolean requery()
	{
		return requery;
	}

	/**
	 * The field keeps the requested value. When the cursor has no resultset, only the local
	 * argument is overridden, so the cursor is told to requery anyway.
	 */
	public void setRequery(boolean re_query)
	{
		requery = re_query;

		if (!reQueryOptional())
			re_query = true;

		cursor.setRequerySource(re_query);
	}

	public boolean hasTableSource()
	{
		return cursor.hasTableSource();
	}

	private boolean columnListAvailable()
	{
		return cursor.columnListAvailable();
	}

	/**
	 * Closes the cursor first and, even if that throws, the file streams. Any error is printed and
	 * registered, and the root always drops its hold on this exporter.
	 */
	public void finish()
	{
		try
		{
			try
			{
				cursor.close();
			}
			finally
			{
				if (printStream != null)
					printStream.close();
				if (excelStream != null)
					excelStream.close();
			}
		}

		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
			cursor.root().registerFailure(ex);
		}

		finally
		{
			cursor.root().releaseRetainedObject(this);
		}
	}

	public boolean columnNameEnabled(String name)
	{
		return enabledColumnNames.contains(name);
	}

	public void setColumnNameEnabled(String name, boolean status)
	{
		if (status == false)
			enabledColumnNames.remove(name);
		else
			enabledColumnNames.add(name);
	}

	/**
	 * Removing at from shifts later elements down by one, hence the decrement. For example, from 1
	 * to 4 on [a, b, c, d, e] gives [a, c, d, b, e], so b lands just before the element that was
	 * at index 4.
	 */
	public void moveColumnFromTo(int from, int to)
	{
		if (to > from)
			to--;

		String col = (String)columnNamesToExport.elementAt(from);
		columnNamesToExport.remove(from);
		columnNamesToExport.insertElementAt(col, to);
	}

	public void setFilename(String value)
	{
		filename = value;
	}

	public String filename()
	{
		return filename;
	}

	/**
	 * Returns the buffered text; the buffer exists only after initialize has run without a file
	 * name.
	 */
	public String exportResult()
	{
		return exportResult.toString();
	}

	public void setMode(int value)
	{
		mode = value;
	}
}
