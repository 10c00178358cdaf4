package com.tordevex.serverapi.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.tordevex.serverapi.StandInTest;

public class LoginTest extends StandInTest {

	/** login, a wrong password gives false; the administrator's type */
	@Test
	public void logsInAndTellsTheAdministrator() throws Exception {
		// Each getCurrentUserType call depends on the ones before it, so adding or reordering
		// calls changes the expected values.
		UserManager um = login();
		assertEquals(1, um.getCurrentUserType()); // may log in as administrator, but did not
		assertEquals(0, um.getCurrentUserType()); // now it has
		assertFalse(um.login("admin", "wrong"));
		assertTrue(um.login("admin", "admin"));
		um.newUser("joe", "pw", "");
		assertTrue(um.login("joe", "pw"));
		assertEquals(2, um.getCurrentUserType()); // not an administrator
	}
}
