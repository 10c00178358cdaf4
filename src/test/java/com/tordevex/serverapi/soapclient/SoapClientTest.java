/*
 * Drives the lower-level SoapClient directly: login and calls on one session, a noop, removing the
 * session, and a destroy that ends it. It also checks that the client connects again after a
 * failed call, without a new initSoapClient.
 */
package com.tordevex.serverapi.soapclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.tordevex.serverapi.StandInTest;

import biserver.BiServer;

public class SoapClientTest extends StandInTest {

	/** calls through Apache SOAP, keeps the session, sends noop, and remove on destroy */
	@Test
	public void callsThroughApacheSoapWithNoopAndRemove() throws Exception {
		SoapClient client = new SoapClient();
		// Host and port with two nulls. The session set up here is the one the login and the
		// following calls share.
		client.initSoapClient("127.0.0.1", server.getPort(), null, null);
		assertEquals("true", client.soapQuery("PermissionManager", new String[] { "login", "admin", "admin", "0" })[0]);
		assertEquals("admin", client.soapQuery("PermissionManager", new String[] { "getUserInfo" })[0]);
		String id = client.soapQuery("PermissionManager", new String[] { "newUser", "wang", "pw", "王经理" })[0];
		assertEquals("王经理", client.soapQuery("PermissionManager", new String[] { "getUserInfo", id })[2]);
		client.noop();
		// One noop call raises the server's count by exactly one.
		assertEquals(1, server.getNoops());

		// After removeSession the client still reaches the server, but the next call finds no
		// login.
		client.removeSession();
		try {
			client.soapQuery("PermissionManager", new String[] { "getUserInfo" });
			fail("the removed session is gone");
		} catch (Exception e) {
			assertEquals("Did not login on the server", e.getMessage());
		}
		// The server still counts one session after the removal and the failed call, and destroy
		// takes it to zero.
		assertEquals(1, server.getSessions());
		client.destroy();
		assertEquals(0, server.getSessions());

		// after a call fails, the next one connects anew
		client.initSoapClient("127.0.0.1", server.getPort(), null, null);
		// The port is kept so the server can be restarted on the same address the client holds.
		int port = server.getPort();
		server.stop();
		try {
			client.soapQuery("PermissionManager", new String[] { "getUserInfo" });
			fail("the server is stopped");
		} catch (Exception e) {
		}
		// The field is reassigned so the @After step stops this new server. The login that follows
		// succeeds on a call made straight after the failure.
		server = new BiServer(port);
		assertEquals("true", client.soapQuery("PermissionManager", new String[] { "login", "admin", "admin", "0" })[0]);
	}
}
