package com.tordevex.serverapi.manager;

import com.tordevex.serverapi.data.Dimension;
import com.tordevex.serverapi.data.Member;
import com.tordevex.serverapi.soapclient.SoapClientManager;
import com.tordevex.serverapi.util.Utility;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * CubeManager class.
 */
public class CubeManager {

	/**
	 * The soap client manager
	 *
	 * @see com.tordevex.serverapi.soapclient.SoapClientManager
	 */
	private SoapClientManager sc = null;

	/**
	 * The UserManager Object
	 * @see UserManager
	 */
	private UserManager userManager = null;

	/**
	 * Default constructor, to instance the inner objects.
	 */
	public CubeManager() {
		// Both collaborators are shared singletons.
		sc = SoapClientManager.getInstance();
		userManager = UserManager.getInstance();
	}

	/**
	 * Constructor
	 *
	 * @param sc SoapClientManager the soap client manager
	 * @param userManager UserManager
	 * @see com.tordevex.serverapi.soapclient.SoapClientManager
	 */
	public CubeManager(SoapClientManager sc,UserManager userManager) {
		// Either argument may be null. Construction still succeeds, and the first operation then
		// throws from checkConnect or checkLogin.
		this.sc = sc;
		this.userManager = userManager;
	}


	/**
	 * Check the connect status
	 * @throws Exception exception
	 */
	private void checkConnect() throws Exception {
		// Every operation checks the connection before the login, so a missing connection is
		// reported first.
		if (sc != null && sc.isInit()) {
			return;
		} else {
			throw new Exception("Did not connect to the server");
		}
	}

