package selrero.com.alertpanel.runnables;

/**
 * A Runnable that can be switched off: run() calls stoppableRun() only while it is not stopped.
 * The loop inside stoppableRun() may read isStopped() to end early.
 */
public abstract class StoppableRunnable implements Runnable {

    private volatile boolean stopped = false;

    public abstract void stoppableRun();

    @Override
    public void run() {
        if (!stopped) {
            stoppableRun();
        }
    }

    public void start() {
        stopped = false;
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
