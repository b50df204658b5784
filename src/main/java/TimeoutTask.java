/*
 * Run once by its Timer, it sets the owning session's state to -2, clears its entries and cancels
 * the timer.
 */
import java.util.Timer;
import java.util.TimerTask;

final class TimeoutTask extends TimerTask {

    private GameSession owner;
    private final Timer timer;

    public TimeoutTask(GameSession owner, Timer timerInstance) {
        this.owner = owner;
        this.timer = timerInstance;
    }

    public final void run() {
        owner.state = -2;
        owner.entries = null;
        timer.cancel();
    }
}
