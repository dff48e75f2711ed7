/*
 * Looks up the citation, description, units and, for new enough clients, the links of one map
 * layer, and sends them through OutputHandler as a flat list. doPost reads the request parameters
 * and picks a query, either by layer id or by body, type and name. When that query finds no row,
 * it falls back to an exact-name lookup in jmars_name_id. Only the first matching row is used. Any
 * exception is caught, the list built so far is still sent, and the error flag goes to
 * StatTracker.
 */
package edu.asu.msff.service;

import edu.asu.msff.util.ExecutionTimer;
import edu.asu.msff.util.OutputHandler;
import edu.asu.msff.util.ResultData;
import edu.asu.msff.util.ResultRow;
import edu.asu.msff.util.Util;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class for Servlet: LayerInfoFetcher
 * 
 */
public class LayerInfoFetcher extends HttpServlet {
   private static final long serialVersionUID = 1L;

	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#HttpServlet()
	 */
	public LayerInfoFetcher() {
		super();
	}

	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET requests take the same path as POST, so both read parameters the same way.
		doPost(request,response);
	}  	
	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		boolean errorOccured = false;
		ExecutionTimer timer = new ExecutionTimer();
		String body = request.getParameter("body");
		String layerType = request.getParameter("layerType");
		String layerKey = request.getParameter("layerKey");
		String layerId = request.getParameter("layerId");
		// Only null is defaulted here; an empty body turns the '%...%' pattern below into '%%',
		// which matches any body list.
		if (body == null) body = "mars";
		if (layerType != null) layerType = layerType.toLowerCase();
		if (layerKey != null){
			layerKey = URLDecoder.decode(layerKey);
		} else {
			// This keeps layerKey non-null, so the fallback lookup below runs whenever the first
			// query returns no row.
			layerKey="";
		}
	    
	    String jmars_version = request.getParameter("jmars_version");
	    boolean returnLinks = false;
	    // Versions compare part by part as numbers. For example, "3.0.5" against "3.0.10" is <= 0,
	    // so links are returned. A missing jmars_version throws NullPointerException, which is
	    // swallowed here and leaves returnLinks false.
	    try{
	    	String link_version = "3.0.5";
	    	if (Util.compareVersions(link_version, jmars_version)<=0){
	    		returnLinks = true;
	    	}
	    } catch (Exception e){
	    	
	    }
		ArrayList<String> params = new ArrayList<String>();
		try{
			String query = "";
			// A non-empty layerId takes priority; body, layerType and layerKey then play no part
			// in the query.
			if (layerId != null && layerId.length()>0){
				query = "select distinct citation, description, units, links from jmars_layer where jmars_layer.layer_id='"+escapeSql(layerId)+"'";
			} else {
				// The four name tests match layerKey as the whole comma-joined name list, its last
				// entry, its first entry or a middle entry. For example, names "a,b,c" with key
				// "b" match only through '%,b,%'. The body test accepts the requested body or a
				// layer listed for all bodies.
				query = "select citation, description, units, links, getnamesandbodies(jmars_layer.layer_id) as other from jmars_layer" +
					" where (array_to_string((getnamesandbodies(jmars_layer.layer_id)).body, ',') ilike '%"+escapeSql(body.toLowerCase())+"%'" +
					" or array_to_string((getnamesandbodies(jmars_layer.layer_id)).body, ',') ilike '%all%')" +
					" and "+ 
					"lower(type) = '"+escapeSql(layerType)+"' and "+
					"(array_to_string((getnamesandbodies(jmars_layer.layer_id)).name, ',') ilike '"+escapeSql(layerKey)+"' "+
					"or array_to_string((getnamesandbodies(jmars_layer.layer_id)).name, ',') ilike '%,"+escapeSql(layerKey)+"'"+
					"or array_to_string((getnamesandbodies(jmars_layer.layer_id)).name, ',') ilike '"+escapeSql(layerKey)+",%'"+
					"or array_to_string((getnamesandbodies(jmars_layer.layer_id)).name, ',') ilike '%,"+escapeSql(layerKey)+",%')";
			}
			System.out.println("query: "+query);
			ResultData data = Database.executeQuery(14,query);
			Iterator<ResultRow> iterator = data.iterator();
			// Only the first row is read; further matches are ignored.
			if (iterator.hasNext()){
				ResultRow row = iterator.next();
                // Entries are positional: key, citation, description, units, then links only when
                // returnLinks is set.
                params.add(layerKey);
				params.add(row.getString("citation"));
				params.add(row.getString("description"));
				params.add(row.getString("units"));
				if (returnLinks){
					   String[] linksArray = row.getArray("links");
					   if (linksArray!=null && linksArray.length>0){
						   // Links are joined with a leading and a trailing comma, so {"x","y"}
						   // becomes ",x,y,"; a null or empty array yields "".
						   String linksStr = "";
						   for (int i=0;i<linksArray.length;i++){
							   linksStr = linksStr+","+linksArray[i];
						   }
						   params.add(linksStr+",");
					   } else {
						   params.add("");
					   }
				}
			}
			
			// params is still empty here only when the first query found no row.
			if (params.size()==0 && layerKey != null){
				query = "select layer_id from jmars_name_id where name='"+ escapeSql(layerKey) + "'";
				System.out.println("New query = "+ query);
				data = Database.executeQuery(14,query);
				String id = "";
				// If several rows share the name, the last layer_id read is used; no row leaves id
				// empty and skips the second query.
				for (ResultRow row : data){
				   id = row.getString("layer_id");
				}
				if (id!=null && id.length()>0){
					query = "select distinct citation, description, units, links from jmars_layer where jmars_layer.layer_id='"+escapeSql(id)+"'";
					System.out.println("Newest query: " +query);
					data = Database.executeQuery(14,query);
					iterator = data.iterator();
					if (iterator.hasNext()){
						ResultRow row = iterator.next();
	                    // The reply echoes the requested key rather than the stored name, with the
	                    // same field order as above.
	                    params.add(layerKey);
						params.add(row.getString("citation"));
						params.add(row.getString("description"));
						params.add(row.getString("units"));
						if (returnLinks){
							   String[] linksArray = row.getArray("links");
							   if (linksArray!=null && linksArray.length>0){
								   String linksStr = "";
								   for (int i=0;i<linksArray.length;i++){
									   linksStr = linksStr+","+linksArray[i];
								   }
								   params.add(linksStr+",");
							   } else {
								   params.add("");
							   }
						}
					}
				}
			}
			
		} catch (Exception e){
			errorOccured = true;
			e.printStackTrace();
		}
		// This runs even after an exception, so the client may get an empty list or one cut short.
		OutputHandler.output(request, response, params);
		StatTracker.recordStats(request, timer, false, errorOccured);
	}

	// Doubles single quotes so the value stays inside its SQL string literal; null passes through
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
