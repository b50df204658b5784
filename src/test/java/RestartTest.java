/*
 * Checks that the unlock flags and the ranking survive a restart. It uses file-backed record
 * stores in a new home directory, writes both through the game's own saving code, and starts the
 * MIDlet again to read them back.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

public class RestartTest {

	@Test
	public void unlockFlagsAndRankingSurviveARestart() throws Exception {
		// the record stores live in files under the user's home: a fresh one
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		Phone.start("file");
		byte[] flags = (byte[]) Phone.get("BubbleGame", "unlockFlags");
		flags[2] = 1;
		// Flag 2 is written to the "zh" store with accessRecord in write mode, the store SmsTest
		// reads after purchases.
		Phone.call("GameData", "accessRecord", false, flags, "zh");
		((String[]) Phone.get(Phone.game, "rankNames"))[5] = "KEY";
		((int[]) Phone.get(Phone.game, "rankScores"))[5] = 777;
		// Row 5 is saved with a score of 777, above the default 100.
		Phone.call(Phone.game, "saveRanking");

		Phone.start("file");
		flags = (byte[]) Phone.get("BubbleGame", "unlockFlags");
		// Flag 1 is 1 without any purchase made here.
		assertEquals("0 1 1 0", flags[0] + " " + flags[1] + " " + flags[2] + " " + flags[3]);
		// Saving sorts the rankings, so row 5 moves up to row 0.
		assertEquals("KEY", ((String[]) Phone.get(Phone.game, "rankNames"))[0]);
		assertEquals(777, ((int[]) Phone.get(Phone.game, "rankScores"))[0]);
	}
}
