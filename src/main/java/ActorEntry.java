class ActorEntry
{

    public int value;
    public String name;
    public short[] frames;
    public byte index;
    public byte mode;
    public byte kind;
    public boolean active;


    private final ActorTable owner;

    ActorEntry(ActorTable owner, byte index, String name, byte kind)
    {
        this.owner = owner;
        this.index = index;
        this.name = name;

        this.mode = 1;
        this.kind = kind;
        this.active = false;
    }

}
