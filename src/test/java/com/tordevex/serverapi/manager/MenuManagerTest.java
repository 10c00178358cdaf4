/*
 * Checks the menus MenuManager reports, both for a list of role ids and for whoever is logged in.
 * A role's menus follow the permission ids set on it with UserManager.
 */
package com.tordevex.serverapi.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.tordevex.serverapi.StandInTest;

public class MenuManagerTest extends StandInTest {

	/** menus, for role ids and for the logged-in user; a role's menus follow its permission */
	@Test
	public void menus() throws Exception {
		UserManager um = login();
		MenuManager mm = new MenuManager(sc, um);
		String all = mm.getMenuList();
		assertTrue(all.contains("<Menu id=\"101\" name=\"Reports\"/>"));
		assertTrue(all.contains("<Menu id=\"105\" name=\"System\"/>"));

		int readers = um.addRole("readers", "");
		int analysts = um.addRole("analysts", "");
		um.setRolePermission(readers, "101");
		um.setRolePermission(analysts, "101,102");
		// Role ids go in as one comma-separated string. Each menu comes out once as "id,name", in
		// the order the ids are first met: "101" alone, then "101" and "101,102" give 101 and 102.
		assertArrayEquals(new String[] { "101,Reports" }, mm.getMenusRyRoleList("" + readers));
		assertArrayEquals(new String[] { "101,Reports", "102,Analysis" }, mm.getMenusRyRoleList(readers + "," + analysts));
		// Setting a permission replaces the old one, so readers now gives only 103.
		um.setRolePermission(readers, "103");
		assertArrayEquals(new String[] { "103,Data sets" }, mm.getMenusRyRoleList("" + readers));

		um.newUser("bob", "pw", "");
		um.addUserToRole("bob", "readers");
		um.addUserGroup("team", "");
		um.setUserInGroup("bob", "team", false);
		um.addUserGroupToRole("team", "analysts");
		assertTrue(um.login("bob", "pw"));
		// With no argument the menus belong to the logged-in user. bob's direct role comes first
		// with 103, then the role reached through his group with 101 and 102.
		assertArrayEquals(new String[] { "103,Data sets", "101,Reports", "102,Analysis" }, mm.getMenusRyRoleList());
	}
}
