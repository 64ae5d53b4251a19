/**
 * Represents one labeled line as a doubly linked list node holding a values array, a kind code and
 * an enabled flag that the constructor clears for kinds 4, 6, 7 and 8.
 */
public final class TextBuffer
{
    // information for the linked list
    public TextBuffer previous;
    public TextBuffer next;
    public String label;
    public String[] values;
    public int position;
    public int kind;
    //------------------------------------------------------
    // Is the line enabled or not
    //------------------------------------------------------
    public boolean enabled = true;
    //----- static information -----
    public static final int[] kindCodes = { 1, 1, 2, 0, 1, 0, 0, 0, 1 };
    /**
     * Each entry is true exactly where kindCodes is nonzero, so keep both arrays in step.
     */
    public static final boolean[] kindFlags =
    { true, true, true, false, true, false, false, false, true };
    /**
     * Sized from kindCodes, giving nine counters, one per kind index 0 to 8.
     */
    public static int[] kindCounts = new int[kindCodes.length];

    public TextBuffer(final String label, String[] values, final int kind)
    {
        this.label = label;
        this.values = values;
        this.kind = kind;
        // kinds 4, 6, 7 and 8 start disabled
        switch (this.kind)
        {
            case 4:
            case 6:
            case 7:
            case 8:
            {
                enabled = false;
                break;
            }

            default:
            {
                break;
            }
        }// end switch
    }

    public final int getValueCount()
    {
        // Returns the array's capacity, not how many values were added.
        return values.length;
    }

    public final void addValue( final String value )
    {
        // Position must stay below values.length or this store throws.
        values[position] = value;
    }            // end addValue

}
