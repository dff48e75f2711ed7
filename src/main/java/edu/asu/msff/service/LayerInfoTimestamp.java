/*
 * Returns the latest timestamp string for a body and layer group. It calls the database function
 * getlatesttimestamp and sends the first column of its first row. Missing or empty parameters
 * default to "mars" and "all". An empty string is sent when an error occurs or no row comes back.
 */
package edu.asu.msff.service;

import edu.asu.msff.util.ExecutionTimer;
import edu.asu.msff.util.OutputHandler;
import edu.asu.msff.util.ResultData;
import edu.asu.msff.util.ResultRow;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class for Servlet: LayerInfoTimestamp
 * 
 */
public class LayerInfoTimestamp extends HttpServlet {
   private static final long serialVersionUID = 1L;

	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#HttpServlet()
	 */
	public LayerInfoTimestamp() {
		super();
	}   	
	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request,response);
	}  	  	
	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		boolean errorOccured = false;
		ExecutionTimer timer = new ExecutionTimer();
		String body = request.getParameter("body");
		String layerGroup = request.getParameter("layerGroup");
		if(body == null || body.length() == 0) {
			body = "mars";
		}
		if(layerGroup == null || layerGroup.length() == 0) {
			layerGroup = "all";
		}
		String result = "";
		try {
			// The group is wrapped in braces to form an array literal, so the default group is
			// passed as '{all}'.
			String query = "select * from getlatesttimestamp('"+escapeSql(body)+"', '{"+escapeSql(layerGroup)+"}')";
			System.out.println("query: "+query);
			ResultData data = Database.executeQuery(14, query);
			Iterator<ResultRow> iterator = data.iterator();
			if (iterator.hasNext()) {
				ResultRow row = iterator.next();
				// Only the first row is read; result stays "" if the function returns no rows.
				result = row.getString(1);			
			}
		} catch (Exception e) {
			errorOccured = true;
			e.printStackTrace();
		}
		OutputHandler.output(request, response, result);
		// Stats are recorded after the output in every case, with errorOccured marking a caught
		// exception.
		StatTracker.recordStats(request, timer, false, errorOccured);
	}

	// Doubles single quotes so the value stays inside its SQL string literal; null passes through
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
