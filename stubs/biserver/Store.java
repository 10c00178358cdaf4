/*
 * Stand-in for the BI server: its state and the manager calls the library makes. The seed data
 * (seed.xml beside this file) is read at start; everything else lives in memory.
 */
package biserver;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import biserver.BiServer.Fault;
import biserver.BiServer.Session;

public class Store {

	static class User {
		int id;
		String name, pwd, desc;
		int group = 0;
		boolean groupAdmin = false;
		Set<Integer> roles = new TreeSet<Integer>();
	}

	static class Group {
		int id;
		String name, orgNum;
		int parent;
		Set<Integer> roles = new TreeSet<Integer>();
	}

	static class Role {
		int id;
		String name, desc, permission;
		Set<Integer> cubes = new TreeSet<Integer>();
	}

	/** a user's extended information: user_id, orgID, ownerOrgID, level, email */
	final Map<Integer, String[]> extend = new LinkedHashMap<Integer, String[]>();
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	final Map<Integer, Role> roles = new LinkedHashMap<Integer, Role>();
	/** the base menus: id, name */
	final Map<String, String> menus = new LinkedHashMap<String, String>();
	/** the report catalog: id, name, type, parent id */
	final List<String[]> reports = new ArrayList<String[]>();
	/** report permissions: "report id/report type" to "P user id" or "R role id" to op */
	final Map<String, Map<String, String>> purviews = new LinkedHashMap<String, Map<String, String>>();
	int adminGroup;
	private int nextId = 0;
	private final Olap olap;

