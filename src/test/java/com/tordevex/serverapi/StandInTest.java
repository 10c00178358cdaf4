package com.tordevex.serverapi;

import org.junit.After;
import org.junit.Before;

import com.tordevex.serverapi.manager.UserManager;
import com.tordevex.serverapi.soapclient.SoapClientManager;

import biserver.BiServer;

/**
 * Starts the BI server stand-in on a free loopback port for each test.
 */
public abstract class StandInTest {

	protected BiServer server;
	protected SoapClientManager sc;

	@Before
	public void startStandIn() throws Exception {
		server = new BiServer(0);
	}

	@After
	public void stopStandIn() {
		// Tests that never connect leave the client null; it is destroyed before the server stops.
		if (sc != null) sc.destroy();
		server.stop();
	}

	/** connects through the transport config.xml names and logs in as the seed administrator */
	protected UserManager login() throws Exception {
		sc = new SoapClientManager();
		sc.webServiceConInit("127.0.0.1", server.getPort(), "BiService", "UTF-8");
		UserManager um = new UserManager(sc);
		if (!um.login("admin", "admin")) throw new Exception("seed administrator cannot log in");
		return um;
	}
}
