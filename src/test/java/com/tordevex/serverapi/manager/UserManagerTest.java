/*
 * Exercises UserManager's users, roles, permissions, groups, organisations and extended users.
 * Each test logs in as the seed administrator on a fresh server. The static set, fails and Call
 * helpers are shared with the other manager tests. Set results are compared by their key sets, and
 * failures by their exact exception message.
 */
package com.tordevex.serverapi.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.tordevex.serverapi.StandInTest;

public class UserManagerTest extends StandInTest {

	/**
	 * Builds an order-free set so the key sets of returned Hashtables can be compared whatever
	 * their iteration order.
	 */
	static Set<Object> set(Object... names) {
		return new HashSet<Object>(Arrays.asList(names));
	}

	/**
	 * Passes only if the call throws an Exception with exactly this message. The AssertionError
	 * from fail() is an Error, not an Exception, so it escapes the catch and fails the test when
	 * nothing is thrown.
	 */
	static void fails(String message, Call call) {
		try {
			call.run();
			fail("expected: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Stands in for Runnable because the calls under test throw checked exceptions, which a
	 * Runnable lambda could not do.
	 */
	interface Call {
		void run() throws Exception;
	}

	/** users */
	@Test
	public void users() throws Exception {
		UserManager um = login();
		int bob = um.newUser("bob", "pw1", "Bob");
		int amy = um.newUser("amy", "pw2", "Amy");
		fails("user already exist", () -> um.newUser("bob", "x", ""));
		// The seed administrator "admin" is listed along with the users created here.
		assertEquals(set("admin", "bob", "amy"), um.getAllUsers().keySet());
		assertTrue(um.isUserExist("amy"));
		assertEquals(bob, um.getUserID("bob"));
		assertTrue(um.changePassword("bob", "pw3"));
		// The arguments are old name, new name, password and alias. The user keeps its id after
		// the rename, as the last line shows.
		assertTrue(um.updateUserInfo("amy", "anne", "pw4", "Anne"));
		// User info is name, password, alias, and it can be fetched by name or, as on the next
		// line, by id.
		assertArrayEquals(new String[] { "anne", "pw4", "Anne" }, um.getUserInfo("anne"));
		assertEquals("pw3", um.getUserInfo(bob)[1]);
		assertTrue(um.delUser("bob"));
		assertFalse(um.isUserExist("bob"));
		// Missing users throw "user not exists!" from lookups, while isUserExist just returns
		// false.
		fails("user not exists!", () -> um.getUserID("bob"));
		assertTrue(um.login("anne", "pw4"));
		assertEquals(amy, um.getUserID("anne"));
	}

	/** roles */
	@Test
	public void roles() throws Exception {
		UserManager um = login();
		int sales = um.addRole("sales", "Sales staff");
		int audit = um.addRole("audit", "Auditors");
		assertEquals(set("sales", "audit"), um.getAllRoles().keySet());
		assertTrue(um.isRoleExist("sales"));
		assertEquals(audit, um.getRoleID("audit"));
		// Role info is name, description and permission, and the permission is "" until one is
		// set.
		assertArrayEquals(new String[] { "sales", "Sales staff", "" }, um.getRoleInfo("sales"));
		assertTrue(um.updateRoleInfo("sales", "sellers", "Sellers"));
		// setRoleInfo takes the id and also sets the permission, while updateRoleInfo takes names
		// and leaves it as it was.
		assertTrue(um.setRoleInfo(audit, "audit", "Auditing", "101"));
		assertArrayEquals(new String[] { "sellers", "Sellers", "" }, um.getRoleInfo(sales));
		assertArrayEquals(new String[] { "audit", "Auditing", "101" }, um.getRoleInfo("audit"));
		assertTrue(um.delRole("sellers"));
		assertFalse(um.isRoleExist("sellers"));
		fails("role not exists", () -> um.getRoleID("sellers"));
	}

	/** role permissions */
	@Test
	public void rolePermissions() throws Exception {
		UserManager um = login();
		// Lists every permission id as one comma-separated string.
		assertEquals("101,102,103,104,105", um.getAllPermission());
		um.addRole("readers", "");
		um.addRole("analysts", "");
		assertTrue(um.setRolePermission("readers", "101"));
		assertTrue(um.setRolePermission(um.getRoleID("analysts"), "101,102"));
		assertEquals("101", um.getRolePermission("readers"));
		assertEquals("101,102", um.getRolePermission(um.getRoleID("analysts")));
		um.newUser("carl", "pw", "");
		um.addUserToRole("carl", "readers");
		um.addUserToRole("carl", "analysts");
		assertTrue(um.login("carl", "pw"));
		// The logged-in user's permission joins those of its roles without duplicates, for example
		// "101" and "101,102" give "101,102".
		assertEquals("101,102", um.getUserPermission());
	}

	/** users in roles */
	@Test
	public void usersInRoles() throws Exception {
		UserManager um = login();
		um.addRole("r1", "");
		um.addRole("r2", "");
		um.newUser("dan", "pw", "");
		um.newUser("eve", "pw", "");
		um.addUserGroup("team", "");
		assertTrue(um.addUserToRole("dan", "r1"));
		assertTrue(um.addUserToRole(um.getUserID("eve"), um.getRoleID("r1")));
		um.setUserInGroup("dan", "team", false);
		um.addUserGroupToRole("team", "r2");
		assertEquals(set("r1"), um.getRolesByUser("dan").keySet());
		// getRolesByUser lists only direct roles, while getAllRolesByUser adds r2, which dan
		// reaches through the group team.
		assertEquals(set("r1", "r2"), um.getAllRolesByUser("dan").keySet());
		assertEquals(set("dan", "eve"), um.getUsersByRole("r1").keySet());
		assertTrue(um.delUserFromRole("eve", "r1"));
		assertEquals(set("dan"), um.getUsersByRole("r1").keySet());
		assertEquals(1, um.getCurrentUserType()); // logs in again as administrator, who sees all roles
		um.addRole("r3", "");
		assertEquals(set("r1", "r2", "r3"), um.getAllRolesSeenByUser().keySet());
		assertTrue(um.login("dan", "pw"));
		// A plain user sees only the roles it holds directly or through its group, so r3 drops
		// out.
		assertEquals(set("r1", "r2"), um.getAllRolesSeenByUser().keySet());
	}

	/** groups */
	@Test
	public void groups() throws Exception {
		UserManager um = login();
		int sales = um.addUserGroup("sales", "");
		// The parent can be given as an id, as here, or by name with an org id, as on the next
		// line. "" leaves the group at the top.
		int east = um.addUserGroup("east", sales);
		int west = um.addUserGroup("west", "sales", "W01");
		// "Administrators" is a seed group and is always there besides those added.
		assertEquals(set("Administrators", "sales", "east", "west"), um.getAllGroups().keySet());
		assertEquals(set("east", "west"), um.getSubGroupsByParentID("" + sales).keySet());
		assertEquals(east, um.getGroupID("east"));
		// The third argument is the new parent name, so east becomes north and moves under west.
		assertTrue(um.updateUserGroupInfo("east", "north", "west"));
		// The four-argument form with an empty parent puts west back at the top and gives it org
		// id W02.
		assertTrue(um.updateUserGroupInfo("west", "west", "", "W02"));
		assertEquals(set("north"), um.getSubGroupsByParentID("" + west).keySet());
		// Parent id "0" lists the top-level groups.
		assertEquals(set("sales", "west", "Administrators"), um.getSubGroupsByParentID("0").keySet());
		// Looking up W02 gives west's group id in field 0.
		assertEquals("" + west, um.getOrgInfoByorg_id("W02")[0]);
		assertTrue(um.isUserGroupExist("north"));
		assertTrue(um.delUserGroup("north"));
		assertFalse(um.isUserGroupExist("north"));
		fails("group not exist", () -> um.getGroupID("north"));
		assertEquals(um.getGroupID("Administrators"), um.getAdminGroup());
	}

	/** users and roles in groups */
	@Test
	public void usersAndRolesInGroups() throws Exception {
		UserManager um = login();
		um.addUserGroup("ops", "");
		um.newUser("fay", "pw", "");
		um.newUser("gus", "pw", "");
		um.addRole("r", "");
		// true makes fay the group's admin and false makes gus a plain member, as isGroupAdmin
		// shows below.
		assertTrue(um.setUserInGroup("fay", "ops", true));
		assertTrue(um.setUserInGroup("gus", "ops", false));
		assertTrue(um.isUserInGroup("fay", "ops"));
		assertFalse(um.isUserInGroup("admin", "ops"));
		assertEquals(2, um.getAllUsersByGroup("ops").size());
		assertTrue(um.isGroupAdmin("fay", "ops"));
		assertFalse(um.isGroupAdmin("gus", "ops"));
		assertTrue(um.addUserGroupToRole("ops", "r"));
		assertEquals(set("r"), um.getAllRolesByGroup("ops").keySet());
		assertTrue(um.delUserGroupFromRole("ops", "r"));
		assertTrue(um.getAllRolesByGroup("ops").isEmpty());
		um.setUserInGroup("gus", "Administrators", false); // a user stands in one group
		assertFalse(um.isUserInGroup("gus", "ops"));
		fails("role not exists", () -> um.addUserGroupToRole("ops", "nope"));
	}

	/** a user in one step, undone when a step fails */
	@Test
	public void newUserEx() throws Exception {
		UserManager um = login();
		um.addUserGroup("ops", "");
		um.addRole("r", "");
		// Creates the user, puts it in the group as admin and gives it the role in one call,
		// returning an id above zero.
		assertTrue(um.newUserEx("hal", "pw", "Hal", "ops", true, "r") > 0);
		assertTrue(um.isUserInGroup("hal", "ops"));
		assertTrue(um.isGroupAdmin("hal", "ops"));
		assertEquals(set("r"), um.getRolesByUser("hal").keySet());
		// A bad role or a bad group throws, and no user is left behind, as the isUserExist checks
		// prove.
		fails("role not exists", () -> um.newUserEx("ivy", "pw", "", "ops", false, "nope"));
		assertFalse(um.isUserExist("ivy"));
		fails("group not exist", () -> um.newUserEx("ivy", "pw", "", "nope", false, "r"));
		assertFalse(um.isUserExist("ivy"));
	}

	/** organisations */
	@Test
	public void organisations() throws Exception {
		UserManager um = login();
		// The arguments are org id, name and parent org id, with "" for none. The result is an int
		// id.
		int head = um.addOrg("O1", "Head office", "");
		int branch = um.addOrg("O2", "Branch", "O1");
		// Org info is id, name, parent id and org id.
		assertArrayEquals(new String[] { "" + branch, "Branch", "" + head, "O2" }, um.getOrgInfoByorg_id("O2"));
		fails("Org_id already exist", () -> um.addOrg("O1", "Other", ""));
		assertTrue(um.updateOrgInfo("O2", "Branch east"));
		assertArrayEquals(new String[] { "" + branch, "Branch east", "" + head, "O2" }, um.getOrgInfoByorg_id("O2"));
		assertTrue(um.deleteOrgInfo("O2"));
		// A deleted org is not an error on lookup: field 0 just comes back "". Update and delete
		// on it do throw.
		assertEquals("", um.getOrgInfoByorg_id("O2")[0]);
		fails("org_id not exist", () -> um.updateOrgInfo("O2", "x"));
		fails("org_id not exist", () -> um.deleteOrgInfo("O2"));
	}

	/** extended users */
	@Test
	public void extendedUsers() throws Exception {
		UserManager um = login();
		um.addOrg("O1", "Head", "");
		um.addOrg("O2", "Branch", "O1");
		// The arguments are user, password, alias, a code, org, parent org, a level value and
		// mail. Each org also serves as a group named after it, which isGroupAdmin with "Head"
		// relies on.
		assertTrue(um.addUserExtend("u100", "pw", "Jo", "R001", "O1", "O1", "3", "jo@example.com"));
		assertTrue(um.addUserExtend("u200", "pw", "Kim", "R002", "O2", "O1", "1", "kim@example.com"));
		// A bad org throws and leaves no user created.
		fails("org_id not exist", () -> um.addUserExtend("u300", "pw", "", "R002", "O9", "O1", "1", ""));
		assertFalse(um.isUserExist("u300"));
		// The extended info leaves out the password and the code, giving alias, user, org, parent
		// org, level value and mail.
		assertArrayEquals(new String[] { "Jo", "u100", "O1", "O1", "3", "jo@example.com" }, um.getUserInfoExtend("u100"));
		assertTrue(um.isGroupAdmin("u100", "Head"));
		assertTrue(um.isUserInGroup("u200", "Branch"));
		assertTrue(um.updateUserInfoExtend("u200", "pw2", "Kimberly", "R002", "O1", "O1", "2", "kim@example.org"));
		assertArrayEquals(new String[] { "Kimberly", "u200", "O1", "O1", "2", "kim@example.org" }, um.getUserInfoExtend("u200"));
		// Changing the org to O1 moves the user into the group Head.
		assertTrue(um.isUserInGroup("u200", "Head"));
		um.addRole("clerks", "Clerks");
		assertTrue(um.getExtendRoleInfo().contains("name=\"clerks\""));
		assertTrue(um.login("u200", "pw2"));
		// The no-argument form reads the logged-in user's extended info.
		assertEquals("u200", um.getUserInfoExtend()[1]);
		// Returns to the administrator session before the delete that follows.
		assertTrue(um.login("admin", "admin"));
		assertTrue(um.deleteUserExtend("u100"));
		assertFalse(um.isUserExist("u100"));
		// A deleted extended user throws "user_id not exist" on lookup.
		fails("user_id not exist", () -> um.getUserInfoExtend("u100"));
	}
}
