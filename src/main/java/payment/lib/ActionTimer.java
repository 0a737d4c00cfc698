package payment.lib;

/**
 * A payment's timeout. await blocks until the running time, not counting pauses, reaches the
 * limit, or until cancel is called.
 */
public class ActionTimer {
    private final long limitMillis;
    private long usedMillis;
    private long runningSince;
    private boolean paused;
    private boolean cancelled;

    public ActionTimer(long limitMillis) {
        this.limitMillis = limitMillis;
        // The clock starts at construction, not at the first await.
        this.runningSince = System.currentTimeMillis();
    }

    public synchronized void pause() {
        if (!paused) {
            // Banks the running time so far; a second pause in a row changes nothing.
            usedMillis += System.currentTimeMillis() - runningSince;
            paused = true;
        }
    }

    public synchronized void resume() {
        if (paused) {
            runningSince = System.currentTimeMillis();
            paused = false;
            notifyAll();
        }
    }

    public synchronized void cancel() {
        cancelled = true;
        notifyAll();
    }

    public synchronized void await() throws InterruptedException {
        while (!cancelled) {
            if (paused) {
                // While paused there is no timeout; only resume or cancel wakes the thread.
                wait();
                continue;
            }
            // With a limit of 60000, 20000 used and 10000 since the last resume, 30000 is left.
            long left = limitMillis - usedMillis - (System.currentTimeMillis() - runningSince);
            if (left <= 0) {
                // Returns the same way on timeout as on cancel, so the caller cannot tell the two
                // apart from the return.
                return;
            }
            // The wait may end early; the loop recomputes what is left.
            wait(left);
        }
    }
}
