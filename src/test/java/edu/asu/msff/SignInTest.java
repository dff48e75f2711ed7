/*
 * Checks the Authenticate page and BrowseLookup through the running web application: which user
 * and password pairs count as internal, that the user name is HTML-escaped in the page, and that
 * the THEMIS browse URL depends on whether the caller is internal.
 */
package edu.asu.msff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest extends StampServerFixture {
	@Test
	public void authenticatePageTellsInternalFromPublicUsers() throws Exception {
		assertTrue(text("Authenticate?user=test&password=test").contains("test is a internal user"));
		assertTrue(text("Authenticate?user=test&password=wrong").contains("test is a public user"));
		assertTrue(text("Authenticate?user=nobody&password=test").contains("nobody is a public user"));
		// Signed in, but of the public type
		assertTrue(text("Authenticate?user=guest&password=guest").contains("guest is a public user"));
		// %3Cb%3E is a URL-encoded tag; the page must show it escaped.
		assertTrue(text("Authenticate?user=%3Cb%3E").contains("&lt;b&gt; is a public user"));
	}

	@Test
	public void browseLookupGivesThemisTeamUrlToInternalUsersOnly() throws Exception {
		assertEquals("http://themis-team.example/img/I01234567.html",
				object("BrowseLookup?instrument=themis&id=I01234567&user=test&password=test"));
		// Without credentials the public URL comes back, and an upper-case instrument name still
		// matches.
		assertEquals("http://themis-data.example/img/I01234567.html",
				object("BrowseLookup?instrument=THEMIS&id=I01234567"));
		assertEquals("http://appserver1.example:8080/StampServer/ImageServer?instrument=hrsc&id=h0001_0000",
				object("BrowseLookup?instrument=hrsc&id=h0001_0000"));
	}

	@Test
	public void mainChecksTheTestUser() throws Exception {
		// main prints to standard output, which output captures while it runs.
		String printed = output(() -> Authenticate.main(new String[0]));
		assertTrue(printed, printed.contains("AUTH result: Authenticated User = true Internal User = true"));
	}
}
