/**
 * Background ticker that forever sleeps the given interval in milliseconds and then calls
 * processEvent(7, 0) on the canvas; an interrupted sleep just fires early.
 */
public final class  TimerThread extends Thread {
	private final long interval;
	private final BowlingCanvas view;

	public TimerThread(BowlingCanvas view, long time) {
		this.view = view;
		this.interval = time;
	}

	public void run() {
		while (true) {
			try {
				sleep(interval);
			} catch (Exception e) {
			}
			view.processEvent(7, 0);
		}
	}
}
