/*
 * Prints the vertices of a polygon outline where the direction turns sharply, as a console
 * diagnostic. main loads one THEMIS footprint polygon from the database, copies its vertices into
 * a Point2D array and passes the array to findCorners. findCorners tests each vertex against its
 * two neighbours through isCornerPoint. A shared static counter numbers the printed corners across
 * all calls.
 */
package edu.asu.msff;

import java.awt.geom.Point2D;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.postgis.PGgeometry;
import org.postgis.Point;
import org.postgis.Polygon;

import edu.asu.msff.service.Database;

public class CornerFinder {
	static int pointCnt;

	static {
		try {
			Class.forName("org.postgresql.Driver");
		} catch (Exception e) {
			e.printStackTrace();
		}
		pointCnt = 0;
	}
	
	/**
	 * Math.acos gives an angle between 0 and pi radians from the dot product of the two direction
	 * vectors. Only angles of 1.0 radian or more are printed and return true.
	 */
	public static boolean isCornerPoint(Point2D ptToTest, Point2D prevPoint, Point2D nextPoint) {
		HVector P = new HVector(ptToTest);
		HVector prevP = new HVector(prevPoint);
		HVector nextP = new HVector(nextPoint);
		HVector a = (nextP.sub(P)).unit();
		HVector b = (P.sub(prevP)).unit();
		double angle = Math.acos(a.dot(b));
	
		//Check threshold (.75 ~=  43, 1.0 ~= 57, 1.25 = 72, 1.5 ~= 86)
		if(angle < 1.0) {
			return false;
		} else {
			System.out.println(++pointCnt + ") Angle = " + angle + " Pt = " + ptToTest);
			return true;
		}
	}
	
	/**
	 * The first vertex is compared with pts[length-2] rather than the last element, which fits a
	 * closed ring whose last point repeats the first. The loop then covers indices 1 to length-2,
	 * so the final element is never tested by itself. The array needs at least two points.
	 */
	public static void findCorners(Point2D[] pts) {
		
		isCornerPoint(pts[0],pts[pts.length-2],pts[1]);
		
		for(int i=1;i<pts.length-1;i++) {
			isCornerPoint(pts[i],pts[i-1],pts[i+1]);
		}
	}
	
	public static void main(String[] args) 
	{
		String instrument = "themis";
		try 
		{
			 Connection c = Database.getConnection(instrument);

            
            Statement stmt = c.createStatement();
            // The limit of 1 with an offset of 2000 picks a single polygon from the matching rows.
            String query = "select id, p from themis_pgis_webmap where id like 'I%' limit 1 offset 2000";
            System.out.println(query);
            ResultSet rs = stmt.executeQuery(query);
            int totalPoints = 0;
            PGgeometry geom;
            while(rs.next()) {
            	// Get polygon
            	geom = (PGgeometry)rs.getObject("p");
    			Polygon poly = (Polygon)geom.getGeometry();
    			
    			// Load points into Point2D array
    			int numPoints = poly.numPoints();
    			Point2D[] pts = new Point2D[numPoints];
    			for(int i=0;i<numPoints;i++) {
    				Point point = poly.getPoint(i);
    				pts[i] = new Point2D.Double(point.getX(), point.getY());
    			}
    			totalPoints += numPoints;
    			findCorners(pts);
            }
            System.out.println("Found a total of " + totalPoints + " points");
            c.close();
		} 
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
	}
}
