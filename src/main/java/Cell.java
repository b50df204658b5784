/**
 * Holds a kind, damage and speed; the constructor multiplies the given speed by 100 and stores it
 * as a short.
 */
public final class Cell {

    public byte kind;
    public byte damage;

    public short speed;

    public Cell(byte kind, byte damage, byte speed) {
        this.kind = kind;
        this.damage = damage;
        this.speed = (short)(speed * 100);
    }
}
