package edu.asu.msff.util;

/**
 * Measures the time since it was created.
 */
public class ExecutionTimer {
	private final long startTime = System.currentTimeMillis();

	public long getElapsedTime() {
		return System.currentTimeMillis() - startTime;
	}
}
