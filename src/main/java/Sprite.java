/**
 * Container of common methods and variables for sprites.
 */
public abstract class Sprite {
	
	// position of sprite
	int x;
	int y;
	
	// half extents of the bounding box
	short width;
	short height;
	
	short offsetX;
	short offsetY;
	
	byte flags;

	byte frameIndex;
	
	byte damage;
	
	/**
	 * Each bit of border selects one edge check.
	 */
	public final boolean isOutside(int border) {
		// Bit 0 is left, bit 1 top, bit 2 bottom, bit 3 right. Border 0x5 checks left and bottom.
		// The right check uses x alone.
		if ((border & 0x1) == 0x1 && x + width < 0) { return true; }
		if ((border >>> 0x1 & 0x1) == 0x1 && y + height < 0) { return true; }
		if ((border >>> 0x2 & 0x1) == 0x1 && y - height > 32000) { return true; }
		if ((border >>> 0x3 & 0x1) == 0x1 && x > 24000) { return true; }
		return false;
	}
	
	public final boolean collidesWith(Sprite other) {
		
		int dx = Math.abs(x - other.x);
		int dy = Math.abs(y - other.y);

		int reachX = width + other.width;
		int reachY = height + other.height;
		
		// Compares centre distances with summed half extents. Exactly touching boxes do not
		// collide.
		if(dx < reachX && dy < reachY) { return true; }
		
		return false;
	}
	
	/**
	 * 1 gives 700, 2 or 3 give 1000, and any other value gives 0.
	 */
	protected static int getMuzzleOffset(int kind) {
		int scale = 0;
		switch (kind) {
		case 1:scale = 7;break;
		case 2:scale = 0xa;break;
		case 3:scale = 0xa;break;
		}		
		return scale*100;
	}
}
