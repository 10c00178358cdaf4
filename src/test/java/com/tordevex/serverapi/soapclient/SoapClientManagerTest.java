/*
 * Drives SoapClientManager against the test server: both connect forms, calls, errors, and the
 * idle keep-alive. Each call passes a service name and a String[] whose first element is the
 * method and the rest its arguments. Results come back as String[]. A call must follow a login on
 * the same session, or the server refuses it.
 */
package com.tordevex.serverapi.soapclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.tordevex.serverapi.StandInTest;

public class SoapClientManagerTest extends StandInTest {

	/**
	 * The method name followed by its arguments, in the array form that every webServiceAccess
	 * call takes.
	 */
	private static final String[] LOGIN = { "login", "admin", "admin", "0" };

	/** connect and call through the transport config.xml names (AxisClient) */
	@Test
	public void connectsInBothFormsThroughTheConfiguredTransport() throws Exception {
		sc = new SoapClientManager();
		// isInit reports false until a webServiceConInit succeeds, and again after destroy.
		assertFalse(sc.isInit());
		assertTrue(sc.webServiceConInit("127.0.0.1", server.getPort(), "BiService", "UTF-8"));
		assertTrue(sc.isInit());
		assertEquals("true", sc.webServiceAccess("PermissionManager", LOGIN)[0]);
		assertEquals("admin", sc.webServiceAccess("PermissionManager", new String[] { "getUserInfo" })[0]);
		sc.setLocalCharSet("GBK"); // the text arrives as given
		// newUser returns the new id in element 0, which getUserInfo takes to read the alias back
		// in element 2.
		String id = sc.webServiceAccess("PermissionManager", new String[] { "newUser", "wang", "pw", "王经理" })[0];
		assertEquals("王经理", sc.webServiceAccess("PermissionManager", new String[] { "getUserInfo", id })[2]);

		// the URL form opens a new session on the Axis front end
		assertTrue(sc.webServiceConInit("http://127.0.0.1:" + server.getPort() + "/axis/services/", "BiService", "UTF-8"));
		try {
			sc.webServiceAccess("PermissionManager", new String[] { "getUserInfo" });
			fail("a new session is not logged in");
		} catch (Exception e) {
			assertEquals("Did not login on the server", e.getMessage());
		}
		// After the reset a fresh login is sent before any further call.
		assertTrue(sc.resetWebServiceCon());
		assertEquals("true", sc.webServiceAccess("PermissionManager", LOGIN)[0]);

		sc.destroy();
		assertFalse(sc.isInit());
	}

	/** a failed call throws the server's message */
	@Test
	public void aFailedCallThrowsItsMessage() throws Exception {
		sc = new SoapClientManager();
		sc.webServiceConInit("127.0.0.1", server.getPort(), "BiService", "UTF-8");
		sc.webServiceAccess("PermissionManager", LOGIN);
		try {
			sc.webServiceAccess("PermissionManager", new String[] { "noSuchMethod" });
			fail();
		} catch (Exception e) {
			// The server's error text becomes the exception message.
			assertTrue(e.getMessage().startsWith("Unknown method"));
		}
	}

	/** start(sleepTime) sends noop when the line is idle */
	@Test
	public void keepsAnIdleSessionAlive() throws Exception {
		sc = new SoapClientManager();
		sc.webServiceConInit("127.0.0.1", server.getPort(), "BiService", "UTF-8");
		sc.webServiceAccess("PermissionManager", LOGIN);
		// Starts the idle keep-alive with a 50 ms period. The loop below waits up to 100 rounds of
		// 50 ms, about 5 s, for the server's noop count to move.
		sc.start(50);
		for (int i = 0; i < 100 && server.getNoops() == 0; i++) {
			Thread.sleep(50);
		}
		assertTrue(server.getNoops() > 0);
	}
}
