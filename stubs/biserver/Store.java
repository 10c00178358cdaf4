/*
 * Stand-in for the BI server: its state and the manager calls the library makes. The seed data
 * (seed.xml beside this file) is read at start; everything else lives in memory.
 */
package biserver;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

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

	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	int adminGroup;
	private int nextId = 0;

	Store(InputStream seed) throws Exception {
		Document doc = BiServer.parse(seed);
		Element admin = (Element) doc.getElementsByTagName("admin").item(0);
		adminGroup = newGroup(admin.getAttribute("group"), 0, "");
		User user = newUser(admin.getAttribute("user"), admin.getAttribute("password"), admin.getAttribute("desc"));
		user.group = adminGroup;
		user.groupAdmin = true;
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
		default:
			throw new Fault("0003", "Unknown method " + manager + "." + method);
		}
	}

	static String[] bool(boolean b) {
		return new String[] { Boolean.toString(b) };
	}

	static String[] one(Object o) {
		return new String[] { String.valueOf(o) };
	}
}
