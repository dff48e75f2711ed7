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
}
