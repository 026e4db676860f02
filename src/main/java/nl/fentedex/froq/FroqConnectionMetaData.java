/*
 * Collects a database connection's metadata and answers lookups against it: the schema list,
 * per-schema lists of tables, views, indexes, keys, procedures, sequences and columns, driver
 * options, and word lists built from element names. The constructor that takes a connection reads
 * driver options, loads the schema list, picks an initial schema and loads only its tables.
 * preloadTypesForSchema later fills in the other element kinds in a fixed order and marks the
 * schema partially, then fully, loaded. Loaded data sits in shared Hashtables keyed by the
 * schema's string form plus a type suffix, and a filter cache over them must be reset whenever
 * those lists change. cacheInformation and the Hashtable constructor turn the state into a
 * dictionary and back, and the version key lets a restored copy be compared with a newer one.
 */
package nl.fentedex.froq;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Instances come either live from a connection or from a cached dictionary. Only the live path
 * seeds reservedWords from ReservedWords and reads driver options; the dictionary path takes every
 * list and option exactly as stored.
 */
public class FroqConnectionMetaData
{

    /**
     * Catalog/schema pairs found by loadSchemas, which leaves at least one entry. Fancy names, the
     * initial schema and lookups by fancy string are all derived from this list.
     */
    private Vector<FroqCatalogSchema> schemas = new Vector<>();
    /**
     * Maps a schema object to the Vector of type names, such as TABLE, INDEX or PRIMARY_KEY, for
     * which elements were found. Loaders add to it and typesInSchema reads it.
     */
    private Hashtable schemaTypes = new Hashtable();
    /**
     * Keyed by the schema's string form, then '-', then a type, as in "<schema>-TABLE". Most keys
     * hold a Vector of element Hashtables with at least name, schema, type and subtype. "-COLUMN"
     * holds a Hashtable from table name to column names instead. "-PARTIALLY_LOADED" and
     * "-FULLY_LOADED" hold a marker string, and only whether that marker is present is ever
     * checked.
     */
    private Hashtable schemaTypeElements = new Hashtable();
    private String username = null;
    private String catalog = null;
    private String schema = null;
    /**
     * Normalised connection text, then '|' and the creation time in milliseconds. The part before
     * the last '|' names the connection; the part after orders versions of it.
     */
    private String connectionIdentifier = null;
    /**
     * Filled from ReservedWords only on the live path.
     */
    private Vector reservedWords = new Vector();
    /**
     * Names met while loading: fancy schema names, tables, indexes, constraints, procedures and
     * sequences. The element loaders skip a name that is already present.
     */
    private Vector contextWords = new Vector();
    /**
     * reservedWords followed by contextWords. It is rebuilt whole after loading, so names added to
     * contextWords later are missing from it until the next rebuild.
     */
    private Vector reservedAndContextWords = new Vector();
    private Vector exportedKeys = null;
    private Hashtable allColumns = null;
    /**
     * Schema object to a Long sum of table-name hashes, written by loadTables and read through
     * schemaHashForSchema.
     */
    private Hashtable schemaHashes = new Hashtable();
    /**
     * Selects the FroqConnectionMetaDataHelper used by every loader and by the fancy-name methods.
     */
    private int connectionType;
    /**
     * Elapsed milliseconds of the live constructor; allUpdatesAreLight compares it with 500.
     */
    private long loadTime;
    /**
     * Driver facts and per-type flags keyed by name. The boolean getters below treat a missing key
     * as false.
     */
    Hashtable options = new Hashtable();

    /**
     * Restores state from a dictionary shaped like the output of cacheInformation. connectionType
     * and loadTime are unboxed, so a dictionary missing either one throws NullPointerException.
     * username and catalog may be absent and then stay null. schema is not restored and stays
     * null.
     */
    public FroqConnectionMetaData(Hashtable dict)
    {
        this.schemas = (Vector) dict.get("schemas");
        this.schemaTypes = (Hashtable) dict.get("schemaTypes");
        this.schemaTypeElements = (Hashtable) dict.get("schemaTypeElements");
        this.username = (String) dict.get("username");
        this.catalog = (String) dict.get("catalog");
        this.reservedWords = (Vector) dict.get("reservedWords");
        this.contextWords = (Vector) dict.get("contextWords");
        this.reservedAndContextWords = (Vector) dict.get("reservedAndContextWords");
        this.options = (Hashtable) dict.get("options");
        this.schemaHashes = (Hashtable) dict.get("schemaHashes");
        this.connectionIdentifier = (String) dict.get("connectionIdentifier");
        this.connectionType = (Integer) dict.get("connectionType");
        this.loadTime = (Long) dict.get("loadTime");
    }
    public String versionKey()
    {
        return connectionIdentifier;
    }
    /**
     * Compares only the text before the last '|', so "A_1_B_C|42" and "A_1_B_C|99" count as
     * compatible whatever their times. A key with no '|' makes lastIndexOf return -1, and
     * substring then throws.
     */
    public boolean isCompatibleWith(FroqConnectionMetaData other)
    {
        String myVersion = versionKey();
        String otherVersion = other.versionKey();
        String myConnectionId = myVersion.substring(0, myVersion.lastIndexOf("|"));
        String otherConnectionId = otherVersion.substring(0, otherVersion.lastIndexOf("|"));
        return myConnectionId.equals(otherConnectionId);
    }
    /**
     * Applies the same prefix test and also requires this key's millisecond suffix to be strictly
     * smaller. "X|42" can be replaced by "X|99" but not by "X|42" or "X|7". A suffix that is not a
     * number throws NumberFormatException.
     */
    public boolean canBeReplacedBy(FroqConnectionMetaData other)
    {
        String myVersion = versionKey();
        String otherVersion = other.versionKey();
        String myConnectionId = myVersion.substring(0, myVersion.lastIndexOf("|"));
        String otherConnectionId = otherVersion.substring(0, otherVersion.lastIndexOf("|"));
        long myTime = (new Long(myVersion.substring(myVersion.lastIndexOf("|") + 1)));
        long otherTime = (new Long(otherVersion.substring(otherVersion.lastIndexOf("|") + 1)));
        return myConnectionId.equals(otherConnectionId) && (myTime < otherTime);
    }
    /**
     * True when the live constructor finished in under 500 ms. A restored instance uses the stored
     * value.
     */
    public boolean allUpdatesAreLight()
    {
        return loadTime < 500;
    }
    /**
     * Builds the dictionary that the Hashtable constructor reads back. The values are the live
     * fields themselves, not copies.
     */
    public Hashtable cacheInformation()
    {
        Hashtable result = new Hashtable();
        result.put("schemas", this.schemas);
        result.put("schemaTypes", this.schemaTypes);
        result.put("schemaTypeElements", this.schemaTypeElements);
        // Hashtable rejects null values, so the two nullable strings are stored only when set. The
        // other fields are put unguarded and must be non-null at this point.
        if (this.username != null)
        {
            result.put("username", this.username);
        }
        if (this.catalog != null)
        {
            result.put("catalog", this.catalog);
        }
        result.put("reservedWords", this.reservedWords);
        result.put("contextWords", this.contextWords);
        result.put("reservedAndContextWords", this.reservedAndContextWords);
        result.put("options", this.options);
        result.put("schemaHashes", this.schemaHashes);
        result.put("connectionIdentifier", this.connectionIdentifier);
        // connectionType and loadTime are autoboxed to Integer and Long, matching the casts in the
        // restoring constructor.
        result.put("connectionType", connectionType);
        result.put("loadTime", loadTime);
        return result;
    }

