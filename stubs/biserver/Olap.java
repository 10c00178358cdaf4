/*
 * Stand-in for the BI server: data sets ("apps"), their cubes, the cubes of each role and each
 * role's dimension purview, over the OLAP sources of the seed data (seed.xml), whose catalogs,
 * cubes, dimensions and member trees are read as they stand in that file.
 */
package biserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import biserver.BiServer.Fault;
import biserver.BiServer.Session;

public class Olap {

	static class Cube {
		int id, app;
		String name, mp, desc;
	}

	/** a role's purview on a dimension of a cube: type Y, N, T or A, and the chosen members */
	static class Purview {
		int id, cube, role;
		String dim, type;
		Set<String> members = new LinkedHashSet<String>();
	}

	private final Store store;
	private final List<Element> sources = new ArrayList<Element>();
	/** an app: appName, server, type, user, pwd, name, url, dsName */
	final Map<Integer, String[]> apps = new LinkedHashMap<Integer, String[]>();
	final Map<Integer, Cube> cubes = new LinkedHashMap<Integer, Cube>();
	final List<Purview> purviews = new ArrayList<Purview>();

	Olap(Store store, Document seed) {
		this.store = store;
		NodeList nodes = seed.getElementsByTagName("source");
		for (int i = 0; i < nodes.getLength(); i++) sources.add((Element) nodes.item(i));
	}

	/** the seed source that matches every attribute given (null: any) */
	private Element source(String type, String server, String url, String ds, String user, String pwd) {
		for (Element s : sources) {
			if (s.getAttribute("type").equalsIgnoreCase(type) && same(s, "server", server) && same(s, "url", url)
					&& same(s, "ds", ds) && same(s, "user", user) && same(s, "password", pwd)) return s;
		}
		return null;
	}

	private static boolean same(Element e, String attribute, String value) {
		return value == null || e.getAttribute(attribute).equals(value);
	}

	private static String[] catalogs(Element source) {
		if (source == null) return new String[] { "false" };
		List<String> rtn = new ArrayList<String>();
		rtn.add("true");
		for (Element c : children(source, "catalog")) rtn.add(c.getAttribute("name"));
		return rtn.toArray(new String[0]);
	}

