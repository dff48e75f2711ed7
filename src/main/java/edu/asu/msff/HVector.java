package edu.asu.msff;

import java.awt.geom.Point2D;

/**
 * A vector in 3D space; built from a footprint point (x = east longitude, y = latitude, in
 * degrees) it is that point's unit vector on the sphere.
 */
public class HVector {
	final double x;
	final double y;
	final double z;

	private HVector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public HVector(Point2D lonLat) {
		this(Math.cos(Math.toRadians(lonLat.getY())) * Math.cos(Math.toRadians(lonLat.getX())),
			Math.cos(Math.toRadians(lonLat.getY())) * Math.sin(Math.toRadians(lonLat.getX())),
			Math.sin(Math.toRadians(lonLat.getY())));
	}

	public HVector sub(HVector v) {
		return new HVector(x - v.x, y - v.y, z - v.z);
	}

	public double dot(HVector v) {
		return x * v.x + y * v.y + z * v.z;
	}

	public HVector unit() {
		double length = Math.sqrt(dot(this));
		return new HVector(x / length, y / length, z / length);
	}
}