	Store(InputStream seed) throws Exception {
		Document doc = BiServer.parse(seed);
		olap = new Olap(this, doc);
		Element admin = (Element) doc.getElementsByTagName("admin").item(0);
		adminGroup = newGroup(admin.getAttribute("group"), 0, "");
		User user = newUser(admin.getAttribute("user"), admin.getAttribute("password"), admin.getAttribute("desc"));
		user.group = adminGroup;
		user.groupAdmin = true;
		NodeList nodes = doc.getElementsByTagName("menu");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element menu = (Element) nodes.item(i);
			menus.put(menu.getAttribute("id"), menu.getAttribute("name"));
		}
		nodes = doc.getElementsByTagName("report");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element r = (Element) nodes.item(i);
			reports.add(new String[] { r.getAttribute("id"), r.getAttribute("name"), r.getAttribute("type"), r.getAttribute("parent") });
			purviews.put(r.getAttribute("id") + "/" + r.getAttribute("type"), new LinkedHashMap<String, String>());
		}
	}

	int nextId() {
		return ++nextId;
	}

	User newUser(String name, String pwd, String desc) {
		User u = new User();
		u.id = nextId();
		u.name = name;
		u.pwd = pwd;
		u.desc = desc;
		users.put(u.id, u);
		return u;
	}

	int newGroup(String name, int parent, String orgNum) {
		for (Group g : groups.values()) {
			if (g.name.equals(name)) return -1;
		}
		if (parent != 0 && !groups.containsKey(parent)) return -1;
		Group g = new Group();
		g.id = nextId();
		g.name = name;
		g.parent = parent;
		g.orgNum = orgNum;
		groups.put(g.id, g);
		return g.id;
	}

	User user(String id) throws Fault {
		User u = users.get(Integer.valueOf(id));
		if (u == null) throw new Fault("0010", "user not exists");
		return u;
	}

	Role role(String id) throws Fault {
		Role r = roles.get(Integer.valueOf(id));
		if (r == null) throw new Fault("0011", "role not exists");
		return r;
	}

	Group group(String id) throws Fault {
		Group g = groups.get(Integer.valueOf(id));
		if (g == null) throw new Fault("0012", "group not exists");
		return g;
	}

	User named(String name) {
		for (User u : users.values()) {
			if (u.name.equals(name)) return u;
		}
		return null;
	}

	Role roleNamed(String name) {
		for (Role r : roles.values()) {
			if (r.name.equals(name)) return r;
		}
		return null;
	}

	Group groupOfOrg(String orgNum) {
		for (Group g : groups.values()) {
			if (!orgNum.equals("") && orgNum.equals(g.orgNum)) return g;
		}
		return null;
	}

	/** the user's own roles, and with its group's roles when asked */
	Set<Integer> rolesOf(User u, boolean withGroup) {
		Set<Integer> rtn = new TreeSet<Integer>(u.roles);
		if (withGroup && groups.containsKey(u.group)) rtn.addAll(groups.get(u.group).roles);
		return rtn;
	}

	String[] userRows(Collection<User> list) {
		List<String> rtn = new ArrayList<String>();
		for (User u : list) rtn.add(u.id + "," + u.name + "," + u.desc);
		return rtn.toArray(new String[0]);
	}

	String[] roleRows(Collection<Integer> ids) {
		List<String> rtn = new ArrayList<String>();
		for (Integer id : ids) {
			Role r = roles.get(id);
			rtn.add(r.id + "," + r.name + "," + r.desc);
		}
		return rtn.toArray(new String[0]);
	}

	String[] orgInfo(Group g) {
		return g == null ? new String[] { "" } : new String[] { "" + g.id, g.name, "" + g.parent, g.orgNum };
	}

	/** the union of the permissions of the roles, menu ids comma-joined */
	String permissionOf(Collection<Integer> roleIDs) {
		Set<String> ids = new LinkedHashSet<String>();
		for (Integer id : roleIDs) {
			for (String menu : roles.get(id).permission.split(",")) {
				if (!menu.trim().equals("")) ids.add(menu.trim());
			}
		}
		return String.join(",", ids);
	}

	/** the permissions on a report, by its id and type */
	Map<String, String> reportPurview(String id, String type) throws Fault {
		Map<String, String> rtn = purviews.get(id + "/" + type);
		if (rtn == null) throw new Fault("0014", "report not exists");
		return rtn;
	}

	/** "P" and a user id, or "R" and a role id, as the permission store keys it */
	String holder(String id, String type) throws Fault {
		if (type.equals("P")) return "P" + user(id).id;
		if (type.equals("R")) return "R" + role(id).id;
		throw new Fault("0015", "type must be P or R");
	}

	/** the base menus the roles' permissions grant, as rows "id,name" */
	String[] menusOf(Collection<Integer> roleIDs) {
		List<String> rtn = new ArrayList<String>();
		for (String id : permissionOf(roleIDs).split(",")) {
			if (menus.containsKey(id)) rtn.add(id + "," + menus.get(id));
		}
		return rtn.toArray(new String[0]);
	}

	static List<Element> elements(String xml, String tag) throws Exception {
		NodeList nodes = BiServer.parse(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName(tag);
		List<Element> rtn = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) rtn.add((Element) nodes.item(i));
		return rtn;
	}

	/** one manager call; method is in lower case */
	String[] call(Session s, String manager, String method, String[] a) throws Exception {
		if (s.user < 0 && !method.equals("login")) throw new Fault("0002", "Did not login on the server");
		switch (manager + "." + method) {
		case "PermissionManager.login":
			for (User u : users.values()) {
				if (u.name.equals(a[0]) && u.pwd.equals(a[1])) {
					boolean admin = a[2].equals("Administrators");
					if (admin && u.group != adminGroup) break;
					s.user = u.id;
					s.admin = admin;
					return bool(true);
				}
			}
			return bool(false);
		case "PermissionManager.isuseradmin":
			return bool(s.admin);
		case "PermissionManager.getadmingroup":
			return one(adminGroup);
		case "PermissionManager.getuserinfo": {
			User u = user(a.length > 0 ? a[0] : Integer.toString(s.user));
			return new String[] { u.name, u.pwd, u.desc };
		}
		// ---- users
		case "PermissionManager.getallusers":
			return userRows(users.values());
		case "PermissionManager.isuserexist":
			return bool(named(a[0]) != null);
		case "PermissionManager.newuser":
			return one(named(a[0]) != null ? -1 : newUser(a[0], a[1], a[2]).id);
		case "PermissionManager.deluser":
			return bool(users.remove(Integer.valueOf(a[0])) != null);
		case "PermissionManager.setpassword":
			user(a[0]).pwd = a[1];
			return bool(true);
		case "PermissionManager.setuserinfo": {
			User u = user(a[0]);
			if (named(a[1]) != null && named(a[1]) != u) return bool(false);
			u.name = a[1];
			u.pwd = a[2];
			u.desc = a[3];
			return bool(true);
		}
		// ---- roles
		case "PermissionManager.getallroles":
			return roleRows(roles.keySet());
		case "PermissionManager.isroleexist":
			return bool(roleNamed(a[0]) != null);
		case "PermissionManager.newrole": {
			if (roleNamed(a[0]) != null) return one(-1);
			Role r = new Role();
			r.id = nextId();
			r.name = a[0];
			r.desc = a[1];
			r.permission = a[2];
			roles.put(r.id, r);
			return one(r.id);
		}
		case "PermissionManager.delrole": {
			Integer id = Integer.valueOf(a[0]);
			for (User u : users.values()) u.roles.remove(id);
			for (Group g : groups.values()) g.roles.remove(id);
			return bool(roles.remove(id) != null);
		}
		case "PermissionManager.setroleinfo": {
			Role r = role(a[0]);
			if (roleNamed(a[1]) != null && roleNamed(a[1]) != r) return bool(false);
			r.name = a[1];
			r.desc = a[2];
			r.permission = a[3];
			return bool(true);
		}
		case "PermissionManager.getroleinfo": {
			Role r = role(a[0]);
			return new String[] { r.name, r.desc, r.permission };
		}
		case "PermissionManager.getpurviewtemplate":
			return one(String.join(",", menus.keySet()));
		case "PermissionManager.getuserpermission":
			return one(permissionOf(rolesOf(user("" + s.user), true)));
		// ---- users in roles
		case "PermissionManager.addusertorole":
			return bool(user(a[0]).roles.add(role(a[1]).id));
		case "PermissionManager.deluserfromrole":
			return bool(user(a[0]).roles.remove(role(a[1]).id));
		case "PermissionManager.getrolesbyuser":
			return roleRows(rolesOf(user(a[0]), false));
		case "PermissionManager.getallrolesbyuser":
			return roleRows(rolesOf(user(a[0]), true));
		case "PermissionManager.getusersbyrole": {
			Role r = role(a[0]);
			List<User> list = new ArrayList<User>();
			for (User u : users.values()) {
				if (u.roles.contains(r.id)) list.add(u);
			}
			return userRows(list);
		}
		case "PermissionManager.getallrolesseenbyuser":
			return roleRows(s.admin ? roles.keySet() : rolesOf(user("" + s.user), true));
		// ---- groups
		case "PermissionManager.getsubgroups": {
			List<String> rtn = new ArrayList<String>();
			for (Group g : groups.values()) {
				if (g.parent == Integer.parseInt(a[0])) rtn.add(g.id + "," + g.name);
			}
			return rtn.toArray(new String[0]);
		}
		case "PermissionManager.newusergroup":
			return one(newGroup(a[0], Integer.parseInt(a[1]), a[2]));
		case "PermissionManager.delusergroup": {
			Group g = group(a[0]);
			for (Group sub : groups.values()) {
				if (sub.parent == g.id) return bool(false);
			}
			for (User u : users.values()) {
				if (u.group == g.id) u.group = 0;
			}
			groups.remove(g.id);
			return bool(true);
		}
		case "PermissionManager.setusergroupinfo": {
			Group g = group(a[0]);
			int parent = Integer.parseInt(a[2]);
			if (parent == g.id || (parent != 0 && !groups.containsKey(parent))) return bool(false);
			g.name = a[1];
			g.parent = parent;
			if (a.length > 3) g.orgNum = a[3];
			return bool(true);
		}
		case "PermissionManager.setuseringroup": {
			User u = user(a[0]);
			u.group = group(a[1]).id;
			u.groupAdmin = Boolean.parseBoolean(a[2]);
			return bool(true);
		}
		case "PermissionManager.getgroupusers": {
			Group g = group(a[0]);
			List<User> list = new ArrayList<User>();
			for (User u : users.values()) {
				if (u.group == g.id) list.add(u);
			}
			return userRows(list);
		}
		case "PermissionManager.isgroupadmin": {
			User u = user(a[0]);
			return bool(u.group == Integer.parseInt(a[1]) && u.groupAdmin);
		}
		case "PermissionManager.addusergrouptorole":
			return bool(group(a[0]).roles.add(role(a[1]).id));
		case "PermissionManager.delusergroupfromrole":
			return bool(group(a[0]).roles.remove(role(a[1]).id));
		case "PermissionManager.getallrolesbygroup":
			return roleRows(group(a[0]).roles);
		// ---- organisations and extended users
		case "UserExtendManager.addusergroup": {
			Group parent = groupOfOrg(a[2]);
			return one(newGroup(a[0], parent == null ? 0 : parent.id, a[1]));
		}
		case "UserExtendManager.isusergroupexist":
			return bool(groupOfOrg(a[0]) != null);
		case "UserExtendManager.getusergroupbyorg_id":
			return orgInfo(groupOfOrg(a[0]));
		case "UserExtendManager.getusergroupbyid":
			return orgInfo(groups.get(Integer.valueOf(a[0])));
		case "UserExtendManager.setextenduserinfo":
			extend.put(user(a[0]).id, new String[] { a[1], a[2], a[3], a[4], a[5] });
			return bool(true);
		case "UserExtendManager.getuserextendinfo": {
			User u = user(a.length > 0 ? a[0] : "" + s.user);
			String[] e = extend.get(u.id);
			if (e == null) throw new Fault("0013", "user has no extended information");
			return new String[] { "" + u.id, e[0], u.desc, e[1], e[2], e[3], e[4] };
		}
		case "UserExtendManager.deleteuserextendinfo":
			return bool(extend.remove(Integer.valueOf(a[0])) != null);
		case "UserExtendManager.getuseridbyuser_id":
			for (Map.Entry<Integer, String[]> e : extend.entrySet()) {
				if (e.getValue()[0].equals(a[0])) return one(e.getKey());
			}
			return one(-1);
		case "UserExtendManager.getroleextendinfo": {
			StringBuffer sb = new StringBuffer("<Roles>");
			for (Role r : roles.values()) {
				sb.append("<Role id=\"" + r.id + "\" name=\"" + BiServer.escape(r.name) + "\" desc=\"" + BiServer.escape(r.desc) + "\"/>");
			}
			return one(sb.append("</Roles>"));
		}
		// ---- report permissions
		case "PermissionManager.getpurviewinfo": {
			StringBuffer sb = new StringBuffer("<PS>");
			for (Map.Entry<String, String> e : reportPurview(a[0], a[1]).entrySet()) {
				sb.append("<P id=\"" + e.getKey().substring(1) + "\" op=\"" + BiServer.escape(e.getValue()) + "\" type=\"" + e.getKey().charAt(0) + "\"/>");
			}
			return one(sb.append("</PS>"));
		}
		case "PermissionManager.setpurviewinfo": {
			Map<String, String> list = reportPurview(a[0], a[1]);
			Map<String, String> next = new LinkedHashMap<String, String>();
			for (Element p : elements(a[2], "P")) next.put(holder(p.getAttribute("id"), p.getAttribute("type")), p.getAttribute("op"));
			list.clear();
			list.putAll(next);
			return bool(true);
		}
		case "PermissionManager.getrespurview": {
			String key = holder(a[0], a[1]);
			StringBuffer sb = new StringBuffer("<Reports>");
			for (String[] r : reports) {
				String op = purviews.get(r[0] + "/" + r[2]).get(key);
				sb.append("<Res id=\"" + r[0] + "\" name=\"" + BiServer.escape(r[1]) + "\" op=\"" + BiServer.escape(op == null ? "" : op));
				sb.append("\" parent=\"" + r[3] + "\" type=\"" + r[2] + "\"/>");
			}
			return one(sb.append("</Reports>"));
		}
		case "PermissionManager.setrespurview": {
			String key = holder(a[0], a[1]);
			for (Element res : elements(a[2], "Res")) {
				Map<String, String> list = reportPurview(res.getAttribute("id"), res.getAttribute("type"));
				if (res.getAttribute("op").equals("")) list.remove(key);
				else list.put(key, res.getAttribute("op"));
			}
			return bool(true);
		}
		// ---- menus
		case "MenuPermissionManager.getallbasemenu": {
			StringBuffer sb = new StringBuffer("<Menus>");
			for (Map.Entry<String, String> e : menus.entrySet()) {
				sb.append("<Menu id=\"" + e.getKey() + "\" name=\"" + BiServer.escape(e.getValue()) + "\"/>");
			}
			return one(sb.append("</Menus>"));
		}
		case "MenuPermissionManager.getmenusbyrolelist": {
			if (a.length == 0) return menusOf(rolesOf(user("" + s.user), true));
			List<Integer> ids = new ArrayList<Integer>();
			for (String id : a[0].split(",")) ids.add(role(id.trim()).id);
			return menusOf(ids);
		}
		default:
			return olap.call(s, manager, method, a);
		}
	}

	static String[] bool(boolean b) {
		return new String[] { Boolean.toString(b) };
	}

	static String[] one(Object o) {
		return new String[] { String.valueOf(o) };
	}
}
