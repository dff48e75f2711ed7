/*
 * Resolves a product id to a source file URL for an instrument and sends it as a string. Only
 * CRISM is handled: the image type selects a TRDR image or label URL from crism, or a DDR image or
 * label URL from crism_ddr. Other instruments and caught exceptions send the default error text.
 * Stats record whether the caller is authenticated.
 */
package edu.asu.msff.service;

import edu.asu.msff.Authenticate;
import edu.asu.msff.util.ExecutionTimer;
import edu.asu.msff.util.OutputHandler;
import edu.asu.msff.util.ResultData;
import edu.asu.msff.util.ResultRow;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class for Servlet: SourceLookup
 */
public class SourceLookup extends HttpServlet {
   private static final long serialVersionUID = 1L;

	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#HttpServlet()
	 */
	public SourceLookup() {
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
		ExecutionTimer timer = new ExecutionTimer();
		boolean errorOccured = false;
		String instrumentStr = request.getParameter("instrument");
		// A missing or blank instrument returns at once, with no output written and no stats
		// recorded.
		if (instrumentStr == null || instrumentStr.trim().length() == 0) return;
		// Enum valueOf throws IllegalArgumentException for a name with no matching constant. This
		// call is outside the try, so that exception leaves doPost.
		Instrument instrument = Instrument.valueOf(instrumentStr.toUpperCase());
		boolean internalUser = Authenticate.isAuthenticated(request);
		String productId=request.getParameter("id");
		String imageType = request.getParameter("imageType");
		if (imageType == null){
		  imageType="TRDR-IMG";
		}
		
		// This stays as the reply unless a lookup assigns a value.
		String result = "Error: No file found with the selected parameters";
		try{
			String query = "";
			
    		switch(instrument) {
    		  
    			case CRISM:
    				if (imageType.equalsIgnoreCase("TRDR-IMG")){
    					// TRDR URLs are stored without an extension, so '.IMG' or '.LBL' is
    					// appended in SQL. The LIKE '%id' pattern matches rows whose truncated
    					// product id ends with the given id.
    					query = "select pds_trdr_url||'.IMG' from crism where product_id_trunc like '%"+escapeSql(productId)+"'";
    				} else if (imageType.equalsIgnoreCase("TRDR-LBL")){
    					query = "select pds_trdr_url||'.LBL' from crism where product_id_trunc like '%"+escapeSql(productId)+"'";
    				} else if (imageType.equalsIgnoreCase("DDR-IMG")){
    					query = "select pds_ddr_image_url from crism_ddr where product_id_trunc like '%"+escapeSql(productId)+"'";
    				} else if (imageType.equalsIgnoreCase("DDR-LBL")){
    					query = "select pds_ddr_label_url from crism_ddr where product_id_trunc like '%"+escapeSql(productId)+"'";
    				}
    				// An imageType matching none of the four names leaves the query empty.
    				System.out.println("query = "+query);
		    		ResultData data = Database.executeQuery(1,query);
		    		// Only the first row's value is used.
		    		ResultRow row = data.getRow(0);
		    		result =  row.getString(1);
	                break;
    			default:
    				// Any other instrument leaves result at the default error message.
    				System.out.println("Not in that block");
    				break;
    		}    		    		
					    		    		
		} catch (Exception e){
			e.printStackTrace();
			errorOccured = true;
		}
		
		OutputHandler.output(request, response, result);
		StatTracker.recordStats(request, timer, internalUser, errorOccured);
	}

	// Doubles single quotes so the value stays inside its SQL string literal; null passes through
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
