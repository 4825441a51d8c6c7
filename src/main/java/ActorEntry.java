/**
 * Holds one actor's state for its owning table: value, name, price row, index, maxLevel, a level
 * that starts at 1 and an active flag that starts false.
 */
class ActorEntry
{

    public int value;
    public String name;
    public short[] prices;
    public byte index;
    public byte level;
    public byte maxLevel;
    public boolean active;


    private final ActorTable owner;

    ActorEntry(ActorTable owner, byte index, String name, byte maxLevel)
    {
        this.owner = owner;
        this.index = index;
        this.name = name;

        this.level = 1;
        this.maxLevel = maxLevel;
        this.active = false;
    }

}
