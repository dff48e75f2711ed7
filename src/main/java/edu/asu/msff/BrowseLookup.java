/*
 * Builds the link to an image's browse page from an instrument name and an image id. For THEMIS it
 * chooses between two hosts based on whether the caller is an internal user. The servlet reads
 * "instrument" and "id", asks Authenticate whether the request's credentials belong to an internal
 * user, and hands the resulting URL to OutputHandler to produce the response.
 */
package edu.asu.msff;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import edu.asu.msff.util.OutputHandler;

/**
 * Servlet implementation class BrowseLookup
 */
public class BrowseLookup extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constant names are matched against the upper-cased instrument parameter, so "themis" and
	 * "Themis" both select THEMIS.
	 */
	enum Instruments{THEMIS,MOC,VIKING,CTX,HIRISE,HRSC};
	
	static {
		try {
			// Loads the PostgreSQL JDBC driver once, when the class is initialised; a failure is
			// only printed.
			Class.forName("org.postgresql.Driver");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

        /**
         * Default constructor. 
         */
        public BrowseLookup() {
                super();
        }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
		
		String instrumentStr = request.getParameter("instrument");
		String imageId = request.getParameter("id");
		
		// Check validity of user. If they are a public user, serve the public images,
		// else serve the private ones
		boolean internalUser = Authenticate.isAuthenticated(request);
		
		OutputHandler.output(request, response, BrowseLookup.getURL(instrumentStr, imageId, internalUser));
		
	}
	
	/**
	 * Only the THEMIS link depends on internalUser; each other instrument has one fixed prefix
	 * with the id appended as given. A null instrumentStr throws NullPointerException, and a name
	 * outside the enum makes valueOf throw IllegalArgumentException.
	 */
	public static String getURL(String instrumentStr, String imageId, boolean internalUser) {
		
		String httpPath = null;
		Instruments instrument = Instruments.valueOf(instrumentStr.toUpperCase());
		
		switch(instrument) {
			case THEMIS:
				if(internalUser) {
					httpPath = "http://themis-team.example/img/"+ imageId + ".html";
				} else {
					httpPath = "http://themis-data.example/img/"+ imageId + ".html";
				}
				break;
			case MOC:
				httpPath = "http://global-data.example/moc/img/"+ imageId;
				break;
			case VIKING:
				httpPath = "http://global-data.example/viking/img/"+ imageId;
				break;
			case CTX:
				httpPath = "http://global-data.example/ctx/img/"+ imageId;
				break;
			case HIRISE:
				httpPath = "http://global-data.example/hirise/img/"+ imageId;
				break;
			case HRSC:
				httpPath = "http://appserver1.example:8080/StampServer/ImageServer?instrument=hrsc&id=" + imageId;
				break;
		}
		
		return httpPath;
	}
}
