/*
 * Tests the data-set, cube and cube-purview calls of CubeManager against the server that
 * StandInTest starts fresh for each test. Each test builds what it needs on an empty server, often
 * through salesApp, and then checks the String[] rows and Member or Dimension lists that come
 * back, through the column and names helpers. Roles come from the UserManager that logged in. The
 * purview test must open a cube for a role before it browses or sets that role's members.
 */
package com.tordevex.serverapi.manager;

import static com.tordevex.serverapi.manager.UserManagerTest.fails;
import static com.tordevex.serverapi.manager.UserManagerTest.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import com.tordevex.serverapi.StandInTest;
import com.tordevex.serverapi.data.Dimension;
import com.tordevex.serverapi.data.Member;

public class CubeManagerTest extends StandInTest {

	/**
	 * One XMLA address shared by every data set and connection check, so the catalogs and cubes
	 * listed below all come from the same source.
	 */
	static final String URL = "http://olap.example/xmla";

	UserManager um;
	CubeManager cm;

	@Before
	public void connect() throws Exception {
		um = login();
		cm = new CubeManager(sc, um);
	}

	/**
	 * Creates the data set on SalesCatalog and returns its int id. Calling it a second time in the
	 * same test is expected to fail as a duplicate.
	 */
	int salesApp() throws Exception {
		return cm.newApp("olap", "olap.example", "XMLA", "olap", "olap", "SalesCatalog", URL, "SalesDS");
	}

	/**
	 * Gathers field index of each row, in row order. Every row must be a String[], or the cast
	 * throws ClassCastException. An empty list gives an empty result.
	 */
	static List<String> column(List rows, int index) {
		List<String> rtn = new ArrayList<String>();
		for (Object row : rows) rtn.add(((String[]) row)[index]);
		return rtn;
	}

	/**
	 * Gathers the names of Member objects in list order. Dimension results pass through here too,
	 * so Dimension must be usable as a Member for the cast to hold.
	 */
	static List<String> names(List members) {
		List<String> rtn = new ArrayList<String>();
		for (Object m : members) rtn.add(((Member) m).getName());
		return rtn;
	}

	/** data sets */
	@Test
	public void dataSets() throws Exception {
		int sales = salesApp();
		// Differs from salesApp only in its catalog, and it is accepted, while repeating salesApp
		// itself is rejected with the message below.
		int finance = cm.newApp("olap", "olap.example", "XMLA", "olap", "olap", "FinanceCatalog", URL, "SalesDS");
		fails("The app name already exists!", () -> salesApp());
		// Ids come back as strings in creation order, for example the ids 1 and 2 give "1" and
		// "2", so they are compared with "" + id.
		assertEquals(Arrays.asList("" + sales, "" + finance), column(cm.getAllApps(), 0));
		assertEquals(Arrays.asList("SalesCatalog", "FinanceCatalog"), column(cm.getAllApps(), 1));
		// The full row is the id followed by the eight values given to newApp, in the same order.
		assertArrayEquals(new String[] { "" + sales, "olap", "olap.example", "XMLA", "olap", "olap", "SalesCatalog", URL, "SalesDS" },
				cm.getAppInfoByID(sales));
		// setAppInfo rewrites all eight fields by id, and field 1 of the info row is the first of
		// them.
		assertTrue(cm.setAppInfo(finance, "fin", "olap.example", "XMLA", "olap", "olap", "FinanceCatalog", URL, "SalesDS"));
		assertEquals("fin", cm.getAppInfoByID(finance)[1]);
		assertTrue(cm.delApp(sales));
		assertEquals(Arrays.asList("" + finance), column(cm.getAllApps(), 0));
	}