	/**
	 * Escape the characters that XML reserves in an attribute value.
	 * @param value the text
	 * @return String
	 */
	private static String escapeXML(String value) {
		// Replaces & first, because the entities added by the later replacements contain & and
		// would otherwise be escaped twice. For example "a<b&c" becomes "a&lt;b&amp;c". Only the
		// double quote is escaped among the quotes, since every attribute built with this method
		// is delimited by double quotes.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Check the login status
	 * @throws Exception exception
	 */
	private void checkLogin() throws Exception {
		if (userManager != null) {
			// Only a null manager is rejected here; the login rule itself lives in
			// UserManager.checkLogin.
			userManager.checkLogin();
		} else {
			throw new Exception("Did not login");
		}
	}

	/**
	 * Return all apps.
	 * One app is an array. The order is appID, appName, and node.
	 *
	 * @return Vector
	 * @throws Exception exception
	 */
	public Vector getAllApps() throws Exception {
		Vector appInfos = new Vector();
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("PermissionManager",
					new String[] {
					"getAllApps"});
			for (int i = 0; i < rtn.length; i++) {
				String[] appInfo = new String[3];
				// StringTokenizer treats consecutive commas as one separator, so an empty field
				// moves later values one slot left. Tokens beyond the third are ignored. A row
				// with fewer tokens leaves the remaining slots null.
				StringTokenizer st = new StringTokenizer(rtn[i], ",");
				for (int j = 0; j < 3; j++) {
					if(st.hasMoreElements()){
						appInfo[j] = st.nextToken();
					}else{
						break;
					}
				}
				appInfos.add(appInfo);
			}
			return appInfos;
		} catch (Exception e) {
			// Rethrowing keeps only the message, so callers lose the original exception type and
			// stack trace. checkConnect and checkLogin run outside the try, so their exceptions
			// reach the caller unchanged.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * New an app.
	 *
	 * @param name the user account
	 * @param serverName the server name
	 * @param type the server type
	 * @param user
	 * @param pwd
	 * @param appName the application name
	 * @param connectURL - XMLA URL
	 * @param dsName - datasource name
	 * @return int the app id
	 * @throws Exception exception
	 */
	public int newApp(String name, String serverName, String type,
			String user, String pwd, String appName,String connectURL,
                        String dsName) throws Exception {
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("PermissionManager",
					new String[] {
					"newApp",appName,serverName,type, user,pwd,name,connectURL,dsName});
			// A reply of -2 means the app name is taken, any other negative value is a failure,
			// and zero or above is the new app id. A non-numeric reply fails in parseInt.
			int rtnValue = Integer.parseInt(rtn[0]);
			if (rtnValue == -2) {
				throw new Exception("The app name already exists!");
			}
			if (rtnValue < 0) {
				throw new Exception("New app false!");
			}
			return rtnValue;
		} catch (Exception e) {
			// Exceptions thrown inside the try, such as the duplicate-name one, are caught here
			// and rethrown with the same message.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Test the connection.
	 *
	 * @param type the server type
	 * @param serverName the server name
	 * @param user
	 * @param password
	 * @param connectURL - XMLA URL
	 * @return String [] the catalogs named
	 * @throws Exception exception
	 *
	 */
	public String[] testConnect(String type, String serverName, String user,
			String password,String connectURL) throws Exception {
		String[] apps = null;
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("DataManager",
					new String[] {
					"testConnect", type, serverName, user, password,connectURL});
			// The first entry is the status flag, accepted as "true" in any case. The remaining
			// entries are the catalogs, so ["true","A","B"] returns ["A","B"], and ["true"] alone
			// returns an empty array.
			if (rtn == null || !rtn[0].equalsIgnoreCase("true")) {
				throw new Exception("Connect False");
			}
			apps = new String[rtn.length - 1];
			System.arraycopy(rtn, 1, apps, 0, apps.length);
			return apps;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
        
        /**
	 * For XMLA use to connect to the selected XMLA url to get the catalog names.
	 *
	 * @param type the server type
	 * @param connectURL - XMLA URL
         * @param dssetName - regular datasource name
         * @param user - user name
         * @param pass - password
	 * @return String [] the catalogs named
	 * @throws Exception exception
	 *
	 */
	public String[] getXMLACatalogs(String type, String connectURL,String dssetName,String user,String pass) throws Exception {
		String[] apps = null;
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("DataManager",
					new String[] {
					"getXMLACatalogs", type, connectURL,dssetName,user, pass});
			// Same reply layout as testConnect: a status flag first, then the catalog names.
			if (rtn == null || !rtn[0].equalsIgnoreCase("true")) {
				throw new Exception("Connect False");
			}
			apps = new String[rtn.length - 1];
			System.arraycopy(rtn, 1, apps, 0, apps.length);
			return apps;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Get one app information.
	 * The app is String array.
	 * The order is appInfoID, server type, server name,
         * user name, password, app name, connect URL, dsName(datasource name)
	 * @param appID int the app id
	 * @return String [] the app information
	 * @throws Exception exception
	 */
	public String[] getAppInfoByID(int appID) throws Exception {
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("PermissionManager",
					new String[] {
					"getAppInfo",Integer.toString(appID)});
			// The reply must have at least eight entries. Slot 0 is the requested id, and slots 1
			// to 8 take reply entries 5, 1, 2, 3, 4, 0, 6, 7 in that order. getAllCubesFromServer
			// depends on this nine-slot layout.
			String[] appInfo = new String[9];
			appInfo[0] = Integer.toString(appID);
			appInfo[1] = rtn[5];
			appInfo[2] = rtn[1];
			appInfo[3] = rtn[2];
			appInfo[4] = rtn[3];
			appInfo[5] = rtn[4];
			appInfo[6] = rtn[0];
			appInfo[7] = rtn[6];
                        appInfo[8] = rtn[7];
			return appInfo;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Set app information.
	 *
	 * @param name app user name
	 * @param serverName
	 * @param type
	 * @param appID
	 * @param user
	 * @param pwd
	 * @param appName
         * @param connectURL
         * @param dsName
	 * @return boolean
	 * @throws Exception exception
	 */
	public boolean setAppInfo(int appID,String name, String serverName,
			String type,  String user,
			String pwd,String appName,String connectURL,String dsName) throws Exception {
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("PermissionManager",
					new String[] {
					"setAppInfo", Integer.toString(appID), appName, serverName, type, user,pwd,name,connectURL,dsName});
			if (rtn == null || !rtn[0].equalsIgnoreCase("true")) {
				return false;
			}
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Delete an application.
	 *
	 * @param appID int the appID should be delete
	 * @return boolean
	 * @throws Exception exception
	 */
	public boolean delApp(int appID) throws Exception {
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("PermissionManager",
					new String[] {
					"delapp", Integer.toString(appID)});
			if (rtn == null || !rtn[0].equalsIgnoreCase("true")) {
				return false;
			}
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Get all cubes in the appilcation.
	 * The order is cubeID, cube name, cube describe, cube mp
	 *
	 * @param appID int the app id
	 * @return Vector the list of all cubes in the app
	 * @throws Exception exception
	 */
	public Vector getAllCubesByAppID(int appID) throws Exception {
		Vector cubeInfos = new Vector();
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("PermissionManager",
					new String[] {
					"getAllCubesByAppID",Integer.toString(appID)});
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(rtn[0])));
			NodeList nodeList = doc.getElementsByTagName("app");
			if(nodeList.getLength()<=0){return cubeInfos;}
			// Only the first <app> element is read. Every child node is cast to Element, so
			// whitespace text or a comment between the cube elements makes the call fail.
			Element appNode = (Element) nodeList.item(0);
			NodeList childNodeList = appNode.getChildNodes();
			for (int i = 0; childNodeList != null && i < childNodeList.getLength(); i++) {
				String[] cubeInfo = new String[4];
				Element node = (Element) childNodeList.item(i);
				cubeInfo[0] = node.getAttribute("id");
				cubeInfo[1] = node.getAttribute("name");
				cubeInfo[2] = node.getAttribute("desc");
				cubeInfo[3] = node.getAttribute("mp");
				cubeInfos.add(cubeInfo);
			}
			return cubeInfos;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Get all cubes in the olap server.
	 *
	 * @param appID int
	 * @return Vector the cube information,
	 *   each cube is a String array,length is 2,
	 *   the first element is the cube name
	 * @throws Exception exception
	 */
	public Vector getAllCubesFromServer(int appID) throws Exception {
		checkConnect();
		checkLogin();
		Vector cubes = new Vector();
		try {
			String[] appInfo = getAppInfoByID(appID);
			// getAppInfoByID always returns nine slots, so this check only guards the layout that
			// the call below depends on.
			if (appInfo == null || appInfo.length != 9) {
				throw new Exception("Can't find the app");
			}
			// Passes slots 3, 2, 4, 5, 6, 7, 8 of the nine-slot layout from getAppInfoByID, in
			// that order.
			String[] rtn = sc.webServiceAccess("DataManager",
					new String[] {
					"getCubeForManager", appInfo[3], appInfo[2],
					appInfo[4], appInfo[5], appInfo[6],appInfo[7],appInfo[8]});
			if (rtn != null && rtn.length > 0) {
				for (int i = 0; i < rtn.length; i++) {
					// Each entry is read as "name,second". When the split yields a single field,
					// the second slot is set to "", so every result has length 2.
					String[] tmp = Utility.split(rtn[i], ",");
                                        if (tmp.length == 1)
                                            cubes.add(new String[]{tmp[0], ""});
                                        else cubes.add(new String[]{tmp[0], tmp[1]});
				}
			}
			return cubes;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Delete one cube from the cube list.
	 *
	 * @param appID int the app id
	 * @param cubeID int the cube id
	 * @return boolean
	 * @throws Exception exception
	 */
	public boolean delCubeFromApp(int appID, int cubeID) throws
			Exception {
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("PermissionManager",
					new String[] {
					"delCubeByAppID", Integer.toString(appID),Integer.toString(cubeID)});
			if (rtn == null || rtn.length <= 0 || !rtn[0].equalsIgnoreCase("true")) {
				return false;
			}
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Add one cube to the cube list.
	 *
	 * @param appID int the app id
	 * @param cubeName the cube name
	 * @param desc the description
	 * @return int
	 * @throws Exception exception
	 */
	public int addCubeToApp(int appID, String cubeName,
			String desc) throws Exception {
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("PermissionManager",
					new String[] {
					"newCubesByAppID",  Integer.toString(appID), cubeName,"","0",desc});
			if (rtn == null || rtn.length <= 0) {
				return -1;
			}
			return Integer.parseInt(rtn[0]);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Get the cube information.
	 * The order is: app Id,cube name, cube desc
	 *
	 * @param cubeID int the cube id
	 * @return String []
	 * @throws Exception exception
	 */
	protected String[] getCubeInfo(int cubeID) throws Exception {
		try {
			// Unlike the public methods, this does no connect or login check. Every caller in this
			// class runs both checks first. Reply entry 0 is the app id and entry 1 is the cube
			// name.
			String[] rtn = sc.webServiceAccess("AdminToolsManager",
					new String[] {
					"getCubeInfo", Integer.toString(cubeID)});
			return rtn;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 *
	 * Public method:
	 * Set the cube permission.
	 *
	 * @param roleName
	 * @param cubeID - Cube ID
	 * @param dimName - dimension name
	 * @param addMembers - the list for belong members
	 * @param delMembers - the list for not belong members
	 * @param type   - permission type
	 *   Y:The checked nodes are in visual range
	 *   N:All unchecked nodes are in visual range
	 *   T:The checked leaf nodes are in visual range
	 *   A:Whole cube are in visual range
	 * @return boolean
	 * @throws Exception exception
	 */
	public boolean setCubePurview(String roleName,int cubeID,String dimName,List addMembers,List delMembers, String type) throws Exception{

		checkConnect();
		checkLogin();
		try{
			String[] rtn = getCubeInfo(cubeID);
			String appid = rtn[0];
			String cubeName = rtn[1];
			int roleID = userManager.getRoleID(roleName);
			String dimID = null;
			String oldPurview = null;
			boolean findFlag = false;
			//check the role has the cube, if not add it.
			if(!this.isRoleHasCube(Integer.parseInt(appid),cubeID,roleID)){
				this.addCubeToRoleByRoleID(roleID, cubeID);
			}
			//Get dimentions from olap
			Vector info = this.getDimentionsFromOLAPByID(appid,cubeID,cubeName,roleID);
			String[][] dimInfo = (String[][])info.get(0);
			//match the dimension name
			for(int i=0;i<dimInfo.length;i++){
				// The name match is exact and case-sensitive, and the first match wins. Column 6
				// holds the stored permission id and column 4 holds the current type, following
				// the row layout of getDimentionsFromOLAPByID.
				if(dimInfo[i][0].equals(dimName)){
					dimID = dimInfo[i][6];
					oldPurview = dimInfo[i][4];
					findFlag = true;
					break;
				}
			}
			if(findFlag){
				//if the returned dim ID is empty, add a new dimension permission.
				if(dimID == null || dimID.trim().equals("")){
					rtn = sc.webServiceAccess("AdminToolsManager",
							new String[] {
							"addDim_Role_Purview", Integer.toString(cubeID),dimName,Integer.toString(roleID),type});
					dimID = rtn[0];
				}else{
					//if the old permission is not the same as the type , we will update the permission.
					if(!oldPurview.equalsIgnoreCase(type)){
						rtn = sc.webServiceAccess("AdminToolsManager",
								new String[] {
								"updateDim_Role_Purview", dimID,Integer.toString(cubeID),dimName,Integer.toString(roleID),type});
					}
				}
				//if the permission is Y or T, update the members
				if(type.equalsIgnoreCase("Y")||type.equalsIgnoreCase("T")){
					StringBuffer sb = new StringBuffer();
					// Builds <Purview><ID value="dimID"><Add><M N="path$%#name"
					// O="..."/>...</Add><Delete>...</Delete></ID></Purview>. N joins the member
					// path and name with the separator "$%#". O is the list index, zero-padded to
					// 16 characters.
					sb.append("<Purview><ID value=\"" + dimID + "\"><Add>");
					for (int i = 0; i < addMembers.size(); i++) {
						Member mem = (Member) addMembers.get(i);
						sb.append("<M N=\"" + escapeXML(mem.getPath() + "$%#" +
								mem.getName()) +
								"\" O=\"");
						String num = Integer.toString(i);
						// An int has at most 10 digits, so the padding always yields exactly 16
						// characters. For example i=7 gives "0000000000000007" and i=12 gives
						// "0000000000000012". Numbering restarts at 0 for the Delete list.
						for (int j = 0; j < 16 - num.length(); j++) {
							sb.append("0");
						}
						sb.append(num);
						sb.append("\"/>");

					}
					sb.append("</Add><Delete>");
					for (int i = 0; i < delMembers.size(); i++) {
						Member mem = (Member) delMembers.get(i);
						sb.append("<M N=\"" + escapeXML(mem.getPath() + "$%#" +
								mem.getName()) +
								"\" O=\"");
						String num = Integer.toString(i);
						for (int j = 0; j < 16 - num.length(); j++) {
							sb.append("0");
						}
						sb.append(num);
						sb.append("\"/>");

					}
					sb.append("</Delete></ID></Purview>");
					//call webservice
					rtn = sc.webServiceAccess("AdminToolsManager",
							new String[] {
							"updateDim_Member_Purview", sb.toString()});
					// Success only when the first reply entry equals "true", ignoring case.
					return rtn[0].equalsIgnoreCase("true");
				}else{
					return true;
				}

			}else{
				// An unknown dimension name throws here, whereas cleanCubePurview returns false in
				// the same case.
				throw new Exception("The dimName does not exist! ");
			}

		}catch(Exception e){
			throw new Exception(e.getMessage());
		}

	}

	/**
	 * Public method:
	 * Set the cube permission.
	 *
	 * @param roleName
	 * @param cubeID - Cube ID
	 * @param dimName - dimension name
	 * @param purview - the permission value
	 * @param type   - permission type
	 *   Y:The checked nodes are in visual range
	 *   N:All unchecked nodes are in visual range
	 *   T:The checked leaf nodes are in visual range
	 *   A:Whole cube are in visual range
	 * @return boolean
	 * @throws Exception exception
	 */
	public boolean setCubePurview(String roleName,int cubeID,String dimName,String purview,String type) throws Exception{

		checkConnect();
		checkLogin();
		try {
			String[] rtn = getCubeInfo(cubeID);
			String appid = rtn[0];
			String cubeName = rtn[1];
			int roleID = userManager.getRoleID(roleName);
			String dimID = null;
			String oldPurview = null;
			boolean findFlag = false;
			//check the role has the cube, if not add it.
			if(!this.isRoleHasCube(Integer.parseInt(appid),cubeID,roleID)){
				this.addCubeToRoleByRoleID(roleID, cubeID);
			}
			//Get dimentions from olap
			Vector info = this.getDimentionsFromOLAPByID(appid,cubeID,cubeName,roleID);
			String[][] dimInfo = (String[][])info.get(0);
			//match the dimension name
			for(int i=0;i<dimInfo.length;i++){
				if(dimInfo[i][0].equals(dimName)){
					dimID = dimInfo[i][6];
					oldPurview = dimInfo[i][4];
					findFlag = true;
					break;
				}
			}
			if(findFlag){
				//if the returned dim ID is empty, add a new dimension permission.
				if(dimID == null || dimID.trim().equals("")){
					rtn = sc.webServiceAccess("AdminToolsManager",
							new String[] {
							"addDim_Role_Purview", Integer.toString(cubeID),dimName,Integer.toString(roleID),type});
					dimID = rtn[0];
				}else{
					//if the old permission is not the same as the type , we will update the permission.
					if(!oldPurview.equalsIgnoreCase(type)){
						rtn = sc.webServiceAccess("AdminToolsManager",
								new String[] {
								"updateDim_Role_Purview", dimID,Integer.toString(cubeID),dimName,Integer.toString(roleID),type});
					}
				}
				//if the permission is Y or T, update the members
				if (type.equalsIgnoreCase("Y")||type.equalsIgnoreCase("T")) {
					//create a documnet from the purview, refusing DOCTYPE declarations.
					DocumentBuilderFactory purviewFactory = DocumentBuilderFactory.newInstance();
					// Any purview text that carries a DOCTYPE declaration fails to parse, and the
					// call ends in an exception. A parser that does not know this feature name
					// throws while being configured.
					purviewFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					Document doc = purviewFactory.
							newDocumentBuilder().
							parse(new InputSource(new StringReader(purview)));
					// The purview text must contain both an Add and a Delete element, or the call
					// fails here. "*" selects every descendant element at any depth, and each one
					// becomes a member read from its path and name attributes.
					NodeList add = ((Element) doc.getElementsByTagName("Add").item(0)).
							getElementsByTagName("*");
					NodeList del = ((Element) doc.getElementsByTagName("Delete").item(0)).
							getElementsByTagName("*");

					// The output is built as a DOM, so the serializer escapes the attribute values
					// and escapeXML is not needed on this path. The default transformer also
					// writes an XML declaration ahead of <Purview>, which the StringBuffer-built
					// payloads do not have.
					Document doc1 = DocumentBuilderFactory.newInstance().
							newDocumentBuilder().newDocument();
					Element pur = doc1.createElement("Purview");
					doc1.appendChild(pur);
					Element idNode = doc1.createElement("ID");
					idNode.setAttribute("value", dimID);
					Element add1 = doc1.createElement("Add");
					Element del1 = doc1.createElement("Delete");
					pur.appendChild(idNode);
					idNode.appendChild(add1);
					idNode.appendChild(del1);
					//add the Add purviews.
					for (int i = 0; i < add.getLength(); i++) {
						Element mem = (Element) add.item(i);
						String path = mem.getAttribute("path") + "$%#" +
								mem.getAttribute("name");
						Element m = doc1.createElement("M");
						m.setAttribute("N", path);
						String num = Integer.toString(i);
						StringBuffer sb = new StringBuffer();
						for (int j = 0; j < 16 - num.length(); j++) {
							sb.append("0");
						}
						sb.append(num);
						m.setAttribute("O", sb.toString());
						add1.appendChild(m);
					}
					//add the Delete purviews.
					for (int i = 0; i < del.getLength(); i++) {
						StringBuffer sb = new StringBuffer();
						Element mem = (Element) del.item(i);
						String path = mem.getAttribute("path") + "$%#" +
								mem.getAttribute("name");
						Element m = doc1.createElement("M");
						m.setAttribute("N", path);
						String num = Integer.toString(i);
						for (int j = 0; j < 16 - num.length(); j++) {
							sb.append("0");
						}
						sb.append(num);
						m.setAttribute("O", sb.toString());
						del1.appendChild(m);
					}
					//transform the domument to string
					StringWriter sw = new StringWriter();
					TransformerFactory.newInstance().newTransformer().
							transform(new DOMSource(doc1),
							new StreamResult(sw));
					//call the webservice
					rtn = sc.webServiceAccess("AdminToolsManager",
							new String[] {
							"updateDim_Member_Purview", sw.toString()});
					return rtn[0].equalsIgnoreCase("true");
				}else{
					return true;
				}

			}else{
				throw new Exception("The dimName does not exist! ");
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Remove the members from the purview.
	 *
	 * @param roleName
	 * @param cubeID - Cube ID
	 * @param dimName - dimension name
	 * @param members - select members
	 * @return boolean
	 * @throws Exception exception
	 */
	protected boolean removeCubePurview(String roleName,int cubeID,String dimName,List members) throws Exception{
		checkConnect();
		checkLogin();
		try {
			String[] rtn = getCubeInfo(cubeID);
			String appid = rtn[0];
			String cubeName = rtn[1];
			int roleID = userManager.getRoleID(roleName);
			String dimID = null;
			String oldPurview = null;
			boolean findFlag = false;
			//check the role has the cube, if not add it.
			if(!this.isRoleHasCube(Integer.parseInt(appid),cubeID,roleID)){
				this.addCubeToRoleByRoleID(roleID, cubeID);
			}
			//Get dimentions from olap
			Vector info = this.getDimentionsFromOLAPByID(appid,cubeID,cubeName,roleID);
			String[][] dimInfo = (String[][])info.get(0);
			//match the dimension name
			for(int i=0;i<dimInfo.length;i++){
				if(dimInfo[i][0].equals(dimName)){
					dimID = dimInfo[i][6];
					oldPurview = dimInfo[i][4];
					findFlag = true;
					break;
				}
			}
			if(findFlag){
				// Removal applies only to a dimension whose stored type is already Y or T; any
				// other type throws. The payload sends an empty <Add/> element, and the given
				// members go under Delete with O numbered from 0.
				if(oldPurview.equalsIgnoreCase("Y")||oldPurview.equalsIgnoreCase("T")){
					StringBuffer sb = new StringBuffer();
					sb.append("<Purview><ID value=\"" + dimID + "\"><Add/><Delete>");
					for (int i = 0; i < members.size(); i++) {
						Member mem = (Member) members.get(i);
						sb.append("<M N=\"" + escapeXML(mem.getPath() + "$%#" +
								mem.getName()) +
								"\" O=\"");
						String num = Integer.toString(i);
						for (int j = 0; j < 16 - num.length(); j++) {
							sb.append("0");
						}
						sb.append(num);
						sb.append("\"/>");

					}
					sb.append("</Delete></ID></Purview>");
					//call webservice
					rtn = sc.webServiceAccess("AdminToolsManager",
							new String[] {
							"updateDim_Member_Purview", sb.toString()});
					return rtn[0].equalsIgnoreCase("true");
				}else{
					throw new Exception("The purview not correct! ");
				}
			}else{
				throw new Exception("The dimName does not exist! ");
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Add the cube to the role
	 * @param roleName role name
	 * @param cubeID cube id
	 * @return boolean
	 * @throws Exception exception
	 */
	public boolean addCubeToRole(String roleName, int cubeID) throws
			Exception {
		checkConnect();
		checkLogin();
		try {
			int roleID = this.userManager.getRoleID(roleName);
			return this.addCubeToRoleByRoleID(roleID, cubeID);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Add the cube to the role by the role id.
	 *
	 * @param roleID role id
	 * @param cubeID cube id
	 * @return boolean
	 * @throws Exception exception
	 */
	protected boolean addCubeToRoleByRoleID(int roleID, int cubeID)throws Exception {
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("PermissionManager",
					new String[] {
					"addCubeToRole",
					Integer.toString(cubeID), Integer.toString(roleID)});
			if (rtn == null || rtn.length <= 0 ||
					!rtn[0].equalsIgnoreCase("true")) {
				return false;
			}
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Check the role has the cube or not.
	 *
	 * @param appID app id
	 * @param cubeID int cube id
	 * @param roleID int role id
	 * @return boolean
	 * @throws Exception exception
	 */
	protected boolean isRoleHasCube(int appID, int cubeID, int roleID) throws Exception {
		checkConnect();
		checkLogin();
		boolean flag = false;
		try {
			Vector cubes = getAccessableCubesByRoleID(appID, roleID);
			for(int i=0;i<cubes.size();i++){
				String[] cubeInfo = (String[]) cubes.get(i);
				// Cube ids are compared as numbers. An id attribute that is missing or not numeric
				// makes the check throw instead of returning false.
				if(cubeID==Integer.parseInt(cubeInfo[0])){
					flag = true;
					break;
				}
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return flag;
	}

         /**
	 * Check the role has the cube or not.
	 *
	 * @param appID app id
	 * @param cubeID int cube id
	 * @param roleName string role name
	 * @return boolean
	 * @throws Exception exception
	 */
	public boolean isRoleHasCube(int appID, int cubeID, String roleName) throws Exception{
		checkConnect();
		checkLogin();
		boolean flag = false;
		try {
	            int roleID = userManager.getRoleID(roleName);
		    flag = isRoleHasCube(appID,cubeID,roleID);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return flag;
	}

	/**
	 * delete the cube from the role.
	 * @param roleName role name
	 * @param cubeID cube id
	 * @return boolean
	 * @throws Exception exception
	 */
	public boolean delCubeFromRole(String roleName, int cubeID) throws Exception {
		checkConnect();
		checkLogin();
		try {
			int roleID = userManager.getRoleID(roleName);
			String[] rtn = sc.webServiceAccess("PermissionManager",
					new String[] {
					"delCubeFromRole", Integer.toString(cubeID), Integer.toString(roleID)});
			if (rtn == null || rtn.length <= 0 ||
					!rtn[0].equalsIgnoreCase("true")) {
				return false;
			}
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Return the  Cubes that the role can access.
	 * The cubes in Vector is String array,array length is 3.
	 * The array order is: cubeID, olap cube name , and its describe.
	 *
	 * @param appID int the app id
	 * @param roleName the role name
	 * @return Vector
	 * @throws Exception exception
	 */
	public Vector getAccessableCubesByRoleName(int appID, String roleName) throws Exception {
		Vector cubeInfos = null;
		checkConnect();
		checkLogin();
		try {
			int roleID = userManager.getRoleID(roleName);
			cubeInfos = getAccessableCubesByRoleID(appID,roleID);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		// getAccessableCubesByRoleID never returns null, so this only ensures callers always
		// receive a Vector.
		if(cubeInfos == null){
			cubeInfos = new Vector();
		}
		return cubeInfos;
	}

	/**
	 * Return the  Cubes that the role can access.
	 * The cubes in Vector is String array,array length is 3.
	 * The array order is: cubeID,olap cube name , and its describe.
	 *
	 * @param appID int the app id
	 * @param roleID the role id
	 * @return Vector
	 * @throws Exception exception
	 */
	protected Vector getAccessableCubesByRoleID(int appID, int roleID) throws Exception {
		Vector cubeInfos = new Vector();
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("PermissionManager",
					new String[] {
					"getCubesByRoleID",
					Integer.toString(appID), Integer.toString(roleID)});
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(rtn[0])));
			NodeList nodeList = doc.getElementsByTagName("app");
			if(nodeList.getLength()<=0){return cubeInfos;}
			Element appNode = (Element)nodeList.item(0);
			// The same rule as getAllCubesByAppID applies: all children of the first <app> must be
			// elements. getCubesByRole reads this same reply through "c" elements anywhere in the
			// document instead.
			NodeList childNodeList = appNode.getChildNodes();
			for(int i=0;childNodeList!=null&&i<childNodeList.getLength();i++){
				String[] cubeInfo = new String[3];
				Element node = (Element)childNodeList.item(i);
				cubeInfo[0] = node.getAttribute("id");
				cubeInfo[1] = node.getAttribute("name");
				cubeInfo[2] = node.getAttribute("desc");
				cubeInfos.add(cubeInfo);
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return cubeInfos;
	}

	/**
	 * Set the cube style.
	 * @throws Exception exception
	 */
	protected void setCubeStyle()throws Exception{
		checkConnect();
		checkLogin();
		try {
			// Sends a fixed style that turns on all six item flags. It runs before every dimension
			// fetch, and its reply is ignored.
			sc.webServiceAccess("MemberManager",
					new String[] {
					"setCubeStyle","<Items><Item Name=\"getSelfDefMeb\" Flag=\"Y\"/>" +
                    "<Item Name = \"getSelfDefMeasures\" Flag = \"Y\"/>" +
                    "<Item Name = \"getNameSet\" Flag = \"Y\"/>" +
                    "<Item Name = \"getTimeDim\" Flag = \"Y\"/>" +
                    "<Item Name = \"getMeasuresDim\" Flag = \"Y\"/>" +
                    "<Item Name = \"getNormalDim\" Flag = \"Y\"/></Items>"});

		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Get all Dimentions from the cube by the role.
	 *
	 * @param cubeID cube id
	 * @param roleName role name
	 * @return Vector
	 * @throws Exception exception
	 */
	public Vector getDimentionsFromOLAP(int cubeID, String roleName) throws Exception{
		Vector infos = null;
		checkConnect();
		checkLogin();
		try {
			this.setCubeStyle();
			String[] rtn = this.getCubeInfo(cubeID);
			String appID = rtn[0];
			String cubeName = rtn[1];
			int roleID = userManager.getRoleID(roleName);
			infos = this.getDimentionsFromOLAPByID(appID, cubeID, cubeName, roleID);

		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return infos;
	}

	/**
	 * Get all Dimentions from the cube by the role.
	 * The first element is Dimentions . Order is
	 *     dimName,aliasName,flag(1 leave,0 parent, Accounts),hasChild(1:has,0:none),type(Y N T A),mp,dimID
	 * The second element is Measures. Order is :
	 *     measureName,aliasName,hasChild,flag(1 or 0),mp.
	 * @param appID
	 * @param cubeID cube id
	 * @param roleID role id
	 * @param cubeName
	 * @return Vector
	 * @throws Exception exception
	 */
	private Vector getDimentionsFromOLAPByID(String appID,int cubeID,String cubeName,int roleID) throws Exception{
		Vector infos = new Vector();
		checkConnect();
		checkLogin();
		try {
			this.setCubeStyle();
			String[] rtn = sc.webServiceAccess("AdminToolsManager",
					new String[] {
					"getDimentionsFromOLAP",appID,Integer.toString(cubeID),cubeName,Integer.toString(roleID)});
			// A null reply or a blank first entry is rejected before parsing, so parse errors only
			// come from malformed non-blank text.
			if(rtn == null || rtn[0].trim().equals("")){
				throw new Exception("Return Error!");
			}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(rtn[0])));
			//get all dimentions
			NodeList nodeList = doc.getElementsByTagName("D");
			// D elements are read from anywhere in the document. Their attributes N, A, T, C, P,
			// MP and ID fill the seven columns in the documented order.
			String[][] dimInfo;
			if(nodeList!=null&&nodeList.getLength()>0){
				dimInfo = new String[nodeList.getLength()][7];
				for(int i=0;i<nodeList.getLength();i++){
					Element dNode = (Element)nodeList.item(i);
					String[] info = new String[]{
							dNode.getAttribute("N"),
							dNode.getAttribute("A"),
							dNode.getAttribute("T"),
							dNode.getAttribute("C"),
							dNode.getAttribute("P"),
							dNode.getAttribute("MP"),
							dNode.getAttribute("ID")};
					dimInfo[i] = info;
				}
			}else{
				dimInfo = new String[0][0];
			}

			//get measures
			nodeList = doc.getElementsByTagName("M");
			String[][] mInfo;
			if(nodeList!=null&&nodeList.getLength()>0){
				mInfo = new String[nodeList.getLength()][5];
				for(int i=0;i<nodeList.getLength();i++){
					Element dNode = (Element)nodeList.item(i);
					String[] info = new String[]{
							dNode.getAttribute("N"),
							dNode.getAttribute("A"),
							dNode.getAttribute("C"),
							dNode.getAttribute("P"),
							dNode.getAttribute("MP")};
					mInfo[i] = info;
				}
			}else{
				mInfo = new String[0][0];
			}
			// The result always has two entries: index 0 holds the dimensions and index 1 holds
			// the measures, even when either one is empty.
			infos.add(dimInfo);
			infos.add(mInfo);

		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return infos;
	}

	/**
	 * Get all children dimentions or measures by the role.
	 * @param dimName the dimension name
	 * @param roleName the role name
	 * @param memberName - the member name
	 * @param path  - dimension path
	 * @return String[][]
	 * @throws Exception exception
	 */
	public String[][] getChildrenExtent(String dimName,String roleName,String memberName,String path) throws Exception{
		String[][] subInfo = null;
		checkConnect();
		checkLogin();
		try {
			int roleID = userManager.getRoleID(roleName);
			subInfo = getChildrenExtent(dimName,roleID,memberName,path);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return subInfo;
	}

	/**
	 * Get all children dimentions or measures by the role.
	 *
	 * @param dimName the dimension name
	 * @param roleID  the role id
	 * @param memberName the member name
	 * @param path    the dimension path
	 * @return String [][]
	 * @throws Exception exception
	 */
	public String[][] getChildrenExtent(String dimName,int roleID,String memberName,String path) throws Exception{
		String[][] subInfo = null;
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("AdminToolsManager",
					new String[] {
					"getChildrenExtent",dimName,Integer.toString(roleID),memberName,path});
			// A null reply or a blank first entry is rejected. Each M element gives five columns,
			// N, A, C, P and MP, and a reply with no members gives a zero-length array.
			if(rtn == null || rtn[0].trim().equals("")){
				throw new Exception("Return Error!");
			}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(rtn[0])));
			//get all members
			NodeList nodeList = doc.getElementsByTagName("M");
			if(nodeList!=null&&nodeList.getLength()>0){
				subInfo = new String[nodeList.getLength()][5];
				for(int i=0;i<nodeList.getLength();i++){
					Element dNode = (Element)nodeList.item(i);
					String[] info = new String[]{
							dNode.getAttribute("N"),
							dNode.getAttribute("A"),
							dNode.getAttribute("C"),
							dNode.getAttribute("P"),
							dNode.getAttribute("MP")};
					subInfo[i] = info;
				}
			}else{
				subInfo = new String[0][0];
			}

		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return subInfo;
	}

	/**
	 * Clear all cube permisstion
	 *
	 * @param roleName - the role name
	 * @param cubeID - cube id
	 * @param dimName - dimension name
	 * @return boolean
	 * @throws Exception exception
	 */
	public boolean cleanCubePurview(String roleName,int cubeID,String dimName) throws Exception{
		checkConnect();
		checkLogin();
		try{
			String[] rtn = getCubeInfo(cubeID);
			String appid = rtn[0];
			String cubeName = rtn[1];
			int roleID = userManager.getRoleID(roleName);
			String dimID = null;
			boolean findFlag = false;
			//check the role has the cube, if not add it.
			if(!this.isRoleHasCube(Integer.parseInt(appid),cubeID,roleID)){
				this.addCubeToRoleByRoleID(roleID, cubeID);
			}
			//Get dimentions from olap
			Vector info = this.getDimentionsFromOLAPByID(appid,cubeID,cubeName,roleID);
			String[][] dimInfo = (String[][])info.get(0);
			//match the dimension name
			for(int i=0;i<dimInfo.length;i++){
				if(dimInfo[i][0].equals(dimName)){
					dimID = dimInfo[i][6];
					findFlag = true;
					break;
				}
			}
			// This resets the type to A through the update call, always with the stored id, and
			// never takes the add path used by setCubePurview. An unknown dimension returns false
			// rather than throwing.
			if(findFlag){
				//reset the dimension permission to A (whole cube visible)
				rtn = sc.webServiceAccess("AdminToolsManager",
						new String[] {
						"updateDim_Role_Purview", dimID,Integer.toString(cubeID),dimName,Integer.toString(roleID),"A"});
				return rtn[0].equalsIgnoreCase("true");
			}else{
				return false;
			}
		}catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Parsing  the xml files.
	 *
	 * @param doc the Document object
	 * @return List
	 * @see #getDimentionsByRole(int,int,String,int)
         * @see #parseDimXML
	 */
	private List parseDimPurviewXML(Document doc) {
		List rtn = new ArrayList();
		NodeList nodes = doc.getElementsByTagName("D");
		for (int i = 0; i < nodes.getLength(); i++) {
			Dimension dim = new Dimension();
			Element dimNode = (Element) nodes.item(i);
			dim.setAliasName(dimNode.getAttribute("A"));
			dim.setName(dimNode.getAttribute("N"));
			dim.setDimType(dimNode.getAttribute("T"));
			dim.setChildFlag(dimNode.getAttribute("C"));
			dim.setDimPurview(dimNode.getAttribute("P"));
			dim.setSubManager(dimNode.getAttribute("MP"));
			dim.setID(dimNode.getAttribute("ID"));
			dim.setparentFlag("N");
			//if the member is Account.
			if (dimNode.getAttribute("T").equalsIgnoreCase("Accounts")) {
				NodeList mList = doc.getElementsByTagName("M");
				Vector next = new Vector();
				for (int j = 0; j < mList.getLength(); j++) {
					Element mNode = (Element) mList.item(j);
					Member measure = new Member();
					measure.setAliasName(mNode.getAttribute("A"));
					measure.setName(mNode.getAttribute("N"));
					measure.setChildFlag(mNode.getAttribute("C"));
					// In the permission variant, attribute P is stored as the choose flag. In
					// parseDimXML and parseMembersXML the same attribute goes to the parent flag.
					measure.setChooseFlag(mNode.getAttribute("P"));
					measure.setMemberType(mNode.getAttribute("T"));
					next.add(measure);
				}
				dim.setNextMembers(next);
			}else{
				dim.setPath("[" + dim.getName() + "]");
			}
			rtn.add(dim);
		}
		return rtn;
	}

        /**
	 * Parsing  the xml files (called from getDimensions)
	 *
	 * @param doc the Document object
	 * @return List
	 * @see #getDimensions
         * @see #parseDimPurviewXML
	 */
	private List parseDimXML(Document doc) {
		List rtn = new ArrayList();
		NodeList nodes = doc.getElementsByTagName("D");
		for (int i = 0; i < nodes.getLength(); i++) {
			Dimension dim = new Dimension();
			Element dimNode = (Element) nodes.item(i);
			dim.setAliasName(dimNode.getAttribute("A"));
			dim.setName(dimNode.getAttribute("N"));
			dim.setDimType(dimNode.getAttribute("T"));
			dim.setChildFlag(dimNode.getAttribute("C"));
			dim.setparentFlag("N");
			//if the member is Account.
			if (dimNode.getAttribute("T").equalsIgnoreCase("Accounts")) {
				NodeList mList = doc.getElementsByTagName("M");
				Vector next = new Vector();
				for (int j = 0; j < mList.getLength(); j++) {
					Element mNode = (Element) mList.item(j);
					Member measure = new Member();
					measure.setAliasName(mNode.getAttribute("A"));
					measure.setName(mNode.getAttribute("N"));
					measure.setChildFlag(mNode.getAttribute("C"));
					measure.setparentFlag(mNode.getAttribute("P"));
					measure.setMemberType(mNode.getAttribute("T"));
					next.add(measure);
				}
				dim.setNextMembers(next);
			}else{
				dim.setPath("[" + dim.getName() + "]");
			}
			rtn.add(dim);
		}
		return rtn;
	}


	/**
	 * Parsing  the xml files.
	 *
	 * @param doc the Document object
	 * @param path the partent path
	 * @return List
	 * @see #getChildrenMembersByRole(int,String,String,String)
	 */
	private List parseMemberPurviewXML(Document doc, String path){
		List rtn = new ArrayList();
		NodeList mList = doc.getElementsByTagName("M");
		for (int j = 0; j < mList.getLength(); j++) {
			Element mNode = (Element) mList.item(j);
			Member measure = new Member();
			measure.setAliasName(mNode.getAttribute("A"));
			measure.setName(mNode.getAttribute("N"));
			measure.setChildFlag(mNode.getAttribute("C"));
			measure.setChooseFlag(mNode.getAttribute("P"));
			measure.setMemberType(mNode.getAttribute("T"));
			// Each child path extends the parent path. For example "[Region]" and a member named
			// "East" give "[Region].[East]". The name is inserted as is.
			measure.setPath(path+".[" + measure.getName() + "]");
			rtn.add(measure);
		}
		return rtn;
	}

	/**
	 * Parsing  the xml files.
	 *
	 * @param doc the Document object
	 * @param memPath the parent path
	 * @return List
	 * @see #getChildrenMembers(int,String,String,String,String)
	 */
	private List parseMembersXML(Document doc,String memPath) {
		List rtn = new ArrayList();
		NodeList mList = doc.getElementsByTagName("M");
		for (int j = 0; j < mList.getLength(); j++) {
			Element mNode = (Element) mList.item(j);
			Member measure = new Member();
			measure.setAliasName(mNode.getAttribute("A"));
			measure.setName(mNode.getAttribute("N"));
			measure.setChildFlag(mNode.getAttribute("C"));
			measure.setparentFlag(mNode.getAttribute("P"));
			measure.setMemberType(mNode.getAttribute("T"));
			measure.setPath(memPath + ".[" + measure.getName() + "]");
			rtn.add(measure);
		}
		return rtn;
	}

	/**
	 * Get the root dimensions and measures .(Without cube purview.)
	 *
	 * @param cubeID - cube id
	 * @param cubeName - cube name
	 * @return List
	 * @see #parseDimXML
	 * @throws Exception exception
	 */
	public List getDimensions(int cubeID,String cubeName) throws Exception {
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("MemberManager",
					new String[] {
					"InitCubeInfExtent", Integer.toString(cubeID), cubeName});
			// There is no blank-reply check here, so an empty reply fails inside the parser.
			Document doc = DocumentBuilderFactory.newInstance().
					newDocumentBuilder().
					parse(new InputSource(new StringReader(rtn[0])));
			return this.parseDimXML(doc);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}


        /**
	 * Get the root dimensions and measures(with permission) by the role id.
	 *
	 * @param appID - dataset id
	 * @param cubeID - cube id
	 * @param cubeName - cube name
	 * @param roleID - role id
	 * @return List
         * @see #parseDimPurviewXML
	 * @throws Exception exception
	 */
	public List getDimentionsByRole(int appID,int cubeID,String cubeName,int roleID) throws Exception {
		checkConnect();
		checkLogin();
		try {
			this.setCubeStyle();
			// Same service call and checks as getDimentionsFromOLAPByID, but the reply is returned
			// as Dimension objects.
			String[] rtn = sc.webServiceAccess("AdminToolsManager",
					new String[] {
					"getDimentionsFromOLAP", Integer.toString(appID), Integer.toString(cubeID), cubeName,Integer.toString(roleID)});
			if(rtn == null || rtn[0].trim().equals("")){
				throw new Exception("Return Error!");
			}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(rtn[0])));
			return this.parseDimPurviewXML(doc);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}


	 /**
	 * Get the root dimensions and measures(with permission) by the role name.
         *
	 * @param appID - dataset id
	 * @param cubeID - cube id
	 * @param cubeName - cube name
         * @param roleName - role name
	 * @return List
         * @see #parseDimPurviewXML
	 * @throws Exception exception
	 */
	public List getDimentionsByRole(int appID, int cubeID, String cubeName, String roleName) throws Exception{
            checkConnect();
            checkLogin();
            // The role name is resolved outside any try, so a lookup failure reaches the caller
            // with its original exception.
            int roleID = userManager.getRoleID(roleName);
            return getDimentionsByRole(appID, cubeID, cubeName, roleID);
        }


	/**
	 * Get the children for member.(without permission)
	 *
	 * @param cubeID - the cube id.
	 * @param cubeName - cube name
	 * @param dimName - the dimension name
	 * @param memName - the member name
	 * @param memPath - the parent path
	 * @return List
	 * @see #parseMembersXML
	 * @throws Exception exception
	 */
	public List getChildrenMembers(int cubeID,String cubeName,String dimName,String memName,String memPath) throws
			Exception {
		checkConnect();
		checkLogin();
		try {
			// This MemberManager call takes the cube id and name, and ignores role permissions. It
			// has no blank-reply check.
			String[] rtn = sc.webServiceAccess("MemberManager",
					new String[] {
					"getChildrenExtent", Integer.toString(cubeID), cubeName, dimName, memName, memPath});
			Document doc = DocumentBuilderFactory.newInstance().
					newDocumentBuilder().
					parse(new InputSource(new StringReader(rtn[0])));
			return this.parseMembersXML(doc,memPath);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 *Get children with permission.
	 *
	 * @param roleID
	 * @param dimName - dimension name
	 * @param memberName - member name
	 * @param memPath - the parent path
	 * @return List
	 * @see #parseMemberPurviewXML
	 * @throws Exception exception
	 */
	public List getChildrenMembersByRole(int roleID,String dimName,String memberName,String memPath) throws Exception {
		checkConnect();
		checkLogin();
		try {
			String[] rtn = sc.webServiceAccess("AdminToolsManager",
					new String[] {
					"getChildrenExtent", dimName, Integer.toString(roleID), memberName,memPath});
			if(rtn == null || rtn[0].trim().equals("")){
				throw new Exception("Return Error!");
			}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(rtn[0])));
			return this.parseMemberPurviewXML(doc, memPath);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

        /**
	 *Get children with permission by role name.
	 *
	 * @param roleName - roleName
	 * @param dimName - dimension name
	 * @param memberName - member name
	 * @param memPath - the parent path
	 * @return List
	 * @see #parseMemberPurviewXML
	 * @throws Exception exception
	 */
        public List getChildrenMembersByRole(String roleName,String dimName,String memberName,String memPath) throws Exception {
            checkConnect();
            checkLogin();
            int roleID = userManager.getRoleID(roleName);
            return getChildrenMembersByRole(roleID,dimName,memberName,memPath);
        }


	/**
	 * Get cubes which the role has.
	 * Each element is the cube id.
	 *
	 * @param appID int   app id
	 * @param roleID int  role id
	 * @return List
	 * @throws Exception exception
	 */
	public List getCubesByRole(int appID, int roleID) throws Exception{
		checkConnect();
		checkLogin();
		List ret = new ArrayList();
		try {
			String[] rtn = sc.webServiceAccess("PermissionManager",
					new String[] {
					"getCubesByRoleID", Integer.toString(appID), Integer.toString(roleID)});
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(rtn[0])));
			// Collects the id attribute of every "c" element at any depth. The ids stay strings
			// and are not parsed.
			NodeList nodes = doc.getElementsByTagName("c");
			for(int i=0;i<nodes.getLength();i++){
				Element node = (Element)nodes.item(i);
				String id = node.getAttribute("id");
				ret.add(id);
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return ret;
	}

        /**
	 * Get cubes which the role has.
	 * Each element is the cube id.
	 *
	 * @param appID int   app id
	 * @param roleName - role name
	 * @return List
	 * @throws Exception exception
	 */
        public List getCubesByRole(int appID, String roleName) throws Exception{
		checkConnect();
		checkLogin();
		int roleID = userManager.getRoleID(roleName);
		return this.getCubesByRole(appID, roleID);

        }


}