    /**
     * Fills schemas through the helper for this connection type, adds the fancy schema names to
     * contextWords, rebuilds the combined word list and then caches this object. The prepare and
     * end calls bracket all metadata access, and the end call sits in finally so it runs even when
     * loading fails. Any exception is printed and swallowed, leaving whatever state had been
     * reached.
     */
    protected void loadSchemas(FroqConnection connection)
    {
        connection.prepareSaveExecution();
        try
        {
            DatabaseMetaData metaData = connection.connection().getMetaData();
            FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connection.connectionType());
            this.schemas = helper.schemas(connection, metaData);
            // An empty result is replaced by one schema with null catalog and schema. The list
            // therefore always has an entry for initialSchema and the fancy-name helpers to work
            // with.
            if (schemas.size() == 0)
            {
                this.schemas.add(new FroqCatalogSchema(null, null));
            }
            // Each fancy name is appended to contextWords as is, without checking whether it is
            // already there.
            Vector<String> fancySchemas = fancySchemas();
            Iterator iterator = fancySchemas.iterator();
            while (iterator.hasNext())
            {
                String schema = (String) iterator.next();
                this.contextWords.add(schema);
            }
            // Rebuilt from scratch rather than appended to, so the combined list reflects the
            // current reservedWords followed by the current contextWords.
            this.reservedAndContextWords = new Vector();
            this.reservedAndContextWords.addAll(this.reservedWords);
            this.reservedAndContextWords.addAll(this.contextWords);
            FroqCache.getInstance().cacheConnectionMetaData(connection, this);
        } catch (Exception pe)
        {
            pe.printStackTrace();
        } finally
        {
            connection.endSaveExecution();
        }
    }

    /**
     * Reads index names for one schema into "<schema>-INDEX" elements. The helper decides between
     * one query for the whole schema and one query per table. Per-table mode needs the TABLE list
     * that loadTables stored, plus the filter cache reset after it. Names are unique across the
     * whole call, so the first row for a name wins. INDEX is added to the schema's types only when
     * at least one index was kept.
     */
    private void loadIndexes(int connectionType, DatabaseMetaData metaData, FroqCatalogSchema schema)
    {
        ResultSet resultSet = null;
        try
        {
            FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connectionType);
            boolean foundIndex = false;
            int counter = 0;
            // Comes through the filter cache, so it reflects the tables loaded before this call.
            // With no tables in per-table mode, the loop below runs zero times.
            Vector tableNames = this.elementsOfTypeInSchemaLike("TABLE", schema, null);
            // loop stays 1 in whole-schema mode so the body queries once. With 3 tables in
            // per-table mode it runs 3 times, once per name.
            int loop = 1;
            if (helper.retrieveIndexesPerTable())
            {
                loop = tableNames.size();
            }
            HashSet<String> indexNames = new HashSet<>();
            for (int tableIndex = 0; tableIndex < loop; tableIndex++)
            {
                if (helper.retrieveIndexesPerTable())
                {
                    String tableName = (String) tableNames.get(tableIndex);
                    // Each per-table query replaces resultSet, so the previous result set and its
                    // statement are closed first. The finally block closes only the last one.
                    if (resultSet != null)
                    {
                        try
                        {
                            resultSet.getStatement().close();
                        } catch (Exception e)
                        {
                        }
                        resultSet.close();
                    }
                    resultSet = helper.getIndexesForTable(metaData, schema, tableName);
                } else
                {
                    resultSet = helper.getIndexes(metaData, schema);
                }
                // A helper may return null, which just yields no rows for this pass.
                while (resultSet != null && resultSet.next())
                {
                    String INDEX_CATALOG = resultSet.getString(1);
                    String INDEX_SCHEMA = resultSet.getString(2);
                    String INDEX_NAME = resultSet.getString(3);
                    // Per-table result sets carry the index name in column 6 instead of column 3.
                    // Catalog and schema still come from columns 1 and 2.
                    if (helper.retrieveIndexesPerTable())
                    {
                        INDEX_NAME = resultSet.getString(6);
                    }
                    // Skip index names already seen
                    if (indexNames.contains(INDEX_NAME))
                    {
                        continue;
                    }
                    // With skipPrimaryIndexesPerTable, an index named exactly PRIMARY is dropped.
                    // The check comes after the duplicate test but before the name is recorded, so
                    // every occurrence is dropped.
                    if ((INDEX_NAME.equals("PRIMARY") && helper.skipPrimaryIndexesPerTable()))
                    {
                        continue;
                    }
                    indexNames.add(INDEX_NAME);
                    Hashtable elementDescription = new Hashtable(4);
                    elementDescription.put("name", INDEX_NAME);
                    elementDescription.put("schema", new FroqCatalogSchema(INDEX_CATALOG, INDEX_SCHEMA, this));
                    elementDescription.put("type", "INDEX");
                    elementDescription.put("subtype", "index");
                    foundIndex = true;
                    // Entries accumulate in any vector already stored under the key.
                    // preloadTypesForSchema removes that key before a forced reload, so each full
                    // load starts from an empty vector.
                    Vector elementsForType = (Vector) this.schemaTypeElements.get(schema + "-INDEX");
                    if (elementsForType == null)
                    {
                        elementsForType = new Vector(100);
                    }
                    elementsForType.add(elementDescription);
                    this.schemaTypeElements.put(schema + "-INDEX", elementsForType);
                    if (!this.contextWords.contains(INDEX_NAME))
                    {
                        this.contextWords.add(INDEX_NAME);
                    }
                    counter++;
                    // After every 1000th kept row, control passes to
                    // FroqMemoryOptimization.evaluate with a label. Skipped duplicate or PRIMARY
                    // rows do not count.
                    if (counter % 1000 == 0)
                    {
                        FroqMemoryOptimization.evaluate("loadIndexes");
                    }
                }
            }
            // The schema's type list is fetched or created and stored back even when nothing was
            // found, so the schema has a schemaTypes entry after this runs.
            Vector existingTypes = this.schemaTypes.get(schema) != null ? (Vector) this.schemaTypes.get(schema) : new Vector();
            if (foundIndex)
            {
                existingTypes.add("INDEX");
            }
            this.schemaTypes.put(schema, existingTypes);
        } catch (Exception pe)
        {
            // The failure is printed and swallowed. A failing index load leaves indexes partly
            // loaded, and preloadTypesForSchema goes on to the next kind.
            System.out.println("in FroqConnectionMetaData.loadIndexes pe");
            pe.printStackTrace();
        } finally
        {
            // Statement and result set are closed in separate try blocks, so a failure closing one
            // does not skip the other. Errors from either are ignored.
            try
            {
                if (resultSet != null)
                {
                    resultSet.getStatement().close();
                }
            } catch (Exception e)
            {
            }
            try
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Runs one query per schema. Each row becomes a SEQUENCE element under "<schema>-SEQUENCE",
     * carrying the catalog and schema from columns 1 and 2, which need not match the schema used
     * in the key. Each sequence name joins contextWords once.
     */
    private void loadSequences(int connectionType, DatabaseMetaData metaData, FroqCatalogSchema schema)
    {
        ResultSet resultSet = null;
        try
        {
            FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connectionType);
            resultSet = helper.getSequences(metaData, schema);
            boolean foundSequence = false;
            int counter = 0;
            while (resultSet != null && resultSet.next())
            {
                String SEQUENCE_CATALOG = resultSet.getString(1);
                String SEQUENCE_SCHEMA = resultSet.getString(2);
                String SEQUENCE_NAME = resultSet.getString(3);
                Hashtable elementDescription = new Hashtable(4);
                elementDescription.put("name", SEQUENCE_NAME);
                elementDescription.put("schema", new FroqCatalogSchema(SEQUENCE_CATALOG, SEQUENCE_SCHEMA, this));
                elementDescription.put("type", "SEQUENCE");
                elementDescription.put("subtype", "sequence");
                foundSequence = true;
                // Appends to any vector already stored under the key, like the index loader. A
                // forced reload removes the key first because SEQUENCE is then in the schema's
                // types.
                Vector elementsForType = (Vector) this.schemaTypeElements.get(schema + "-SEQUENCE");
                if (elementsForType == null)
                {
                    elementsForType = new Vector(100);
                }
                elementsForType.add(elementDescription);
                this.schemaTypeElements.put(schema + "-SEQUENCE", elementsForType);
                if (!this.contextWords.contains(SEQUENCE_NAME))
                {
                    this.contextWords.add(SEQUENCE_NAME);
                }
                counter++;
                if (counter % 1000 == 0)
                {
                    FroqMemoryOptimization.evaluate("loadSequences");
                }
            }
            Vector existingTypes = this.schemaTypes.get(schema) != null ? (Vector) this.schemaTypes.get(schema) : new Vector();
            // SEQUENCE is added only when at least one row arrived. The list is stored back either
            // way.
            if (foundSequence)
            {
                existingTypes.add("SEQUENCE");
            }
            this.schemaTypes.put(schema, existingTypes);
        } catch (Exception pe)
        {
            pe.printStackTrace();
        } finally
        {
            try
            {
                if (resultSet != null && resultSet.getStatement() != null)
                {
                    resultSet.getStatement().close();
                }
            } catch (Exception e)
            {
            }
            try
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Builds a map from table name to column names from one query and stores it under
     * "<schema>-COLUMN", replacing any earlier map. Rows are grouped by runs of the same
     * TABLE_NAME: a new vector starts whenever the name differs from the previous row's.
     */
    private void loadColumns(int connectionType, DatabaseMetaData metaData, FroqCatalogSchema schema)
    {
        ResultSet resultSet = null;
        try
        {
            FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connectionType);
            resultSet = helper.getColumns(metaData, schema);
            Hashtable result = new Hashtable();
            Vector currentTable = null;
            String currentTableKey = null;
            while (resultSet != null && resultSet.next())
            {
                String TABLE_CATALOG = resultSet.getString(1);
                String TABLE_SCHEMA = resultSet.getString(2);
                String TABLE_NAME = resultSet.getString(3);
                String COLUMN_NAME = resultSet.getString(4);
                new FroqCatalogSchema(TABLE_CATALOG, TABLE_SCHEMA, this);
                // Relies on the helper returning rows ordered by table. If rows came as T1, T2,
                // T1, the second T1 run would put a fresh vector and the first run's columns would
                // no longer be reachable.
                if (currentTableKey == null || !TABLE_NAME.equals(currentTableKey))
                {
                    currentTableKey = TABLE_NAME;
                    currentTable = new Vector();
                    result.put(TABLE_NAME, currentTable);
                }
                currentTable.add(COLUMN_NAME);
            }
            // COLUMN is not added to schemaTypes, so typesInSchema never lists it, and a forced
            // reload leaves this key in place until it is overwritten here.
            schemaTypeElements.put(schema + "-COLUMN", result);
        } catch (Exception pe)
        {
            pe.printStackTrace();
        } finally
        {
            try
            {
                if (resultSet != null && resultSet.getStatement() != null)
                {
                    resultSet.getStatement().close();
                }
            } catch (Exception e)
            {
            }
            try
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Returns 0 both when no hash was stored for the schema and when the stored sum happens to be
     * 0.
     */
    public long schemaHashForSchema(FroqCatalogSchema schema)
    {
        Long val = (Long) this.schemaHashes.get(schema);
        if (val != null)
        {
            return val.longValue();
        } else
        {
            return 0;
        }
    }
    
    /**
     * Reads foreign-key links for one schema into "<schema>-EXPORTED_KEY". Columns 1 to 4 describe
     * the primary-key side and columns 5 to 8 the foreign-key side. Each complete row is stored
     * twice, once from each side, so lookups by either table's name find the link.
     */
    private void loadExportedKeys(int connectionType, DatabaseMetaData metaData, FroqCatalogSchema schema)
    {
        ResultSet resultSet = null;
        try
        {
            FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connectionType);
            resultSet = helper.getExportedKeys(metaData, schema);
            boolean foundKey = false;
            int counter = 0;
            while (resultSet != null && resultSet.next())
            {
                String PKTABLE_CAT = resultSet.getString(1);
                String PKTABLE_SCHEM = resultSet.getString(2);
                String PKTABLE_NAME = resultSet.getString(3);
                String PKCOLUMN_NAME = resultSet.getString(4);
                String FKTABLE_CAT = resultSet.getString(5);
                String FKTABLE_SCHEM = resultSet.getString(6);
                String FKTABLE_NAME = resultSet.getString(7);
                String FKCOLUMN_NAME = resultSet.getString(8);
                // Rows with incomplete key information are skipped
                if ( (PKTABLE_CAT != null || PKTABLE_SCHEM != null) && (PKTABLE_NAME != null) && (PKCOLUMN_NAME != null) && (FKTABLE_SCHEM != null || FKTABLE_CAT != null) && (FKTABLE_NAME != null) && (FKCOLUMN_NAME != null) )
                {
                    // Example: a row saying ORDERS.CUST_ID refers to CUSTOMERS.ID yields an entry
                    // named CUSTOMERS with column ID, foreignname ORDERS and isExporting TRUE. It
                    // also yields a mirror entry named ORDERS with column CUST_ID, foreignname
                    // CUSTOMERS and isExporting FALSE. Both entries have type EXPORTED_KEY and
                    // subtype constraint.
                    Vector elementsForType = (Vector) this.schemaTypeElements.get(schema + "-EXPORTED_KEY");
                    if (elementsForType == null)
                    {
                        elementsForType = new Vector(100);
                    }
                    Hashtable elementDescription = new Hashtable(6);
                    elementDescription.put("name", PKTABLE_NAME);
                    elementDescription.put("schema", new FroqCatalogSchema(PKTABLE_CAT, PKTABLE_SCHEM, this));
                    elementDescription.put("column", PKCOLUMN_NAME);
                    elementDescription.put("foreignname", FKTABLE_NAME);
                    elementDescription.put("foreignschema", new FroqCatalogSchema(FKTABLE_CAT, FKTABLE_SCHEM, this));
                    elementDescription.put("foreigncolumn", FKCOLUMN_NAME);
                    elementDescription.put("isExporting", Boolean.TRUE);
                    elementDescription.put("type", "EXPORTED_KEY");
                    elementDescription.put("subtype", "constraint");
                    elementsForType.add(elementDescription);
                    elementDescription = new Hashtable(6);
                    elementDescription.put("name", FKTABLE_NAME);
                    elementDescription.put("schema", new FroqCatalogSchema(FKTABLE_CAT, FKTABLE_SCHEM, this));
                    elementDescription.put("column", FKCOLUMN_NAME);
                    elementDescription.put("foreignname", PKTABLE_NAME);
                    elementDescription.put("foreignschema", new FroqCatalogSchema(PKTABLE_CAT, PKTABLE_SCHEM, this));
                    elementDescription.put("foreigncolumn", PKCOLUMN_NAME);
                    elementDescription.put("isExporting", Boolean.FALSE);
                    elementDescription.put("type", "EXPORTED_KEY");
                    elementDescription.put("subtype", "constraint");
                    elementsForType.add(elementDescription);
                    this.schemaTypeElements.put(schema + "-EXPORTED_KEY", elementsForType);
                    // counter counts accepted rows, so the memory check fires once per 1000 pairs
                    // of entries.
                    counter++;
                    if (counter % 1000 == 0)
                    {
                        FroqMemoryOptimization.evaluate("loadExportedKeys");
                    }
                }
                foundKey = true;
            }
            Vector existingTypes = this.schemaTypes.get(schema) != null ? (Vector) this.schemaTypes.get(schema) : new Vector();
            if (foundKey)
            {
                existingTypes.add("EXPORTED_KEY");
            }
            this.schemaTypes.put(schema, existingTypes);
        } catch (Exception pe)
        {
            pe.printStackTrace();
        } finally
        {
            try
            {
                if (resultSet != null && resultSet.getStatement() != null)
                {
                    resultSet.getStatement().close();
                }
            } catch (Exception e)
            {
            }
            try
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            } catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Reads constraint names for one schema into "<schema>-CONSTRAINT", appending to any existing
     * vector. Names are added to contextWords without duplicates, and CONSTRAINT is added to the
     * types when at least one row arrived.
     */
    private void loadConstraints(int connectionType, DatabaseMetaData metaData, FroqCatalogSchema schema)
    {
        ResultSet resultSet = null;
        try
        {
            FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connectionType);
            resultSet = helper.getConstraints(metaData, schema);
            boolean foundConstraint = false;
            int counter = 0;
            while (resultSet != null && resultSet.next())
            {
                String CONSTRAINT_CAT = resultSet.getString(1);
                String CONSTRAINT_SCHEMA = resultSet.getString(2);
                String CONSTRAINT_NAME = resultSet.getString(3);
                Hashtable elementDescription = new Hashtable(4);
                elementDescription.put("name", CONSTRAINT_NAME);
                elementDescription.put("schema", new FroqCatalogSchema(CONSTRAINT_CAT, CONSTRAINT_SCHEMA, this));
                elementDescription.put("type", "CONSTRAINT");
                elementDescription.put("subtype", "constraint");
                foundConstraint = true;
                Vector elementsForType = (Vector) this.schemaTypeElements.get(schema + "-CONSTRAINT");
                if (elementsForType == null)
                {
                    elementsForType = new Vector(100);
                }
                elementsForType.add(elementDescription);
                
                // The vector is put back after every row. The effect is the same as storing it
                // once, since it is the same object each time.
                this.schemaTypeElements.put(schema + "-CONSTRAINT", elementsForType);
                if (!this.contextWords.contains(CONSTRAINT_NAME))
                {
                    this.contextWords.add(CONSTRAINT_NAME);
                }
                counter++;
                if (counter % 1000 == 0)
                {
                    FroqMemoryOptimization.evaluate("loadConstraints");
                }
                
            }
            Vector existingTypes = this.schemaTypes.get(schema) != null ? (Vector) this.schemaTypes.get(schema) : new Vector();
            if (foundConstraint)
            {
                existingTypes.add("CONSTRAINT");
            }
            this.schemaTypes.put(schema, existingTypes);
        } catch (Exception pe)
        {
            pe.printStackTrace();
        } finally
        {
            try
            {
                if (resultSet != null)
                {
                    resultSet.getStatement().close();
                }
            } catch (Exception e)
            {
            }
            try
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            } catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Sorts rows into three fresh vectors using PROCEDURE_TYPE from column 8, then stores each
     * non-empty vector, replacing any earlier vector under its key, and records the matching type
     * names. Unlike the other loaders, nothing is appended to existing vectors here.
     */
    private void loadProcedures(int connectionType, DatabaseMetaData metaData, FroqCatalogSchema schema)
    {
        ResultSet resultSet = null;
        try
        {
            FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connectionType);
            resultSet = helper.getProcedures(metaData, schema);
            Vector functions = new Vector(1000);
            Vector procedures = new Vector(1000);
            Vector packages = new Vector(1000);
            int counter = 0;
            while (resultSet != null && resultSet.next())
            {
                String PROCEDURE_CAT = resultSet.getString(1);
                String PROCEDURE_SCHEM = resultSet.getString(2);
                String PROCEDURE_NAME = resultSet.getString(3);
                int PROCEDURE_TYPE = resultSet.getInt(8);
                // Type 2 gives FUNCTION, -9 gives PACKAGE, -10 gives PACKAGE_BODY, and anything
                // else gives PROCEDURE. A -10 row keeps the PACKAGE_BODY label but is routed by
                // the else branch below into the procedures vector, so it is stored under
                // "-PROCEDURE".
                String type = "PROCEDURE";
                if (PROCEDURE_TYPE == 2)
                {
                    type = "FUNCTION";
                } else if (PROCEDURE_TYPE == -9)
                {
                    type = "PACKAGE";
                } else if (PROCEDURE_TYPE == -10)
                {
                    type = "PACKAGE_BODY";
                }
                Hashtable elementDescription = new Hashtable(4);
                elementDescription.put("name", PROCEDURE_NAME);
                elementDescription.put("schema", new FroqCatalogSchema(PROCEDURE_CAT, PROCEDURE_SCHEM, this));
                elementDescription.put("type", type);
                elementDescription.put("subtype", "procedure");
                if (PROCEDURE_TYPE == 2)
                {
                    functions.add(elementDescription);
                } else if (PROCEDURE_TYPE == -9)
                {
                    packages.add(elementDescription);
                } else
                {
                    procedures.add(elementDescription);
                }
                if (!this.contextWords.contains(PROCEDURE_NAME))
                {
                    this.contextWords.add(PROCEDURE_NAME);
                }
                counter++;
                if (counter % 1000 == 0)
                {
                    FroqMemoryOptimization.evaluate("loadProcedures");
                }
            }
            // Empty vectors are not stored, so a kind with no rows leaves neither a key nor an
            // entry in the schema's types.
            Vector existingTypes = this.schemaTypes.get(schema) != null ? (Vector) this.schemaTypes.get(schema) : new Vector();
            if (functions.size() > 0)
            {
                this.schemaTypeElements.put(schema + "-FUNCTION", functions);
                existingTypes.add("FUNCTION");
            }
            if (procedures.size() > 0)
            {
                this.schemaTypeElements.put(schema + "-PROCEDURE", procedures);
                existingTypes.add("PROCEDURE");
            }
            if (packages.size() > 0)
            {
                this.schemaTypeElements.put(schema + "-PACKAGE", packages);
                existingTypes.add("PACKAGE");
            }
            this.schemaTypes.put(schema, existingTypes);
        } catch (Exception pe)
        {
            pe.printStackTrace();
        } finally
        {
            try
            {
                if (resultSet != null && resultSet.getStatement() != null)
                {
                    resultSet.getStatement().close();
                }
            } catch (Exception e)
            {
            }
            try
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            } catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Queries primary-key columns table by table, using the TABLE list from loadTables. Each table
     * has its own try, so a failure on one table is printed and the loop moves on. Every row
     * becomes a PRIMARY_KEY element with table, column, sequence number and, when present, key
     * name, appended under "<schema>-PRIMARY_KEY".
     */
    private void loadPrimaryKeys(int connectionType, DatabaseMetaData metaData, FroqCatalogSchema schema)
    {
        ResultSet resultSet = null;
        Vector tableNames = this.elementsOfTypeInSchemaLike("TABLE", schema, null);
        boolean foundPrimaryKey = false;
        // Oracle is queried once with a placeholder table name
        if(connectionType == FroqConnection.CONNECTION_TYPE_ORACLE){
            // For that type the helper gets "DUMMY" as the table name and makes one call, even if
            // the schema has no tables.
            tableNames = new Vector();
            tableNames.add("DUMMY");
        }
        for (int i = 0; i < tableNames.size(); i++)
        {
            String tableName = (String) tableNames.get(i);
            try
            {
                FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connectionType);
                resultSet = helper.getPrimaryKeys(metaData, schema, tableName);
                // counter restarts for each table, so the memory check fires at every 1000th row
                // within a single table's result.
                int counter = 0;
                while (resultSet != null && resultSet.next())
                {
                    String TABLE_CAT = resultSet.getString(1);
                    String TABLE_SCHEMA = resultSet.getString(2);
                    String TABLE_NAME = resultSet.getString(3);
                    String COLUMN_NAME = resultSet.getString(4);
                    BigDecimal SEQ_NO = resultSet.getBigDecimal(5);
                    String KEY_NAME = resultSet.getString(6);
                    Hashtable elementDescription = new Hashtable(6);
                    // Without a key name the element has no "name" entry.
                    // primaryKeysForSchemaTable matches these elements on "table" instead.
                    if (KEY_NAME != null)
                    {
                        elementDescription.put("name", KEY_NAME);
                    }
                    elementDescription.put("schema", new FroqCatalogSchema(TABLE_CAT, TABLE_SCHEMA, this));
                    elementDescription.put("table", TABLE_NAME);
                    elementDescription.put("column", COLUMN_NAME);
                    elementDescription.put("seq", SEQ_NO);
                    elementDescription.put("type", "PRIMARY_KEY");
                    elementDescription.put("subtype", "constraint");
                    foundPrimaryKey = true;
                    Vector elementsForType = (Vector) this.schemaTypeElements.get(schema + "-PRIMARY_KEY");
                    if (elementsForType == null)
                    {
                        elementsForType = new Vector(100);
                    }
                    elementsForType.add(elementDescription);
                    this.schemaTypeElements.put(schema + "-PRIMARY_KEY", elementsForType);
                    counter++;
                    if (counter % 1000 == 0)
                    {
                        FroqMemoryOptimization.evaluate("loadPrimaryKeys");
                    }
                }
            } catch (Exception pe)
            {
                pe.printStackTrace();
            } finally
            {
                try
                {
                    if (resultSet != null && resultSet.getStatement() != null)
                    {
                        resultSet.getStatement().close();
                    }
                } catch (Exception e)
                {
                    System.out.println("remove " + e);
                }
                try
                {
                    if (resultSet != null)
                    {
                        resultSet.close();
                    }
                } catch (Exception e)
                {
                    System.out.println("remove 2 " + e);
                }
            }
        }
        // Runs once after all tables. The type list is stored even when no key was found.
        Vector existingTypes = this.schemaTypes.get(schema) != null ? (Vector) this.schemaTypes.get(schema) : new Vector();
        if (foundPrimaryKey)
        {
            existingTypes.add("PRIMARY_KEY");
        }
        this.schemaTypes.put(schema, existingTypes);
    }

    /**
     * Counts the tables, views, synonyms and triggers loaded for the initial schema, treating a
     * missing list as 0, and allows background updates below 4000. For example, 3000 tables plus
     * 999 views gives 3999, which is allowed; one more synonym makes 4000, which is not.
     */
    public boolean backgroundUpdatesSupported()
    {
        Vector tables = (Vector) this.schemaTypeElements.get(initialSchema() + "-TABLE");
        Vector views = (Vector) this.schemaTypeElements.get(initialSchema() + "-VIEW");
        Vector synonyms = (Vector) this.schemaTypeElements.get(initialSchema() + "-SYNONYM");
        Vector triggers = (Vector) this.schemaTypeElements.get(initialSchema() + "-TRIGGER");
        int t = (tables != null ? tables.size() : 0) + (views != null ? views.size() : 0) + (synonyms != null ? synonyms.size() : 0) + (triggers != null ? triggers.size() : 0);
        return t < 4000;
    }

    /**
     * Recomputes the sum that loadTables stores, without storing anything. It lists table types
     * the same way, queries each type, and adds the String.hashCode of "|cat|schema|name|" for
     * each row. INDEX, SEQUENCE and SYSTEM INDEX rows are skipped for every connection type.
     * Errors are printed and the sum reached so far is returned.
     */
    protected long loadTableHash(int connectionType, DatabaseMetaData metaData, FroqCatalogSchema schema, boolean loadSynonyms)
    {
        ResultSet resultSet = null;
        long tableHash = 0;
        try
        {
            FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connectionType);
            resultSet = helper.getTablesTypes(metaData, schema);
            Vector existingTypes = new Vector();
            while (resultSet != null && resultSet.next())
            {
                String TABLE_TYPE = resultSet.getString(1);
                // Keeps each type once, in first-seen order, and keeps SYNONYM (in any case) only
                // when loadSynonyms is true. Rows TABLE, VIEW, TABLE, SYNONYM with loadSynonyms
                // false give [TABLE, VIEW].
                if (!existingTypes.contains(TABLE_TYPE) && (!"SYNONYM".equalsIgnoreCase(TABLE_TYPE) || loadSynonyms))
                {
                    existingTypes.add(TABLE_TYPE);
                }
            }
            int counter = 0;
            for (int typeIndex = 0; typeIndex < existingTypes.size(); typeIndex++)
            {
                String type = (String) existingTypes.get(typeIndex);
                // The type-list result set is closed before each per-type query replaces it. Only
                // the last result set reaches the finally block.
                resultSet.close();
                resultSet = helper.getTables(metaData, schema, type);
                while (resultSet != null && resultSet.next())
                {
                    String TABLE_CAT = resultSet.getString(1);
                    String TABLE_SCHEMA = resultSet.getString(2);
                    String TABLE_NAME = resultSet.getString(3);
                    String TABLE_TYPE = resultSet.getString(4);
                    if (TABLE_TYPE == null)
                    {
                        TABLE_TYPE = "TABLE";
                    }
                    if (TABLE_TYPE.equals("INDEX") || TABLE_TYPE.equals("SEQUENCE") || TABLE_TYPE.equals("SYSTEM INDEX"))
                    {
                        continue;
                    }
                    // int hash codes are widened and summed into a long, so the total does not
                    // depend on row order. A null catalog or schema appears as the text null, as
                    // in "|null|S|T|".
                    tableHash += ("|" + TABLE_CAT + "|" + TABLE_SCHEMA + "|" + TABLE_NAME + "|").hashCode();
                    counter++;
                    if (counter % 1000 == 0)
                    {
                        FroqMemoryOptimization.evaluate("loadTableHash");
                    }
                }
            }
        } catch (Exception pe)
        {
            pe.printStackTrace();
        } finally
        {
            try
            {
                if (resultSet != null)
                {
                    resultSet.getStatement().close();
                }
            } catch (Exception e)
            {
            }
            try
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            } catch (Exception e)
            {
            }
        }
        return tableHash;
    }
    
    /**
     * Loads every table-like element of one schema, one query per table type, into
     * "<schema>-<type>" vectors, adds their names to contextWords and stores the hash sum in
     * schemaHashes. It is the only loader that rethrows, which lets preloadTypesForSchema stop
     * before marking the schema loaded.
     */
    private void loadTables(int connectionType, DatabaseMetaData metaData, FroqCatalogSchema schema, boolean loadSynonyms) throws Exception
    {
        ResultSet resultSet = null;
        long tableHash = 0;
        try
        {
            Vector types = new Vector();
            FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connectionType);
            // Table types are gathered first with the same distinct, synonym-aware rule as
            // loadTableHash, so both methods query the same set of types.
            resultSet = helper.getTablesTypes(metaData, schema);
            Vector existingTypes = new Vector();
            while (resultSet != null && resultSet.next())
            {
                String TABLE_TYPE = resultSet.getString(1);
                if (!existingTypes.contains(TABLE_TYPE) && (!"SYNONYM".equalsIgnoreCase(TABLE_TYPE) || loadSynonyms))
                {
                    existingTypes.add(TABLE_TYPE);
                }
            }
            for (int typeIndex = 0; typeIndex < existingTypes.size(); typeIndex++)
            {
                String type = (String) existingTypes.get(typeIndex);
                resultSet.close();
                resultSet = helper.getTables(metaData, schema, type);
                int counter = 0;
                // Starts with room for 2000 entries and grows by 500 at a time; a fresh vector is
                // made for each type.
                Vector elementsForType = new Vector(2000, 500);
                while (resultSet != null && resultSet.next())
                {
                    String TABLE_CAT = resultSet.getString(1);
                    String TABLE_SCHEMA = resultSet.getString(2);
                    String TABLE_NAME = resultSet.getString(3);
                    String TABLE_TYPE = resultSet.getString(4);
                    // A row whose type column is null is treated as TABLE, both for its element
                    // and for the hash.
                    if (TABLE_TYPE == null)
                    {
                        TABLE_TYPE = "TABLE";
                    }
                    Hashtable elementDescription = new Hashtable(4);
                    elementDescription.put("name", TABLE_NAME);
                    elementDescription.put("schema", new FroqCatalogSchema(TABLE_CAT, TABLE_SCHEMA, this));
                    elementDescription.put("type", TABLE_TYPE);
                    elementDescription.put("subtype", "table");
                    // Synonym rows read their target from columns 5 to 8. The subtype starts as
                    // the lower-cased target type and is then narrowed: VIEW and TABLE targets
                    // become "table", and FUNCTION, PROCEDURE and PACKAGE targets become
                    // "procedure". A SEQUENCE target keeps "sequence".
                    if (TABLE_TYPE.equals("SYNONYM"))
                    {
                        String BASE_CAT = resultSet.getString(5);
                        String BASE_SCHEMA = resultSet.getString(6);
                        String BASE_NAME = resultSet.getString(7);
                        String BASE_TYPE = resultSet.getString(8);
                        elementDescription.put("referringName", BASE_NAME);
                        elementDescription.put("referringSchema", new FroqCatalogSchema(BASE_CAT, BASE_SCHEMA, this));
                        elementDescription.put("referringType", BASE_TYPE);
                        elementDescription.put("subtype", BASE_TYPE.toLowerCase());
                        if (BASE_TYPE.equals("VIEW") || BASE_TYPE.equals("TABLE"))
                        {
                            elementDescription.put("subtype", "table");
                        }
                        if (BASE_TYPE.equals("FUNCTION") || BASE_TYPE.equals("PROCEDURE") || BASE_TYPE.equals("PACKAGE"))
                        {
                            elementDescription.put("subtype", "procedure");
                        }
                    }
                    // For CONNECTION_TYPE_POSTGRESQL, index and sequence rows are dropped here:
                    // after the description is built, but before it is stored, added to
                    // contextWords, hashed or counted. Other connection types keep such rows.
                    if ((connectionType == FroqConnection.CONNECTION_TYPE_POSTGRESQL) && ((TABLE_TYPE.equals("INDEX") || TABLE_TYPE.equals("SEQUENCE") || TABLE_TYPE.equals("SYSTEM INDEX"))))
                    {
                        continue;
                    }
                    // For CONNECTION_TYPE_SQLITE, rows of type TRIGGER get subtype "trigger"
                    // instead of "table".
                    if ((connectionType == FroqConnection.CONNECTION_TYPE_SQLITE) && (TABLE_TYPE.equals("TRIGGER")))
                    {
                        elementDescription.put("subtype", "trigger");
                    }
                    elementsForType.add(elementDescription);
                    if (!this.contextWords.contains(TABLE_NAME))
                    {
                        this.contextWords.add(TABLE_NAME);
                    }
                    tableHash += ("|" + TABLE_CAT + "|" + TABLE_SCHEMA + "|" + TABLE_NAME + "|").hashCode();
                    counter++;
                    if (counter % 1000 == 0)
                    {
                        FroqMemoryOptimization.evaluate("loadTables");
                    }
                }
                // Only types that returned rows get a key, and the vector under that key is
                // replaced rather than extended. The schema's entry in schemaTypes is then set to
                // types, the list of types that had rows in this call so far.
                if (elementsForType.size() > 0)
                {
                    types.add(type);
                    this.schemaTypeElements.put(schema + "-" + type, elementsForType);
                    Vector mdExistingTypes = this.schemaTypes.get(schema) != null ? (Vector) this.schemaTypes.get(schema) : new Vector();
                    if (!mdExistingTypes.contains(type))
                    {
                        mdExistingTypes.add(type);
                    }
                    this.schemaTypes.put(schema, types);
                }
            }
        } catch (Exception pe)
        {
            System.out.println("loadTables had an exception " + pe);
            pe.printStackTrace(System.out);
            throw pe;
        } finally
        {
            try
            {
                if (resultSet != null && resultSet.getStatement() != null)
                {
                    resultSet.getStatement().close();
                }
            } catch (Exception e)
            {
                System.out.println("Remove this s.c " + e);
            }
            try
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            } catch (Exception e)
            {
                System.out.println("Remove this r.c");
            }
        }
        // Reached only when loading completed, since the catch rethrows. A failed load leaves the
        // earlier hash in place.
        schemaHashes.put(schema, new Long(tableHash));
    }
    
    /**
     * Looks up the marker under the string form of a schema built from the plain name with null
     * catalog and schema. It is true only after preloadTypesForSchema finished every phase for
     * that key.
     */
    public boolean fullyLoadedForSchema(String schema, FroqRoot root)
    {
        FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
        Object value = this.schemaTypeElements.get(catalogschema + "-FULLY_LOADED");
        return (value != null);
    }
    
    /**
     * True once loadTables has succeeded for this schema through preloadTypesForSchema. Forcing a
     * reload clears the marker until tables load again.
     */
    public boolean partiallyLoadedForSchema(FroqCatalogSchema catalogschema)
    {
        Object value = this.schemaTypeElements.get(catalogschema + "-PARTIALLY_LOADED");
        return (value != null);
    }
    
    public boolean partiallyLoadedForSchema(String schema, FroqRoot root)
    {
        FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
        return partiallyLoadedForSchema( catalogschema );
    }

    /**
     * Forces a full reload of every kind for the named schema, discarding what was loaded before.
     */
    public void fullyLoadForSchema(String schema, FroqConnection connection, FroqRoot root)
    {
        FroqCatalogSchema catalogschema = new FroqCatalogSchema(null, null, schema, root);
        this.preloadTypesForSchema(connection, catalogschema, true, false);
    }

    /**
     * Loads a schema in two phases. First tables, marked PARTIALLY_LOADED; then, unless
     * tablesOnly, indexes, constraints, primary keys, exported keys, procedures, sequences and
     * columns, marked FULLY_LOADED and cached. Without force it loads nothing when schemaTypes
     * already has an entry for the schema. A failure in either phase goes to registerFailure and
     * the method returns, skipping that phase's marker and the final cache reset.
     */
    protected void preloadTypesForSchema(FroqConnection connection, FroqCatalogSchema schema, boolean force, boolean tablesOnly)
    {
        if (force)
        {
            // Forcing drops both markers first, so a reload that fails midway is not reported as
            // loaded.
            this.schemaTypeElements.remove(schema + "-FULLY_LOADED");
            this.schemaTypeElements.remove(schema + "-PARTIALLY_LOADED");
        }
        if (this.schemaTypes.get(schema) == null || force)
        {
            // Removes every element list whose type is recorded for the schema, then the type list
            // itself, so the appending loaders start from empty vectors. Keys for types that are
            // never recorded, such as "-COLUMN", are left to be overwritten.
            if (force)
            {
                Vector types = (Vector) this.schemaTypes.get(schema);
                if (types != null)
                {
                    for (int i = 0; i < types.size(); i++)
                    {
                        String type = (String) types.get(i);
                        String key = "" + schema + "-" + type;
                        this.schemaTypeElements.remove(key);
                    }
                }
                this.schemaTypes.remove(schema);
            }
            // Each phase is wrapped in prepareSaveExecution and endSaveExecution. The end call
            // sits in finally, so it runs on failure and on early return.
            connection.prepareSaveExecution();
            DatabaseMetaData metaData = null;
            try
            {
                FroqActivityController.getInstance().setState(connection.root(), FroqActivityState.CONNECTION_META_DATA);
                // Progress starts at 0 under the tables state before any query runs.
                FroqActivityController.getInstance().setProgress(connection.root(), FroqActivityState.CONNECTION_META_DATA_TABLES, 0.0F);
                metaData = connection.connection().getMetaData();
                loadTables(connection.connectionType(), metaData, schema, connection.checkShouldLoadMetaData(FroqConnection.CONNECTION_MDO_SYNONYMS));
                // The filter cache is dropped right after the tables change. This lets the TABLE
                // lookups in loadIndexes and loadPrimaryKeys see the new list.
                elementsOfTypeInSchemaLikeCache = new Hashtable();
                FroqMemoryOptimization.evaluate("After loadTables");
            } catch (Exception pe)
            {
                connection.root().registerFailure(pe);
                return;
            } finally
            {
                connection.endSaveExecution();
            }
            // Set only after loadTables returned normally; hasTypesOfSchema reports this same
            // marker.
            this.schemaTypeElements.put(schema + "-PARTIALLY_LOADED", "Yah");
            if( tablesOnly ){
                return;
            }
            // The second phase reuses the DatabaseMetaData obtained in the first phase under a new
            // save bracket.
            connection.prepareSaveExecution();
            try
            {
                FroqActivityController.getInstance().setProgress(connection.root(), FroqActivityState.CONNECTION_META_DATA_INDICES, 0.12F);
                // Each kind loads only when checkShouldLoadMetaData allows it, but progress
                // advances regardless: 0.12, 0.25, 0.37, 0.50, 0.63, 0.75, 0.88, then 0.98 and
                // 1.0. Indexes and primary keys must come after tables because they read the TABLE
                // list. The other loaders read none of the element lists.
                if (connection.checkShouldLoadMetaData(FroqConnection.CONNECTION_MDO_INDICES))
                {
                    loadIndexes(connection.connectionType(), metaData, schema);
                }
                FroqMemoryOptimization.evaluate("After loadIndexes");
                FroqActivityController.getInstance().setProgress(connection.root(), FroqActivityState.CONNECTION_META_DATA_CONSTRAINTS, 0.25F);
                if (connection.checkShouldLoadMetaData(FroqConnection.CONNECTION_MDO_CONSTRAINTS))
                {
                    loadConstraints(connection.connectionType(), metaData, schema);
                }
                FroqMemoryOptimization.evaluate("After loadConstraints");
                FroqActivityController.getInstance().setProgress(connection.root(), FroqActivityState.CONNECTION_META_DATA_KEYS, 0.37F);
                if (connection.checkShouldLoadMetaData(FroqConnection.CONNECTION_MDO_PRIMARYKEYS))
                {
                    loadPrimaryKeys(connection.connectionType(), metaData, schema);
                }
                FroqMemoryOptimization.evaluate("After loadPrimaryKeys");
                FroqActivityController.getInstance().setProgress(connection.root(), FroqActivityState.CONNECTION_META_DATA_TABLE_REFS, 0.50F);
                if (connection.checkShouldLoadMetaData(FroqConnection.CONNECTION_MDO_EXPORTEDKEYS))
                {
                    loadExportedKeys(connection.connectionType(), metaData, schema);
                }
                FroqMemoryOptimization.evaluate("After loadExportedKeys");
                FroqActivityController.getInstance().setProgress(connection.root(), FroqActivityState.CONNECTION_META_DATA_PROCEDURES, 0.63F);
                if (connection.checkShouldLoadMetaData(FroqConnection.CONNECTION_MDO_PROCEDURES))
                {
                    loadProcedures(connection.connectionType(), metaData, schema);
                }
                FroqMemoryOptimization.evaluate("After loadProcedures");
                FroqActivityController.getInstance().setProgress(connection.root(), FroqActivityState.CONNECTION_META_DATA_SEQUENCES, 0.75F);
                if (connection.checkShouldLoadMetaData(FroqConnection.CONNECTION_MDO_SEQUENCES))
                {
                    loadSequences(connection.connectionType(), metaData, schema);
                }
                FroqMemoryOptimization.evaluate("After loadSequences");
                FroqActivityController.getInstance().setProgress(connection.root(), FroqActivityState.CONNECTION_META_DATA_COLUMNS, 0.88F);
                if (connection.checkShouldLoadMetaData(FroqConnection.CONNECTION_MDO_COLUMNS))
                {
                    loadColumns(connection.connectionType(), metaData, schema);
                }
                FroqMemoryOptimization.evaluate("After loadColumns");
                FroqActivityController.getInstance().setProgress(connection.root(), FroqActivityState.CONNECTION_META_DATA, 0.98F);
                // Rebuilt after all loaders, so names they added to contextWords are included.
                this.reservedAndContextWords = new Vector();
                this.reservedAndContextWords.addAll(this.reservedWords);
                this.reservedAndContextWords.addAll(this.contextWords);
                FroqActivityController.getInstance().setProgress(connection.root(), 1.0F);
                connection.root().registerSuccess();
            } catch (Exception pe)
            {
                connection.root().registerFailure(pe);
                return;
            } finally
            {
                connection.endSaveExecution();
            }
            // Set after the save bracket closes. The object is then cached with both markers
            // present.
            this.schemaTypeElements.put(schema + "-FULLY_LOADED", "Yah");
            FroqCache.getInstance().cacheConnectionMetaData(connection, this);
        }
        // Reset on every path that reaches the end, including the path where the schema was
        // already loaded and nothing ran.
        elementsOfTypeInSchemaLikeCache = new Hashtable();
    }
    
    /**
     * Builds the metadata from a live connection. It records the user, builds the version key,
     * reads driver options and adds per-type flags. It then loads schemas, chooses a catalog,
     * loads the initial schema's tables, selects that catalog or schema on the connection and
     * records the elapsed time. Any exception is printed and rethrown, so no caller receives an
     * instance whose construction failed.
     */
    public FroqConnectionMetaData(int _connectionType, FroqConnection connection) throws Exception
    {
        try
        {
            FroqActivityController.getInstance().setState(connection.root(), FroqActivityState.CONNECTION_META_DATA);
            long start = System.currentTimeMillis();
            DatabaseMetaData metaData = connection.connection().getMetaData();
            this.username = metaData.getUserName();
            this.connectionType = _connectionType;
            FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connectionType);
            // Server_Port_Database_Username
            this.connectionIdentifier = connection.server() + "_" + connection.port() + "_" + connection.database() + "_" + connection.originalUsername();
            // Path and port separators are flattened and the result is upper-cased. Server
            // "db.local", port 5432, database "sales/main" and user "app" give
            // "DB.LOCAL_5432_SALES_MAIN_APP" before the time suffix.
            this.connectionIdentifier = this.connectionIdentifier.replace('/', '_');
            this.connectionIdentifier = this.connectionIdentifier.replace(':', '_');
            this.connectionIdentifier = this.connectionIdentifier.replace('\\', '_');
            this.connectionIdentifier = this.connectionIdentifier.toUpperCase();
            // The millisecond suffix makes each freshly built instance a newer version of the same
            // connection, as far as canBeReplacedBy is concerned.
            this.connectionIdentifier = this.connectionIdentifier + "|" + System.currentTimeMillis();
            this.reservedWords.addAll(ReservedWords.getReservedWords());
            if (metaData.getSchemaTerm() != null)
            {
                this.options.put("schemaTerm", metaData.getSchemaTerm());
            }
            if (metaData.getCatalogTerm() != null)
            {
                this.options.put("catalogTerm", metaData.getCatalogTerm());
            }
            if (metaData.getCatalogSeparator() != null)
            {
                this.options.put("catalogSeparator", metaData.getCatalogSeparator());
            }
            if (metaData.getIdentifierQuoteString() != null)
            {
                this.options.put("identifierQuoteString", metaData.getIdentifierQuoteString());
            }
            // Error, not Exception, is caught around these calls, so a driver that fails them with
            // an Error just leaves the option unset. An SQLException still reaches the outer catch
            // and aborts construction.
            try
            {
                this.options.put("dataDefinitionCausesTransactionCommit", new Boolean(metaData.dataDefinitionCausesTransactionCommit()));
            } catch (Error e)
            {
            }
            try
            {
                this.options.put("dataDefinitionIgnoredInTransactions", new Boolean(metaData.dataDefinitionIgnoredInTransactions()));
            } catch (Error e)
            {
            }
            try
            {
                this.options.put("supportsTransactions", new Boolean(metaData.supportsTransactions()));
            } catch (Error e)
            {
            }
            if (helper.canCheckForDirtyTransaction(connection.connection()))
            {
                this.options.put("canCheckForDirtyTransaction", new Boolean(true));
            }
            try
            {
                // The Oracle connection type skips this driver query entirely, leaving the option
                // unset.
                if (connection.connectionType() != FroqConnection.CONNECTION_TYPE_ORACLE)
                {
                    this.options.put("supportsGetGeneratedKeys", new Boolean(metaData.supportsGetGeneratedKeys()));
                }
            } catch (Error e)
            {
            }
            // The SQLite values are written after the driver values, so supportsGetGeneratedKeys
            // and identifierQuoteString here override what the driver reported.
            if (connection.connectionType() == FroqConnection.CONNECTION_TYPE_SQLITE)
            {
                this.options.put("forwardCursorsOnly", Boolean.TRUE);
                this.options.put("clearBeforeCommitOrRollback", Boolean.TRUE);
                this.options.put("supportsGetGeneratedKeys", Boolean.TRUE);
                this.options.put("identifierQuoteString", "\"");
                this.options.put("useRowIdAsPrimaryKey", Boolean.TRUE);
            }
            // Defaults to false. For the Oracle type it becomes true when the major version is at
            // least 10, or when the product version text contains "10g" or "11g". An exception
            // from the major-version call is ignored, and the text check still runs.
            this.options.put("supportsRecycleBin", Boolean.FALSE);
            if (connection.connectionType() == FroqConnection.CONNECTION_TYPE_ORACLE)
            {
                try
                {
                    if (metaData.getDatabaseMajorVersion() >= 10)
                    {
                        this.options.put("supportsRecycleBin", Boolean.TRUE);
                    }
                } catch (Exception e)
                {
                }
                String versionString = metaData.getDatabaseProductVersion();
                if (versionString != null && (versionString.indexOf("10g") > -1 || versionString.indexOf("11g") > -1))
                {
                    this.options.put("supportsRecycleBin", Boolean.TRUE);
                }
            }
            ResultSet typesResultset = null;
            try
            {
                Hashtable types = new Hashtable();
                // Maps each TYPE_NAME to its DATA_TYPE code; a name listed twice keeps the last
                // code. On failure typeInfo stays unset and the result set is closed.
                typesResultset = metaData.getTypeInfo();
                while (typesResultset.next())
                {
                    String typeName = typesResultset.getString("TYPE_NAME");
                    int dataType = typesResultset.getInt("DATA_TYPE");
                    types.put(typeName, new Integer(dataType));
                }
                this.options.put("typeInfo", types);
            } catch (Exception e)
            {
                e.printStackTrace(System.out);
                try
                {
                    typesResultset.close();
                } catch (Exception closeException)
                {
                }
            }
            // POSTGRESQL and ORACLE browse by schema, MYSQL by catalog, and SQLSERVER by both.
            // SQLSERVER also gets schemaTerm "schema", replacing the driver's term. MYSQL and
            // SQLSERVER need the catalog selected before SQL runs.
            if (connectionType == FroqConnection.CONNECTION_TYPE_POSTGRESQL)
            {
                this.options.put("browseOnSchemaLevel", Boolean.TRUE);
            }
            if (connectionType == FroqConnection.CONNECTION_TYPE_ORACLE)
            {
                this.options.put("browseOnSchemaLevel", Boolean.TRUE);
            }
            if (connectionType == FroqConnection.CONNECTION_TYPE_MYSQL)
            {
                this.options.put("browseOnCatalogLevel", Boolean.TRUE);
            }
            if (connectionType == FroqConnection.CONNECTION_TYPE_SQLSERVER)
            {
                this.options.put("browseOnCatalogLevel", Boolean.TRUE);
            }
            if (connectionType == FroqConnection.CONNECTION_TYPE_SQLSERVER)
            {
                this.options.put("browseOnSchemaLevel", Boolean.TRUE);
            }
            if (connectionType == FroqConnection.CONNECTION_TYPE_SQLSERVER)
            {
                this.options.put("schemaTerm", "schema");
            }
            if (connectionType == FroqConnection.CONNECTION_TYPE_MYSQL)
            {
                this.options.put("needsCatalogSelectionForSql", Boolean.TRUE);
            }
            if (connectionType == FroqConnection.CONNECTION_TYPE_SQLSERVER)
            {
                this.options.put("needsCatalogSelectionForSql", Boolean.TRUE);
            }
            // Schemas must be loaded before initialSchema is first called below, because that
            // value is memoised on its first call.
            loadSchemas(connection);
            if (needsCatalogSelectionForSql())
            {
                // Use the catalog matching the connection's database name, or the last one found
                for (FroqCatalogSchema schema : schemas)
                {
                    // If no catalog equals the database name, the loop ends with the last schema's
                    // catalog.
                    catalog = schema.catalog();
                    if (catalog.equals(connection.database()))
                    {
                        break;
                    }
                }
            }
            FroqCatalogSchema initialSchema = initialSchema();
            // Loads only the initial schema's tables here (force false, tablesOnly true). The
            // other kinds wait for a later preloadTypesForSchema or fullyLoadForSchema call.
            preloadTypesForSchema(connection, initialSchema, false, true);
            if (needsCatalogSelectionForSql())
            {
                // The catalog is selected and then read back, so catalog holds the value the
                // driver reports rather than the requested name. The schema is handled the same
                // way below.
                connection.connection().setCatalog(initialSchema.catalog());
                catalog = connection.connection().getCatalog();
            }
            if (this.needsSchemaSelectionForSql())
            {
                connection.connection().setSchema(initialSchema.schema());
                this.schema = connection.connection().getSchema();
            }
            // Measured from just before the metadata call, so it covers option reading, schema
            // loading and the table load.
            loadTime = System.currentTimeMillis() - start;
        } catch (Exception te)
        {
            te.printStackTrace();
            throw te;
        }
    }

    public boolean needsCatalogSelectionForSql()
    {
        // Compares the stored value with Boolean true, so a missing key and a FALSE value both
        // give false. The getters below use the same pattern.
        return (this.options.get("needsCatalogSelectionForSql") != null) && (this.options.get("needsCatalogSelectionForSql").equals(new Boolean(true)));
    }

    public boolean needsSchemaSelectionForSql()
    {
        return (this.options.get("needsSchemaSelectionForSql") != null) && (this.options.get("needsSchemaSelectionForSql").equals(new Boolean(true)));
    }

    public boolean browseOnSchemaLevel()
    {
        return (this.options.get("browseOnSchemaLevel") != null) && (this.options.get("browseOnSchemaLevel").equals(new Boolean(true)));
    }

    public boolean browseOnCatalogLevel()
    {
        return (this.options.get("browseOnCatalogLevel") != null) && (this.options.get("browseOnCatalogLevel").equals(new Boolean(true)));
    }
    
    public boolean forwardCursorsOnly()
    {
        return (this.options.get("forwardCursorsOnly") != null) && (this.options.get("forwardCursorsOnly").equals(new Boolean(true)));
    }
    
    public boolean useRowIdAsPrimaryKey()
    {
        return (this.options.get("useRowIdAsPrimaryKey") != null) && (this.options.get("useRowIdAsPrimaryKey").equals(new Boolean(true)));
    }
    
    public boolean canCheckForDirtyTransaction()
    {
        return (this.options.get("canCheckForDirtyTransaction") != null) && (this.options.get("canCheckForDirtyTransaction").equals(new Boolean(true)));
    }

    public String schemaTerm()
    {
        // Null when neither the driver nor the connection type supplied a term.
        return (String) this.options.get("schemaTerm");
    }
    public String catalogTerm()
    {
        return (String) this.options.get("catalogTerm");
    }
    public Hashtable typeInfo()
    {
        // Null when reading the type info failed during construction.
        return (Hashtable) this.options.get("typeInfo");
    }
    public boolean supportsRecycleBin()
    {
        Boolean b = (Boolean) this.options.get("supportsRecycleBin");
        return (b != null) && b.booleanValue();
    }

    /**
     * Formatting is left to the helper for this connection type and is computed over the whole
     * schema list on every call.
     */
    public Vector<String> fancySchemas()
    {
        FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connectionType);
        return helper.fancySchemas(schemas);
    }

    public String fancyStringForCatalogSchema(FroqCatalogSchema catalogSchema)
    {
        FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connectionType);
        return helper.fancyStringForCatalogSchema(catalogSchema, schemas);
    }

    /**
     * Turns a display string from fancyStringForCatalogSchema back into a schema object using the
     * same schema list.
     */
    public FroqCatalogSchema catalogSchemaForFancyString(String fancyString)
    {
        FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connectionType);
        return helper.catalogSchemaForFancyString(schemas, fancyString);
    }

    public Vector schemas()
    {
        // Returns the stored list itself, so changes made by a caller show up in later lookups.
        return this.schemas;
    }

    /**
     * Sorts the stored type list in place, then returns a copy without PRIMARY_KEY and
     * EXPORTED_KEY. For example, [TABLE, INDEX, PRIMARY_KEY, VIEW] becomes [INDEX, TABLE, VIEW]. A
     * schema with no entry gives an empty list.
     */
    public Vector typesInSchema(FroqCatalogSchema schema)
    {
        Vector list = (Vector) this.schemaTypes.get(schema);
        if (list == null)
        {
            list = new Vector();
        }
        Collections.sort(list);
        Vector copy = (Vector) list.clone();
        if (copy.contains("PRIMARY_KEY"))
        {
            copy.remove("PRIMARY_KEY");
        }
        if (copy.contains("EXPORTED_KEY"))
        {
            copy.remove("EXPORTED_KEY");
        }
        return copy;
    }
    /**
     * Results of elementsOfTypeInSchemaLikeObjects keyed by type, schema string and normalised
     * filter. The cached Vectors are handed to callers as is, and preloadTypesForSchema replaces
     * this field whenever element lists change.
     */
    private Hashtable elementsOfTypeInSchemaLikeCache = new Hashtable();

    /**
     * Returns the subtype of the first element whose name equals the given name exactly. It falls
     * back to "table" when the list is missing, the name is absent or the element has no subtype.
     */
    public String subtypeOfElementOfTypeInSchemaWithName(String type, FroqCatalogSchema schema, String name)
    {
        Vector databaseElements = (Vector) this.schemaTypeElements.get(schema.toString() + "-" + type);
        if (databaseElements == null)
        {
            return "table";
        }
        String subtype = null;
        for (int i = 0; i < databaseElements.size(); i++)
        {
            Hashtable element = (Hashtable) databaseElements.get(i);
            if (element.get("name").equals(name))
            {
                subtype = (String) element.get("subtype");
                break;
            }
        }
        if (subtype == null)
        {
            subtype = "table";
        }
        return subtype;
    }

    /**
     * Builds a browse state for the object a synonym points to, using the stored referringName,
     * referringSchema, referringType and subtype. Returns null when the synonym is not found, or
     * when the element has no referringName because it is not a synonym row.
     */
    public FroqBrowseState referringBrowseStateForSynonym(FroqBrowseState synonym)
    {
        Hashtable elementDescription = this.elementDescription(synonym.type(), synonym.schema(), synonym.name());
        if (elementDescription == null)
        {
            return null;
        }
        String referringName = (String) elementDescription.get("referringName");
        FroqCatalogSchema referringSchema = (FroqCatalogSchema) elementDescription.get("referringSchema");
        String referringType = (String) elementDescription.get("referringType");
        String subtype = (String) elementDescription.get("subtype");
        if (referringName == null)
        {
            return null;
        }
        FroqBrowseState state = new FroqBrowseState(referringSchema, referringType, subtype, referringName);
        state.setDatabaseSchema(referringSchema);
        return state;
    }

    /**
     * Like subtypeOfElementOfTypeInSchemaWithName, but returns referringType. A missing value is
     * reported on standard error and replaced by "table", while a missing list returns "table"
     * silently.
     */
    public String referringTypeOfElementOfTypeInSchemaWithName(String type, FroqCatalogSchema schema, String name)
    {
        Vector databaseElements = (Vector) this.schemaTypeElements.get(schema.toString() + "-" + type);
        if (databaseElements == null)
        {
            return "table";
        }
        String subtype = null;
        for (int i = 0; i < databaseElements.size(); i++)
        {
            Hashtable element = (Hashtable) databaseElements.get(i);
            if (element.get("name").equals(name))
            {
                subtype = (String) element.get("referringType");
                break;
            }
        }
        if (subtype == null)
        {
            System.err.println("FroqConnectionMetaData subtypeOfElementOfTypeInSchemaWithName returned empty subtype");
            System.err.println("FroqConnectionMetaData subtypeOfElementOfTypeInSchemaWithName returned: " + type + "," + schema + "," + name);
            subtype = "table";
        }
        return subtype;
    }

    /**
     * The filter lookup is a case-insensitive substring match, so the exact comparison is still
     * needed. Asking for "ORD" would return "ORDERS" from the filter, but only an element named
     * exactly "ORD" makes this return true.
     */
    protected boolean isKnownSynonym(FroqCatalogSchema schema, String table)
    {
        Vector v = this.elementsOfTypeInSchemaLikeObjects("SYNONYM", schema, table);
        if (v != null)
        {
            for (int i = 0; i < v.size(); i++)
            {
                Hashtable element = (Hashtable) v.get(i);
                String elementName = (String) element.get("name");
                if (elementName.equals(table))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True once the tables phase finished for the schema, even if the other kinds are not loaded
     * yet.
     */
    public boolean hasTypesOfSchema(FroqCatalogSchema schema)
    {
        return partiallyLoadedForSchema(schema);
    }

    /**
     * Returns null if any argument is null or no list exists. Otherwise it returns the stored
     * Hashtable of the first element whose name equals the given name, case-sensitively.
     */
    public Hashtable elementDescription(String type, FroqCatalogSchema schema, String name)
    {
        if (schema == null || type == null || name == null)
        {
            return null;
        }
        Vector databaseElements = (Vector) this.schemaTypeElements.get(schema.toString() + "-" + type);
        if (databaseElements == null)
        {
            return null;
        }
        for (int i = 0; i < databaseElements.size(); i++)
        {
            Hashtable element = (Hashtable) databaseElements.get(i);
            String elementName = (String) element.get("name");
            if (elementName.equals(name))
            {
                return element;
            }
        }
        return null;
    }

    /**
     * Returns elements of one type in one schema whose names contain every word of the filter,
     * ignoring case. Results are cached per type, schema and normalised filter, and the cached
     * list is returned directly on later calls. A null schema or type gives a fresh empty list.
     */
    public Vector elementsOfTypeInSchemaLikeObjects(String type, FroqCatalogSchema schema, String filter)
    {
        if (schema == null || type == null)
        {
            return new Vector();
        }
        if (filter == null)
        {
            filter = "";
        }
        // Trimmed and upper-cased before the cache key is built, so "ord item" and " ORD ITEM "
        // share a key, but "ORD  ITEM" with two spaces gets its own key.
        filter = filter.trim().toUpperCase();
        String cacheKey = type + "-" + schema.toString() + "-" + filter;
        Vector list = (Vector) this.elementsOfTypeInSchemaLikeCache.get(cacheKey);
        if (list != null)
        {
            return list;
        }
        list = new Vector();
        Vector filterWords = new Vector();
        // Split the filter into words; an element matches when its name contains every word
        while (filter.indexOf(" ") > -1)
        {
            // Tracing "ORD  ITEM": indexOf(" ") is 3, so "ORD" is taken, the remainder "  ITEM" is
            // trimmed to "ITEM", and the loop ends; "ITEM" is added after it. A null or blank
            // filter leaves one empty word, which indexOf finds in every name, so all elements
            // match.
            filterWords.add(filter.substring(0, filter.indexOf(" ")));
            filter = filter.substring(filter.indexOf(" "));
            filter = filter.trim();
        }
        filterWords.add(filter.toUpperCase());
        // When no list exists, a new empty Vector is returned and nothing is cached.
        Vector databaseElements = (Vector) this.schemaTypeElements.get(schema.toString() + "-" + type);
        if (databaseElements == null)
        {
            return new Vector();
        }
        for (int i = 0; i < databaseElements.size(); i++)
        {
            Hashtable element = (Hashtable) databaseElements.get(i);
            FroqCatalogSchema testSchema = (FroqCatalogSchema) element.get("schema");

            // An element is kept when its own schema equals the requested one, or when
            // equalsWithOptions accepts it under the current catalog-level and schema-level browse
            // flags.
            if ((schema == null) || (testSchema.equals(schema)) || (testSchema.equalsWithOptions(schema, this.browseOnCatalogLevel(), this.browseOnSchemaLevel())))
            {
                String testType = (String) element.get("type");
                if (type == null || testType.equals(type))
                {
                    String elementName = (String) element.get("name");
                    boolean match = true;
                    // Words are combined with AND: the loop stops at the first word missing from
                    // the upper-cased name.
                    for (int j = 0; j < filterWords.size(); j++)
                    {
                        match = false;
                        String word = (String) filterWords.get(j);
                        if (elementName.toUpperCase().indexOf(word) != -1)
                        {
                            match = true;
                        } else
                        {
                            break;
                        }
                    }
                    if (match)
                    {
                        list.add(element);
                    }
                }
            }
        }
        this.elementsOfTypeInSchemaLikeCache.put(cacheKey, list);
        return list;

    }
    /**
     * Clones the cached Vector before replacing each element with its name, so the cached element
     * list is not turned into strings.
     */
    public Vector elementsOfTypeInSchemaLike(String type, FroqCatalogSchema schema, String filter)
    {
        Vector v = elementsOfTypeInSchemaLikeObjects(type, schema, filter);
        v = (Vector) v.clone();
        for (int i = 0; i < v.size(); i++)
        {
            Hashtable element = (Hashtable) v.get(i);
            v.setElementAt(element.get("name"), i);
        }
        return v;
    }

    /**
     * Looks the element up by name and copies its stored schema onto the state. The first exact
     * name match that has a schema wins; with no match the state is left unchanged.
     */
    public void updateBrowseStateWithDatabaseSchema(FroqBrowseState state)
    {
        Vector v = this.elementsOfTypeInSchemaLikeObjects(state.type(), state.schema(), state.name());
        for (int i = 0; i < v.size(); i++)
        {
            Hashtable element = (Hashtable) v.get(i);
            if (element.get("name").equals(state.name()))
            {
                FroqCatalogSchema dbschema = (FroqCatalogSchema) element.get("schema");
                if (dbschema != null)
                {
                    state.setDatabaseSchema(dbschema);
                    return;
                }
            }
        }
    }
    
    /**
     * Returns every SEQUENCE element stored under the schema's key whose own schema equals the
     * given one. The table and column arguments do not take part in the match.
     */
    public Vector sequencesForSchemaTableColumn(FroqCatalogSchema schema, String table, String column)
    {
        Vector result = new Vector(20);
        Vector databaseElements = (Vector) this.schemaTypeElements.get(schema + "-SEQUENCE");
        if (databaseElements == null)
        {
            return new Vector();
        }
        for (int i = 0; i < databaseElements.size(); i++)
        {
            Hashtable element = (Hashtable) databaseElements.get(i);
            FroqCatalogSchema testSchema = (FroqCatalogSchema) element.get("schema");
            if ((schema == null || testSchema.equals(schema)))
            {
                String testType = (String) element.get("type");
                if (testType.equals("SEQUENCE"))
                {
                    FroqCatalogSchema sn = (FroqCatalogSchema)element.get("schema");
                    if (sn.equals(schema) )
                    {
                        result.add(element);
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Searches TABLE before VIEW, so a name present in both reports "TABLE". Returns null when the
     * name is in neither list.
     */
    private String tableOrViewTypeForName( FroqCatalogSchema schema, String name ) 
    {
        Vector tables = (Vector) this.schemaTypeElements.get(schema + "-TABLE");
        Vector views = (Vector) this.schemaTypeElements.get(schema + "-VIEW");
        if( tables != null ){
          for( Hashtable table : (Vector<Hashtable>)tables ){
            String tname = (String) table.get("name");
            if( tname.equals(name) ){
                return "TABLE";
            }
          }
        }
        if( views != null ){
          for( Hashtable table : (Vector<Hashtable>)views ){
            String tname = (String) table.get("name");
            if( tname.equals(name) ){
                return "VIEW";
            }
          }
        }
        return null;
    }

    /**
     * Returns the stored column vector for the table itself, so a caller changing it changes the
     * loaded data. A missing schema map or table gives a new empty Vector.
     */
    public Vector allColumnsInTable(FroqCatalogSchema schema, String table)
    {
        Hashtable<String, Vector> databaseElements = (Hashtable) this.schemaTypeElements.get(schema + "-COLUMN");
        if (databaseElements == null)
        {
            return new Vector();
        }
        Vector columns = databaseElements.get(table);
        if( columns == null ){
            return new Vector();
        }else 
            return columns;
    }
    /**
     * Concatenates the column lists of all tables, keeping duplicates. The order follows Hashtable
     * iteration, which is not the load order.
     */
    public Vector allColumnsInSchema( FroqCatalogSchema schema ){
        Hashtable<String, Vector> databaseElements = (Hashtable) this.schemaTypeElements.get(schema + "-COLUMN");
        if (databaseElements == null)
        {
            return new Vector();
        }
        Vector result = new Vector();
        for( String key : databaseElements.keySet() ){
            Vector columns = databaseElements.get(key);
            result.addAll(columns);
        }
        return result;

    }

    /**
     * Finds tables whose column list contains the exact, case-sensitive name. Each hit is reported
     * only when the table is in the TABLE or VIEW list, and the result maps carry schema, column,
     * name and that type.
     */
    public Vector tablesWithColumnsNamed(FroqCatalogSchema schema, String column)
    {
        Hashtable<String, Vector> databaseElements = (Hashtable) this.schemaTypeElements.get(schema + "-COLUMN");
        if (databaseElements == null)
        {
            return new Vector();
        }
        Vector result = new Vector();
        for( String key : databaseElements.keySet() ){
            Vector columns = databaseElements.get(key);
            if( columns.contains(column) ){
                Hashtable part = new Hashtable();
                part.put("schema", schema );
                part.put("column", column );
                part.put("name", key  );
                String type = tableOrViewTypeForName(schema,key);
                if( type != null ){
                    part.put("type", type );
                    result.add(part);
                }
            }
        }
        return result;
    }
    
    /**
     * Returns exported-key entries named after the table, optionally limited to one column.
     * Because each link is stored from both sides, this covers keys the table exports (isExporting
     * TRUE) and keys it holds (FALSE). A null column matches every column.
     */
    public Vector exportedKeysForSchemaTableColumn(FroqCatalogSchema schema, String table, String column)
    {
        Vector result = new Vector(20);
        Vector databaseElements = (Vector) this.schemaTypeElements.get(schema + "-EXPORTED_KEY");
        if (databaseElements == null)
        {
            return new Vector();
        }
        for (int i = 0; i < databaseElements.size(); i++)
        {
            Hashtable element = (Hashtable) databaseElements.get(i);
            FroqCatalogSchema testSchema = (FroqCatalogSchema) element.get("schema");
            if ((schema == null || testSchema.equals(schema)))
            {
                String testType = (String) element.get("type");
                if (testType.equals("EXPORTED_KEY"))
                {
                    FroqCatalogSchema sn = (FroqCatalogSchema)element.get("schema");
                    String tn = (String) element.get("name");
                    String cn = (String) element.get("column");
                    if (sn.equals(schema)  && tn.equals(table) && (column == null || cn.equals(column) ))
                    {
                        result.add(element);
                    }
                }
            }
        }
        return result;
    }
    
    public Vector exportedKeysForSchemaTable(FroqCatalogSchema schema, String table)
    {
        return exportedKeysForSchemaTableColumn(schema,table,null);
    }

    /**
     * Takes the schema as a string, matches elements on "table", and returns shallow copies whose
     * "schema" entry is the string form. The stored elements keep their schema objects.
     */
    public Vector primaryKeysForSchemaTable(String schema, String table)
    {
        Vector databaseElements = (Vector) this.schemaTypeElements.get(schema + "-PRIMARY_KEY");
        if (databaseElements == null)
        {
            return new Vector();
        }
        Vector result = new Vector(20);
        for (int i = 0; i < databaseElements.size(); i++)
        {
            Hashtable element = (Hashtable) databaseElements.get(i);
            String testSchema = ((FroqCatalogSchema)element.get("schema")).toString();
            if ((schema == null || testSchema.equals(schema)))
            {
                String testType = (String) element.get("type");
                if (testType.equals("PRIMARY_KEY"))
                {
                    String elementName = (String) element.get("table");
                    if (table == null || elementName.equals(table))
                    {
                        Hashtable newElement = (Hashtable) element.clone();
                        newElement.put("schema", testSchema);
                        result.add(newElement);
                    }
                }
            }
        }
        return result;
    }

    protected String schema()
    {
        // Set only by the live constructor when needsSchemaSelectionForSql is true; otherwise
        // null.
        return this.schema;
    }

    protected String catalog()
    {
        return this.catalog;
    }

    protected String username()
    {
        return this.username;
    }

    /**
     * Memoised result of initialSchema; once set, it never changes for this instance.
     */
    private FroqCatalogSchema _initialSchema = null;

    /**
     * Asks the helper once and then returns the stored value, so the choice is fixed by the schema
     * list at the time of the first call.
     */
    public FroqCatalogSchema initialSchema()
    {
        if (_initialSchema != null)
        {
            return _initialSchema;
        }
        FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(connectionType);
        _initialSchema = helper.initialSchema(this, this.schemas);
        return _initialSchema;
    }

    public Vector reservedWords()
    {
        return this.reservedWords;
    }

    public Vector contextWords()
    {
        return this.contextWords;
    }

    protected Vector reservedAndContextWords()
    {
        return this.reservedAndContextWords;
    }

    protected Vector exportedKeys()
    {
        return this.exportedKeys;
    }
    
    protected Hashtable options()
    {
        return this.options;
    }

    @Override
    public void finalize() throws Throwable
    {
        super.finalize();
    }
    
    public String fullyQualifiedNameOfElement( String type, String schema, String name ){
        // Converts the display string to a schema object first, then builds the name as below.
        FroqCatalogSchema _schema = catalogSchemaForFancyString(schema);
        return fullyQualifiedNameOfElement(type,_schema,name);
    }
    public String fullyQualifiedNameOfElement( String type, FroqCatalogSchema _schema, String name ){
        Hashtable options = options();
        String identifierQuoteString = (String)options.get("identifierQuoteString");
        if(identifierQuoteString == null){
            identifierQuoteString = "";
        }
        String catalogSeparator = (String)options.get("catalogSeparator");
        // A null or whitespace-only separator falls back to "."; the schema separator is always
        // ".". For example, a quote character ", catalog c, schema s and name t give "c"."s"."t".
        // With no quote string and no catalog, the result is s.t.
        if( catalogSeparator == null || catalogSeparator.trim().length() == 0 ){
            catalogSeparator = ".";
        }
        String schemaSeparator = "." ;
        String catalogPrefix = _schema.hasCatalog() ? identifierQuoteString + _schema.catalog() + identifierQuoteString + catalogSeparator : "";
        String schemaPrefix = _schema.hasSchema() ? identifierQuoteString + _schema.schema() + identifierQuoteString + schemaSeparator : "";
        String qualifiedName = catalogPrefix + schemaPrefix + identifierQuoteString + name + identifierQuoteString;
        return qualifiedName;
    }

}
