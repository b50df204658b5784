/*
 * Starts a session once, through a MessageHandler wired to a LevelLoader that holds this session.
 * It then arms a two-minute TimeoutTask, which sets state to -2 and clears entries. start and
 * startAt share the firstRun flag, so only the first of them to finish takes effect. State -2
 * marks either a failed login or a timeout.
 */
import java.util.Timer;

public final class GameSession {

    public int state = 0;
    public Described[] entries = null;
    private boolean firstRun = true;
    private final MessageHandler menu;
    private final LevelLoader listener;
    private Timer timer;

    public GameSession() {
        // The same LevelLoader instance becomes both the menu's path provider and its listener.
        menu = new MessageHandler();
        listener = new LevelLoader(this);
        menu.setSeed(301);
        menu.setPathProvider(listener);
        menu.setListener(listener);
    }

    /**
     * firstRun is cleared only after login returns. If login throws a RuntimeException, the flag
     * stays true and a later call can try again.
     */
    public final void start() {
        if (this.firstRun) {
            try {
                if (menu.login(0)) {
                    // give up after two minutes
                    timer = new Timer();
                    timer.schedule(new TimeoutTask(this, timer), 120000);
                } else {
                    state = -2;
                }

                this.firstRun = false;
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Skips the login check, sends the command directly and always arms the timeout.
     */
    public final void startAt(int value, int stage) {
        if (this.firstRun) {
            menu.sendCommand(value, stage);
            timer = new Timer();
            timer.schedule(new TimeoutTask(this, timer), 120000);
            this.firstRun = false;
        }
    }

   static Timer getTimer(GameSession gs) {
      return gs.timer;
   }
}
