/*
 * Tests the game's classes directly, with no emulator running: the rank decoder, the SMS packet
 * text, the sine table, the integer square root, the pool limits and the box collision tests.
 * Every test sets the static state it depends on before making its calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.Test;

/** The rules that the jobs rest on, on the game's classes alone. */
public class RulesTest {

	@Test
	public void rankDecoderRejectsShortAndTruncatedDataAndMasksNames() {
		// The inputs are null, a string too short to hold a count, one whose count is not covered
		// by its entries, and one whose count digit is invalid.
		for (String bad : new String[] { null, "/u", "/u1" + "000000000", "/u/" }) {
			try {
				RankDecoder.decode(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
		// seed "/u" is -1; two entries: name 5007 and 262143, value 1 and 64, flag 0
		RankDecoder.decode("/u2" + "1>?" + "00001" + "00" + "uuu" + "00010" + "00");
		assertEquals(-1, RankDecoder.getSeed());
		// A decoded name keeps the first and last three digits of its number and masks the middle
		// with x.
		assertArrayEquals(new String[] { "005xxxxx007", "262xxxxx143" }, RankDecoder.getNames());
		assertArrayEquals(new int[] { 1, 64 }, RankDecoder.getValues());
	}

	@Test
	public void smsPacketHeadsItsItemsWithTheServiceCodeAndCount() throws Exception {
		SmsPacket packet = new SmsPacket();
		packet.setText("");
		for (int i = 0; i < 12; i++) {
			// The items are 255 followed by 1 to 11, twelve in all.
			packet.appendItem(i == 0 ? 255 : i);
		}
		packet.setDefaultServiceCode();
		// setText("") leaves the packet with no number to send to.
		assertFalse(packet.send()); // no phone number: nothing goes out
		Field text = SmsPacket.class.getDeclaredField("text");
		text.setAccessible(true);
		// After the service code comes the decimal item count "12". Each item then follows as a
		// two-digit length and its hex digits: 255 gives "02ff", 1 gives "011" and 11 gives "01b".
		assertEquals("6518012" + "12" + "02ff011012013014015016017018019" + "01a01b", text.get(packet));
	}

	@Test
	public void sineAndCosineInEachQuadrantAndPastAFullTurn() {
		// Angles are in degrees and results are scaled by 10000. 390 gives the same values as 30,
		// and 360 the same as 0.
		int[] angles = { 30, 90, 150, 180, 210, 270, 330, 360, 390 };
		int[] sines = { 5000, 10000, 5000, 0, -5000, -10000, -5000, 0, 5000 };
		int[] cosines = { 8660, 0, -8660, -10000, -8660, 0, 8660, 10000, 8660 };
		for (int i = 0; i < angles.length; i++) {
			assertEquals("sin " + angles[i], sines[i], GameData.sin(angles[i]));
			assertEquals("cos " + angles[i], cosines[i], GameData.cos(angles[i]));
		}
	}

	@Test
	public void integerSquareRootRoundsDown() {
		assertEquals(0, GameScreen.sqrt(0));
		assertEquals(3, GameScreen.sqrt(15));
		assertEquals(4, GameScreen.sqrt(16));
		// 46340² = 2147395600 still fits in an int. The square root of MAX_VALUE is about
		// 46340.95, which rounds down.
		assertEquals(46340, GameScreen.sqrt(46340 * 46340));
		assertEquals(46340, GameScreen.sqrt(Integer.MAX_VALUE));
		// A negative input gives 0 and no exception.
		assertEquals(0, GameScreen.sqrt(-5));
	}

	@Test
	public void fullPoolsTakeNoMoreEnemiesOrDrops() {
		GameScreen.enemies = new EnemyUnit[20];
		GameScreen.enemyCount = 0;
		// The assertion checks that pattern -1 gives a flags value from 0 to 5.
		GameScreen.spawnEnemy(-1, (byte) 9);
		assertTrue(GameScreen.enemies[0].flags >= 0 && GameScreen.enemies[0].flags < 6);
		for (int i = 1; i <= 20; i++) {
			// Twenty more spawns into a full pool of twenty leave the count at 20.
			GameScreen.spawnEnemy(0, (byte) 6);
		}
		assertEquals(20, GameScreen.enemyCount);

		// Unlock flag 0 turns drops on. Eleven kills then meet an item pool of ten.
		BubbleGame.unlockFlags[0] = 1;
		GameScreen.items = new PowerUp[10];
		GameScreen.itemCount = 0;
		GameScreen.score = 0;
		for (int i = 1; i <= 11; i++) {
			GameScreen.damageEnemy(GameScreen.enemies[i], (byte) 100);
		}
		assertEquals(10, GameScreen.itemCount);
		// Every kill scores 400, even the one whose drop found no free slot.
		assertEquals(11 * 400, GameScreen.score);
	}

	@Test
	public void touchingBoxesDoNotCollideAndEachBorderBitChecksItsEdge() {
		// Each box is 1400 wide, so boxes 1400 apart only touch, and only 1399 apart do they
		// overlap.
		PowerUp a = new PowerUp(0, 0, 0, 0);
		PowerUp b = new PowerUp(1400, 0, 0, 0);
		assertFalse(a.collidesWith(b));
		b.x = 1399;
		assertTrue(a.collidesWith(b));
		// Moving b down 1400 separates the boxes vertically.
		b.y = 1400;
		assertFalse(a.collidesWith(b));

		// Bit 1 checks x below -700, bit 2 checks y below -700, bit 4 checks y above 32700 and bit
		// 8 checks x above 24000. Border 6 combines 2 and 4, so an x of -5000 does not count.
		int[][] cases = { // border, x, y, outside
				{ 1, -701, 0, 1 }, { 1, -700, 0, 0 }, { 2, 0, -701, 1 }, { 2, 0, -700, 0 }, { 4, 0, 32701, 1 },
				{ 4, 0, 32700, 0 }, { 8, 24001, 0, 1 }, { 8, 24000, 0, 0 }, { 6, -5000, 0, 0 } };
		for (int[] c : cases) {
			a.x = c[1];
			a.y = c[2];
			assertEquals(c[0] + " " + c[1] + " " + c[2], c[3] == 1, a.isOutside(c[0]));
		}
	}
}
