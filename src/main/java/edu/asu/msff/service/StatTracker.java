package edu.asu.msff.service;

import edu.asu.msff.util.ExecutionTimer;

import javax.servlet.http.HttpServletRequest;

/**
 * Records each service request as one line on standard output.
 */
public class StatTracker {
	public static void recordStats(HttpServletRequest request, ExecutionTimer timer, boolean internalUser,
			boolean errorOccured) {
		System.out.println("STATS " + request.getServletPath() + " time=" + timer.getElapsedTime()
				+ "ms internal=" + internalUser + " error=" + errorOccured);
	}
}
