/*
 * Checks what loading a new game leaves behind. It starts a game with standard output captured,
 * then checks the states passed, the theme, the absence of a known error message and that images
 * are loaded. It finds those images through reflection on every field of the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void loadingLeavesNoImageUnloadedAndLevelOneStarts() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Output is captured only for the load and then restored, so that a failure still gets the
		// console back.
		System.setOut(new PrintStream(out, true));
		try {
			Phone.menu();
			Phone.key(-5);
			Phone.waitState(5);
		} finally {
			System.setOut(console);
		}
		// The loading states must be seen in this order: 2, then 7, then 5.
		assertTrue(Phone.trail, Phone.trail.matches(".* 2 .* 7 .* 5 "));
		assertEquals(1, Phone.num("GameScreen", "theme"));
		assertFalse(out.toString().contains("Password or Path is false"));
		Object game = Phone.game;
		assertNotNull(Phone.get("GameScreen", "hurtEffect"));
		assertNotNull(((Object[]) Phone.get(game, "backgroundImages"))[2]);
		// every image that BubbleGame loads, but the bosses of levels 2 and 3 (enemyImages 8 and 10)
		for (Field f : game.getClass().getDeclaredFields()) {
			f.setAccessible(true);
			Object value = f.get(game);
			// The pattern matches fields of type Sprite2 or Image, and arrays of either, such as
			// "[Ljavax.microedition.lcdui.Image;".
			if (f.getType().getName().matches("\\[?L?(Sprite2|javax.microedition.lcdui.Image);?")) {
				// A single field is wrapped in a one-element array so both kinds share one loop.
				Object[] images = f.getType().isArray() ? (Object[]) value : new Object[] { value };
				for (int i = 0; i < images.length; i++) {
					// The exception covers even indexes 8 and up of enemyImages, the only entries
					// allowed to stay null.
					assertTrue(f.getName() + i, images[i] != null || f.getName().equals("enemyImages") && i % 2 == 0 && i >= 8);
				}
			}
		}
	}
}
