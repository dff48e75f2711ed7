package edu.asu.msff.util;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes a servlet's answer to the client as a Java serialized object.
 */
public class OutputHandler {
	public static void output(HttpServletRequest request, HttpServletResponse response, Object result)
			throws IOException {
		response.setContentType("application/x-java-serialized-object");
		ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
		out.writeObject(result);
		out.close();
	}
}
