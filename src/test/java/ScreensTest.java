/*
 * Drives the ranking, options and help screens from the main menu, checking each screen's content
 * and its way back. It also calls sortRanking directly to check the order of the rows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu's ranking, options and help screens. */
public class ScreensTest {

	@Test
	public void rankingShowsTheDefaultRowsAndSortsHighestFirst() throws Exception {
		Phone.menu();
		// Down twice from entry 0 selects entry 2, which opens the ranking (state 14).
		Phone.key(-2, -2, -5);
		assertEquals(14, Phone.state());
		Object game = Phone.game;
		assertArrayEquals(new String[] { "----", "----", "----", "----", "----", "----" },
				(String[]) Phone.get(game, "rankNames"));
		assertArrayEquals(new int[] { 100, 100, 100, 100, 100, 100 }, (int[]) Phone.get(game, "rankScores"));
		// The right soft key goes back to the menu.
		Phone.key(-7);
		assertEquals(4, Phone.state());

		Phone.set(game, "rankNames", new String[] { "a", "b", "c", "d", "e", "f" });
		Phone.set(game, "rankScores", new int[] { 5, 300, 100, 300, 0, 7 });
		// Both bounds of the range are inclusive, 0 to 5, and rows sort with the highest score
		// first.
		Phone.call(game, "sortRanking", 0, 5);
		assertArrayEquals(new int[] { 300, 300, 100, 7, 5, 0 }, (int[]) Phone.get(game, "rankScores"));
		String[] names = (String[]) Phone.get(game, "rankNames");
		// Rows 2 to 5 are shown because their scores are all different. The two 300s in b and d
		// take rows 0 and 1.
		assertEquals("c f a e", names[2] + " " + names[3] + " " + names[4] + " " + names[5]);
	}

	@Test
	public void optionsTurnTheSoundOffAndOn() throws Exception {
		Phone.menu();
		// Down three times selects entry 3, the options screen (state 9).
		Phone.key(-2, -2, -2, -5);
		assertEquals(9, Phone.state());
		// Right switches the sound off and left switches it back on. Fire returns to the menu.
		Phone.key(-4);
		assertEquals(false, Phone.get("GameScreen", "soundOn"));
		Phone.key(-3);
		assertEquals(true, Phone.get("GameScreen", "soundOn"));
		Phone.key(-5);
		assertEquals(4, Phone.state());
	}

	@Test
	public void helpShowsItsFormAndBackReturnsToTheMenu() throws Exception {
		Phone.menu();
		// Up twice from entry 0 goes 0 → 5 → 4, the help entry, which shows a Form rather than the
		// canvas.
		Phone.key(-1, -1, -5);
		Form help = (Form) Phone.screen();
		// The title and the text come from GameData strings 6 and 7.
		assertEquals(Phone.call("GameData", "getString", 6), help.getTitle());
		assertEquals(Phone.call("GameData", "getString", 7), ((StringItem) help.get(0)).getText());
		Command back = (Command) ((java.util.Vector<?>) Phone.call(help, "getCommands")).get(0);
		// The Back command goes through the emulator's commandAction, as a soft key press would.
		MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().commandAction(back, help);
		// The canvas must be current again, and the game must be back in the menu state.
		Phone.until(() -> Phone.screen() == Phone.game);
		assertEquals(4, Phone.state());
	}
}
