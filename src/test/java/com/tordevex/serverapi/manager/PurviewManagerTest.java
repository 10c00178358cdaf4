/*
 * Checks how PurviewManager grants, reads and removes operations on reports, catalogs and
 * analyses, for a user under flag "P" or a role under flag "R". Both can be named or given by id.
 * Reading always returns every entry of the catalog in a fixed order. The ops helper turns each
 * result into one op string per entry, so one assertion covers all five.
 */
package com.tordevex.serverapi.manager;

import static com.tordevex.serverapi.manager.UserManagerTest.fails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.tordevex.serverapi.StandInTest;
import com.tordevex.serverapi.data.Report;

public class PurviewManagerTest extends StandInTest {

	UserManager um;
	PurviewManager pm;

	@Before
	public void connect() throws Exception {
		um = login();
		pm = new PurviewManager(sc, um);
	}

	/** the ops of every report in the catalog, in its order */
	static String[] ops(List reports) {
		// An entry with no grant reads as "", so an untouched user gives five empty strings.
		String[] rtn = new String[reports.size()];
		for (int i = 0; i < rtn.length; i++) rtn[i] = ((Report) reports.get(i)).getOppurview();
		return rtn;
	}

	/** permissions on a report, for a user and a role, by name and by id */
	@Test
	public void permissionsOnAReport() throws Exception {
		int bob = um.newUser("bob", "pw", "");
		int clerks = um.addRole("clerks", "");
		// The arguments are resource id, resource type, user or role, the "P" or "R" flag and the
		// op letters. Resource 2 shows up at index 1 of the ops and resource 5 at index 4.
		assertTrue(pm.setPurviewInfo(2, "Report", "bob", "P", "R"));
		assertTrue(pm.setPurviewInfo(2, "Report", clerks, "R", "RM"));
		assertTrue(pm.setPurviewInfo(5, "Report", bob, "P", "RE"));
		assertArrayEquals(new String[] { "", "R", "", "", "RE" }, ops(pm.getReportPurview("bob", "P")));
		assertArrayEquals(new String[] { "", "RM", "", "", "" }, ops(pm.getReportPurview(clerks, "R")));

		// Setting the same resource again replaces its ops ("R" becomes "RMD") instead of adding a
		// second grant.
		assertTrue(pm.setPurviewInfo(2, "Report", "bob", "P", "RMD")); // modifies
		// Deleting by name and by id both work. Only the named resource is cleared, as bob's entry
		// at index 4 shows until it is removed on its own.
		assertTrue(pm.delPurviewInfo(2, "Report", "clerks", "R"));
		assertArrayEquals(new String[] { "", "", "", "", "" }, ops(pm.getReportPurview("clerks", "R")));
		assertArrayEquals(new String[] { "", "RMD", "", "", "RE" }, ops(pm.getReportPurview(bob, "P")));
		assertTrue(pm.delPurviewInfo(5, "Report", bob, "P"));
		assertArrayEquals(new String[] { "", "RMD", "", "", "" }, ops(pm.getReportPurview("bob", "P")));

		// An unknown user throws this text rather than returning false.
		fails("user not exists!", () -> pm.setPurviewInfo(2, "Report", "nobody", "P", "R"));
	}

	/** a user's or role's report permissions */
	@Test
	public void reportPermissionsOfAUserOrRole() throws Exception {
		int bob = um.newUser("bob", "pw", "");
		um.addRole("clerks", "");
		List reports = pm.getReportPurview(bob, "P");
		// Index 1 holds report id 2, filed under catalog 1 with type "Report".
		Report monthly = (Report) reports.get(1);
		assertEquals(2, monthly.getId());
		assertEquals("Monthly sales", monthly.getName());
		assertEquals(1, monthly.getParentCatalogID());
		assertEquals("Report", monthly.getReportType());

		// The XML form sets several resources at once, each Res naming its id, type and op.
		assertTrue(pm.setReportPuriview("bob", "P", "<Reports><Res id=\"1\" type=\"Catalog\" op=\"R\"/><Res id=\"3\" type=\"Analysis\" op=\"RE\"/></Reports>"));
		assertTrue(pm.setReportPuriview(um.getRoleID("clerks"), "R", "<Reports><Res id=\"5\" type=\"Report\" op=\"M\"/></Reports>"));
		assertArrayEquals(new String[] { "R", "", "RE", "", "" }, ops(pm.getReportPurview("bob", "P")));
		assertArrayEquals(new String[] { "", "", "", "", "M" }, ops(pm.getReportPurview("clerks", "R")));
		// An empty op clears that one entry. Entries not named in the XML, such as resource 3
		// here, keep their ops.
		assertTrue(pm.setReportPuriview(bob, "P", "<Reports><Res id=\"1\" type=\"Catalog\" op=\"\"/></Reports>"));
		assertArrayEquals(new String[] { "", "", "RE", "", "" }, ops(pm.getReportPurview(bob, "P")));

		// Each known op letter is paired with its label after "$$$", in the order R, M, D, E.
		assertEquals(Arrays.asList("R$$$查看", "M$$$修改", "D$$$删除", "E$$$执行"), pm.getAllPurview());
		// The lookup follows the flag: "R" with an unknown name throws the role error and "P" the
		// user error.
		fails("role not exists", () -> pm.getReportPurview("nobody", "R"));
		fails("user not exists!", () -> pm.setReportPuriview("nobody", "P", "<Reports/>"));
	}
}
