/*
 * Represents one table of a schema: its cached column info and a map from each column name to the
 * exported keys reported for that column. buildUp turns the schema's list of table names into one
 * tree per table, reusing this instance for its own table. While it runs, it publishes its
 * progress as a fraction that can be polled. endServices stops that loop and ends the connection.
 * Trees created by buildUp keep the tree that built them as their data root, while the two entry
 * constructors make themselves the root.
 */
package nl.fentedex.froq;

import java.sql.DatabaseMetaData;
import java.util.Hashtable;
import java.util.Vector;

public class FroqDataTree
{
	//DATA
	private FroqBrowseState browseState;
	private FroqRoot root;
	private Vector columnInfo = new Vector();
	private Hashtable referenceInfo = new Hashtable();
	private FroqDataTree dataRoot = null;
	private float buildUpProgress = 0f;
	private boolean cancelBuildUp = false;
	/**
	 * Holds table-name Strings from findAllElements until buildUp replaces each in place with a
	 * tree; findElementWithName casts entries to trees, so it expects a finished build.
	 */
	private Vector allElements = new Vector();

	public void buildUp() throws Exception
	{
		try
		{
			// A non-empty list means a build already ran, so a second call neither rebuilds nor
			// resumes one that was cancelled.
			if(allElements.size()>0) return;

			allElements = findAllElements();
			buildUpProgress = 0;
			// One DatabaseMetaData is fetched here and handed to every child instead of each child
			// fetching its own.
			DatabaseMetaData dmd = root.connection().connection().getMetaData();
			for(int i=0;i<allElements.size(); i++)
			{
				String name = (String)allElements.get(i);
				FroqBrowseState element = new FroqBrowseState(browseState.schema(),"TABLE","table",name);
				FroqDataTree treeElement = new FroqDataTree(root,element,this, dmd);
				// The schema list also holds this table, so this instance takes its slot in place
				// of the copy just built.
				if(treeElement.browseState.name().equals(browseState.name()))
					treeElement = this;
				allElements.setElementAt(treeElement, i);

				// With 4 tables, progress reads 0.25, 0.5, 0.75 and 1.0 after each element in
				// turn.
				buildUpProgress = (float)(i+1)/(float)allElements.size();
				// Checked after each element; on cancel the rest of the list stays as names.
				if(cancelBuildUp) return;
			}
		}
		catch(Exception e) { e.printStackTrace(System.out); allElements = new Vector(); throw e; }
	}

	public String schema()
	{
		return root.connectionMetaData().fancyStringForCatalogSchema(browseState.schema());
	}

	public Vector allElements()
	{
		return allElements;
	}

	public FroqDataTree findElementWithName(String name)
	{
		for(int i=0; i<allElements.size(); i++)
		{
			FroqDataTree fdt = (FroqDataTree)allElements.get(i);
			if(fdt.tableName().equals(name)) return fdt;
		}
		return null;
	}

	public Vector columnInfo()
	{
		return columnInfo;
	}

	public Hashtable referenceInfo()
	{
		return referenceInfo;
	}


	public float buildUpProgress()
	{
		return buildUpProgress;
	}

	public void endServices()
	{
		// Set before the connection ends so a running buildUp loop stops at its next check.
		cancelBuildUp = true;
		root.endConnection();
	}

	public String tableName()
	{
		return browseState.name();
	}

	//CONSTRUCTOR
	public FroqDataTree(FroqRoot root, FroqBrowseState browseState) throws Exception
	{
		//assign members
		this.root = root;
		this.browseState = browseState;

		//setup our info
		columnInfo = FroqResultsetMetaData.loadAndCacheColumnInfoFor(root,browseState.schema(),browseState.name(),false);
		referenceInfo = getExportedKeys();
		dataRoot = this;
	}

	public FroqDataTree(FroqRoot root, String schema) throws Exception
	{
		//assign members
		FroqCatalogSchema catalogSchema = new FroqCatalogSchema(null, null, schema, root);
		this.root = root;
		Vector elements = root.connectionMetaData().elementsOfTypeInSchemaLike("TABLE",catalogSchema,null);
		// Starts at the first table the schema lists; with no tables, get(0) throws and no tree is
		// built.
		browseState = new FroqBrowseState(catalogSchema,"TABLE","table",(String)elements.get(0));

		//setup our info
		columnInfo = FroqResultsetMetaData.loadAndCacheColumnInfoFor(root,browseState.schema(),browseState.name(),false);
		// Must follow columnInfo, since getExportedKeys walks the loaded columns; a column with no
		// exported keys gets no entry.
		referenceInfo = getExportedKeys();
		dataRoot = this;
	}

	public FroqDataTree(FroqRoot root, FroqBrowseState browseState, FroqDataTree dataRoot, DatabaseMetaData metaData) throws Exception
	{
		this.root = root;
		this.browseState = browseState;
		// Unlike the entry constructors, this keeps the given tree as root and reuses the caller's
		// DatabaseMetaData.
		this.dataRoot = dataRoot;
		columnInfo = FroqResultsetMetaData.loadAndCacheColumnInfoFor(root,browseState.schema(),browseState.name(),false, metaData);
		referenceInfo = getExportedKeys();
	}

	//GETTERS
	public Hashtable getExportedKeys()
	{
		Hashtable result = new Hashtable();

		for(int i=0; i<columnInfo.size(); i++)
		{
			Hashtable c = (Hashtable)columnInfo.get(i);
			String columnName = (String)c.get("name");
			Vector exportedKeys = root.connectionMetaData().exportedKeysForSchemaTableColumn(browseState.schema(),browseState.name(),columnName);
			if(exportedKeys.size()>0)
				result.put(columnName,exportedKeys);
		}

		return result;
	}

	private Vector findAllElements()
	{
		Vector elements = root.connectionMetaData().elementsOfTypeInSchemaLike("TABLE",browseState.schema(),null);
		return elements;
	}

	@Override
	public String toString()
	{
		String s = "FroqDataTree:" + browseState.schema() +","+ browseState.name() + ",children{"+allElements.size()+"}";
		return s;
	}
}