	/** data sources */
	@Test
	public void dataSources() throws Exception {
		// A good login returns the names of the source's catalogs. A wrong password throws
		// "Connect False" instead of returning false.
		assertArrayEquals(new String[] { "SalesCatalog", "FinanceCatalog" }, cm.testConnect("XMLA", "olap.example", "olap", "olap", URL));
		fails("Connect False", () -> cm.testConnect("XMLA", "olap.example", "olap", "wrong", URL));
		assertArrayEquals(new String[] { "SalesCatalog", "FinanceCatalog" }, cm.getXMLACatalogs("XMLA", URL, "SalesDS", "olap", "olap"));
		// An unknown data-source name is reported with the same "Connect False" message as a bad
		// password.
		fails("Connect False", () -> cm.getXMLACatalogs("XMLA", URL, "OtherDS", "olap", "olap"));
		// Lists what the server offers for the data set, as name and description, before any cube
		// has been added to it.
		Vector cubes = cm.getAllCubesFromServer(salesApp());
		assertEquals(Arrays.asList("Sales", "Returns"), column(cubes, 0));
		assertEquals(Arrays.asList("Sales by month", "Returned goods"), column(cubes, 1));
	}

	/** cubes of a data set */
	@Test
	public void cubesOfADataSet() throws Exception {
		int app = salesApp();
		// addCubeToApp returns the new cube id, which the role and purview calls use from here on.
		int sales = cm.addCubeToApp(app, "Sales", "Sales by month");
		int returns = cm.addCubeToApp(app, "Returns", "Returned goods");
		Vector cubes = cm.getAllCubesByAppID(app);
		assertEquals(Arrays.asList("" + sales, "" + returns), column(cubes, 0));
		assertEquals(Arrays.asList("Sales", "Returns"), column(cubes, 1));
		assertEquals(Arrays.asList("Sales by month", "Returned goods"), column(cubes, 2));
		assertTrue(cm.delCubeFromApp(app, sales));
		assertEquals(Arrays.asList("" + returns), column(cm.getAllCubesByAppID(app), 0));
		// A cube id paired with a data set that does not hold it gives false rather than an
		// exception.
		assertFalse(cm.delCubeFromApp(app + 1000, returns));
	}

	/** cubes of a role */
	@Test
	public void cubesOfARole() throws Exception {
		int app = salesApp();
		int sales = cm.addCubeToApp(app, "Sales", "");
		int returns = cm.addCubeToApp(app, "Returns", "");
		um.addRole("east", "");
		um.addRole("west", "");
		assertTrue(cm.addCubeToRole("east", sales));
		assertTrue(cm.addCubeToRole("east", returns));
		assertTrue(cm.addCubeToRole("west", sales));
		assertTrue(cm.isRoleHasCube(app, returns, "east"));
		assertFalse(cm.isRoleHasCube(app, returns, "west"));
		assertEquals(Arrays.asList("Sales", "Returns"), column(cm.getAccessableCubesByRoleName(app, "east"), 1));
		// getCubesByRole gives ids as strings in the order they were granted, not whole rows like
		// getAccessableCubesByRoleName.
		assertEquals(Arrays.asList("" + sales, "" + returns), cm.getCubesByRole(app, "east"));
		// The reverse lookup lives on UserManager and is keyed by role name.
		assertEquals(set("east", "west"), um.getAllRolesByCubeID(sales).keySet());
		assertTrue(cm.delCubeFromRole("east", sales));
		assertEquals(Arrays.asList("" + returns), cm.getCubesByRole(app, "east"));
		assertEquals(set("west"), um.getAllRolesByCubeID(sales).keySet());
		// Granting to an unknown role throws, with this exact text, rather than returning false.
		fails("role not exists", () -> cm.addCubeToRole("north", sales));
	}

