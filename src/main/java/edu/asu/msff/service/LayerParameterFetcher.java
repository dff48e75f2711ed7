/*
 * Builds the layer list a client shows for one body. It takes every layout entry in the requested
 * layer groups, joins it to its layer, and orders the result by the path weights from
 * getPathWithWeight. Request parameters set the body, the groups and two client filters: 3D layers
 * are dropped for Mac clients below 3.0.3, and layers that need a newer client version are
 * skipped. Each kept row becomes a positional list of fields. The list of lists goes to
 * OutputHandler even if an exception stops the loop.
 */
package edu.asu.msff.service;

import edu.asu.msff.util.ExecutionTimer;
import edu.asu.msff.util.OutputHandler;
import edu.asu.msff.util.ResultData;
import edu.asu.msff.util.ResultRow;
import edu.asu.msff.util.Util;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class for Servlet: LayerParameterFetcher
 * 
 */
public class LayerParameterFetcher extends HttpServlet {
   private static final long serialVersionUID = 1L;

	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#HttpServlet()
	 */
	public LayerParameterFetcher() {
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
		if (body == null) body = "mars";
		String group =request.getParameter("layerGroup");
	    // Each comma-separated group is quoted for the IN clause, so "base,extra" becomes
	    // 'base','extra'; the substring drops the trailing comma.
	    if (group!=null && group.length()!=0){
	    	String[] groups = group.split(",");
	    	
	    	String groupStr = "";
	    	for (String g : groups){
	    		groupStr +="'"+escapeSql(g)+"',";
	    	}
	    	group = groupStr.substring(0,groupStr.length()-1);
	    }
	    else
	    {
	    	// With no groups given, only the 'all' group is queried.
	    	group = "'all'";
	    }
	    
	    boolean mac = false;
	    String os = request.getParameter("os_name");
	    // Any os_name containing "mac", in any case, marks the client as Mac.
	    if (os!=null && os.length()>0 && os.toLowerCase().contains("mac")){
	    	mac=true;
	    }
	    String jmars_version = request.getParameter("jmars_version");
	    // mac is cleared for clients at 3.0.3 or later, so only older Mac clients lose 3D layers.
	    // A missing jmars_version throws, the exception is ignored, and mac stays set.
	    try{
	    	String mac_3d_version = "3.0.3";
	    	if (mac && Util.compareVersions(mac_3d_version, jmars_version)<=0)
	    	{
	    		mac = false;
	    	}
	    } catch (Exception e){
	    	
	    }
	    
		ArrayList<ArrayList<Object>> params = new ArrayList<ArrayList<Object>>();
		try{
			
			// The ORDER BY on body, category, subcategory, topic and button weights fixes the
			// order in which the client receives layers. Rows are kept for the requested body or
			// for body 'all'.
			String query="select jmars_layout.name, (getPathWithWeight(jmars_layout.layout_id)).category, (getPathWithWeight(jmars_layout.layout_id)).topic,  jmars_layer.advancedonly, jmars_layer.type, " +
					"(getPathWithWeight(jmars_layout.layout_id)).body, jmars_layer.options, jmars_layer.citation, jmars_layer.description, jmars_layer.layer_id, (getPathWithWeight(jmars_layout.layout_id)).subcategory, jmars_layout.layergroup, " +
					"(getPathWithWeight(jmars_layout.layout_id)).body_weight as body_weight, " +
					"(getPathWithWeight(jmars_layout.layout_id)).cat_weight as cat_weight, " +
					"(getPathWithWeight(jmars_layout.layout_id)).sub_weight as sub_weight, " +
					"(getPathWithWeight(jmars_layout.layout_id)).top_weight as top_weight, " +
					"(getPathWithWeight(jmars_layout.layout_id)).btn_weight as btn_weight, " +
					"jmars_layer.units, jmars_layer.links, jmars_layer.version, jmars_layer.server " +
					"from jmars_layer, jmars_layout where jmars_layer.layer_id = jmars_layout.layer_id and " +
					"((getPathWithWeight(jmars_layout.layout_id)).body ='"+escapeSql(body.toLowerCase())+"' or (getPathWithWeight(jmars_layout.layout_id)).body='all') and " +
					"jmars_layout.layergroup in("+group+") "+
					" order by body_weight, cat_weight, sub_weight, top_weight, btn_weight";
			System.out.println("query: "+query);
			ResultData data = Database.executeQuery(14,query);
			for (ResultRow row : data ){
				// Type is compared case-insensitively, so "3D" and "3d" are both dropped.
				if (mac){
					String type = row.getString("type");
					if (type!=null && type.equalsIgnoreCase("3d")) continue;
				}

				String layerVersion = row.getString("version");
				// Layers whose required version is above the client's version, compared part by
				// part as numbers, are skipped. A null jmars_version with a non-empty layer version
				// throws here, which ends the loop. Rows gathered so far are still sent, with the
				// error flag set.
				if (layerVersion!=null && layerVersion.length()>0 && Util.compareVersions(layerVersion, jmars_version)>0) continue;
				ArrayList<Object> layerParam = new ArrayList<Object>();
				layerParam.add(row.getString("name"));
				layerParam.add(row.getString("category"));
				layerParam.add(row.getString("topic"));
				// Positions 3 and 6 (advancedonly and options) are read by column index, so they
				// depend on the order of the select list.
				layerParam.add(row.getElement(3));
				layerParam.add(row.getString("type"));
			    layerParam.add(row.getString("body"));
			    // A null options array becomes an empty one, so the client always gets an array in
			    // this slot.
			    String[] options = row.getArray(6);
			    if (options!=null){
				   layerParam.add(options);
			    } else {
				   layerParam.add(new String[0]);
			    }
			    String cit = row.getString("citation");
			    // Citation, description and layer_id become "" when null; subcategory, layergroup
			    // and units are passed on as they are.
			    if (cit == null) cit ="";
			    layerParam.add(cit);
			    String des = row.getString("description");
			    if (des == null) des ="";
			    layerParam.add(des);
			    String id = row.getString("layer_id");
			    if (id == null) id ="";
			    layerParam.add(id);
			    // The list is stored before its last fields are added. Because params holds the
			    // same object, those later additions still appear, in order.
			    params.add(layerParam);
			    layerParam.add(row.getString("subcategory"));
			    layerParam.add(row.getString("layergroup"));
			    layerParam.add(row.getString("units"));
			    String[] linksArray = row.getArray("links");
			    String linksStr = "";
			    // Links are joined with outer commas as ",a,b,", or left as "" when there are
			    // none.
			    if (linksArray!=null && linksArray.length>0){
				   for (int i=0;i<linksArray.length;i++){
					   linksStr = linksStr+","+linksArray[i];
				   }
				   linksStr = linksStr+",";
			    } 
				layerParam.add(linksStr);
			    
				// The server array is the fifteenth and last entry, and it is empty when the
				// column is null.
				String[] serverArray = row.getArray("server");
				if (serverArray!=null){
		   	  	   layerParam.add(serverArray);
				} else {
					layerParam.add(new String[0]);
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			errorOccured = true;
		}
		// Output happens after an exception too, carrying whatever layers were gathered.
		OutputHandler.output(request, response, params);
		StatTracker.recordStats(request, timer, false, errorOccured);
	}

	// Doubles single quotes so the value stays inside its SQL string literal; null passes through
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
