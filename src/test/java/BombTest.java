/*
 * Checks the bomb key during a level. It makes the player near-unkillable, waits for enemy fire,
 * and records every enemy in flight with its power. It then presses '9' and checks that one bomb
 * is spent, all enemy bullets are gone and each recorded enemy has lost power. Once the bomb is
 * over and none are left, the same key opens state 19.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BombTest {

	@Test
	public void bombHurtsEveryEnemyClearsTheirBulletsAndCostsOneThenOpensTheBuyScreen() throws Exception {
		Phone.play();
		// With this much power, enemy fire cannot end the run while the test waits for enemy
		// bullets.
		Phone.set(Phone.player(), "power", (short) 30000);
		Phone.enemy();
		Phone.until(() -> Phone.num("GameScreen", "enemyBulletCount") > 0);
		List<Object> live = new ArrayList<Object>();
		List<Integer> power = new ArrayList<Integer>();
		for (Object e : (Object[]) Phone.get("GameScreen", "enemies")) {
			if (e != null && Phone.num(e, "frameIndex") == 1) {
				live.add(e);
				power.add(Phone.num(e, "power"));
			}
		}
		Phone.key('9');
		// A bomb costs one, so a new game holds three.
		assertEquals(2, Phone.num("GameScreen", "bombs"));
		assertEquals(0, Phone.num("GameScreen", "enemyBulletCount"));
		for (int i = 0; i < live.size(); i++) {
			assertTrue(Phone.num(live.get(i), "power") < power.get(i));
		}

		// The second press only counts once the first bomb's timer has run out.
		Phone.until(() -> Phone.num("GameScreen", "bombTimer") == 0);
		// With no bombs left, '9' leads to state 19, the screen where SmsTest buys more bombs.
		Phone.set("GameScreen", "bombs", (byte) 0);
		Phone.key('9');
		Phone.waitState(19);
	}
}