	/** browse a cube */
	@Test
	public void browseACube() throws Exception {
		int sales = cm.addCubeToApp(salesApp(), "Sales", "");
		// Dimensions come back in the cube's order. The cube is named again here besides its id.
		List dims = cm.getDimensions(sales, "Sales");
		assertEquals(Arrays.asList("Time", "Region", "Accounts"), names(dims));
		Dimension region = (Dimension) dims.get(1);
		assertEquals("Sales region", region.getAliasName());
		assertEquals("Normal", region.getDimType());
		assertEquals("[Region]", region.getPath());
		Dimension accounts = (Dimension) dims.get(2);
		// Accounts has no path, and its members are already filled in through getNextMembers,
		// while Region and Time are browsed level by level through their paths.
		assertNull(accounts.getPath());
		assertEquals(Arrays.asList("Revenue", "Cost", "Units"), names(accounts.getNextMembers()));
		assertEquals("Units sold", ((Member) accounts.getNextMembers().get(2)).getAliasName());

		// The arguments are cube id, cube name, dimension, parent member name and parent path. The
		// top level passes the dimension itself as parent, for example "Time" with "[Time]".
		List years = cm.getChildrenMembers(sales, "Sales", "Time", "Time", "[Time]");
		assertEquals(Arrays.asList("2025", "2026"), names(years));
		Member y2025 = (Member) years.get(0);
		assertEquals("[Time].[2025]", y2025.getPath());
		// A child flag of "1" marks a member with children, as the year, and "0" a leaf, as Q3
		// further down.
		assertEquals("1", y2025.getChildFlag());
		// The next level is reached by passing the member's own path back in, which joins names in
		// brackets with dots.
		List quarters = cm.getChildrenMembers(sales, "Sales", "Time", "2025", y2025.getPath());
		assertEquals(Arrays.asList("Q1", "Q2", "Q3", "Q4"), names(quarters));
		assertEquals("[Time].[2025].[Q3]", ((Member) quarters.get(2)).getPath());
		assertEquals("0", ((Member) quarters.get(2)).getChildFlag());
	}

	/** browse a cube as a role */
	@Test
	public void browseACubeAsARole() throws Exception {
		int app = salesApp();
		int sales = cm.addCubeToApp(app, "Sales", "");
		int roleID = um.addRole("east", "");
		// Element 0 holds the dimension rows of seven fields and element 1 the measure rows of
		// five, both as String[][] and seen through the given role.
		Vector info = cm.getDimentionsFromOLAP(sales, "east");
		String[][] dims = (String[][]) info.get(0);
		// A fresh role's Region row carries purview "A" at index 4, which cubePurview later
		// changes and clears.
		assertArrayEquals(new String[] { "Region", "Sales region", "Normal", "1", "A", "", "" }, dims[1]);
		String[][] measures = (String[][]) info.get(1);
		assertEquals(3, measures.length);
		assertArrayEquals(new String[] { "Cost", "Cost", "0", "0", "" }, measures[1]);

		List byRole = cm.getDimentionsByRole(app, sales, "Sales", "east");
		assertEquals(Arrays.asList("Time", "Region", "Accounts"), names(byRole));
		assertEquals("A", ((Dimension) byRole.get(0)).getDimPurview());
		assertEquals(Arrays.asList("Revenue", "Cost", "Units"), names(((Dimension) byRole.get(2)).getNextMembers()));

		// The argument order here is dimension, role, parent name, path, while
		// getChildrenMembersByRole takes role first. Index 3 of each row is the choose flag that
		// cubePurview checks.
		String[][] regions = cm.getChildrenExtent("Region", "east", "Region", "[Region]");
		assertEquals(2, regions.length);
		assertArrayEquals(new String[] { "East", "East", "1", "0", "" }, regions[0]);
		List cities = cm.getChildrenMembersByRole(roleID, "Region", "East", "[Region].[East]");
		assertEquals(Arrays.asList("Boston", "New York"), names(cities));
		assertEquals("[Region].[East].[New York]", ((Member) cities.get(1)).getPath());
		assertEquals("0", ((Member) cities.get(1)).getChooseFlag());
		// The role id form and the role name form give the same members.
		assertEquals(names(cities), names(cm.getChildrenMembersByRole("east", "Region", "East", "[Region].[East]")));
	}

