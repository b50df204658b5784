/*
 * Plays through all three levels. For each level the helper skips to the last wave before the
 * boss, clears the normal enemies away and shoots down the boss. Between levels the test checks
 * the theme switch. After level 2 the game waits on a purchase screen until unlock flag 2 is set.
 * After level 3 it reaches the victory screen, whose key leads to the upload screen.
 */
import static org.junit.Assert.assertEquals;


import org.junit.Test;

public class StagesTest {

	/** Skips to the last wave before the boss, then lets the boss come and fly into the player's fire. */
	private static void clearStage(final Object game) throws Exception {
		Phone.until(() -> Phone.num(Phone.player(), "frameIndex") == 4);
		// An enemy in flight shows that waves have started before the wave index is changed.
		Phone.enemy();
		Phone.set(game, "waveIndex", (byte) 4);
		Phone.set(game, "spawning", false);
		final Object[] boss = new Object[1];
		Phone.until(() -> {
			for (Object e : (Object[]) Phone.get("GameScreen", "enemies")) {
				// Enemies with flags below 8 are pushed out at x -9000. The one in flight with
				// higher flags is taken to be the boss.
				if (e != null && Phone.num(e, "flags") < 8) {
					Phone.set(e, "x", -9000);
				} else if (e != null && Phone.num(e, "frameIndex") == 1) {
					boss[0] = e;
				}
			}
			return boss[0] != null;
		});
		// With one power point, the first shots bring the boss down.
		Phone.set(boss[0], "power", (short) 1);
		Phone.shootDown(boss[0]);
	}

	private static void waitTheme(final int theme) throws Exception {
		// The theme number and the running state (5) must match together, because the theme can
		// change before play resumes.
		Phone.until(() -> Phone.num("GameScreen", "theme") == theme && Phone.state() == 5);
	}

	@Test
	public void clearedBossesLeadThroughTheLevelsToVictory() throws Exception {
		Object game = Phone.play();
		Phone.set(Phone.player(), "power", (short) 30000);
		clearStage(game);
		waitTheme(2);

		clearStage(game);
		Phone.waitState(18);
		// After half a second the game is still on screen 18, so it does not move on without the
		// unlock.
		Thread.sleep(500);
		assertEquals(18, Phone.state());
		((byte[]) Phone.get("BubbleGame", "unlockFlags"))[2] = 1;
		waitTheme(3);

		clearStage(game);
		// Clearing level 3 opens state 12. After its countdown, a key leads to the upload screen
		// (21).
		Phone.waitState(12);
		Phone.countdown();
		Phone.key(-5);
		assertEquals(21, Phone.state());
	}
}
