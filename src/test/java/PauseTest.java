/*
 * Checks both ways a level is interrupted. Another Displayable taking the screen, or the platform
 * pausing the MIDlet, both leave for the menu. In each case Continue is selected, and pressing it
 * resumes the same player on level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

	@Test
	public void losingTheScreenOrPausingLeavesForTheMenuWhereContinueResumesTheLevel() throws Exception {
		Object game = Phone.play();
		Object player = Phone.player();
		Display display = (Display) Phone.get(Phone.midlet, "display");
		// Round 0 covers the screen being taken away, and round 1 covers pauseApp followed by
		// startApp.
		for (int way = 0; way < 2; way++) {
			if (way == 0) {
				display.setCurrent(new Form("call"));
				Phone.waitState(4);
				display.setCurrent((Displayable) game);
			} else {
				MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
				// The first sleep lets the pause take hold. An unchanged frameCount over the next
				// half second shows the game loop has stopped.
				Thread.sleep(300);
				int frame = Phone.num("GameScreen", "frameCount");
				Thread.sleep(500);
				assertEquals(frame, Phone.num("GameScreen", "frameCount"));
				MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
				Phone.waitState(4);
			}
			assertEquals(1, Phone.num(game, "menuIndex"));
			// The canvas must be back on the display before the key reaches it.
			Phone.until(() -> Phone.screen() == game);
			Phone.key(-5);
			assertEquals(5, Phone.state());
			// The same player object shows that the level resumed rather than restarted.
			assertSame(player, Phone.player());
			assertEquals(1, Phone.num("GameScreen", "theme"));
		}
	}
}