	/** a role's cube purview */
	@Test
	public void cubePurview() throws Exception {
		int app = salesApp();
		int sales = cm.addCubeToApp(app, "Sales", "");
		um.addRole("east", "");
		cm.getDimentionsByRole(app, sales, "Sales", "east"); // opens the cube
		// Gives the Region members East and West as Member objects, which setCubePurview then
		// takes as its add and delete lists.
		List regions = cm.getChildrenMembersByRole("east", "Region", "Region", "[Region]");

		// the member-list form: East chosen, then West chosen and East taken off
		assertTrue(cm.setCubePurview("east", sales, "Region", regions.subList(0, 1), new ArrayList(), "Y"));
		// Setting a purview also grants the cube to the role, though addCubeToRole was never
		// called.
		assertTrue(cm.isRoleHasCube(app, sales, "east"));
		// The choose flag of East becomes "1" and West stays "0".
		assertEquals(Arrays.asList("1", "0"), column(Arrays.asList(cm.getChildrenExtent("Region", "east", "Region", "[Region]")), 3));
		// The second list takes members off, so East goes back to "0" while West turns "1". The
		// last argument replaces Region's purview letter.
		assertTrue(cm.setCubePurview("east", sales, "Region", regions.subList(1, 2), regions.subList(0, 1), "T"));
		assertEquals(Arrays.asList("0", "1"), column(Arrays.asList(cm.getChildrenExtent("Region", "east", "Region", "[Region]")), 3));

		// the XML form, indented, on the measures
		String purview = "<Purview>\n <Add>\n  <M path=\"[Accounts].[Revenue]\" name=\"Revenue\"/>\n  <M path=\"[Accounts].[Units]\" name=\"Units\"/>\n </Add>\n <Delete/>\n</Purview>";
		// The XML form names members by path and name under Add and Delete. The indenting
		// whitespace is expected to be accepted.
		assertTrue(cm.setCubePurview("east", sales, "Accounts", purview, "Y"));
		String[][] measures = (String[][]) cm.getDimentionsFromOLAP(sales, "east").get(1);
		// Revenue and Units are chosen and Cost is not, so the measure choose flags read "1", "0",
		// "1".
		assertEquals(Arrays.asList("1", "0", "1"), column(Arrays.asList(measures), 3));
		String[][] dims = (String[][]) cm.getDimentionsFromOLAP(sales, "east").get(0);
		// Each dimension keeps the letter last set for it: Time untouched at "A", Region "T",
		// Accounts "Y".
		assertEquals(Arrays.asList("A", "T", "Y"), column(Arrays.asList(dims), 4));

		assertTrue(cm.cleanCubePurview("east", sales, "Region"));
		dims = (String[][]) cm.getDimentionsFromOLAP(sales, "east").get(0);
		// Clearing resets Region's letter to "A" and every Region choose flag to "0", and leaves
		// Accounts as it was.
		assertEquals(Arrays.asList("A", "A", "Y"), column(Arrays.asList(dims), 4));
		assertEquals(Arrays.asList("0", "0"), column(Arrays.asList(cm.getChildrenExtent("Region", "east", "Region", "[Region]")), 3));

		// An unknown dimension throws here, with a trailing space in the message, while
		// cleanCubePurview on the next line returns false for the same case.
		fails("The dimName does not exist! ", () -> cm.setCubePurview("east", sales, "Product", new ArrayList(), new ArrayList(), "A"));
		assertFalse(cm.cleanCubePurview("east", sales, "Product"));

		// a member whose name holds an ampersand, chosen and taken off again
		int returns = cm.addCubeToApp(app, "Returns", "");
		cm.getDimentionsByRole(app, returns, "Returns", "east");
		// Keeps only the second Accounts member of Returns, so after the set its choose flag alone
		// turns "1".
		List refunds = cm.getChildrenMembersByRole("east", "Accounts", "Accounts", "[Accounts]").subList(1, 2);
		assertTrue(cm.setCubePurview("east", returns, "Accounts", refunds, new ArrayList(), "Y"));
		assertEquals(Arrays.asList("0", "1"), column(Arrays.asList(cm.getChildrenExtent("Accounts", "east", "Accounts", "[Accounts]")), 3));
		// removeCubePurview takes the same member list and drops only those choices, bringing both
		// flags back to "0".
		assertTrue(cm.removeCubePurview("east", returns, "Accounts", refunds));
		assertEquals(Arrays.asList("0", "0"), column(Arrays.asList(cm.getChildrenExtent("Accounts", "east", "Accounts", "[Accounts]")), 3));
	}
}
