/*
 * Value object naming a catalog and schema pair, with an optional display string (fancyRep) that
 * toString prefers over "catalog|schema". The display string can come from connection metadata, or
 * the pair can be resolved from a display string through the root's metadata. Equality, hashing
 * and ordering use only catalog and schema, so two instances with different display strings still
 * compare equal.
 */
package nl.fentedex.froq;

import java.io.Serializable;

public class FroqCatalogSchema implements Serializable
{

  private String catalog;
  private String schema;
  private String fancyRep;

  public FroqCatalogSchema(String catalog, String schema)
  {
    this.catalog = catalog;
    this.schema = schema;
    fancyRep = null;
  }

  /**
   * With null metaData, fancyRep stays null, so toString falls back to "catalog|schema", and a
   * diagnostic line is printed.
   */
  public FroqCatalogSchema(String _catalog, String _schema, FroqConnectionMetaData metaData)
  {
    catalog = _catalog;
    schema = _schema;
    if (metaData != null)
    {
      fancyRep = metaData.fancyStringForCatalogSchema(this);
    } else
    {
      System.out.println("FroqCatalogSchema(String,String,FroqConnectionMetaData) called with: " + _catalog + "," + _schema + "," + metaData);
    }
  }

  public FroqCatalogSchema(String _catalog, String _schema, String _fancyRep, FroqRoot root)
  {
    fancyRep = _fancyRep;
    catalog = _catalog;
    schema = _schema;
    // Resolves the pair only when both parts are null and a display string and root are given. Any
    // other incomplete combination prints the arguments and a stack trace, and the fields keep the
    // values passed in.
    if ((catalog == null && schema == null) || fancyRep == null)
    {
      if (catalog == null && schema == null && fancyRep != null && root != null)
      {
        // resolve catalog and schema from the fancy representation
        FroqCatalogSchema actual = root.connectionMetaData().catalogSchemaForFancyString(fancyRep);
        catalog = actual.catalog();
        schema = actual.schema();
      } else
      {
        System.out.println("FroqCatalogSchema(String,String,String" + ",FroqRoot) called with: " + _catalog + "," + _schema + "," + _fancyRep + "," + root);
        try
        {
          // Thrown and caught at once only to print the current call stack; the constructor still
          // completes normally.
          throw new Exception("From here");
        } catch (Exception e)
        {
          e.printStackTrace(System.out);
        }
      }

    }

  }

  public String toString()
  {
    if (fancyRep != null)
    {
      return fancyRep;
    } else
    {
      return catalog + "|" + schema;
    }
  }

  public String catalog()
  {
    return catalog;
  }

  public String schema()
  {
    return schema;
  }

  public boolean hasCatalog()
  {
    return catalog != null && catalog.length() > 0;
  }

  public boolean hasSchema()
  {
    return schema != null && schema.length() > 0;
  }

  /** compareTo FroqCatalogSchemas; crude checking has been done*/
  public int compareTo(Object o)
  {
    // Orders by catalog, then by schema within the same catalog, with null before any value; e.g.
    // (null, "A") against ("C", "A") gives -1.
    if (o == null)
    {
      throw new NullPointerException();
    }
    if (!(o instanceof FroqCatalogSchema))
    {
      throw new IllegalArgumentException();
    }

    FroqCatalogSchema t = (FroqCatalogSchema) o;
    if (nullEquals(catalog, t.catalog))
    {
      return nullCompare(schema, t.schema);
    }
    return nullCompare(catalog, t.catalog);
  }

  // null before any value
  private int nullCompare(String a, String b)
  {
    return (a == null) ? ((b == null) ? 0 : -1) : ((b == null) ? 1 : a.compareTo(b));
  }

  public int hashCode()
  {
    // Uses the same two fields as equals, with null counting as 0, so equal pairs hash alike.
    return ((catalog != null) ? (catalog.hashCode() * 2332) : 0) + ((schema != null) ? schema.hashCode() : 0);
  }

  private boolean nullEquals(Object a, Object b)
  {
    return (a == null && b == null) || (a != null && b != null && a.equals(b));
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof FroqCatalogSchema))
    {
      return false;
    }
    FroqCatalogSchema t = (FroqCatalogSchema) o;
    return nullEquals(schema, t.schema) && nullEquals(catalog, t.catalog);
  }

  /**
   * Besides full equality, a match on catalog alone (with catalogMatch) or on schema alone (with
   * schemaMatch) counts when both sides are non-null; e.g. ("C", "S1") and ("C", "S2") match with
   * catalogMatch true.
   */
  public boolean equalsWithOptions(Object o, boolean catalogMatch, boolean schemaMatch)
  {
    if (!(o instanceof FroqCatalogSchema))
    {
      return false;
    }
    FroqCatalogSchema t = (FroqCatalogSchema) o;
    if (equals(t))
    {
      return true;
    } else if (catalogMatch && catalog() != null && t.catalog() != null && catalog().equals(t.catalog()))
    {
      return true;
    } else if (schemaMatch && schema() != null && t.schema() != null && schema().equals(t.schema()))
    {
      return true;
    }
    return false;

  }

  public Object clone()
  {
    // Copies the display string too, which the two-argument constructor would otherwise leave
    // null.
    FroqCatalogSchema copy = new FroqCatalogSchema(catalog, schema);
    copy.fancyRep = fancyRep;
    return copy;

  }
}
