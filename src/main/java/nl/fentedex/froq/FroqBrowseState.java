/*
 * Holds what one browser window shows: the catalog and schema, the object type, subtype and name,
 * and the filter and sort applied to it. A filter is either free text set through setFilter, or a
 * quick filter made of parallel vectors of columns, operators and values. The quick-filter setters
 * are meant to run in that order, and each one clears the parts after it and the text filter.
 * clone makes an independent copy of the vectors so a saved state can be kept while the live one
 * changes.
 */
package nl.fentedex.froq;

import java.util.Objects;
import java.util.Vector;

/** encapsulated the state of a browser window
 */
    // Vector quickFilterOperators / Values are preserved to allow regeneration of previous filter
    // quick filter variables will be filled if the quick filter is used to establish the filter
    // last filter used for quick filter is the filter which was established last with the quick filter, saved as a way to show "unchanged filter"
public class FroqBrowseState
{
  private FroqCatalogSchema schema;
  private FroqCatalogSchema databaseSchema;
  private String type;
  private String subtype;
  private String name;
  private Vector quickFilterColumns;
  private Vector quickFilterOperators;
  private Vector quickFilterValues;
  private boolean invalid;
  private String filter;
  private Vector sort;
  private String lastFilterUsedForQuickFilter;
  /**
   * Set together with lastStoredQuickFilterName through setLastStoredQuickFilter; it stays 0 and
   * null until then.
   */
  private int lastStoredQuickFilterIndex;
  private String lastStoredQuickFilterName;

  public FroqBrowseState(String catalog, String schema, String type,
                         String subtype, String name)
  {
    this.schema = new FroqCatalogSchema(catalog, schema);
    this.type = type;
    this.subtype = subtype;
    this.name = name;
  }

  public FroqBrowseState(FroqCatalogSchema schema, String type, String subtype,
                         String name)
  {
    this.schema = schema;
    this.type = type;
    this.subtype = subtype;
    this.name = name;
  }

  /**
   * Used only by clone, which then fills every field directly.
   */
  private FroqBrowseState()
  {
  }

  public boolean resulsetType()
  {
    // True only when subtype is exactly "table"; a null subtype gives false rather than an
    // exception.
    return subtype != null && subtype.equals("table");
  }

  public boolean procedureType()
  {
    return subtype != null && subtype.equals("procedure");
  }

  public Object clone()
  {
    // The schema objects and strings are shared, but each non-null Vector is copied with
    // Vector.clone. That copies the list but keeps the same elements, so adding to or removing
    // from the copy's vectors leaves this state's vectors unchanged.
    FroqBrowseState copy = new FroqBrowseState();
    copy.schema = schema;
    copy.databaseSchema = databaseSchema;
    copy.type = type;
    copy.subtype = subtype;
    copy.name = name;
    copy.quickFilterColumns = (quickFilterColumns != null) ?
            (Vector) quickFilterColumns.clone() : null;
    copy.quickFilterOperators = (quickFilterOperators != null) ?
            (Vector) quickFilterOperators.clone() : null;
    copy.quickFilterValues = (quickFilterValues != null) ?
            (Vector) quickFilterValues.clone() : null;

    copy.filter = filter;
    copy.sort = (sort != null) ? (Vector) sort.clone() : null;
    copy.invalid = invalid;
    copy.lastStoredQuickFilterIndex = lastStoredQuickFilterIndex;
    copy.lastStoredQuickFilterName = lastStoredQuickFilterName;
    copy.lastFilterUsedForQuickFilter = lastFilterUsedForQuickFilter;
    return copy;
  }

  public void setDatabaseSchema(FroqCatalogSchema databaseSchema)
  {
    this.databaseSchema = databaseSchema;
  }

  public FroqCatalogSchema schema()
  {
    return schema;
  }

  public FroqCatalogSchema databaseSchema()
  {
    return databaseSchema;
  }

  public String type()
  {
    return type;
  }

  public String subtype()
  {
    return subtype;
  }

  public String name()
  {
    return name;
  }

  public Vector quickFilterColumns()
  {
    return quickFilterColumns;
  }

  public Vector quickFilterValues()
  {
    return quickFilterValues;
  }

  public Vector quickFilterOperators()
  {
    return quickFilterOperators;
  }

