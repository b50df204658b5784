/*
 * Checks main menu navigation: entries wrap at both ends, Continue does nothing until a game has
 * started, and the last entry ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@Test
	public void entriesWrapAroundAndContinueNeedsAStartedGame() throws Exception {
		Phone.menu();
		// Up from entry 0 wraps to the last entry, 5. Down twice then goes 5 → 0 → 1.
		Phone.key(-1);
		assertEquals(5, Phone.num(Phone.game, "menuIndex"));
		Phone.key(-2, -2);
		assertEquals(1, Phone.num(Phone.game, "menuIndex"));
		Phone.key(-5);
		// Continue with no game started leaves the game on the menu (state 4).
		assertEquals(4, Phone.state());
		// Entry 0 starts a new game. The left soft key then goes back to the menu with Continue
		// selected.
		Phone.key(-1, -5);
		Phone.waitState(5);
		Phone.key(-6);
		assertEquals(1, Phone.num(Phone.game, "menuIndex"));
		Phone.key(-5);
		assertEquals(5, Phone.state());
	}

	@Test
	public void lastEntryEndsTheMidlet() throws Exception {
		Phone.menu();
		Phone.key(-1, -5);
		// Up from entry 0 reaches entry 5, which destroys the MIDlet.
		Phone.until(() -> (Boolean) Phone.get(Phone.midlet, "destroyed"));
		assertTrue(MIDletBridge.getCurrentMIDlet() != Phone.midlet);
	}
}
