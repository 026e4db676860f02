/*
 * Process-wide store of per-connection data. Column info, quick-filter columns and operators,
 * quick sequences and stored filters are kept in hashtables. Connection metadata is kept in memory
 * and also as gzip-compressed serialized files in the caches folder. The single instance must
 * first be created through getInstance(FroqRoot), whose constructor reads the three quick caches
 * from disk, and synchronizeCache writes them back. Metadata lookups try a ready
 * FroqConnectionMetaData first, then the raw hashtable, then the file on disk, and
 * cacheConnectionMetaData writes both memory and disk.
 */
package nl.fentedex.froq;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FroqCache
{

    /**
     * Created lazily by getInstance(FroqRoot); getInstance() only returns it.
     */
    private static FroqCache instance;
    private String cacheFolder;
    /**
     * Holds the raw hashtables read from or written to the metadata files, with their "version"
     * and "cache" entries; the next field holds the objects built from them, and both use the same
     * file-name key.
     */
    private Hashtable connectionMetaDataCache = new Hashtable();
    private Hashtable<String, FroqConnectionMetaData> connectionFroqConnectionMetaDataCache = new Hashtable<>();
    /**
     * Held in memory only: neither loadSynchronizedCache nor synchronizeCache reads or writes it.
     */
    private Hashtable columnInfoCache = new Hashtable();
    /**
     * Stores two kinds of entry: the chosen column per table, and the operator per table column,
     * whose keys start with "/".
     */
    private Hashtable quickFilterCache = new Hashtable();
    private Hashtable quickSequenceCache = new Hashtable();
    /**
     * Keyed by bare table name, without connection details; each value is a Vector of filter-info
     * hashtables.
     */
    private Hashtable storedFilterCache = new Hashtable();
    /**
     * Written into every metadata file; cachedConnectionMetaData ignores files with a missing or
     * different version.
     */
    private static final String CACHE_VERSION =
        "FroqCache-3.0.0.04";

    private FroqCache(String cacheFolder)
    {
        this.cacheFolder = cacheFolder;
        // Runs at construction, so the quick caches are in memory before the first getInstance
        // call returns.
        loadSynchronizedCache();
    }

    public static FroqCache getInstance()
    {
        if (instance == null) {
            // An Error rather than null, so a call made before getInstance(FroqRoot) fails at
            // once.
            throw new Error(
                "First instance must be created with a FroqRoot");
        }
        return instance;
    }

    public static FroqCache getInstance(FroqRoot froqRoot)
    {
        if (instance == null) {
            instance = new FroqCache(froqRoot.cachesFolder());
        }
        return instance;
    }

    protected Vector columnInfoCacheForResultset(FroqConnection connection,
                                                 String tableName)
    {
        // Key joins connection fields and table with underscores, e.g. server "host", port 5432,
        // database "sales", user "admin", table "ORDERS" gives "host_5432_sales_admin_ORDERS"; the
        // store method builds the same key.
        String key = connection.server() + "_" + connection.port() + "_" +
            connection.database() + "_" + connection.originalUsername() + "_" +
            tableName;
        return (Vector) columnInfoCache.get(key);
    }

    protected void storeColumnInfoCacheForResultset(FroqConnection connection,
                                                    String tableName,
                                                    Vector cache)
    {
        String key = connection.server() + "_" + connection.port() + "_" +
            connection.database() + "_" + connection.originalUsername() + "_" +
            tableName;
        columnInfoCache.put(key, cache);

    }

    protected String quickFilterCacheForTable(FroqConnection connection,
                                              String tableName)
    {
        String key = connection.server() + "_" + connection.port() + "_" +
            connection.database() + "_" + connection.originalUsername() + "_" +
            tableName;
        return (String) quickFilterCache.get(key);
    }

    protected void storeQuickFilterCacheForTable(FroqConnection connection,
                                                 String tableName,
                                                 String columnName)
    {
        String key = connection.server() + "_" + connection.port() + "_" +
            connection.database() + "_" + connection.originalUsername() + "_" +
            tableName;
        quickFilterCache.put(key, columnName);
    }

    protected String quickFilterOperatorCacheForTable(FroqConnection connection,
                                                      String tableName,
                                                      String columnName)
    {
        // The leading "/" keeps operator keys apart from the column keys of the same table, which
        // share quickFilterCache.
        String key = "/" + connection.server() + "_" + connection.port() + "_" +
            connection.database() + "_" + connection.originalUsername() + "_" +
            tableName + "_" + columnName;
        return (String) quickFilterCache.get(key);
    }

    protected void storeQuickFilterOperatorCacheForTable(FroqConnection connection,
        String tableName,
        String columnName,
        String operator)
    {
        String key = "/" + connection.server() + "_" + connection.port() + "_" +
            connection.database() + "_" + connection.originalUsername() + "_" +
            tableName + "_" + columnName;
        quickFilterCache.put(key, operator);
    }

    protected String quickSequenceCacheForTableAndColumn(FroqConnection connection,
        String tableName, String columnName)
    {
        String key = connection.server() + "_" + connection.port() + "_" +
            connection.database() + "_" + connection.originalUsername() + "_" +
            tableName + "_" + columnName;
        return (String) quickSequenceCache.get(key);
    }

    protected void storeQuickSequenceCacheForTableAndColumn(FroqConnection connection,
        String tableName, String columnName, String sequence)
    {
        String key = connection.server() + "_" + connection.port() + "_" +
            connection.database() + "_" + connection.originalUsername() + "_" +
            tableName + "_" + columnName;
        quickSequenceCache.put(key, sequence);
    }

    public Vector storedFilterCacheForTable(String tableName)
    {
        // Returns the live vector, or null when nothing was stored for that table.
        Vector filters = (Vector) storedFilterCache.get(tableName);
        return filters;
    }

    public void storeStoredFilterCacheForTable(String tableName,
        String filterName,
        Hashtable filterInfo)
    {
        // Filters are only appended: storing the same filter twice leaves two entries, and none is
        // replaced by name.
        Vector filters = (Vector) storedFilterCache.get(tableName);
        if (filters == null) {
            filters = new Vector();
            storedFilterCache.put(tableName, filters);
        }
        filters.add(filterInfo);

    }

    protected void endCacheConnectionMetaData(FroqConnection connection)
    {
        // Drops only the in-memory entries; the file stays, so the next cachedConnectionMetaData
        // call reloads it from disk.
        String key = connection.server() + "_" + connection.port() + "_" +
            connection.database() + "_" + connection.originalUsername();
        key = key.replace('/', '_');
        key = key.replace(':', '_');
        key = key.replace('\\', '_');
        key = key.toUpperCase() + ".connectionmetada";
        connectionMetaDataCache.remove(key);
        connectionFroqConnectionMetaDataCache.remove(key);
    }

    protected synchronized FroqConnectionMetaData cachedConnectionMetaData(FroqConnection connection)
    {
        try
        {
            // Builds the file name: separators are replaced and the result upper-cased, e.g.
            // "host", 5432, "sales", "admin" becomes "HOST_5432_SALES_ADMIN.connectionmetada"; the
            // table name is not part of it.
            String key = connection.server() + "_" +
                connection.port() + "_" +
                connection.database() + "_" +
                connection.originalUsername();

            key = key.replace('/', '_');
            key = key.replace(':', '_');
            key = key.replace('\\', '_');
            key = key.toUpperCase() + ".connectionmetada";
            // Fast path: a metadata object already built for this connection is returned as is.
            FroqConnectionMetaData fcmd = connectionFroqConnectionMetaDataCache.get(key);
            if (fcmd != null)
            {
                return fcmd;
            }

            Hashtable cachedResult = (Hashtable) connectionMetaDataCache
                .get(key);
            if (cachedResult == null)
            {
                FroqMemoryOptimization.evaluate(
                    "load metadata from disk");
                File folder = new File(cacheFolder);
                // Makes sure the caches folder exists; a missing file means nothing is cached and
                // gives null.
                folder.mkdirs();
                File file = new File(folder, key);
                if (!file.exists())
                {
                    return null;
                }

                // The chain of gzip over a buffered file stream matches the gzip format written by
                // cacheConnectionMetaData.
                ObjectInputStream inputstream = new ObjectInputStream(
                    new GZIPInputStream(
                        new BufferedInputStream(
                            new FileInputStream(file))));

                try
                {
                    cachedResult = (Hashtable) inputstream.readObject();
                } finally
                {
                    // Closing in finally releases the file even when readObject fails.
                    inputstream.close();
                }
                if (cachedResult != null)
                {
                    // A missing or different version returns null without caching the hashtable,
                    // so each call rereads the file until it is overwritten.
                    if (cachedResult.get("version") == null ||
                        !cachedResult.get("version").equals(CACHE_VERSION))
                    {
                        return null;
                    }

                    connectionMetaDataCache.put(key, cachedResult);
                }
                FroqMemoryOptimization.evaluate(
                    "loaded metadata from disk");
            }

            if (cachedResult == null)
            {
                return null;
            }

            // Only the "cache" entry is handed on; the version entry is used just for the check
            // above.
            fcmd = new FroqConnectionMetaData((Hashtable)cachedResult.get("cache"));
            connectionFroqConnectionMetaDataCache.put(key, fcmd);
            return fcmd;
        } catch (Exception e)
        {
            e.printStackTrace(System.out);
            return null;
        }
    }

    protected synchronized void cacheConnectionMetaData(FroqConnection connection, FroqConnectionMetaData connectionMetaData)
    {
        try
        {
            String key = connection.server() + "_" +
                connection.port() + "_" +
                connection.database() + "_" +
                connection.originalUsername();

            key = key.replace('/', '_');
            key = key.replace(':', '_');
            key = key.replace('\\', '_');
            key = key.toUpperCase() + ".connectionmetada";

            // Wraps the data with CACHE_VERSION so a later read can reject files of another
            // layout.
            Hashtable cache = new Hashtable();
            cache.put("version", CACHE_VERSION);
            cache.put("cache", connectionMetaData.cacheInformation());
            File folder = new File(cacheFolder);
            folder.mkdirs();
            File file = new File(folder, key);

            ObjectOutputStream outputstream = new ObjectOutputStream(
                new GZIPOutputStream(
                    new FileOutputStream(file)));

            outputstream.writeObject(cache);
            outputstream.close();
            // The in-memory maps are updated only after the file is written, so a write failure
            // leaves them unchanged.
            connectionMetaDataCache.put(key, cache);
            connectionFroqConnectionMetaDataCache.put(key,
                connectionMetaData);
            FroqMemoryOptimization.evaluate("cachedConnectionMetaData");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected synchronized void removeConnectionMetaData(FroqConnection connection)
    {
        try
        {
            String key = connection.server() + "_" +
                connection.port() + "_" +
                connection.database() + "_" +
                connection.originalUsername();

            key = key.replace('/', '_');
            key = key.replace(':', '_');
            key = key.replace('\\', '_');
            key = key.toUpperCase() + ".connectionmetada";
            // Clears both memory maps and deletes the file, so later lookups return null until
            // metadata is cached again.
            connectionMetaDataCache.remove(key);
            connectionFroqConnectionMetaDataCache.remove(key);

            File folder = new File(cacheFolder);
            folder.mkdirs();
            File file = new File(folder, key);
            if (file.exists())
            {
                file.delete();
            }
            FroqMemoryOptimization.evaluate("removeConnectionMetaData");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads three plainly serialized, uncompressed files in a fixed order. The first failure stops
     * the rest: if the quick-filter file fails, that cache is reset to empty. If a later file
     * fails, the caches not yet read keep their empty starting tables.
     */
    protected synchronized void loadSynchronizedCache()
    {
        boolean quickFiltersLoaded = false;
        try
        {
            String filename = "QuickFilterCache.data";
            File folder = new File(cacheFolder);
            folder.mkdirs();
            File file = new File(folder, filename);

            ObjectInputStream inputstream = new ObjectInputStream(new FileInputStream(file));
            Hashtable tc = (Hashtable) inputstream.readObject();
            inputstream.close();
            if (tc != null)
            {
                quickFilterCache = tc;
            }
            quickFiltersLoaded = true;

            filename = "QuickSequenceCache.data";
            file = new File(folder, filename);

            inputstream = new ObjectInputStream(new FileInputStream(file));
            tc = (Hashtable) inputstream.readObject();
            inputstream.close();
            if (tc != null)
            {
                quickSequenceCache = tc;
            }

            filename = "StoredQuickFilterCache.data";
            file = new File(folder, filename);

            inputstream = new ObjectInputStream(new FileInputStream(file));
            tc = (Hashtable) inputstream.readObject();
            inputstream.close();
            if (tc != null)
            {
                storedFilterCache = tc;
            }
        } catch (Exception e)
        {
            if (!quickFiltersLoaded)
                quickFilterCache = new Hashtable();
        }
    }

    /**
     * Overwrites the three files in the same order and format that loadSynchronizedCache reads; a
     * failure stops the files after it from being written.
     */
    protected synchronized void synchronizeCache()
    {
        try
        {
            String filename = "QuickFilterCache.data";
            File folder = new File(cacheFolder);
            folder.mkdirs();
            File file = new File(folder, filename);
            ObjectOutputStream outputstream = new ObjectOutputStream(new FileOutputStream(file));
            outputstream.writeObject(quickFilterCache);
            outputstream.close();

            filename = "QuickSequenceCache.data";
            file = new File(folder, filename);
            outputstream = new ObjectOutputStream(new FileOutputStream(file));
            outputstream.writeObject(quickSequenceCache);
            outputstream.close();

            filename = "StoredQuickFilterCache.data";
            file = new File(folder, filename);
            outputstream = new ObjectOutputStream(new FileOutputStream(file));
            outputstream.writeObject(storedFilterCache);
            outputstream.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /* compressing strategies for the database element descriptions:
       elements are grouped by schema and type, and elements consisting only of
       schema, type and name are stored as their bare name to save memory.
     */

    Vector uncompressDatabaseElements(Hashtable input)
    {
        // Reverses compressDatabaseElements. A bare name string is rebuilt into a hashtable with
        // schema, type and name, and full descriptions are passed through unchanged. Output order
        // follows Hashtable enumeration, not the order of the original vector.
        Vector result = new Vector();
        Enumeration schemas = input.keys();
        while (schemas.hasMoreElements())
        {
            String schema = (String) schemas.nextElement();
            Hashtable typesForSchema = (Hashtable) input.get(schema);

            Enumeration types = typesForSchema.keys();
            while (types.hasMoreElements())
            {
                String type = (String) types.nextElement();
                Vector elementsForType = (Vector) typesForSchema.get(type);
                for (int i = 0; i < elementsForType.size(); i++)
                {
                    Object el = elementsForType.get(i);
                    if (el instanceof String)
                    {
                        Hashtable element = new Hashtable(3);
                        element.put("schema", schema);
                        element.put("type", type);
                        element.put("name", el);
                        result.add(element);
                    } else
                    {
                        result.add(el);
                    }
                }

            }
        }
        return result;
    }

    /**
     * Groups descriptions by schema and then by type. For example {schema "S", type "T", name "N"}
     * becomes {"S": {"T": ["N"]}}, while a description with extra entries is stored whole in the
     * same vector. Hashtable rejects null keys, so every description needs a non-null schema and
     * type.
     */
    Hashtable compressDatabaseElements(Vector input)
    {
        Hashtable result = new Hashtable();
        for (int i = 0; i < input.size(); i++)
        {
            Hashtable elementDescription = (Hashtable) input.get(i);
            String schema = (String) elementDescription.get("schema");
            Hashtable schemaContents = (Hashtable) result.get(schema);
            if (schemaContents == null)
            {
                schemaContents = new Hashtable();
            }
            String type = (String) elementDescription.get("type");
            Vector typeContents = (Vector) schemaContents.get(type);
            if (typeContents == null)
            {
                typeContents = new Vector(100);
            }
            String name = (String) elementDescription.get("name");
            // A description with exactly three entries is taken to hold only schema, type and
            // name, which uncompressDatabaseElements rebuilds from the grouping keys.
            if (elementDescription.size() == 3)
            {
                typeContents.add(name);
            } else
            {
                typeContents.add(elementDescription);
            }

            // Put back on each pass because the schema table or type vector may have just been
            // created and not yet been stored.
            schemaContents.put(type, typeContents);
            result.put(schema, schemaContents);
        }
        return result;
    }

}