  public String filter()
  {
    return filter;
  }

  public Vector sort()
  {
    return sort;
  }

  public void setLastFilterUsedForQuickFilter(String filter)
  {
    this.lastFilterUsedForQuickFilter = filter;
  }

  public String lastFilterUsedForQuickFilter()
  {
    return lastFilterUsedForQuickFilter;
  }

  /**
   * Starts a new quick filter by dropping the old operators, values and text filter; passing null,
   * as clearSortAndFilter does, wipes the whole quick filter.
   */
  public void setQuickFilterColumns(Vector quickFilterColumns)
  {
    this.quickFilterColumns = quickFilterColumns;
    quickFilterOperators = null;
    quickFilterValues = null;
    filter = null;
  }

  public void setQuickFilterOperators(Vector quickFilterOperators)
  {
    // Keeps the columns but clears the values and the text filter, since the earlier values may
    // not fit the new operators.
    this.quickFilterOperators = quickFilterOperators;
    quickFilterValues = null;
    filter = null;
  }

  public void setQuickFilterValues(Vector quickFilterValues)
  {
    this.quickFilterValues = quickFilterValues;
    filter = null;
  }

  /**
   * Switches to a text filter by clearing the quick-filter columns and values; the operators
   * vector is left as it was.
   */
  public void setFilter(String filter)
  {
    this.filter = filter;
    quickFilterValues = null;
    quickFilterColumns = null;
  }

  public void setSort(Vector sort)
  {
    this.sort = sort;
  }

  public void clearSortAndFilter()
  {
    // Goes through setQuickFilterColumns(null) so that columns, operators, values and the text
    // filter are all reset in one call; lastFilterUsedForQuickFilter and the last stored quick
    // filter are kept.
    setQuickFilterColumns(null);
    setSort(null);
  }

  public int hashCode()
  {
    // Sums the hashes of the same fields that equals compares, counting null as 0, so equal states
    // hash alike; Vector hashes depend on their elements, so changing a vector's contents changes
    // the hash.
    return ((schema != null) ? schema.hashCode() : 0)
            + ((type != null) ? type.hashCode() : 0)
            + ((subtype != null) ? subtype.hashCode() : 0)
            + ((name != null) ? name.hashCode() : 0)
            + ((quickFilterColumns != null) ? quickFilterColumns.hashCode() : 0)
            + ((quickFilterOperators != null) ? quickFilterOperators.hashCode()
            : 0)
            + ((quickFilterValues != null) ? quickFilterValues.hashCode() : 0)
            + ((filter != null) ? filter.hashCode() : 0)
            + ((sort != null) ? sort.hashCode() : 0);
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof FroqBrowseState)) {
      return false;
    }
    FroqBrowseState t = (FroqBrowseState) o;
    // Compares identity, quick filter, filter and sort with Objects.equals, which treats two nulls
    // as equal; databaseSchema, invalid and the last used or stored quick-filter fields play no
    // part.
    return Objects.equals(schema, t.schema) && Objects.equals(type, t.type)
            && Objects.equals(subtype, t.subtype) && Objects.equals(name, t.name)
            && Objects.equals(quickFilterColumns, t.quickFilterColumns)
            && Objects.equals(quickFilterOperators, t.quickFilterOperators)
            && Objects.equals(quickFilterValues, t.quickFilterValues)
            && Objects.equals(filter, t.filter) && Objects.equals(sort, t.sort);

  }

  public void setInvalid(boolean b)
  {
    this.invalid = b;
  }

  public boolean isInvalid()
  {
    return invalid;
  }

  public void setLastStoredQuickFilter(int index, String name)
  {
    lastStoredQuickFilterIndex = index;
    lastStoredQuickFilterName = name;
  }

  public int lastStoredQuickFilterIndex()
  {
    return lastStoredQuickFilterIndex;
  }

  public String lastStoredQuickFilterName()
  {
    return lastStoredQuickFilterName;
  }

  public String toString()
  {
    // Leaves out subtype and filter, so two states that differ only in those print the same.
    return "FroqBrowseState: " + schema + "," + type + "," + name + "," +
            quickFilterColumns + "," + quickFilterOperators + "," +
            quickFilterValues + "," + sort + "," + databaseSchema;
  }
}
