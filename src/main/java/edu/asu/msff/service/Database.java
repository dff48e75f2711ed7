package edu.asu.msff.service;

import edu.asu.msff.util.ResultData;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Connections to the numbered and the named databases. Each one's URL, and its own user and password
 * or else the shared ones, come from database.properties on the class path.
 */
public class Database {
	private static final Properties settings = new Properties();

	static {
		try {
			Class.forName("org.postgresql.Driver");
			InputStream in = Database.class.getResourceAsStream("/database.properties");
			settings.load(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Connection getConnection(int database) throws Exception {
		return getConnection("" + database);
	}

	public static Connection getConnection(String database) throws Exception {
		String url = settings.getProperty("db." + database + ".url");
		if (url == null)
			throw new SQLException("No database " + database + " in database.properties");
		return DriverManager.getConnection(url, settings.getProperty("db." + database + ".user", settings.getProperty("db.user")),
				settings.getProperty("db." + database + ".password", settings.getProperty("db.password")));
	}

	/**
	 * Runs the query and returns its rows; a failure is thrown as an unchecked exception.
	 */
	public static ResultData executeQuery(int database, String query) {
		try (Connection c = getConnection(database);
				Statement stmt = c.createStatement();
				ResultSet rs = stmt.executeQuery(query)) {
			return new ResultData(rs);
		} catch (Exception e) {
			throw new RuntimeException("Query failed on database " + database + ": " + query, e);
		}
	}
}
