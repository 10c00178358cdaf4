/*
 * Runs one SocketClient session against the server that StandInTest provides: it logs in as admin,
 * stores and reads back a user whose description is Chinese with the local charset set to GBK,
 * then lowers the server's zipOver so answers come zipped, and checks both a result and a failure
 * message.
 */
package com.tordevex.serverapi.soapclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.tordevex.serverapi.StandInTest;

public class SocketClientTest extends StandInTest {

	/** calls through BiServlet, a large answer arriving zipped */
	@Test
	public void callsThroughBiServletAndUnzipsALargeAnswer() throws Exception {
		SocketClient client = new SocketClient();
		client.initSoapClient("127.0.0.1", server.getPort(), null, "UTF-8");
		assertArrayEquals(new String[] { "true" }, client.soapQuery("PermissionManager", new String[] { "login", "admin", "admin", "0" }));
		client.setLocalCharSet("GBK"); // the text arrives as given
		String id = client.soapQuery("PermissionManager", new String[] { "newUser", "wang", "pw", "王经理" })[0];
		assertEquals("王经理", client.soapQuery("PermissionManager", new String[] { "getUserInfo", id })[2]);

		// The three getUserInfo results below total 23 characters (5 + 5 + 13), which is above 10,
		// so that answer takes the zipped path.
		server.zipOver = 10;
		assertArrayEquals(new String[] { "admin", "admin", "Administrator" }, client.soapQuery("PermissionManager", new String[] { "getUserInfo" }));
		try {
			client.soapQuery("PermissionManager", new String[] { "getUserInfo", "999" });
			fail();
		} catch (Exception e) {
			assertEquals("user not exists", e.getMessage());
		}
		client.destroy();
	}
}
