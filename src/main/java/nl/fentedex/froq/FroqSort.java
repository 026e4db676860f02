package nl.fentedex.froq;

/**
This class represents a order by clause: it contains the field name,
and the direction, whether it should ascend ("ASC") or descend ("DESC").
<p>See also {@link FroqResultsetColumn}, {@link FroqCursor} and
{@link FroqWhere}.

@see FroqResultsetColumn
@see FroqWhere
@see FroqCursor
*/
public class FroqSort
{
    /**
     * Both fields stay null after the default constructor until initSort is called, and toString
     * then gives "null null".
     */
    private String name, direction;

    /** Default constructor */
    public FroqSort()
    {
    }

    /**
    Initialize the sort with a name and a direction ("ASC" or "DESC").

    @param name The name of the sorted column
    @param direction The direction of the record in the query:
    "ASC" or "DESC"
    */
    public FroqSort(String name, String direction)
    {
        this.name = name;
        this.direction = direction;
    }

    /**
     * Lets one instance be reused for a different column.
     */
    public void initSort(String name, String direction) {
        this.name = name;
        this.direction = direction;
    }
    
    public String name()
    {
        return name;
    }

    public String direction()
    {
        return direction;
    }

    /**
     * Produces an order-by fragment, e.g. "ENAME DESC".
     */
    public String toString() {
        return name + " " + direction;
    }
}
