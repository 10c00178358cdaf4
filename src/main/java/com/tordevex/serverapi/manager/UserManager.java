/*
 * Wraps user, group, role, permission and organisation administration in calls to
 * SoapClientManager.webServiceAccess. Each call names a service ("PermissionManager" or
 * "UserExtendManager") and passes a String array: the operation name first, then its arguments as
 * text. Boolean operations treat a first reply element of "true" as success, id-returning
 * operations parse that element as an int, and list operations split each reply element on commas
 * and key a Hashtable by field 1. Nearly every method first requires a connected client and a
 * successful login() on this instance. Name-based overloads resolve names to ids through lazily
 * filled user, group and role tables, which this instance drops whenever it changes the matching
 * data on the server.
 */
package com.tordevex.serverapi.manager;

import com.tordevex.serverapi.soapclient.SoapClientManager;
import com.tordevex.serverapi.util.Utility;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * 描述: 用户管理，　包括用户，用户组
 */
public class UserManager {

	/**
	 * Shared instance handed out by getInstance. The constructors stay public, so other instances
	 * with their own login flag and caches can exist alongside it.
	 */
	private static UserManager aUserManager = null;
	/**
	 * Transport used for every remote call. checkConnect asks it whether it is initialised before
	 * any request is sent.
	 */
	private SoapClientManager sc = null;
	/**
	 * Set only by a successful login() on this instance. checkLogin reads it, so a new instance
	 * rejects every other operation until login succeeds.
	 */
	private boolean login = false; 
	/**
	 * User name (field 1 of each comma-split record) maps to the whole record, and field 0 must be
	 * the numeric id. Null means stale; getUserID refills it through getAllUsers. addUser, delUser
	 * and updateUserInfo null it.
	 */
	private Hashtable allUserList = null;
	/**
	 * Group name maps to {id, name, parentID}. getAllGroups fills it, and every group add, delete
	 * or update made here nulls it.
	 */
	private Hashtable allUserGroupList = null;
	/**
	 * Role name maps to its split record. getAllRoles fills it, and addRole, delRole and
	 * updateRoleInfo null it.
	 */
	private Hashtable allRoleList = null;

	/**
	 * Creates the shared instance on the first call. Every call then re-reads
	 * SoapClientManager.getInstance() into sc, so the shared instance always uses whatever client
	 * that factory currently returns.
	 */
	public static UserManager getInstance() {

		if (aUserManager == null) {
			aUserManager = new UserManager();
		}
		aUserManager.sc = SoapClientManager.getInstance();
		return aUserManager;
	}
	
	/**
	 * Lets a caller supply a specific client. That client must report isInit() as true before any
	 * operation passes checkConnect.
	 */
	public UserManager(SoapClientManager sc) {
		this.sc = sc;
	}

	public UserManager() {
		sc = SoapClientManager.getInstance();
	}

	/**
	 * 
	 * 描述: check the status
	 *
	 * @throws Exception
	 */
	private void checkConnect() throws Exception {
		// Gate at the top of almost every operation. It throws rather than returning a flag, so
		// callers receive "Did not connect to the server" as an exception message.
		if (sc.isInit() == false)
			throw new Exception("Did not connect to the server");
	}
	
	/**
	 * 
	 * 描述: check the login status
	 *
	 * @throws Exception
	 */
	protected void checkLogin() throws Exception {
		// Checks only the local flag and asks the server nothing, so a session that ended on the
		// server side is not detected here.
		if (login == false)
			throw new Exception("Did not login on the server");
	}

	/**
	 * 
	 * 描述: login on the server
	 *
	 * @param userName
	 * @param password
	 * @return
	 * @throws Exception
	 */
	public boolean login(String userName, String password) throws Exception {
		// Cleared before the connection check and the remote call. A failed or throwing attempt
		// therefore leaves the instance logged out instead of keeping an earlier session's state.
		login = false;
		checkConnect();
		try {
			// The fourth argument "0" is sent as is; getCurrentUserType sends the same operation
			// with "Administrators" in that slot. Only the exact string "true" counts as success,
			// and any other reply returns false without throwing.
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"login", userName, password, "0"});
			if(!rtn[0].equals("true")) 
				return false;
			
