/*
 * Answers whether a user id and password belong to an internal user by querying a remote
 * authentication page and scanning its text reply. The servlet reads the "user" and "password"
 * request parameters, runs the static check, and writes a small HTML page calling the user
 * internal or public. Other servlets reuse the same check through the request-based overload. Only
 * the internal flag leaves the check; whether the user signed in at all is only printed to the
 * console.
 */
package edu.asu.msff;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class Authenticate
 */
@SuppressWarnings("serial")
public class Authenticate extends HttpServlet implements Servlet {
	static final long serialVersionUID = 1L;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public Authenticate() {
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
		
		// Either parameter may be null. The check treats null as empty, and escapeHtml returns
		// null unchanged, so the page then shows the word null.
		String userid = request.getParameter("user");
		String password = request.getParameter("password");
		
		boolean internalUser = Authenticate.isAuthenticated(userid,password);
		
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<head>");
        out.println("<title>AUTH CHECK</title>");  
        out.println("</head>");
        out.println("<body>");
        out.println("Based on the supplied information, " + escapeHtml(userid) + " is a " + 
        		(internalUser ? "internal" : "public") + " user");
        out.println("</body>");
        out.println("</html>");
        out.close();	
	}
	
	// Escapes HTML special characters; null stays null
	private static String escapeHtml(String s) {
		if(s == null) return null;
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	public static boolean isAuthenticated(HttpServletRequest request) {
		String userid = request.getParameter("user");
		String password = request.getParameter("password");
		return isAuthenticated(userid,password);
	}
	
	/**
	 * Returns true only when the reply reports both a successful sign-in and a private account
	 * type. Any failure while opening or reading the reply is caught and printed, and both flags
	 * stay false.
	 */
	public static boolean isAuthenticated(String user, String pass) {
		boolean authorizedUser = false;
		boolean internalUser = false;
		if(user == null) user = "";
		if(pass == null) pass = "";
		
		// Both values are URL-encoded before they are joined into the query string, so characters
		// such as & or = in a password cannot split it into extra parameters.
		pass = URLEncoder.encode(pass);
		try {
			String authCheck = "http://auth.example/jmarsauth/jmars_auth.php?user=" + URLEncoder.encode(user) + "&pass=" + pass;
			URL url = new URL(authCheck); 
			BufferedInputStream bis = new BufferedInputStream(url.openStream());
			byte[] authResponse = bis.readAllBytes();
			bis.close();
			String responseStr = new String(authResponse);
			
			// Check for successful authentication
			int authLoc = responseStr.indexOf("AUTH:");
			if(authLoc < 0) {
				authorizedUser = false;
			} else {
				// Compares the four characters right after the AUTH: marker with true, ignoring
				// case. A reply that ends before those characters throws here; the catch below
				// absorbs it and the user stays unauthenticated.
				if(responseStr.substring(authLoc+5,authLoc+9).equalsIgnoreCase("true")) {
					authorizedUser = true;
				} else {
					authorizedUser = false;
				}
			}
			
			// Check whether the user is internal (private); only a signed-in user can be internal
			int typeLoc = responseStr.indexOf("TYPE:");
			if(typeLoc < 0 || !authorizedUser) {
				internalUser = false;
			} else {
				// Compares the seven characters after TYPE: with private in the same way, so a
				// reply containing TYPE:Private also counts as internal.
				if(responseStr.substring(typeLoc+5,typeLoc+12).equalsIgnoreCase("private")) {
					internalUser = true;
				} else {
					internalUser = false;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		System.out.println("AUTH request processed for: User = " + user);
		System.out.println("AUTH result: Authenticated User = " + authorizedUser + " Internal User = " + internalUser);
		return internalUser;
	}
	
	/**
	 * Runs one check with fixed test credentials. The result appears only in the console lines,
	 * because the returned flag is discarded.
	 */
	public static void main(String[] args) {
		String user = "test";
		String pass = "test";
		isAuthenticated(user,pass);
	}

}
