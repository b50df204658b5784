public final class Cell {

    public byte kind;
    public byte level;

    public short duration;

    public Cell(byte tool, byte value, byte seconds) {
        this.kind = tool;
        this.level = value;
        // A byte is at most 127, so this is at most 12700 and fits a short.
        this.duration = (short)(seconds * 100);
    }
}
