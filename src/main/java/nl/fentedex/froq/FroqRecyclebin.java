/*
 * Loads the connected user's recycle bin, newest drop first, into a vector of hashtables keyed by
 * column name. Each update replaces the contents, so an unsupported connection or a failed query
 * leaves it empty. isFilled then reports false.
 */
package nl.fentedex.froq;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Oracle recycle bin of the connected user (USER_RECYCLEBIN); empty where the connection has none.
 */
public class FroqRecyclebin
{
	private FroqRoot root = null;
	private Vector contents = new Vector();

	public FroqRecyclebin(FroqRoot aRoot)
	{
		root = aRoot;
	}

	public void update()
	{
		// Cleared before the support check, so isFilled never reports rows left from an earlier
		// call.
		contents = new Vector();
		if (!root.supportsRecycleBin())
			return;
		FroqActivityController.getInstance().setState(root, FroqActivityState.CHECK_RECYCLEBIN);
		root.connection().prepareSaveExecution();
		PreparedStatement statement = null;
		try
		{
			statement = root.connection().connection().prepareStatement("select object_name, original_name, type, droptime from user_recyclebin order by droptime desc");
			ResultSet resultset = statement.executeQuery();
			while (resultset.next())
			{
				Hashtable element = new Hashtable();
				for (int i = 1; i <= 4; i++)
				{
					// Null columns are left out, because Hashtable.put throws NullPointerException
					// on a null value.
					if (resultset.getString(i) != null)
						element.put(resultset.getMetaData().getColumnName(i), resultset.getString(i));
				}
				contents.add(element);
			}
			root.registerSuccess();
		}
		catch (Exception e)
		{
			root.registerFailure(e);
		}
		finally
		{
			// If prepareStatement threw, statement is still null and the resulting exception is
			// ignored here.
			try { statement.close(); } catch (Exception e) {}
			// Runs in finally so that it always pairs with prepareSaveExecution, even on failure.
			root.connection().endSaveExecution();
		}
	}

	public boolean isFilled()
	{
		return contents.size() > 0;
	}
}
