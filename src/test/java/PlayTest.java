/*
 * Checks the player's flight and the wave logic. Held direction keys must stop at each screen
 * edge, kills must add to the score, and the next wave begins once every enemy has left. Positions
 * are in hundredths of a pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

public class PlayTest {

	private static void between(String field, int low, int high) throws Exception {
		int value = Phone.num(Phone.player(), field);
		// The low bound is exclusive and the high bound inclusive.
		assertTrue(field + " " + value, value > low && value <= high);
	}

	@Test
	public void movesStopAtTheBoundsThePlayerFiresAndKillsGiveGoldTillTheNextWave() throws Exception {
		final Object game = Phone.play();
		Object player = Phone.player();
		Phone.set(player, "power", (short) 30000);
		Phone.hold(-1, 2500);
		between("y", 3200, 3500);
		// Shots were fired during the hold without any fire key being pressed.
		assertTrue(Phone.num("GameScreen", "playerBulletCount") > 0);
		Phone.hold(-3, 2500);
		between("x", 700, 1000);
		// Starting near the bottom-right corner lets right and down reach their edges within one
		// second.
		Phone.set(player, "x", 22000);
		Phone.set(player, "y", 28000);
		Phone.hold(-4, 1000);
		Phone.hold(-2, 1000);
		between("x", 22999, 23300);
		between("y", 28499, 28800);

		Phone.set(player, "x", 6000);
		// shootDown places the enemy 6000 to the right of the player's x, so 12000, inside the
		// screen.
		Phone.shootDown(Phone.enemy());
		assertTrue(Phone.num("GameScreen", "score") > 0);
		// With spawning off, the loop pushes every enemy out at x -9000 until the game moves to
		// wave 1.
		Phone.set(game, "spawning", false);
		Phone.until(() -> {
			for (Object e : (Object[]) Phone.get("GameScreen", "enemies")) {
				if (e != null) {
					Phone.set(e, "x", -9000);
				}
			}
			return Phone.num(game, "waveIndex") == 1;
		});
		// The new wave turns spawning back on.
		assertEquals(true, Phone.get(game, "spawning"));
	}
}
