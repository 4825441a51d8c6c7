public class ActorTable
{

    public static short[][] sequenceData;

    public byte current;
    public byte count;
    public ActorEntry[] entries;

    // ========================================================================
    // INIT
    // ========================================================================

    ActorTable(byte count, String[] initValues, byte[] flags)
    {
        this.count = count;
        this.entries = new ActorEntry[count];
        for (byte i = 0; i < count; i++)
        {
            this.entries[i] = new ActorEntry(this, i, initValues[i], flags[i]);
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

    public void setMode(byte index, byte mode)
    {
        entries[index].mode = mode;
    }

    public byte getMode(byte index)
    {
        return entries[index].mode;
    }

    public byte getKind(byte index)
    {
        return entries[index].kind;
    }

    // ========================================================================
    // SEQUENCE DATA ACCESS
    // ========================================================================


    public void setSequenceData(short[][] data)
    {
        sequenceData = data;
    }

    // ========================================================================
    // FRAME ACCESS
    // ========================================================================

    public int getFrameValue(byte index, byte frame)
    {
        selectSequence(index);

        // A frame equal to the entry's kind reads one slot earlier than other frames
        if (frame == entries[index].kind)
        {
            return entries[index].frames[frame + 1];
        }
        else
        {
            return entries[index].frames[frame + 2];
        }
    }

    // ========================================================================
    // SEQUENCE OPERATIONS
    // ========================================================================

    public boolean selectSequence(byte index)
    {
        entries[index].frames = sequenceData[index];
        return true;
    }

}
