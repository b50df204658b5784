import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator headless, as the phone runs it, and reaches its classes through the
 * MIDlet's class loader: keys in; state, fields and record stores out.
 */
final class Phone {

	static MIDlet midlet;

	/** The game's canvas. */
	static Object game;

	/** Starts (or restarts) the MIDlet, with its record stores in "memory" or in "file"s. */
	static void start(final String rms) throws Exception {
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		new Thread(() -> Headless.main(new String[] { "--rms", rms, "--resizableDevice", "240", "320",
				"--appclasspath", "target/classes", "GameMIDlet" })).start();
		until(() -> {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			// the game's own Display: a Display asked for before the game's would be another one
			return m != null && m != before && m.getClass().getName().equals("GameMIDlet")
					&& get(m, "display") != null && ((Display) get(m, "display")).getCurrent() != null;
		});
		midlet = MIDletBridge.getCurrentMIDlet();
		game = screen();
	}

	/** A fresh game on the main menu: the logo and the cover passed with a key each. */
	static void menu() throws Exception {
		start("memory");
		key(-5);
		waitState(11);
		key(-5);
		waitState(4);
	}

	/** A new game on level 1, the player in normal flight; returns the canvas. */
	static Object play() throws Exception {
		menu();
		key(-5);
		waitState(5);
		until(() -> num(player(), "frameIndex") == 4);
		return game;
	}

	static Displayable screen() throws Exception {
		return ((Display) get(midlet, "display")).getCurrent();
	}

	static int state() throws Exception {
		return num(game, "state");
	}

	/** Presses and releases each key, then lets the game run three frames (1.5 s at most). */
	static void key(int... codes) throws Exception {
		for (int code : codes) {
			int frame = num("GameScreen", "frameCount");
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
			long end = System.currentTimeMillis() + 1500;
			while ((num("GameScreen", "frameCount") - frame + 120) % 120 < 3 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		}
	}

	/** Waits for the end of a screen's five-frame countdown, after which it takes a key. */
	static void countdown() throws Exception {
		until(() -> num(game, "frame") == 0);
	}

	/** Holds a key down for some milliseconds. */
	static void hold(int code, int ms) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
		Thread.sleep(ms);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
		Thread.sleep(200);
	}

	static Object player() throws Exception {
		return get("GameScreen", "player");
	}

	/** Waits for an enemy in flight (frameIndex 1) and returns it. */
	static Object enemy() throws Exception {
		final Object[] found = new Object[1];
		until(() -> {
			for (Object e : (Object[]) get("GameScreen", "enemies")) {
				if (e != null && num(e, "frameIndex") == 1) {
					found[0] = e;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Puts a sprite at the player's position plus dx (hundredths of a pixel). */
	static void moveToPlayer(Object sprite, int dx) throws Exception {
		set(sprite, "x", num(player(), "x") + dx);
		set(sprite, "y", num(player(), "y"));
	}

	/** Holds an enemy in the player's line of fire until it is shot down. */
	static void shootDown(Object enemy) throws Exception {
		until(() -> {
			if (num(enemy, "frameIndex") == 1) {
				moveToPlayer(enemy, 6000);
			}
			return num(enemy, "frameIndex") != 1;
		});
	}

	/** The states that the last waitState saw, in turn. */
	static String trail;

	/** Waits for the state, up to twenty seconds. */
	static void waitState(final int state) throws Exception {
		trail = "";
		until(() -> {
			if (!trail.endsWith(" " + state() + " ")) {
				trail += " " + state() + " ";
			}
			return state() == state;
		});
	}

	/** Switches the game to a state through its own setState, as its screens do. */
	static void setState(int state) throws Exception {
		call(game, "setState", (byte) state);
	}

	static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out; the game is in state " + (midlet == null ? -1 : state()));
			}
			Thread.sleep(20);
		}
	}

	/** owner is an object, or the name of a class of the game for a static member. */
	private static Class<?> type(Object owner) throws Exception {
		return owner instanceof String ? Class.forName((String) owner, true, midlet.getClass().getClassLoader())
				: owner.getClass();
	}

	private static Field field(Object owner, String name) throws Exception {
		for (Class<?> c = type(owner);; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner instanceof String ? null : owner);
	}

	static int num(Object owner, String name) throws Exception {
		return ((Number) get(owner, name)).intValue();
	}

	static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner instanceof String ? null : owner, value);
	}

	static Object call(Object owner, String name, Object... args) throws Exception {
		for (Class<?> c = type(owner); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(owner instanceof String ? null : owner, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The record that a store of the game holds, or null. */
	static byte[] record(String store) throws Exception {
		return (byte[]) call("GameData", "accessRecord", true, null, store);
	}
}
