package nl.fentedex.froq;

/** placeholder for a column value that is taken from a sequence when the row is saved
 */
public class FroqSequenceWrapper extends FroqBrowseState
{
  public FroqSequenceWrapper(String catalog, String schema, String type,
                             String subtype, String name)
  {
    super(catalog, schema, type, subtype, name);
  }

  public boolean equals(Object o)
  {
    // a cell value of another type (e.g. the typed text) is simply not equal
    return (o instanceof FroqSequenceWrapper) && super.equals(o);
  }

  public int hashCode()
  {
    return super.hashCode();
  }
}