			login = true;
			return true;
		} catch (Exception e) {
			// Rewrapped as a plain Exception carrying only the message, as in most methods here.
			// Callers lose the original exception type and stack trace.
			throw new Exception(e.getMessage());
		}

	}

	/**
	 * 
	 * 描述: get all users
	 *
	 * @return
	 * @throws Exception
	 */
	public Hashtable getAllUsers() throws Exception {
		checkConnect();
		checkLogin();
		
		try {
			// Each reply element is one comma-separated user record. A null reply returns null and
			// leaves the existing cache as it was.
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"getAllUsers"});		
			if(rtn == null) return null;
			
			Hashtable htUsers = new Hashtable();
			for(int i = 0; i < rtn.length; i++)
			{
				// Field 1 becomes the key and field 0 must hold the numeric id, because getUserID
				// parses it. If two records share a name, only the later one survives. Example:
				// "12,alice,..." is stored under "alice", and getUserID("alice") then returns 12.
				String[] userInfo = Utility.split(rtn[i], ",");
				htUsers.put(userInfo[1], userInfo);
			}
			
			// The previous table is emptied before it is replaced. Earlier callers received a
			// clone, so their copies are unaffected.
			if(allUserList != null)
				allUserList.clear();
			allUserList = htUsers;
			// Returns a shallow clone, so callers can add or remove entries without changing the
			// cache. The String[] records inside are still shared with it.
			return (Hashtable) htUsers.clone();
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 
	 * 描述: add user
	 *
	 * @param userName
	 * @param password
	 * @param dec
	 * @return
	 * @throws Exception
	 */
	public int newUser(String userName, String password, String dec)
			throws Exception {
		checkConnect();
		checkLogin();
		
		try {
			// Existence is asked of the server, not the cache, so a user created by another client
			// is still caught.
			if(isUserExist(userName))
				throw new Exception("user already exist");
			
			// The server's number is passed straight back; a negative value is not turned into an
			// exception here.
			int rtn = addUser(userName, password, dec);
			return rtn;			
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 
	 * 描述: add user, put the user into the group and add the user to the role
	 *
	 * @param userName
	 * @param password
	 * @param dec
	 * @param groupName
	 * @param isAdmin
	 * @param roleName
	 * @return
	 * @throws Exception
	 */
	public int newUserEx(String userName, String password, String dec,
			String groupName, boolean isAdmin, String roleName)
			throws Exception {
		checkConnect();
		checkLogin();
		// Starts at -1 so the catch block can tell whether the server had already created the user
		// when a later step failed.
		int rtn = -1;
		try {
			if(isUserExist(userName)) {
				throw new Exception("user already exist");
			}
			rtn = addUser(userName, password, dec);
			// A negative id from the server is returned without attempting the group and role
			// steps.
			if(rtn < 0) 
				return rtn;
			
			// The group step runs before the role step. If either reports false, an exception is
			// thrown and reaches the rollback below.
			if(!setUserInGroup( userName, groupName, isAdmin))
				throw new Exception("set user in group failed");
			if(!addUserToRole( userName, roleName))
				throw new Exception("add user to role failed");
			
			return rtn;
		} catch (Exception e) {
			// Only a positive id triggers deletion, and a failure of the delete itself is
			// swallowed so the original message is the one rethrown. Example: addUser returns 7
			// and setUserInGroup fails; user 7 is deleted by name and "set user in group failed"
			// is thrown.
			if(rtn > 0)
			{
				try{
					delUser(userName);
				}catch(Exception ee){}
			}
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 
	 * 描述: if the user is exist?
	 *
	 * @param userName
	 * @return
	 * @throws Exception
	 */
	public boolean isUserExist(String userName)
			throws Exception {
		checkConnect();
		checkLogin();

		try {
			// The reply must be exactly "true"; any other text, including a different letter case,
			// reads as absent.
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"isUserExist", userName});
			if(!rtn[0].equals("true")) 
				return false;
			
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 
	 * 描述: add user
	 *
	 * @param userName
	 * @param password
	 * @param dec
	 * @return
	 * @throws Exception
	 */
	protected int addUser(String userName, String password, String dec)
			throws Exception {
		checkConnect();
		checkLogin();
		try {
			// Sends name, password and description in that order.
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"newUser", userName, password, dec});
			// The cache is dropped before the reply is parsed, so the next name lookup refetches
			// and finds the new user even if parsing then fails.
			if(allUserList != null)
			{
				allUserList.clear();
				allUserList = null;
			}
			// A non-numeric reply throws NumberFormatException, which the catch rewraps with the
			// same message.
			return Integer.parseInt(rtn[0]);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * 
	 * 描述: get the user id
	 *
	 * @param userName
	 * @return
	 * @throws Exception
	 */
	public int getUserID(String userName) throws Exception {
		checkConnect();
		checkLogin();
		
		int userID = -1;
		// Uses the cache when present, so only the first lookup after a change fetches the full
		// user list from the server.
		Hashtable htUsers = allUserList;
		if(htUsers == null )
			htUsers = getAllUsers();
		
		// When getAllUsers returned null because the server replied null, no lookup happens and -1
		// is returned instead of an exception.
		if(htUsers != null)
		{
			try {
				// An unknown name makes get return null and the cast-and-index throws; a
				// non-numeric field 0 also throws. Both cases end as "user not exists!".
				userID = Integer.parseInt(((String[])htUsers.get(userName))[0]);
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("user not exists!");
			}
		}
		return userID;
	}
	

	/**
	 * 
	 * 描述: delete the user
	 *
	 * @param userName
	 * @return
	 * @throws Exception
	 */
	public boolean delUser(String userName) throws Exception {
		checkConnect();
		checkLogin();
		// An unknown name throws inside getUserID, so the id overload is reached only with a known
		// id, or with -1 when the user list came back null.
		int userID = getUserID(userName);
		return delUser(userID);
	}
	
	/**
	 * 
	 * 描述: delete the user with userID
	 *
	 * @param userID
	 * @return
	 * @throws Exception
	 */
	public boolean delUser(int userID) throws Exception {
		checkConnect();
		checkLogin();

		try {
			// Sends the id as decimal text.
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"delUser", Integer.toString(userID)});
			// The cache is dropped whatever the reply, so even a failed delete forces a fresh user
			// list on the next lookup.
			if(allUserList != null)
			{
				allUserList.clear();
				allUserList = null;
			}
			if(!rtn[0].equals("true")) 
				return false;
			
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * 
	 * 描述: change the password
	 *
	 * @param userName
	 * @param password
	 * @return
	 * @throws Exception
	 */
	public boolean changePassword(String userName, String password) throws Exception {
		checkConnect();
		checkLogin();
		// The name is resolved through the cache before the password call, so the id comes from
		// the most recently fetched list.
		int userID = getUserID(userName);
		return changePassword(userID, password);
	}

	/**
	 * 
	 * 描述: change the password of the user with userID
	 *
	 * @param userID
	 * @param password
	 * @return
	 * @throws Exception
	 */
	public boolean changePassword(int userID, String password) throws Exception {
		checkConnect();
		checkLogin();
		try {
			// Sends the id and new password. The user cache is left in place by this operation.
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"setPassword", Integer.toString(userID), password});
			if(!rtn[0].equals("true")) 
				return false;
			return true;		
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}	
	
	/**
	 * 
	 * 描述: change the basic information of user
	 *
	 * @param oldUserName
	 * @param newUserName
	 * @param password
	 * @param des
	 * @return
	 * @throws Exception
	 */
	public boolean updateUserInfo(String oldUserName, String newUserName, String password, String des) throws Exception {
		checkConnect();
		checkLogin();
		// The old name is resolved before the rename, while the cache still holds the record under
		// that name.
		int userID = getUserID(oldUserName);
		return updateUserInfo(userID, newUserName, password, des);
	}
	
	public boolean updateUserInfo(int userID, String newUserName, String password, String des) throws Exception {
		checkConnect();
		checkLogin();
		try {
			// "setUserInfo" receives id, new name, password and description in that order. The
			// cache is dropped afterwards because the name key may have changed.
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"setUserInfo", Integer.toString(userID), newUserName, password, des});
			if(allUserList != null)
			{
				allUserList.clear();
				allUserList = null;
			}
			if(!rtn[0].equals("true")) 
				return false;
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * 
	 * 描述: get the user information
	 *
	 * @param userName
	 * @return
	 * @throws Exception
	 */
	public String[] getUserInfo(String userName) throws Exception {
		// Performs no checks of its own; getUserID and the id overload perform them.
		int userID = getUserID(userName);
		return getUserInfo(userID);
	}
	
	/**
	 * 
	 * 描述: get the user information
	 *
	 * @param userID
	 * @return
	 * @throws Exception
	 */
	public String[] getUserInfo(int userID) throws Exception {
		checkConnect();
		checkLogin();
		// The raw reply is returned unchanged, with no splitting or validation.
		String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"getUserInfo", Integer.toString(userID)});
		return rtn;
	}

	/**
	 * 
	 * 描述: get the group id of the admining group
	 *
	 * @return
	 * @throws Exception
	 */
	public int getAdminGroup() throws Exception{
		checkConnect();
		checkLogin();
		// The first reply element is parsed as the group id, and a non-numeric reply propagates as
		// NumberFormatException.
		String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"getAdminGroup"});
		return Integer.parseInt(rtn[0]);
	}
	
	/**
	 * 
	 * 描述: check the current user is not super user
	 *
	 * @return 0 super user 1 super can log in ,but not now 2 user has not permission to log in
	 * @throws Exception
	 */
	public int getCurrentUserType() throws Exception{
		checkConnect();
		checkLogin();
		String[] rtn;
		try {
			// Returns 0 as soon as the server says the logged-in user is an administrator.
			rtn = sc.webServiceAccess("PermissionManager", new String[]{"isUserAdmin"});
			if("true".equals(rtn[0])) //super
				return 0;
			// Called without an id, so the reply concerns the session's own user. Its fields 0 and
			// 1 fill the user-name and password slots of the login operation below.
			String[] userInfo = sc.webServiceAccess("PermissionManager", new String[]{"getUserInfo"});
			// This login goes directly through sc rather than through login(), so the login flag
			// of this instance is not changed. "true" gives 1 and anything else gives 2.
			rtn = sc.webServiceAccess("PermissionManager", new String[]{"login", userInfo[0],userInfo[1], "Administrators"});
			if(!"true".equals(rtn[0])) 
				return 2; //not super
			else
				return 1; //super can log in ,but not now
			
		} catch (Exception e) {
			// Any failure, including in the first call, is reported as 2 instead of propagating.
			return 2; //not super
		}
	}

	/**
	 * 
	 * 描述: check the user is the adimin in the group
	 *
	 * @param userName
	 * @param groupName
	 * @return
	 * @throws Exception
	 */
	public boolean isGroupAdmin(String userName, String groupName) throws Exception {
		checkConnect();
		checkLogin();
		// Both names are resolved first, so an unknown user or group throws from the lookup, while
		// the id overload itself reports problems only as false.
		return isGroupAdmin(getUserID(userName), getGroupID(groupName));
	}
	
	/**
	 * 
	 * 描述: check the user is the adimin in the group
	 *
	 * @param userID
	 * @param groupID
	 * @return
	 * @throws Exception
	 */
	public boolean isGroupAdmin(int userID, int groupID) throws Exception {
		checkConnect();
		checkLogin();

		try {
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"isGroupAdmin", Integer.toString(userID), Integer.toString(groupID)});
			if(!rtn[0].equals("true")) 
				return false;
			
			return true;
		} catch (Exception e) {
			// Unlike most operations, a failure here is printed and returned as false rather than
			// thrown.
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 
	 * 描述: get all roles
	 *
	 * @return
	 * @throws Exception
	 */
	public Hashtable getAllRoles() throws Exception {
		checkConnect();
		checkLogin();
		Hashtable htRoles = null;

		try {
			// Parsed the same way as the user list: field 1 is the role name key and field 0 the
			// id that getRoleID parses.
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"getAllRoles"});
			if(rtn == null) return htRoles;
			
			htRoles = new Hashtable();
			for(int i = 0; i < rtn.length; i++)
			{
				String[] userInfo = Utility.split(rtn[i], ",");
				htRoles.put(userInfo[1], userInfo);
			}
			
			// The previous role table is emptied and replaced. The caller receives a shallow
			// clone, just as getAllUsers returns.
			if(allRoleList != null)
				allRoleList.clear();
			allRoleList = htRoles;
			return (Hashtable) htRoles.clone();
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 
	 * 描述: add role
	 *
	 * @param roleName
	 * @param info
	 * @return
	 * @throws Exception
	 */
	public int addRole(String roleName, String info) throws Exception {
		checkConnect();
		checkLogin();
		try {
			// Sends an empty third argument after the name and info. The role cache is dropped so
			// getRoleID refetches, and the parsed first element is the new role id.
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"newRole", roleName, info, ""});
			if(allRoleList != null)
			{
				allRoleList.clear();
				allRoleList = null;
			}
			return Integer.parseInt(rtn[0]);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 
	 * 描述: delete the role
	 *
	 * @param roleName
	 * @return
	 * @throws Exception
	 */
	public boolean delRole(String roleName) throws Exception {
		checkConnect();
		checkLogin();
		// An unknown name throws inside getRoleID before any delete is sent.
		int roleID = getRoleID(roleName);
		return delRole(roleID);
	}

	/**
	 * 
	 * 描述: delete the role
	 *
	 * @param roleID
	 * @return
	 * @throws Exception
	 */
	public boolean delRole(int roleID) throws Exception {
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"delRole", Integer.toString(roleID)});
			// The role cache is dropped before the reply is checked, so a failed delete still
			// forces a refetch.
			if(allRoleList != null)
			{
				allRoleList.clear();
				allRoleList = null;
			}
			if(!rtn[0].equals("true")) 
				return false;
			
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 
	 * 描述: update the role infomation
	 *
	 * @param oldRoleName
	 * @param newRoleName
	 * @param info
	 * @return
	 * @throws Exception
	 */
	public boolean updateRoleInfo(String oldRoleName, String newRoleName, String info) throws Exception {
		checkConnect();
		checkLogin();
		int roleID = getRoleID(oldRoleName);
		return updateRoleInfo(roleID, newRoleName, info);
	}
	
	/**
	 * Sends the mixed-case "setRoleInfo" with an empty fourth argument and drops the role cache.
	 * setRoleInfo further down sends "setroleinfo" with a permission value and keeps the cache.
	 */
	public boolean updateRoleInfo(int roleID, String newRoleName, String info) throws Exception {
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"setRoleInfo", Integer.toString(roleID), newRoleName, info, ""});
			if(allRoleList != null)
			{
				allRoleList.clear();
				allRoleList = null;
			}
			if(!rtn[0].equals("true")) 
				return false;
			
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 
	 * 描述: get the id  of the role
	 *
	 * @param roleName
	 * @return
	 * @throws Exception
	 */
	public int getRoleID(String roleName) throws Exception {
		checkConnect();
		checkLogin();
		int roleID = -1;
		// Uses the cached role table when present; otherwise it fetches the table once through
		// getAllRoles.
		Hashtable htRoles = allRoleList;
		if(htRoles == null )
			htRoles = getAllRoles();
		
		// Returns -1 only when getAllRoles returned null; a name missing from the table throws
		// "role not exists".
		if(htRoles != null)
		{	
			try {
				roleID = Integer.parseInt(((String[])htRoles.get(roleName))[0]);
			} catch (Exception e) {
				throw new Exception("role not exists");
			}
		}
		return roleID;
	}
	
	/**
	 * 
	 * 描述: check if the role exists
	 *
	 * @param roleName
	 * @return
	 * @throws Exception
	 */
	public boolean isRoleExist(String roleName) throws Exception {
		checkConnect();
		checkLogin();

		try {
			// Existence is asked of the server rather than checked against the role cache.
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"isRoleExist", roleName});
			if(!rtn[0].equals("true")) 
				return false;
			
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * 
	 * 描述: get all role infomation by group
	 *
	 * @param groupName
	 * @return
	 * @throws Exception
	 */
	public Hashtable getAllRolesByGroup(String groupName) throws Exception {
		checkConnect();
		checkLogin();
		// A blank group name resolves to id 0 through getGroupID; an unknown name throws.
		int groupID = getGroupID(groupName);
		return getAllRolesByGroup(groupID);
	}

	public Hashtable getAllRolesByGroup(int groupID) throws Exception {
		checkConnect();
		checkLogin();
		Hashtable htRoles = null;

		String[] rtn = null;
		try {
			// The operation name is sent with its spelling exactly as written. The result is never
			// cached, and a null reply returns null.
			rtn = sc.webServiceAccess("PermissionManager", new String[]{"GetAllRolesbyGroup", Integer.toString(groupID)});
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		
		if(rtn == null) return htRoles;
		
		htRoles = new Hashtable();
		for(int i = 0; i < rtn.length; i++)
		{
			String[] roleInfo = Utility.split(rtn[i], ",");
			// Keyed by role name (field 1). Roles that share a name keep only the last record.
			htRoles.put(roleInfo[1], roleInfo);
		}

		return htRoles;
	}
	
	/**
	 * 
	 * 描述: get all roles by cube
	 *
	 * @param cubeID
	 * @return
	 * @throws Exception
	 */
	public Hashtable getAllRolesByCubeID(int cubeID) throws Exception {
		// Converts the id to decimal text and delegates, so both overloads send the same request.
		return getAllRolesByCubeID(Integer.toString(cubeID));
	}
	
	/**
	 * 
	 * 描述: get all roles by cube
	 *
	 * @param cubeID
	 * @return
	 * @throws Exception
	 */
	public Hashtable getAllRolesByCubeID(String cubeID) throws Exception {
		checkConnect();
		checkLogin();
		Hashtable htRoles = null;

		String[] rtn = null;
		try {
			// The cube id is sent as given, without parsing or range checks.
			rtn = sc.webServiceAccess("PermissionManager", new String[]{"getAllRolesByCubeID", cubeID});
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		
		if(rtn == null) return htRoles;
		
		htRoles = new Hashtable();
		for(int i = 0; i < rtn.length; i++)
		{
			String[] roleInfo = Utility.split(rtn[i], ",");
			htRoles.put(roleInfo[1], roleInfo);
		}

		return htRoles;
	}
	
	/**
	 * 
	 * 描述: add user to the role
	 *
	 * @param userName
	 * @param roleName
	 * @return
	 * @throws Exception
	 */
	public boolean addUserToRole(String userName, String roleName) throws Exception {
		checkConnect();
		checkLogin();
		int roleID = getRoleID(roleName);
		int userID = getUserID(userName);
		return addUserToRole(userID, roleID);
	}

	public boolean addUserToRole(int userID, int roleID) throws Exception {
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"addUserToRole", Integer.toString(userID), Integer.toString(roleID)});
			if(!rtn[0].equals("true")) 
				return false;
			
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 
	 * 描述: delete user from the role
	 *
	 * @param userName
	 * @param roleName
	 * @return
	 * @throws Exception
	 */
	public boolean delUserFromRole(String userName, String roleName) throws Exception {
		checkConnect();
		checkLogin();
		int roleID = getRoleID(roleName);
		int userID = getUserID(userName);
		return delUserFromRole(userID, roleID);		
	}

	public boolean delUserFromRole(int userID, int roleID) throws Exception {
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"deluserfromrole", Integer.toString(userID), Integer.toString(roleID)});
			if(!rtn[0].equals("true")) 
				return false;
			
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}		
	}

	/**
	 * 
	 * 描述: get all roles by user
	 *
	 * @param userName
	 * @return
	 * @throws Exception
	 */
	public Hashtable getAllRolesByUser(String userName) throws Exception {
		checkConnect();
		checkLogin();
		int userID = getUserID(userName);
		return getAllRolesByUser(userID);
	}

	public Hashtable getAllRolesByUser(int userID) throws Exception {
		checkConnect();
		checkLogin();
		Hashtable htRoles = null;
		String[] rtn = null;
		try {
			// Tries "getallrolesbyuser" first; if that call throws, it retries with
			// "getRolesByUser".
			rtn = sc.webServiceAccess("PermissionManager", new String[]{"getallrolesbyuser", Integer.toString(userID)});
		} catch (Exception e) {
			try {
				rtn = sc.webServiceAccess("PermissionManager", new String[]{"getRolesByUser", Integer.toString(userID)});	
			} catch (Exception ee) {
				// If the retry also throws, the message of the first failure is reported, not the
				// second.
				throw new Exception(e.getMessage());
			}
		}
		
		if(rtn == null) return htRoles;
		
		htRoles = new Hashtable();
		for(int i = 0; i < rtn.length; i++)
		{
			String[] roleInfo = Utility.split(rtn[i], ",");
			htRoles.put(roleInfo[1], roleInfo);
		}
		
		return htRoles;
	}
	
	/**
	 * 
	 * 描述: get the roles which user own
	 *
	 * @param userName
	 * @return
	 * @throws Exception
	 */
	public Hashtable getRolesByUser(String userName) throws Exception {
		checkConnect();
		checkLogin();
		int userID = getUserID(userName);
		return getRolesByUser(userID);
	}
	
	public Hashtable getRolesByUser(int userID) throws Exception {
		checkConnect();
		checkLogin();
		Hashtable htRoles = null;

		String[] rtn = null;
		try {
			// A single attempt with no fallback, unlike getAllRolesByUser.
			rtn = sc.webServiceAccess("PermissionManager", new String[]{"getRolesByUser", Integer.toString(userID)});
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		
		if(rtn == null) return htRoles;
		
		htRoles = new Hashtable();
		for(int i = 0; i < rtn.length; i++)
		{
			String[] roleInfo = Utility.split(rtn[i], ",");
			htRoles.put(roleInfo[1], roleInfo);
		}
		
		return htRoles;
	}
	
	/**
	 * 
	 * 描述: get users which in the role
	 *
	 * @param roleName
	 * @return
	 * @throws Exception
	 */
	public Hashtable getUsersByRole(String roleName) throws Exception{
		checkConnect();
		checkLogin();

		int roleID = getRoleID(roleName);
		return getUsersByRole(roleID);
	}
	
	public Hashtable getUsersByRole(int roleID) throws Exception{
		checkConnect();
		checkLogin();

		try {
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"getUsersByRole", Integer.toString(roleID)});
			// A null reply returns null. The result is keyed by user name and is not stored in the
			// user cache.
			if(rtn == null) return null;
			
			Hashtable htUsers = new Hashtable();
			for(int i = 0; i < rtn.length; i++)
			{
				String[] userInfo = Utility.split(rtn[i], ",");
				htUsers.put(userInfo[1], userInfo);
			}
			
			return htUsers;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 
	 * 描述: get all roles seen by the current logined user
	 *
	 * @return
	 * @throws Exception
	 */
	public Hashtable getAllRolesSeenByUser() throws Exception {
		checkConnect();
		checkLogin();
		Hashtable htRoles = null;
		String[] rtn = null;
		try {
			rtn = sc.webServiceAccess("PermissionManager", new String[]{"getAllRolesSeenByUser"});
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		
		if(rtn == null) return htRoles;
		
		htRoles = new Hashtable();
		for(int i = 0; i < rtn.length; i++)
		{
			// Uses String.split rather than Utility.split. String.split drops trailing empty
			// fields, and a record with fewer than two fields throws at index 1 outside any catch.
			String[] roleInfo = rtn[i].split(",");
			htRoles.put(roleInfo[1], roleInfo);
		}
		
		return htRoles;
	}
	
	/**
	 * 
	 * 描述: get all groups
	 *
	 * @return
	 * @throws Exception
	 */
	public Hashtable getAllGroups() throws Exception{
		checkConnect();
		checkLogin();
		
		// Starts the walk at group id "0", the same id getGroupID returns for a blank name. The
		// table therefore holds every group reachable below that root.
		Vector rtn = getSubGroup("0");
			
		Hashtable htGroups = new Hashtable();
		if(rtn != null)
			for(int i = 0; i < rtn.size(); i++)
			{
				String[] groupInfo = (String[]) rtn.get(i);
				// Keyed by name, so groups with the same name in different branches overwrite each
				// other and the last one visited wins.
				htGroups.put(groupInfo[1], groupInfo);
			}
		
		if(allUserGroupList != null)
			allUserGroupList.clear();
		
		allUserGroupList = htGroups;
		
		// A shallow clone is returned; the cache keeps the original table.
		return	(Hashtable) htGroups.clone();
	}

	/**
	 * 
	 * 描述: get the sub group
	 *
	 * @param groupID
	 * @return
	 * @throws Exception
	 */
	protected Vector getSubGroup(String groupID) throws Exception {
		checkConnect();
		checkLogin();
		// Collects {id, name, parentID} arrays, where parentID is the id this call was asked
		// about.
		Vector htGroups = new Vector();
		String[] rtn = null;
		try {
			rtn = sc.webServiceAccess("PermissionManager", new String[]{"getSubGroups", groupID});
			if(rtn == null) return htGroups;
			
			for(int i = 0; i < rtn.length; i++)
			{
				String[] groupInfo = Utility.split(rtn[i], ",");
				// A null split ends this level early and returns what has been collected so far,
				// skipping the remaining siblings.
				if(groupInfo == null) return htGroups;
				// Depth-first: each group is appended, then its whole subtree, before its next
				// sibling. Example: root "0" has A(1), which has child C(3), and B(2); the order
				// is {1,A,0}, {3,C,1}, {2,B,0}. The walk makes one server call per group visited.
				htGroups.add(new String[]{groupInfo[0], groupInfo[1], groupID});
				htGroups.addAll(getSubGroup(groupInfo[0]));
			}
			
			return htGroups;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * 
	 * 描述: get the sub groups by parent group id
	 *
	 * @param parentID
	 * @return
	 * @throws Exception
	 */
	public Hashtable getSubGroupsByParentID(String parentID) throws Exception{
		checkConnect();
		checkLogin();
		
		Hashtable ht = new Hashtable();
		
		String[] rtn = null;
		try {
			// Lists only the direct children, in one call, with no recursion and no cache update.
			// Keys are names, and entries have the same {id, name, parentID} shape.
			rtn = sc.webServiceAccess("PermissionManager", new String[]{"getSubGroups", parentID});
			if(rtn == null) return ht;
			
			for(int i = 0; i < rtn.length; i++)
			{
				String[] groupInfo = Utility.split(rtn[i], ",");
				if(groupInfo == null) return ht;
				ht.put(groupInfo[1], new String[]{groupInfo[0], groupInfo[1], parentID});
			}
			
			return ht;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}

	}
	
	/**
	 * 
	 * 描述: get the id of the group
	 *
	 * @param groupName
	 * @return
	 * @throws Exception
	 */
	public int getGroupID(String groupName)  throws Exception{
		checkConnect();
		checkLogin();
		
		int groupID = -1;
		// A null or blank name gives 0 without contacting the server. A blank parent name in
		// addUserGroup or updateUserGroupInfo therefore sends 0, the id the group walk starts
		// from.
		if(groupName == null || groupName.trim().equals(""))
		{
			return 0;
		}

		// Uses the cached group table when present; otherwise it rebuilds it through the recursive
		// walk.
		Hashtable htGroups = allUserGroupList;
		if(htGroups == null )
			htGroups = getAllGroups();
		
		if(htGroups != null)
		{
			try {
				// An unknown name makes get return null and the index throw, so the lookup fails
				// with "group not exist".
				groupID = Integer.parseInt(((String[])htGroups.get(groupName))[0]);
			} catch (Exception e) {
				throw new Exception("group not exist");
			}
		}
		
		return groupID;
	}
	
	/**
	 * 
	 * 描述: add group
	 *
	 * @param groupName
	 * @param parentGroupName
	 * @return
	 * @throws Exception
	 */
	public int addUserGroup(String groupName, String parentGroupName) throws Exception{
		checkConnect();
		checkLogin();
		try {
			// A parent-name lookup failure is rethrown with its own message, such as "group not
			// exist".
			int parentGroupID = getGroupID(parentGroupName);
			return addUserGroup(groupName, parentGroupID);
			
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}

	}
	
	public int addUserGroup(String groupName, int parentGroupID) throws Exception{
		checkConnect();
		checkLogin();

		try {
			// Sends name, parent id and an empty organisation number. The group cache is dropped,
			// and the parsed first element is the new group id.
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"newusergroup", groupName, Integer.toString(parentGroupID), ""});
			
			if(allUserGroupList != null)
			{
				allUserGroupList.clear();
				allUserGroupList = null;
			}
			
			return Integer.parseInt(rtn[0]);
			
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}

	}
	
	/**
	 * 
	 * 描述: add group with org_num
	 *
	 * @param groupName
	 * @param parentGroupName
	 * @param orgNum
	 * @return
	 * @throws Exception
	 */
	public int addUserGroup(String groupName, String parentGroupName, String orgNum) throws Exception{
		checkConnect();
		checkLogin();
		try {
			int parentGroupID = getGroupID(parentGroupName);
			// Uses the same operation as the int overload, but the fourth slot carries orgNum
			// instead of an empty string.
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"newusergroup", groupName, Integer.toString(parentGroupID), orgNum});
			
			if(allUserGroupList != null)
			{
				allUserGroupList.clear();
				allUserGroupList = null;
			}
			return Integer.parseInt(rtn[0]);
			
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}

	}

	/**
	 * 
	 * 描述: delete group
	 *
	 * @param groupName
	 * @return
	 * @throws Exception
	 */
	public boolean delUserGroup(String groupName) throws Exception{
		checkConnect();
		checkLogin();
		// Name resolution happens first; an unknown name throws before any delete is sent.
		int groupID = getGroupID(groupName);
		return delUserGroup(groupID);
	}

	public boolean delUserGroup(int groupID) throws Exception{
		checkConnect();
		checkLogin();

		try {
			// The group cache is dropped before the reply is examined, so even a failed delete
			// forces a fresh walk on the next name lookup.
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"delusergroup", Integer.toString(groupID)});
			
			if(allUserGroupList != null)
			{
				allUserGroupList.clear();
				allUserGroupList = null;
			}
			if(!rtn[0].equals("true")) 
				return false;
			
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}

	}

	/**
	 * 
	 * 描述: update the basic information
	 *
	 * @param oldUserGroupName
	 * @param newUserGroupName
	 * @param newParentUserGroupName
	 * @return
	 * @throws Exception
	 */
	public boolean updateUserGroupInfo(String oldUserGroupName, String newUserGroupName, String newParentUserGroupName) throws Exception{
		checkConnect();
		checkLogin();
		int groupID = getGroupID(oldUserGroupName);
		// Both names are resolved through the cache before the update; a blank new-parent name
		// becomes 0.
		int newParentGroupID = getGroupID(newParentUserGroupName);
		return updateUserGroupInfo(groupID, newUserGroupName, newParentGroupID);
	}

	public boolean updateUserGroupInfo(int oldUserGroupID, String newUserGroupName, int newParentUserGroupID) throws Exception{
		checkConnect();
		checkLogin();

		try {
			// Sends id, new name and new parent id. The four-argument overload below adds an extra
			// trailing value.
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"setusergroupinfo", Integer.toString(oldUserGroupID), newUserGroupName, Integer.toString(newParentUserGroupID)});
			
			if(allUserGroupList != null)
			{
				allUserGroupList.clear();
				allUserGroupList = null;
			}
			if(!rtn[0].equals("true")) 
				return false;
			
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}

	}
	

	/**
	 * 
	 * 描述: update the group infomation
	 *
	 * @param oldUserGroupName
	 * @param newUserGroupName
	 * @param newParentUserGroupName
	 * @param extra
	 * @return
	 * @throws Exception
	 */
	public boolean updateUserGroupInfo(String oldUserGroupName, String newUserGroupName, String newParentUserGroupName, String extra) throws Exception{
		checkConnect();
		checkLogin();
		int groupID = getGroupID(oldUserGroupName);
		int newParentGroupID = getGroupID(newParentUserGroupName);
		return updateUserGroupInfo(groupID, newUserGroupName, newParentGroupID, extra);
	}
	

	public boolean updateUserGroupInfo(int oldUserGroupID, String newUserGroupName, int newParentUserGroupID, String extra) throws Exception{
		checkConnect();
		checkLogin();

		try {
			// Same request as the three-argument form, with extra appended as the fifth element;
			// the cache is dropped afterwards as well.
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"setusergroupinfo", Integer.toString(oldUserGroupID), newUserGroupName, Integer.toString(newParentUserGroupID), extra});
			
			if(allUserGroupList != null)
			{
				allUserGroupList.clear();
				allUserGroupList = null;
			}
			if(!rtn[0].equals("true")) 
				return false;
			
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}

	}

	public boolean isUserGroupExist(String groupName) throws Exception{
		checkConnect();
		checkLogin();
		
		boolean rtn = false;
		// A blank name is reported as existing, consistent with getGroupID resolving it to 0.
		if(groupName == null || groupName.trim().equals(""))
		{
			rtn = true;
		} else {
			try {
				// Reads the cached table when present and otherwise rebuilds it through
				// getAllGroups.
				Hashtable allGroups = allUserGroupList;
				if(allUserGroupList == null)
					allGroups = getAllGroups();

				if(allGroups == null) {
					return false;
				}
				// Only the name key is checked, so a name anywhere in the tree counts.
				if(allGroups.containsKey(groupName))
					rtn = true;
			} catch (Exception e) {
				throw new Exception(e.getMessage());
			}
		}

		return rtn;
	}

	/**
	 * 
	 * 描述: set user to the group
	 *
	 * @param userName
	 * @param groupName
	 * @param isAdmin
	 * @return
	 * @throws Exception
	 */
	public boolean setUserInGroup(String userName, String groupName, boolean isAdmin) throws Exception{
		// Performs no checks of its own; getGroupID and getUserID perform them, with the group
		// resolved before the user.
		int groupID = getGroupID(groupName);
		int userID = getUserID(userName);
		return setUserInGroup(userID, groupID, isAdmin);
	}

	public boolean setUserInGroup(int userID, int groupID, boolean isAdmin) throws Exception{
		checkConnect();
		checkLogin();
		try {
			// The admin flag is sent as the text "true" or "false".
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"setUserInGroup", Integer.toString(userID), Integer.toString(groupID), String.valueOf(isAdmin)});
			if(!rtn[0].equals("true")) 
				return false;
			
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * 
	 * 描述: check user group
	 *
	 * @param userName
	 * @param groupName
	 * @return
	 * @throws Exception
	 */
	public boolean isUserInGroup(String userName, String groupName) throws Exception{
		int groupID = getGroupID(groupName);
		int userID = getUserID(userName);
		return isUserInGroup(userID, groupID);
	}
	
	/**
	 * 
	 * 描述: check the user is in the group
	 *
	 * @param userID
	 * @param groupID
	 * @return
	 * @throws Exception
	 */
	public boolean isUserInGroup(int userID, int groupID) throws Exception{
		checkConnect();
		checkLogin();
		// Fetches the group's member list from the server on every call; no cache is used.
		Vector userList = getAllUsersByGroup(groupID);
		String userIDStr = Integer.toString(userID);
		for(int i = 0; i < userList.size(); i++)
		{
			String[] userInfo = (String[]) userList.get(i);
			// Field 0 of each member record is compared with the id as text, ignoring case. The
			// linear scan stops at the first match.
			if(userInfo[0].equalsIgnoreCase(userIDStr))
				return true;			
		}
		return false;
	}
	
	/**
	 * 
	 * 描述: get all users by group
	 *
	 * @param groupName
	 * @return
	 * @throws Exception
	 */
	public Vector getAllUsersByGroup(String groupName) throws Exception {
		int groupID = getGroupID(groupName);
		return getAllUsersByGroup(groupID);
	}
	
	public Vector getAllUsersByGroup(int groupID) throws Exception {
		checkConnect();
		checkLogin();
		// Each reply element becomes one split member record in a new Vector. The records are not
		// keyed, so duplicates stay.
		String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"getGroupUsers", Integer.toString(groupID)});
		Vector userList = new Vector();
		for(int i = 0; i < rtn.length; i++)
		{
			String[] userInfo = Utility.split(rtn[i], ",");
			userList.add(userInfo);
		}
		return userList;
	}

	public boolean addUserExtend(
			String user_id,
			String password,
			String user_name,
			String role_id,
			String org_id,
			String owner_org_id,
			String level,
			String user_email
			) throws Exception{
		checkConnect();
		checkLogin();
		// user_id is checked as the account name; the same value becomes the name of the new user.
		if(isUserExist(user_id)) {
			throw new Exception("user_id already exist");
		}
		
		// An empty first field in the organisation reply means the org is unknown; otherwise that
		// field is the group id used below.
		String[] userGroupInfo = getOrgInfoByorg_id(org_id);
		if(userGroupInfo[0].equals("")) {
			throw new Exception("org_id not exist");
		}
		
		// newUser repeats the existence check and returns the server id. user_name fills the
		// description slot.
		int userID = newUser(user_id, password, user_name);
		if(userID < 0) {
			throw new Exception("new user faile");
		}
		
		boolean isAdmin = false;
		// role_id is used only here: "R001" makes the user group admin, and any other value makes
		// the user a plain member.
		if(role_id.equals("R001")) {
			isAdmin = true;
		}
		
		try
		{
			// If setUserInGroup returns false, control falls past the catch to the rollback below
			// instead of sending the extension record.
			if(!setUserInGroup(userID, Integer.parseInt(userGroupInfo[0]), isAdmin)) {
			
			} else {
				// The extension record carries the numeric id, user_id, org_id, owner_org_id,
				// level and email in that order. Only a reply of "true" keeps the new user.
				String[] rtn = sc.webServiceAccess("UserExtendManager", new String[]{
						"setExtendUserInfo", String.valueOf(userID), user_id, org_id, owner_org_id, level, user_email
				});
				if(rtn[0].equals("true")) {
					return true;
				}
			}
		} catch (Exception e) {
			// Any exception deletes the new user, ignoring delete errors, and then rethrows the
			// original message.
			try {delUser(userID);} catch (Exception e1) {}
			throw new Exception(e.getMessage());
		}
		// roll back the new user when it could not be fully set up
		try {delUser(userID);} catch (Exception e1) {}
		return false;
	}
	
	public String[] getUserInfoExtend(String user_id) throws Exception{
		checkConnect();
		checkLogin();
		// Six output slots are filled from the reply below.
		String[] rtn = new String[6];
		
		int userID = getUserIDByuser_id(user_id);
		// getUserIDByuser_id signals an unknown account with -1.
		if(userID == -1) {
			throw new Exception("user_id not exist");
		}
		
		try {
			String[] baseInfo = sc.webServiceAccess("UserExtendManager", new String[]{"getUserExtendInfo", String.valueOf(userID)});
			// The reply is reordered as {field2, field1, field3, field4, field5, field6}. Field 0
			// is dropped, so the reply needs at least seven elements. Example: {a,b,c,d,e,f,g}
			// gives {c,b,d,e,f,g}.
			rtn[0] = baseInfo[2];
			rtn[1] = baseInfo[1];
			rtn[2] = baseInfo[3];
			rtn[3] = baseInfo[4];
			rtn[4] = baseInfo[5];
			rtn[5] = baseInfo[6];
			return rtn;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	public String[] getUserInfoExtend() throws Exception{
		checkConnect();
		checkLogin();
		String[] rtn = new String[6];
		
		try {
			// Sent without an id, so the reply concerns the logged-in user. It is reordered
			// exactly as in the overload above.
			String[] baseInfo = sc.webServiceAccess("UserExtendManager", new String[]{"getUserExtendInfo"});
			rtn[0] = baseInfo[2];
			rtn[1] = baseInfo[1];
			rtn[2] = baseInfo[3];
			rtn[3] = baseInfo[4];
			rtn[4] = baseInfo[5];
			rtn[5] = baseInfo[6];
			return rtn;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	public boolean deleteUserExtend(String user_id) throws Exception{
		checkConnect();
		checkLogin();
		int userID = getUserIDByuser_id(user_id);
		if(userID == -1) {
			throw new Exception("user_id not exist");
		}
		
		// The base user is deleted first, and the extension record is deleted only if that
		// succeeded. If the extension delete then fails, the base user is already gone and false
		// is returned.
		boolean rtn = delUser(userID);
		try {
			if(rtn) {
				String[] temp = sc.webServiceAccess("UserExtendManager", new String[]{"deleteUserExtendInfo", String.valueOf(userID)});
				rtn = temp[0].equals("true");
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return rtn;
	}

	public boolean updateUserInfoExtend(String user_id,
			String password,
			String user_name,
			String role_id,
			String org_id,
			String owner_org_id,
			String level,
			String user_email) throws Exception {
		checkConnect();
		checkLogin();
		int userID = getUserIDByuser_id(user_id);
		if(userID == -1) {
			throw new Exception("user_id not exist");
		}
		
		String[] userGroupInfo = getOrgInfoByorg_id(org_id);
		if(userGroupInfo[0].equals("")) {
			throw new Exception("org_id not exist");
		}
		boolean isAdmin = false;
		if(role_id.equals("R001")) {
			isAdmin = true;
		}
		// user_id becomes the new name and user_name the description, matching how addUserExtend
		// created the user.
		boolean rtn = updateUserInfo(userID, user_id, password, user_name);

		try {
			if(rtn) {
				// If setUserInGroup returns false, control reaches the final return false. The
				// user info update already made stays in place, because nothing here reverses it.
				if(!setUserInGroup(userID, Integer.parseInt(userGroupInfo[0]), isAdmin)) {
				} else {
					// Sends the same extension record layout as addUserExtend.
					String[] temp = sc.webServiceAccess("UserExtendManager", new String[]{"setExtendUserInfo", String.valueOf(userID), user_id, org_id, owner_org_id, level, user_email});
					if(!temp[0].equals("true")) {
						return false;
					} else {
						return true;
					}
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return false;
	}
	
	/**
	 * Makes no connection or login checks of its own; every caller shown runs them first. Callers
	 * treat -1 as an unknown account.
	 */
	protected int getUserIDByuser_id(String user_id) throws Exception {
		try {
			String[] rtn = sc.webServiceAccess("UserExtendManager", new String[]{"getUserIDByuser_id", user_id});
			return Integer.parseInt(rtn[0]);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	public int addOrg(String org_id, String org_name, String parent_org_id) throws Exception {
		checkConnect();
		checkLogin();
		try {
			// The existence check runs inside the try, so "Org_id already exist" reaches the
			// caller through the rewrap with the same message.
			if(isOrgExist(org_id)) {
				throw new Exception("Org_id already exist");
			}
			// Arguments go as org_name, org_id, parent_org_id, and the parsed first reply element
			// is returned.
			String[] rtn = sc.webServiceAccess("UserExtendManager", new String[]{"addusergroup", org_name, org_id, parent_org_id});
			return Integer.parseInt(rtn[0]);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	protected boolean isOrgExist(String org_id) throws Exception {
		try {
			String[] rtn = sc.webServiceAccess("UserExtendManager", new String[]{"isusergroupexist", org_id});
			// Compares with "true" ignoring case, unlike most boolean replies here.
			return rtn[0].equalsIgnoreCase("true");
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	public String[] getOrgInfoByorg_id(String org_id) throws Exception {
		checkConnect();
		checkLogin();
		try {
			// The raw reply is returned. Callers treat an empty field 0 as not found, field 0 as
			// the group id and field 2 as the parent group id.
			String[] rtn = sc.webServiceAccess("UserExtendManager", new String[]{"getusergroupbyorg_id", org_id});
			return rtn;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	protected String[] getOrgInfoByGroupID(int groupID) throws Exception {
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("UserExtendManager", new String[]{"getusergroupbyid", String.valueOf(groupID)});
			return rtn;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	public boolean updateOrgInfo(String org_id, String org_name) throws Exception {
		checkConnect();
		checkLogin();
		String[] userGroupInfo = getOrgInfoByorg_id(org_id);
		if(userGroupInfo[0].equals("")) {
			throw new Exception("org_id not exist");
		}
		// Renames the group and passes its current parent id back unchanged, so its place in the
		// tree stays the same.
		return updateUserGroupInfo(Integer.parseInt(userGroupInfo[0]), org_name, Integer.parseInt(userGroupInfo[2]));
	}
	
	public boolean deleteOrgInfo(String org_id) throws Exception {
		checkConnect();
		checkLogin();
		
		String[] userGroupInfo = getOrgInfoByorg_id(org_id);
		if(userGroupInfo[0].equals("")) {
			throw new Exception("org_id not exist");
		}
		// Deletes by the group id from the organisation reply, which drops the group cache.
		return delUserGroup(Integer.parseInt(userGroupInfo[0]));
	}

	public String getExtendRoleInfo() throws Exception{
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("UserExtendManager", new String[]{"getRoleExtendInfo"});
			// Returns only the first reply element, as raw text.
			return rtn[0];
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	public boolean addUserGroupToRole(int groupID, int roleID) throws Exception{
		checkConnect();
		checkLogin();
		try {
			// Sends group id and role id as decimal text; neither cache is touched.
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"addusergrouptorole", Integer.toString(groupID), Integer.toString(roleID)});
			if(!rtn[0].equals("true")) 
				return false;
			
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	public boolean addUserGroupToRole(String groupName, String roleName) throws Exception {
		checkConnect();
		checkLogin();
		// The role is resolved before the group, so an unknown role throws before the group lookup
		// runs.
		int roleID = getRoleID(roleName);
		int groupID = getGroupID(groupName);
		return addUserGroupToRole(groupID, roleID);
	}
	
	public boolean delUserGroupFromRole(int groupID, int roleID) throws Exception{
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"delusergroupfromrole", Integer.toString(groupID), Integer.toString(roleID)});
			if(!rtn[0].equals("true")) 
				return false;
			
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	public boolean delUserGroupFromRole(String groupName, String roleName) throws Exception {
		checkConnect();
		checkLogin();
		// The role is resolved first here as well; both lookups must succeed before the removal is
		// sent.
		int roleID = getRoleID(roleName);
		int groupID = getGroupID(groupName);
		return delUserGroupFromRole(groupID, roleID);
	}
	
	public String[] getRoleInfo(int roleID) throws Exception {
		checkConnect();
		checkLogin();
		// The raw reply is returned. getRolePermission and setRolePermission read its fields 0 to
		// 2 as name, description and permission.
		String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"getroleinfo", Integer.toString(roleID)});
		return rtn;
	}

	public String[] getRoleInfo(String roleName) throws Exception {
		checkConnect();
		checkLogin();
		int roleID =getRoleID(roleName);
		return getRoleInfo(roleID);
	}

	public boolean setRoleInfo(int roleID, String roleName, String roleDesc, String permission) throws Exception{
		checkConnect();
		checkLogin();
		String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"setroleinfo", Integer.toString(roleID), roleName, roleDesc, permission});
		// Compares the reply ignoring case. The role cache is left in place.
		if(rtn[0].equalsIgnoreCase("true"))
			return true;
		else
		return false;
	}

	public String getRolePermission(int roleID) throws Exception {
		checkConnect();
		checkLogin();
		String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"getroleinfo", Integer.toString(roleID)});
		// Field 2 of the role info is returned as the permission value.
		return rtn[2];		
	}

	public String getRolePermission(String roleName) throws Exception {
		checkConnect();
		checkLogin();
		int roleID = getRoleID(roleName);
		return getRolePermission(roleID);
		
	}

	public boolean setRolePermission(String roleName, String permission) throws Exception{
		checkConnect();
		checkLogin();
		int roleID = getRoleID(roleName);
		// Read-modify-write: the current name and description are copied back so only the
		// permission changes. This takes two separate server calls.
		String[] roleInfo = getRoleInfo(roleID);
		return setRoleInfo(roleID, roleInfo[0], roleInfo[1], permission);
	}

	public boolean setRolePermission(int roleID, String permission) throws Exception{
		checkConnect();
		checkLogin();
		// Same read-modify-write as the name overload, without the name lookup.
		String[] roleInfo = getRoleInfo(roleID);
		return setRoleInfo(roleID, roleInfo[0], roleInfo[1], permission);
	}

	public String getAllPermission() throws Exception{
		checkConnect();
		checkLogin();
		 // Returns the first reply element, as raw text.
		 String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"getPurviewTemplate"});
		 return rtn[0];
	}

	public String getUserPermission() throws Exception{
		checkConnect();
		checkLogin();
		// Called without an id, so the reply concerns the logged-in user; its first element is
		// returned as raw text.
		String[] rtn = sc.webServiceAccess("PermissionManager", new String[]{"getUserPermission"});
		return rtn[0];
	}

	
}
