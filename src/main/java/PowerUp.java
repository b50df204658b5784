/**
 * Power-Up and Bonus sprites.
 * <P>This class handles collectible items.</P>
 *
 */
public final class PowerUp extends Sprite {

	/** Amount to add when collected. */
	int amount;

	/** Frame counter for display. */
	private byte frames;

	/** Edges, as isOutside bits, past which the item is gone. */
	private int exitEdges;

	/**
	 * Constructor.
	 *
	 * @param x             initial X position
	 * @param y             initial Y position
	 * @param type          type of item
	 * @param value         value associated with the item
	 */
	public PowerUp(int x, int y, int type, int value) {
		frames = 0;
		this.x = x;
		this.y = y;
		this.exitEdges = 15;
		frameIndex = 1;
		offsetX = (short) (x > 12000 ? -300 : 300);
		offsetY = (short) (GameScreen.nextPositiveInt() % 2 == 0 ? -300 : 300);
		frames = 6;
		amount = value;
		flags = (byte) type;
		switch (type) {
			case 0:
				width = 700;
				height = 700;
				break;
			case 1:
				width = 700;
				height = 700;
				break;
			case 2:
				width = 700;
				height = 700;
				break;
			case 3:
				this.width = 700;
				this.height = 700;
				offsetX = -200;
				offsetY = 0;
				this.frames = 0;
				this.exitEdges = 1;
				break;
		}
	}

	/**
	 * Update state -- piece of code required by sprites.
	 */
	public final void update() {
		if (frameIndex == 2) { // just picked up animation
			frames--;
			if (frames == 0) {
				frameIndex = 0;
			}
			return;
		}

		// movement
		x += offsetX;
		y += offsetY;
		if (frames > 0) {
			if (x - width <= 0) {
				offsetX = (short) Math.abs(offsetX);
				frames--;
			}
			if (x + width >= 24000) {
				offsetX = (short) -Math.abs(offsetX);
				frames--;
			}
			if (y - 2000 <= 0) {
				offsetY = (short) Math.abs(offsetY);
				frames--;
			}
			if (y + 1000 >= 32000) {
				offsetY = (short) -Math.abs(offsetY);
				frames--;
			}
		}

		boolean collected = false;
		if (GameScreen.player.frameIndex != 0 && GameScreen.player.frameIndex != 6) {
			if (collidesWith(GameScreen.player)) {
				collected = true;
				switch (flags) {
					case 0:
						GameScreen.player.power += amount;
						if (GameScreen.player.power > 20) {
							GameScreen.player.power = 20;
						}
						GameScreen.healthBar = (byte) GameScreen.player.power;
						break;
					case 1:
						if (GameScreen.bombs < 100) {
							GameScreen.bombs += amount;
						}
						break;
					case 2:
						GameScreen.player.upgradeWeapon(true);
						break;
					case 3:
						GameScreen.score += amount;
						break;
				}
			}
		}
		if (collected) {
			if (flags == 3) {
				frameIndex = 2;
				frames = 10;
			} else {
				frameIndex = 0;
			}
		}
		if (isOutside(exitEdges)) {
			frameIndex = 0;
		}
	}
}
