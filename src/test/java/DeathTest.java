/*
 * Checks the cost of being hit: a hit costs power, a fatal hit ends that life, and losing the last
 * life ends the game. The last death passes the lives purchase screen (20), the countdown screen
 * (16) and then the score upload screen (21).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

public class DeathTest {

	/** Flies an enemy into the player, who has the given power left, and waits for the hit. */
	private static void hit(final Object player, int power) throws Exception {
		// Clearing invincibility lets the next contact count as a hit.
		Phone.set(player, "invincibleTime", (byte) 0);
		Phone.set(player, "power", (short) power);
		final Object enemy = Phone.enemy();
		Phone.until(() -> {
			Phone.moveToPlayer(enemy, 0);
			// A raised invincibleTime marks a hit the player survived, and frameIndex 6 marks the
			// case where one power point was not enough.
			return Phone.num(player, "invincibleTime") > 0 || Phone.num(player, "frameIndex") == 6;
		});
	}

	@Test
	public void hitsCostPowerDeathCostsALifeAndTheLastEndsTheGame() throws Exception {
		Phone.play();
		Object player = Phone.player();
		hit(player, 20);
		assertTrue(Phone.num(player, "power") < 20);

		hit(player, 1);
		assertTrue((Boolean) Phone.get("GameScreen", "gameOver"));
		// After the death, a new player object appears with one life fewer.
		Phone.until(() -> Phone.num("GameScreen", "lives") == 2);
		assertTrue(Phone.player() != player);

		// With one life left, the next death leaves no lives.
		Phone.set("GameScreen", "lives", (byte) 1);
		hit(Phone.player(), 1);
		Phone.waitState(20);
		// Declining the lives purchase moves on to state 16, whose countdown must end before it
		// accepts a key.
		Phone.key(-7);
		Phone.waitState(16);
		Phone.countdown();
		Phone.key(-5);
		assertEquals(21, Phone.state());
	}
}
