/*
 * Creates the game canvas once, then each start runs its game thread and shows it; a pause stops
 * the thread and the music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	public Display display = null;

	private BubbleGame canvas = null;

	protected void startApp() {
		display = Display.getDisplay(this);
		try {
			if (canvas == null) {
				canvas = new BubbleGame(this);
			}
			canvas.startGameThread();
			display.setCurrent(canvas);
		} catch (Exception ex) {
			// fail silently
		}
	}

	protected void pauseApp() {
		canvas.stopGameThread();
		canvas.stopMusic();
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
