package nl.fentedex.froq;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Inserts rows through one prepared statement: prepareImport, then addRow per row, then
 * closeImport. Committing is left to the caller.
 */
public class FroqImporter
{
	private FroqRoot root;

	private PreparedStatement import_statement;
	private Vector<Hashtable> import_columns;

	public FroqImporter(FroqRoot r)
	{
		root = r;
	}

	public FroqRoot root()
	{
		return root;
	}

	/**

		Returns true if the selected schema of the database into which the import will be done has sequences.

	*/

	public boolean supportsSequences()
	{
		Vector sequences;

		sequences = sequences();

		if (sequences.size() > 0)
			return true;
		return false;
	}

	/**

		Returns the names of the sequences available in the selected schema.

	*/

	public Vector sequences()
	{
		Vector sequences;
		String schema;

		// Sequences are looked up in the browser's selected schema only.
		schema = root().browser().selectedSchema();

		FroqCatalogSchema catalog_schema;
		catalog_schema = new FroqCatalogSchema(null, null, schema, root());

		sequences = root.connectionMetaData().sequencesForSchemaTableColumn(catalog_schema, null, null);

		Vector sequenceNames;
		sequenceNames = new Vector();

		for (int i = 0; i < sequences.size(); i++)
		{
			Hashtable sequence;
			String s;

			sequence = (Hashtable)sequences.get(i);
			s = (String)sequence.get("name");
			sequenceNames.add(s);
		}

		return sequenceNames;
	}

	/**

		Returns a string containing the qualified representation for the given table in the
		given schema.

	*/

	public String qualifiedTableNameFor(String schema, String table)
	{
		return root().browser().qualifiedTableNameOfElement("TABLE", schema, table);
	}

	/**

		Returns the name of a column enclosed in the identifier quote string of the connection.

	*/

	public String qualifiedColumnName(String columnName)
	{
		/* identifier quote string for this connection */

		String quote;
		// The name is wrapped as is, e.g. with a double-quote string, id becomes "id".
		quote = root.connection().identifierQuoteString();

		return quote + columnName + quote;
	}

	/**

		Uses the connection and root to make sure the value's format
		is valid for the given type to insert into.

	*/

	public String safeColumnValue(String value, String typeName)
	{
		// Empty strings become SQL null, and so does any value that safeValue rejects.
		if ((value == null) || (value.length() == 0))
			return "null";


		try
		{
			return FroqResultset.safeValue(value, typeName, root().connection().connectionType(), root());
		}

		catch (Exception e)
		{
			// value cannot be insterted => must be null

			return "null";
		}
	}

	/**

		Prepares an import of values into a connected database table. Columns with a sequence name
		get their value from that sequence.

	*/

	public boolean prepareImport(String schemaName, String tableName, Vector<Hashtable> columns)
	{
		FroqActivityController.getInstance().setState(root, FroqActivityState.IMPORT_PREPARE);

		/* debug */
		System.out.println("columns\n" + columns);

		/* generate insert statement */

		String query;
		// Each column map uses the keys name, sequenceName, type (an Integer) and typeName.
		query = "insert into " + qualifiedTableNameFor(schemaName, tableName) + " (";
		for (int i = 0; i < columns.size(); i++)
		{
			Hashtable column_info = columns.get(i);
			String name = (String)column_info.get("name");

			if (i > 0)
				query += ", ";
			query += qualifiedColumnName(name);
		}

		query += ") values (";

		// A column with a sequence name takes schema.sequence.nextval and gets no parameter. Every
		// other column gets a "?" in column order.
		for (int i = 0; i < columns.size(); i++)
		{
			Hashtable column_info = columns.get(i);
			String sequenceName = (String)column_info.get("sequenceName");

			if (i > 0)
				query += ", ";

			if ((sequenceName != null))
				query += qualifiedTableNameFor(schemaName, sequenceName) + ".nextval";
			else
				query += "?";
		}

		query += ")";

		/* prepare statement */

		try
		{
			import_statement = root().connection().connection().prepareStatement(query);
			import_columns = columns;

			root.registerSuccess();
		}

		catch (SQLException e)
		{
			import_statement = null;
			import_columns = null;

			root.registerFailure(e);
			return false;
		}

		/* debug */
		System.out.println("prepared statement\n" + query);

		return true;
	}

	public boolean addRow(Hashtable values)
	{
		FroqActivityController.getInstance().setState(root, FroqActivityState.IMPORT_DATA);

		// Only columns without a sequence consume a parameter. The index therefore falls behind i
		// after each sequence column and must follow the placeholder order built in prepareImport.
		int parameterIndex = 1;

		// Paired with endSaveExecution in the finally block, which runs on failure too.
		root().connection().prepareSaveExecution();
		try
		{
			for (int i = 0; i < import_columns.size(); i++)
			{
				Hashtable column_info = import_columns.get(i);
				String name = (String)column_info.get("name");
				String sequenceName = (String)column_info.get("sequenceName");
				Connection conn = root().connection().connection();
				int type = ((Integer)column_info.get("type")).intValue();
				String typeName = (String)column_info.get("typeName");

				if (sequenceName != null)
					continue;

				String value = (String)values.get(name);
				FroqSqlUtils.prepareColumnValueForType(conn, import_statement, parameterIndex, type, typeName, value, root());

				parameterIndex++;
			}

			/* execute statement for row */

			import_statement.executeUpdate();

			// On transactional connections the connection is marked dirty so the insert can be
			// committed later.
			if (root().connection().supportsTransactions())
				root().connection().setDirty();

			root.registerSuccess();
		}

		catch (Exception e)
		{
			root.registerFailure(e);
			return false;
		}

		finally
		{
			root().connection().endSaveExecution();
		}

		return true;
	}

	/**

		Stops importing. Connection / transaction can be commited once done. This is not done automatically
		(per import).


	*/

	public boolean closeImport()
	{
		FroqActivityController.getInstance().setState(root, FroqActivityState.IMPORT_FINISHING);

		try
		{
			import_statement.close();
			root.registerSuccess();
		}

		catch (Exception e)
		{
			root.registerFailure(e);
			return false;
		}

		finally
		{
			import_statement = null;
			import_columns= null;
		}

		return true;
	}

}
