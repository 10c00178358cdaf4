import java.util.Enumeration;
import java.util.Hashtable;

import com.tordevex.serverapi.manager.UserManager;
import com.tordevex.serverapi.soapclient.SoapClientManager;

/**
 * Example caller of the library: connects to a running BI server (such as the stand-in in stubs/),
 * logs in as the administrator, adds a role and a user in it, and prints the users with their roles.
 * Arguments: host port
 */
public class Example {

	public static void main(String[] args) throws Exception {
		SoapClientManager sc = SoapClientManager.getInstance();
		sc.webServiceConInit(args[0], Integer.parseInt(args[1]), "BiService", "UTF-8");
		try {
			UserManager um = UserManager.getInstance();
			if (!um.login("admin", "admin")) throw new Exception("cannot log in as admin");

			if (!um.isRoleExist("analysts")) um.addRole("analysts", "Analysts");
			if (!um.isUserExist("alice")) um.newUser("alice", "secret", "Alice");
			um.addUserToRole("alice", "analysts");

			Hashtable users = um.getAllUsers();
			for (Enumeration e = users.keys(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				System.out.println(name + ": " + um.getRolesByUser(name).keySet());
			}
		} finally {
			sc.destroy();
		}
	}
}
