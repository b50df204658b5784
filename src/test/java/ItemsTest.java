/*
 * Checks that unlocked items drop from kills and take effect. A helper holds an enemy of a given
 * pattern in the player's fire, waits for an item of a matching type, and moves it onto the
 * player. The test then checks the power bonus and the weapon change.
 */
import static org.junit.Assert.assertEquals;


import org.junit.Test;

public class ItemsTest {

	/** Makes an enemy of the pattern fly into the player's fire and picks up the item of the type it drops. */
	private static void dropAndPickUp(int pattern, final int type) throws Exception {
		Object enemy = Phone.enemy();
		Phone.set(enemy, "flags", (byte) pattern);
		Phone.shootDown(enemy);
		final Object[] item = new Object[1];
		Phone.until(() -> {
			for (Object p : (Object[]) Phone.get("GameScreen", "items")) {
				// When several items match, the last one in the array wins. item[0] keeps its
				// value once found.
				item[0] = p != null && Phone.num(p, "flags") == type ? p : item[0];
			}
			return item[0] != null;
		});
		Phone.until(() -> {
			Phone.moveToPlayer(item[0], 0);
			// frameIndex 0 on the item means it has been picked up.
			return Phone.num(item[0], "frameIndex") == 0;
		});
	}

	@Test
	public void activatedItemsDropFromKillsAndTakeEffect() throws Exception {
		Phone.play();
		((byte[]) Phone.get("BubbleGame", "unlockFlags"))[0] = 1;
		Object player = Phone.player();
		// Invincibility keeps the five power points intact while enemies fly around.
		Phone.set(player, "invincibleTime", (byte) 127);
		Phone.set(player, "power", (short) 5);
		dropAndPickUp(6, 0);
		// The item of type 0 adds ten, so 5 becomes 15.
		assertEquals(15, Phone.num(player, "power"));

		dropAndPickUp(7, 2);
		assertEquals(1, Phone.num("GameScreen", "weapon"));
		// Weapon 1 shows in the player's new shots, whose flags become 1.
		Phone.until(() -> {
			for (Object shot : (Object[]) Phone.get("GameScreen", "playerBullets")) {
				if (shot != null && Phone.num(shot, "flags") == 1) {
					return true;
				}
			}
			return false;
		});
	}
}
