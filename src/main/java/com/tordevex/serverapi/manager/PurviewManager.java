/*
 * Manages report access permissions through a remote "PermissionManager" web service reached via
 * the SoapClientManager, after checking the connection and the UserManager login. Per-report edits
 * follow a read-modify-write path: the report's current permission list is fetched as XML, parsed
 * into separate user ("P") and role ("R") maps keyed by ID, one entry is added, replaced or
 * removed, and the whole list is serialized and sent back with "setpurviewinfo". Name-based
 * overloads resolve a user or role name to an ID through UserManager and delegate to the ID-based
 * versions. Per-user or per-role views across all reports come from "getResPurview" and are parsed
 * into Report objects.
 */
package com.tordevex.serverapi.manager;

import com.tordevex.serverapi.data.Report;
import com.tordevex.serverapi.soapclient.SoapClientManager;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PurviewManager {
	/**
	 * Client used for every remote call; checkConnect rejects it when null or not yet initialized.
	 */
	private SoapClientManager sc = null;
	/**
	 * Supplies the login check and the name-to-ID lookups used by the name-based overloads.
	 */
	private UserManager userManager = null;

	public PurviewManager(SoapClientManager sc, UserManager userManager) {
		this.sc = sc;
		this.userManager = userManager;
	}

	/**
	 * The null test comes first, so a missing client fails with this message instead of a
	 * NullPointerException from isInit.
	 */
	private void checkConnect() throws Exception {
		if (sc == null || sc.isInit() == false)
			throw new Exception("Did not connect to the server");
	}

	/**
	 * A missing UserManager counts as not logged in; otherwise the decision is left to
	 * UserManager.checkLogin.
	 */
	private void checkLogin() throws Exception {
		if (userManager != null)
			userManager.checkLogin();
		else
			throw new Exception("Did not login");
	}

	// 获取权限信息
	private String[] getPurviewInfo(int reportID, String repType)
			throws Exception {
		checkConnect();
		checkLogin();

		// The first element of the reply holds the permission list XML that the edit methods pass
		// to buildPurviewXML.
		String[] rtn = sc.webServiceAccess("PermissionManager", new String[] {
				"getpurviewinfo", Integer.toString(reportID), repType });
		return rtn;
	}

	// 解析xml字符串
	private Document parse(String str) throws Exception {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止加载外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// setFeature throws ParserConfigurationException when the parser does not support a
			// feature, which the catch below rewraps.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Entity references stay as nodes rather than being replaced by their text.
			factory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			Document doc = docBuilder.parse(new InputSource(
					new StringReader(str)));

			return doc;
		} catch (ParserConfigurationException pce) {
			// Only configuration errors are rewrapped here; parse failures from
			// DocumentBuilder.parse propagate with their own type.
			throw new Exception(pce.getMessage());
		}
	}

	// 构建Purview xml文件 flag=true为修改也为增加 flag=false为删除
	private String buildPurviewXML(String purviewList, Report report,
			boolean flag) throws Exception {
		try {
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document doc = docBuilder.newDocument();

			// The maps are built fresh from the fetched XML on every call, so edits touch only
			// local state.
			List obj = getPurviewUsersAndRoles(purviewList);
			HashMap userMap = (HashMap) obj.get(0);
			HashMap roleMap = (HashMap) obj.get(1);

			Element root = doc.createElement("PS");
			doc.appendChild(root);

			// A report whose type is neither "P" nor "R" changes neither map, so the list is
			// rewritten with its parsed entries unchanged.
			if (report.getPurviewType().equals("P")) {
				if (flag) { // add or modify
					// Keys are the decimal ID, for example purview ID 7 is looked up as "7", so
					// the match depends on the server writing ids in the same plain form.
					if (userMap.containsKey(String.valueOf(report
							.getPurviewID()))) { // modify
						userMap.remove(String.valueOf(report.getPurviewID()));
						userMap.put(String.valueOf(report.getPurviewID()),
								report);
					} else { // add
						userMap.put(String.valueOf(report.getPurviewID()),
								report);
					}
				} else {// delete
					if (userMap.containsKey(String.valueOf(report
							.getPurviewID()))) {
						userMap.remove(String.valueOf(report.getPurviewID()));
					}
				}

			}
			if (report.getPurviewType().equals("R")) {
				if (flag) { // add or modify
					if (roleMap.containsKey(String.valueOf(report
							.getPurviewID()))) { // modify
						roleMap.remove(String.valueOf(report.getPurviewID()));
						roleMap.put(String.valueOf(report.getPurviewID()),
								report);
					} else { // add
						roleMap.put(String.valueOf(report.getPurviewID()),
								report);
					}
				} else { // delete
					if (roleMap.containsKey(String.valueOf(report
							.getPurviewID())))
						roleMap.remove(String.valueOf(report.getPurviewID()));
				}
			}

			// User entries are written before role entries; within each group the order follows
			// HashMap iteration, not the order of the fetched XML.
			Iterator it = userMap.keySet().iterator();
			while (it.hasNext()) {
				String purID = (String) it.next();
				Report rep = (Report) userMap.get(purID);
				if (rep == null) {
					continue;
				}

				Element node1 = doc.createElement("P");
				node1.setAttribute("id", String.valueOf(rep.getPurviewID()));
				node1.setAttribute("op", rep.getOppurview());
				node1.setAttribute("type", rep.getPurviewType());
				root.appendChild(node1);
			}

			it = roleMap.keySet().iterator();
			while (it.hasNext()) {
				String purID = (String) it.next();
				Report rep = (Report) roleMap.get(purID);
				if (rep == null) {
					continue;
				}

				Element node1 = doc.createElement("P");
				node1.setAttribute("id", String.valueOf(rep.getPurviewID()));
				node1.setAttribute("op", rep.getOppurview());
				node1.setAttribute("type", rep.getPurviewType());
				root.appendChild(node1);
			}

			StringWriter sw = new StringWriter();
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			// The default transformer copies the DOM unchanged into the writer, producing the "PS"
			// document sent to the server.
			transformer.transform(new DOMSource(doc), new StreamResult(sw));
			return sw.toString();
		} catch (ParserConfigurationException pce) {
			throw new Exception(pce.getMessage());
		} catch (TransformerException te) {
			throw new Exception(te.getMessage());
		}
	}

	// 从xml文件中获取用户权限和角色权限的hashmap
	private List getPurviewUsersAndRoles(String purviewList) throws Exception {
		// Returns a two-element list: index 0 is the user map, index 1 the role map, each keyed by
		// the id attribute string with Report values holding id, op and type.
		List rtn = new ArrayList();

		try {
			Document doc = parse(purviewList);
			HashMap userMap = new HashMap();
			HashMap roleMap = new HashMap();
			NodeList ps = doc.getElementsByTagName("P");
			for (int i = 0; i < ps.getLength(); i++) {
				Element item = (Element) ps.item(i);

				String type = item.getAttribute("type");
				String id = item.getAttribute("id");
				String purview = item.getAttribute("op");
				Report report = new Report();
				// A non-numeric id makes parseInt throw; the catch below rewraps it as a plain
				// Exception keeping only the message.
				report.setPurviewID(Integer.parseInt(id));
				report.setOppurview(purview);
				report.setPurviewType(type);

				// Elements of any other type are discarded, so they disappear when the list is
				// rebuilt; a repeated id of the same type keeps the last element.
				if (type.equals("R"))
					roleMap.put(id, report);
				else if (type.equals("P"))
					userMap.put(id, report);
			}

			rtn.add(userMap);
			rtn.add(roleMap);
			return rtn;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	// 报表节点权限的赋予或修改，只针对某一个用户或角色 //reportID为报表ID,purID为用户或角色ID,purviewType为类型,purview为操作权限
	public boolean setPurviewInfo(int reportID, String repType, int purID,
			String purviewType, String purview) throws Exception {
		checkConnect();
		checkLogin();
		String[] purviewInfo = getPurviewInfo(reportID, repType);

		// Merged with flag true, so an existing entry of the same type and ID is replaced and a
		// new one is added.
		Report rep = new Report(purID, purviewType, purview);
		String purviewList = buildPurviewXML(purviewInfo[0], rep, true);

		// Sends the whole rebuilt list, not only the changed entry.
		String[] rtn = sc.webServiceAccess("PermissionManager", new String[] {
				"setpurviewinfo", Integer.toString(reportID), repType,
				purviewList });

		// Any first element other than "true", compared case-insensitively, counts as failure.
		if (rtn[0].equalsIgnoreCase("true"))
			return true;
		else
			return false;
	}

	/**
	 * A name is resolved only for types "P" and "R"; any other type, or a lookup returning -1,
	 * returns false without a remote write.
	 */
	public boolean setPurviewInfo(int reportID, String repType, String name,
			String purviewType, String purview) throws Exception {
		checkConnect();
		checkLogin();

		int purID = -1;
		if (purviewType.equals("P")) {
			purID = userManager.getUserID(name);
		} else if (purviewType.equals("R")) {
			purID = userManager.getRoleID(name);
		}

		if (purID != -1) {
			return setPurviewInfo(reportID, repType, purID, purviewType,
					purview);
		}

		return false;
	}

	// 删除权限
	public boolean delPurviewInfo(int reportID, String repType, int purID,
			String purviewType) throws Exception {
		// Same read-modify-write path as setPurviewInfo with flag false; the request still goes
		// out as "setpurviewinfo" carrying the shortened list.
		checkConnect();
		checkLogin();
		String[] purviewInfo = getPurviewInfo(reportID, repType);

		// The op is left null because this entry is only used as a lookup key and is never
		// serialized.
		Report rep = new Report(purID, purviewType, null);
		String purviewList = buildPurviewXML(purviewInfo[0], rep, false);

		String[] rtn = sc.webServiceAccess("PermissionManager", new String[] {
				"setpurviewinfo", Integer.toString(reportID), repType,
				purviewList });
		if (rtn[0].equalsIgnoreCase("true"))
			return true;
		else
			return false;
	}

	/**
	 * Mirrors the name-based setPurviewInfo: unresolved names or other types return false without
	 * a remote call.
	 */
	public boolean delPurviewInfo(int reportID, String repType, String name,
			String purviewType) throws Exception {
		checkConnect();
		checkLogin();

		int purID = -1;
		if (purviewType.equals("P")) {
			purID = userManager.getUserID(name);
		} else if (purviewType.equals("R")) {
			purID = userManager.getRoleID(name);
		}

		if (purID != -1) {
			return delPurviewInfo(reportID, repType, purID, purviewType);
		}

		return false;
	}

	/**
	 * Turns a "getResPurview" reply into one Report per Res element, each built from the queried
	 * id and type; id and parent must parse as integers or the whole call fails with a rewrapped
	 * exception.
	 */
	private List getReportByXML(int id, String type, String purStr)
			throws Exception {
		List rtn = new ArrayList();

		try {
			Document doc = parse(purStr);
			NodeList resList = doc.getElementsByTagName("Res");
			for (int i = 0; i < resList.getLength(); i++) {
				Element res = (Element) resList.item(i);
				Report rep = new Report(id, type, null);

				rep.setId(Integer.parseInt(res.getAttribute("id")));
				rep.setName(res.getAttribute("name"));
				rep.setOppurview(res.getAttribute("op"));
				rep.setParentCatalogID(Integer.parseInt(res
						.getAttribute("parent")));
				rep.setReportType(res.getAttribute("type"));
				rtn.add(rep);
			}

			return rtn;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	// 通过报表用户信息来构建xml文件
	private String buildPurviewXML(List repList, int id, String type)
			throws Exception {

		// Writes a Reports root carrying the user or role id and type, with one Res element per
		// Report; unlike getReportByXML it also writes time and weight.
		try {
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document doc = docBuilder.newDocument();

			Element root = doc.createElement("Reports");
			doc.appendChild(root);
			root.setAttribute("id", String.valueOf(id));
			root.setAttribute("type", type);

			for (int i = 0; i < repList.size(); i++) {
				Element resNode = doc.createElement("Res");
				root.appendChild(resNode);
				Report rep = (Report) repList.get(i);
				resNode.setAttribute("id", String.valueOf(rep.getId()));
				resNode.setAttribute("type", rep.getReportType());
				resNode.setAttribute("op", rep.getOppurview());
				resNode.setAttribute("parent",
						String.valueOf(rep.getParentCatalogID()));
				resNode.setAttribute("name", rep.getName());
				resNode.setAttribute("time", rep.getDate());
				resNode.setAttribute("weight", String.valueOf(rep.getWeight()));
			}

			StringWriter sw = new StringWriter();
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(new DOMSource(doc), new StreamResult(sw));
			return sw.toString();
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	// 获得某一用户或角色对所有报表的权限
	public List getReportPurview(int id, String type) throws Exception {
		checkConnect();
		checkLogin();
		String[] rtn = sc.webServiceAccess("PermissionManager", new String[] {
				"getResPurview", Integer.toString(id), type });

		// Only the first element of the reply is parsed.
		return getReportByXML(id, type, rtn[0]);
	}

	// type为P表示用户权限，R表示角色权限
	public List getReportPurview(String name, String type) throws Exception {
		checkConnect();
		checkLogin();

		// For a type other than "P" or "R" the ID stays -1 and is passed on to the ID-based lookup
		// as is.
		int purID = -1;
		if (type.equals("P")) {
			purID = userManager.getUserID(name);
		} else if (type.equals("R")) {
			purID = userManager.getRoleID(name);
		}

		return getReportPurview(purID, type);
	}

	// 给某一用户或角色赋予权限
	public boolean setReportPuriview(int id, String type, String purview)
			throws Exception {
		checkConnect();
		checkLogin();
		// The purview string is forwarded verbatim as the fourth argument of "setResPurview";
		// success again means a first reply element equal to "true" ignoring case.
		String[] rtn = sc.webServiceAccess("PermissionManager", new String[] {
				"setResPurview", Integer.toString(id), type, purview });
		if (rtn[0].equalsIgnoreCase("true"))
			return true;
		else
			return false;
	}
	//以角色名或用户名的方式赋予权限
	public boolean setReportPuriview(String name, String type, String purview)
			throws Exception {
		checkConnect();
		checkLogin();

		// Resolution follows the same rule as the other name-based overloads, returning false when
		// no ID is found.
		int purID = -1;
		if (type.equals("P")) {
			purID = userManager.getUserID(name);
		} else if (type.equals("R")) {
			purID = userManager.getRoleID(name);
		}

		if (purID != -1) {
			return setReportPuriview(purID, type, purview);
		}

		return false;
	}

	// 得到所有权限
	public List getAllPurview() throws Exception {
		// Each entry joins a one-letter permission code and a display label with "$$$"; the list
		// is built locally with no connection or login check.
		List rtn = new ArrayList();
		rtn.add("R$$$查看");
		rtn.add("M$$$修改");
		rtn.add("D$$$删除");
		rtn.add("E$$$执行");
		return rtn;
	}
}
