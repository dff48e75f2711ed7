package edu.asu.msff.util;

import java.awt.geom.Point2D;

public class Util {
	/**
	 * Great-circle angle in degrees between two points given as (east longitude, latitude).
	 */
	public static double distance(Point2D a, Point2D b) {
		double lat1 = Math.toRadians(a.getY());
		double lat2 = Math.toRadians(b.getY());
		double sinHalfLat = Math.sin((lat2 - lat1) / 2);
		double sinHalfLon = Math.sin(Math.toRadians(b.getX() - a.getX()) / 2);
		double h = sinHalfLat * sinHalfLat + Math.cos(lat1) * Math.cos(lat2) * sinHalfLon * sinHalfLon;
		return Math.toDegrees(2 * Math.asin(Math.sqrt(h)));
	}

	/**
	 * Compares two dotted version numbers part by part as numbers, so "3.0.10" is above "3.0.5"; a
	 * missing part counts as 0. A null version throws NullPointerException.
	 */
	public static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int diff = Long.compare(versionPart(x, i), versionPart(y, i));
			if (diff != 0)
				return diff;
		}
		return 0;
	}

	// The number that the digits at the start of part i give; 0 for a missing part or one not starting with a digit
	private static long versionPart(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].trim().replaceFirst("\\D.*", "") : "";
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}
}