	static List<Element> children(Element e, String tag) {
		List<Element> rtn = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(tag)) rtn.add((Element) n);
		}
		return rtn;
	}

	private static Element named(List<Element> list, String name) throws Fault {
		for (Element e : list) {
			if (e.getAttribute("name").equals(name)) return e;
		}
		throw new Fault("0020", "Not found in the data source: " + name);
	}

	String[] app(String id) throws Fault {
		String[] app = apps.get(Integer.valueOf(id));
		if (app == null) throw new Fault("0021", "app not exists");
		return app;
	}

	Cube cube(String id) throws Fault {
		Cube c = cubes.get(Integer.valueOf(id));
		if (c == null) throw new Fault("0022", "cube not exists");
		return c;
	}

	/** the cube of the OLAP source, found through its app */
	Element olapCube(Cube c) throws Fault {
		String[] app = apps.get(c.app);
		Element source = source(app[2], app[1], app[6], app[7], null, null);
		if (source == null) throw new Fault("0020", "Not found in the data source: " + app[6]);
		return named(children(named(children(source, "catalog"), app[0]), "cube"), c.name);
	}

	/** the member at path "[Dim]" or "[Dim].[A].[B]" of a cube */
	static Element member(Element cube, String path) throws Fault {
		String[] names = path.substring(1, path.length() - 1).split("\\]\\.\\[");
		Element e = named(children(cube, "dim"), names[0]);
		for (int i = 1; i < names.length; i++) e = named(children(e, "m"), names[i]);
		return e;
	}

	static String attr(String name, String value) {
		return " " + name + "=\"" + BiServer.escape(value) + "\"";
	}

	static String alias(Element e) {
		return e.hasAttribute("alias") ? e.getAttribute("alias") : e.getAttribute("name");
	}

	static String hasChildren(Element e) {
		return children(e, "m").isEmpty() ? "0" : "1";
	}

	static String memberType(Element m) {
		Element dim = m;
		while (!dim.getNodeName().equals("dim")) dim = (Element) dim.getParentNode();
		return dim.getAttribute("type").equals("Accounts") ? "Measure" : "Member";
	}

	Purview purview(int cube, String dim, int role) {
		for (Purview p : purviews) {
			if (p.cube == cube && p.dim.equals(dim) && p.role == role) return p;
		}
		return null;
	}

	/** the children of the member at path, chosen (P 1/0) for the role, or their parent flag */
	String members(Element cube, int cubeID, String path, int role) throws Fault {
		StringBuffer sb = new StringBuffer("<Members>");
		Element parent = member(cube, path);
		Purview p = role < 0 ? null : purview(cubeID, path.substring(1, path.indexOf(']')), role);
		for (Element m : children(parent, "m")) {
			String mPath = path + ".[" + m.getAttribute("name") + "]";
			String flag = role < 0 ? "Y" : (p != null && p.members.contains(mPath + "$%#" + m.getAttribute("name")) ? "1" : "0");
			sb.append("<M" + attr("N", m.getAttribute("name")) + attr("A", alias(m)) + attr("C", hasChildren(m)) + attr("P", flag));
			sb.append((role < 0 ? "" : attr("MP", "")) + attr("T", memberType(m)) + "/>");
		}
		return sb.append("</Members>").toString();
	}

	/** the dimensions and measures of a cube; with the role's purview when role is not negative */
	String dimensions(Element cube, int cubeID, int role) throws Fault {
		StringBuffer sb = new StringBuffer("<Cube>");
		String measures = "";
		for (Element d : children(cube, "dim")) {
			sb.append("<D" + attr("N", d.getAttribute("name")) + attr("A", alias(d)) + attr("T", d.getAttribute("type")) + attr("C", hasChildren(d)));
			if (role >= 0) {
				Purview p = purview(cubeID, d.getAttribute("name"), role);
				sb.append(attr("P", p == null ? "A" : p.type) + attr("MP", "") + attr("ID", p == null ? "" : "" + p.id));
			}
			sb.append("/>");
			if (d.getAttribute("type").equals("Accounts")) measures = members(cube, cubeID, "[" + d.getAttribute("name") + "]", role);
		}
		return sb.append(measures).append("</Cube>").toString();
	}

	String[] cubeList(int app, Set<Integer> only, boolean withMp) {
		StringBuffer sb = new StringBuffer("<app" + (withMp ? attr("id", "" + app) : "") + ">");
		for (Cube c : cubes.values()) {
			if (c.app != app || (only != null && !only.contains(c.id))) continue;
			sb.append("<c" + attr("id", "" + c.id) + attr("name", c.name) + attr("desc", c.desc) + (withMp ? attr("mp", c.mp) : "") + "/>");
		}
		return Store.one(sb.append("</app>"));
	}

	/** one call of the data-set, cube and OLAP methods; method is in lower case */
	String[] call(Session s, String manager, String method, String[] a) throws Exception {
		switch (manager + "." + method) {
		// ---- OLAP sources
		case "DataManager.testconnect":
			return catalogs(source(a[0], a[1], a[4], null, a[2], a[3]));
		case "DataManager.getxmlacatalogs":
			return catalogs(source(a[0], null, a[1], a[2], a[3], a[4]));
		case "DataManager.getcubeformanager": {
			Element source = source(a[0], a[1], a[5], a[6], a[2], a[3]);
			if (source == null) throw new Fault("0023", "Connect False");
			List<String> rtn = new ArrayList<String>();
			for (Element c : children(named(children(source, "catalog"), a[4]), "cube")) {
				rtn.add(c.getAttribute("name") + "," + c.getAttribute("desc"));
			}
			return rtn.toArray(new String[0]);
		}
		// ---- data sets
		case "PermissionManager.newapp":
			for (String[] app : apps.values()) {
				if (app[0].equals(a[0])) return Store.one(-2);
			}
			int appID = store.nextId();
			apps.put(appID, a.clone());
			return Store.one(appID);
		case "PermissionManager.getappinfo":
			return app(a[0]).clone();
		case "PermissionManager.setappinfo":
			app(a[0]);
			for (Map.Entry<Integer, String[]> e : apps.entrySet()) {
				if (e.getValue()[0].equals(a[1]) && e.getKey() != Integer.parseInt(a[0])) return Store.bool(false);
			}
			apps.put(Integer.valueOf(a[0]), new String[] { a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8] });
			return Store.bool(true);
		case "PermissionManager.delapp":
			cubes.values().removeIf(c -> c.app == Integer.parseInt(a[0]));
			return Store.bool(apps.remove(Integer.valueOf(a[0])) != null);
		case "PermissionManager.getallapps": {
			List<String> rtn = new ArrayList<String>();
			for (Map.Entry<Integer, String[]> e : apps.entrySet()) rtn.add(e.getKey() + "," + e.getValue()[0] + "," + e.getValue()[1]);
			return rtn.toArray(new String[0]);
		}
		// ---- cubes of a data set and of a role
		case "PermissionManager.newcubesbyappid": {
			Cube c = new Cube();
			c.app = Integer.parseInt(a[0]);
			app(a[0]);
			c.id = store.nextId();
			c.name = a[1];
			c.mp = a[2];
			c.desc = a[4];
			cubes.put(c.id, c);
			return Store.one(c.id);
		}
		case "PermissionManager.delcubebyappid":
			return Store.bool(cube(a[1]).app == Integer.parseInt(a[0]) && cubes.remove(Integer.valueOf(a[1])) != null);
		case "PermissionManager.getallcubesbyappid":
			return cubeList(Integer.parseInt(a[0]), null, true);
		case "PermissionManager.addcubetorole":
			return Store.bool(store.role(a[1]).cubes.add(cube(a[0]).id));
		case "PermissionManager.delcubefromrole":
			return Store.bool(store.role(a[1]).cubes.remove(Integer.valueOf(a[0])));
		case "PermissionManager.getcubesbyroleid":
			return cubeList(Integer.parseInt(a[0]), store.role(a[1]).cubes, false);
		case "PermissionManager.getallrolesbycubeid": {
			List<Integer> rtn = new ArrayList<Integer>();
			for (Store.Role r : store.roles.values()) {
				if (r.cubes.contains(Integer.valueOf(a[0]))) rtn.add(r.id);
			}
			return store.roleRows(rtn);
		}
		// ---- browsing a cube, with and without a role's purview
		case "AdminToolsManager.getcubeinfo": {
			Cube c = cube(a[0]);
			return new String[] { "" + c.app, c.name, c.desc };
		}
		case "AdminToolsManager.getdimentionsfromolap": {
			Cube c = cube(a[1]);
			s.cube = c.id;
			return Store.one(dimensions(olapCube(c), c.id, store.role(a[3]).id));
		}
		case "MemberManager.initcubeinfextent": {
			Cube c = cube(a[0]);
			s.cube = c.id;
			return Store.one(dimensions(olapCube(c), c.id, -1));
		}
		case "MemberManager.setcubestyle": // the stand-in has one style: the whole cube
			return Store.bool(true);
		case "MemberManager.getchildrenextent":
			return Store.one(members(olapCube(cube(a[0])), Integer.parseInt(a[0]), a[4], -1));
		case "AdminToolsManager.getchildrenextent":
			if (s.cube < 0) throw new Fault("0024", "No cube opened");
			return Store.one(members(olapCube(cube("" + s.cube)), s.cube, a[3], store.role(a[1]).id));
		// ---- a role's purview
		case "AdminToolsManager.adddim_role_purview":
		case "AdminToolsManager.updatedim_role_purview": {
			int o = method.startsWith("add") ? 0 : 1;
			Purview p = purview(cube(a[o]).id, a[o + 1], store.role(a[o + 2]).id);
			if (p == null) {
				p = new Purview();
				p.id = store.nextId();
				p.cube = Integer.parseInt(a[o]);
				p.dim = a[o + 1];
				p.role = Integer.parseInt(a[o + 2]);
				purviews.add(p);
			}
			p.type = a[o + 3];
			if (p.type.equalsIgnoreCase("A")) p.members.clear();
			return o == 0 ? Store.one(p.id) : Store.bool(true);
		}
		case "AdminToolsManager.updatedim_member_purview": {
			String id = Store.elements(a[0], "ID").get(0).getAttribute("value");
			for (Purview p : purviews) {
				if (!id.equals("" + p.id)) continue;
				for (Element m : Store.elements(a[0], "M")) {
					if (m.getParentNode().getNodeName().equals("Add")) p.members.add(m.getAttribute("N"));
					else p.members.remove(m.getAttribute("N"));
				}
				return Store.bool(true);
			}
			return Store.bool(false);
		}
		default:
			throw new Fault("0003", "Unknown method " + manager + "." + method);
		}
	}
}
