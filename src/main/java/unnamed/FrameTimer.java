package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * Paces a loop: clamps each step between a minimum and maximum length, sleeps off short steps and
 * reports once per stats interval.
 */
public final class FrameTimer {

	/**
	 * True to enable fixed time steps.
	 */
	private boolean fixedStep = true;

	/** time between tick() calls, in seconds */
	public float deltaSeconds;

	/**
	 * Milliseconds between stats reports
	 */
	public long statsInterval;

	/**
	 * Current time during the stats interval.
	 */
	private long reportElapsed;

	/**
	 * tick count and total time for statistics
	 */
	private long frameCount;
	private long accumulated;

	private long startTime;

	/** time of last tick */
	private long lastTime;

	/**
	 * Lowest frame rate; limits the longest time step.
	 */
	private int frameRate;

	/**
	 * Highest tick rate; limits the shortest time step.
	 */
	private int tickRate;

	/**
	 * The longest time step in milliseconds.
	 */
	private long maxFrameMs;

	/**
	 * The shortest time step in milliseconds.
	 */
	private long tickMs;

	/**
	 * The number of milliseconds slept at the end of the current tick.
	 */
	private long sleepMs;

	/**
	 * Creates a new <code>FrameTimer</code> instance.
	 */
	public FrameTimer() {
		this.statsInterval = 2000L;
		this.startTime = 0L;
		// Math.max keeps both rates at least 1, so the divisions below never divide by zero.
		this.frameRate = Math.max(8, 1);
		this.tickRate = Math.max(32, 1);
		// Integer division: 1000 / 8 gives 125 ms, and 1000 / 32 gives 31 ms, not 31.25.
		this.maxFrameMs = (1000 / this.frameRate);
		this.tickMs = (1000 / this.tickRate);
		reset();
	}

	public final void reset() {
		// get current system time in milliseconds
		this.lastTime = System.currentTimeMillis();

		// clear data for statistics
		this.reportElapsed = 0;
		this.accumulated = 0;
		this.frameCount = 0;
	}

	/**
	 * Returns true once per stats interval, after clearing the counters.
	 */
	public final boolean tick() {
		// get the time in milliseconds
		long nowTime = System.currentTimeMillis();

		// calculate the time since last tick
		long deltaTime = nowTime - lastTime;

		// store the last tick time
		lastTime = nowTime;

		// no sleep by default, accumTime starts at the deltaTime
		long sleepTime = 0L;
		// Unclamped by default; fixed steps overwrite it with the clamped or padded step length.
		long accumTime = deltaTime;

		// if fixed-length timesteps are being used
		if (fixedStep) {
			// adjust the accumTime if it's over the limit
			if (deltaTime > maxFrameMs) {
				// A stall longer than 125 ms counts as 125 ms, so one step never jumps too far.
				deltaTime = maxFrameMs;
				accumTime = maxFrameMs;
			}
			// adjust the sleepTime if it's under the limit
			if (deltaTime < tickMs) {
				// calculate the rest time
				sleepTime = tickMs - deltaTime;
				// A 10 ms step sleeps 21 ms and books 31 ms; deltaSeconds stays 0.01.
				accumTime = tickMs;
			}
		}

		sleepMs = sleepTime;

		// convert the delta time value to seconds (float)
		deltaSeconds = deltaTime * 0.001f;
		// Keeps deltaSeconds above zero even when two ticks share a millisecond.
		if (deltaSeconds < 0.0000000001f) {
			deltaSeconds = 0.0000000001f;
		}

		// add the current delta to the accumulated time
		accumulated += accumTime;
		// increment the tick counter
		++frameCount;

		// if a wait is necessary
		if (sleepMs != 0) {
			// sleep for the given time
			Application.sleep(sleepMs);
		}

		// add the last measured time to the report variable
		reportElapsed += deltaTime;

		// if the report time is over
		if (reportElapsed > statsInterval) {
			// reset the report time
			reportElapsed = 0;

			// clear the time and frames
			accumulated = 0;
			frameCount = 0;

			return true;
		}

		return false;
	}
}
