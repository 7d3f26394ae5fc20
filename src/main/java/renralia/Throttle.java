/*
 * tick(time) marks the throttle due only when more than interval has passed since the last due
 * tick, and a due tick restarts the window; isDue returns that result. For interval 100, ticks at
 * 150, 200 and 251 give due, not due, due.
 */
package renralia;

public class Throttle {
	private long lastTime;
	private int interval;
	private boolean due;

	public Throttle(final int interval) {
		super();
		this.interval = interval;
		this.lastTime = 0L;
	}

	public final void setInterval(final int interval) {
		this.interval = interval;
		// Resetting lastTime to 0 makes the next tick due whenever its time exceeds the interval.
		this.lastTime = 0L;
	}

	public final void tick(final long time) {
		if (time - this.lastTime > this.interval) {
			this.lastTime = time;
			this.due = true;
		} else {
			this.due = false;
		}
	}

	public final boolean isDue() {
		return this.due;
	}
}
