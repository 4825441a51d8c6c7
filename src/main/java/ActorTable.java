/**
 * Keeps a fixed array of actor entries, built from parallel name and max-level arrays, and reads
 * and writes their fields by byte index. Prices come from one static table shared by every
 * instance. setPriceTable must run before getPrice, which first copies the actor's row into the
 * entry and then picks a slot from the level.
 */
public class ActorTable
{

    /**
     * Static, so it is shared by every ActorTable; the row index is the actor index.
     */
    public static short[][] priceTable;

    public byte current;
    public byte count;
    public ActorEntry[] entries;

    // ========================================================================
    // INIT
    // ========================================================================

    ActorTable(byte count, String[] names, byte[] maxLevels)
    {
        this.count = count;
        this.entries = new ActorEntry[count];
        // Indices are bytes, so a table holds at most 127 entries, and names and maxLevels need at
        // least count elements or the loop throws.
        for (byte i = 0; i < count; i++)
        {
            this.entries[i] = new ActorEntry(this, i, names[i], maxLevels[i]);
        }
        current = 0;
    }

    // ========================================================================
    // ACCESSOR METHODS
    // ========================================================================

    public String getName(byte index)
    {
        return entries[index].name;
    }

    public void setValue(byte index, int value)
    {
        entries[index].value = value;
    }

    public int getValue(byte index)
    {
        return entries[index].value;
    }

    public void setLevel(byte index, byte level)
    {
        entries[index].level = level;
    }

    public byte getLevel(byte index)
    {
        return entries[index].level;
    }

    public byte getMaxLevel(byte index)
    {
        return entries[index].maxLevel;
    }

    // ========================================================================
    // PRICE TABLE
    // ========================================================================


    public void setPriceTable(short[][] data)
    {
        // Assigning the static field replaces the prices seen by every ActorTable, not only this
        // one.
        priceTable = data;
    }

    // ========================================================================
    // PRICES
    // ========================================================================

    public int getPrice(byte index, byte level)
    {
        // The row is re-read from the shared table on every call, so a setPriceTable made after
        // construction is picked up.
        selectPrices(index);

        // The maximum level reads one slot earlier than the other levels
        if (level == entries[index].maxLevel)
        {
            // Example: with maxLevel 5, level 5 reads prices[6], while level 2 takes the other
            // branch and reads prices[4].
            return entries[index].prices[level + 1];
        }
        else
        {
            return entries[index].prices[level + 2];
        }
    }

    // ========================================================================
    // PRICE SELECTION
    // ========================================================================

    public boolean selectPrices(byte index)
    {
        // priceTable needs at least as many rows as there are entries; the result is true on every
        // call.
        entries[index].prices = priceTable[index];
        return true;
    }

}
