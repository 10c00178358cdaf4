/*
 * Holds one process-wide Client and, as a thread, keeps its session alive. The Client class is
 * chosen once, from the Connection_Type element of config.xml read in the static block, and is
 * instantiated reflectively with SocketClient as the fallback. Calls into the Client synchronize
 * on the manager, so requests, reinitialisation and heartbeats do not overlap. webServiceAccess
 * records the time of last use, and run sends noop only after a full idle interval. destroy
 * releases the Client and clears the singleton.
 */
package com.tordevex.serverapi.soapclient;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoapClientManager extends Thread{
	
	private static SoapClientManager manager = null;
	
	private Client sc = null;
	/**
	 * Heartbeat interval in milliseconds, and also the idle time after which a noop is sent.
	 */
	private long SLEEPTIME = 60000;
	private long lastVisitTime = 0;
	
	public SoapClientManager() {
		lastVisitTime = System.currentTimeMillis();
		
		try {
			// If the configured class cannot be loaded or instantiated, SocketClient is used.
			sc = (Client)Class.forName(connect_type).newInstance();
		}
		catch (Exception e) {
			e.printStackTrace();
			sc = new SocketClient();
		}
	}
	
	public static synchronized SoapClientManager getInstance(){
		// After destroy clears manager, the next call creates a fresh manager with a new Client.
		if (manager == null) manager = new SoapClientManager();
		return manager;
	}
	
	public void start(long sleepTime) {
		SLEEPTIME = sleepTime;
		super.start();	
	}
	
	public void run() {
		try {
			while (true) {
				Thread.sleep(SLEEPTIME);
				
				if (sc != null) {
					// 根据最后访问时间判断是否需要保持 soap 会话
					long currentTime = System.currentTimeMillis();
					// With SLEEPTIME at 60000, a last request 90 seconds ago triggers noop, while
					// one 30 seconds ago does not.
					if ((currentTime - lastVisitTime) > SLEEPTIME) {  //如果 小于　就认为在使用当中 不需要 心跳
						synchronized(this){
							sc.noop();
						}
					}
				}
				else {
					// destroy sets sc to null, which ends the loop.
					break;
				}
			}
		}
		catch (InterruptedException se) {
			se.printStackTrace();
			// An interrupt or a failed noop destroys the manager and ends the thread.
			destroy();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			destroy();
		}
	}

	public boolean webServiceConInit(String server, int port, String serviceName, String encoding) throws Exception {
		boolean rtn = false;
		synchronized(this){
			rtn = sc.initSoapClient(server,port, serviceName, encoding);
			notifyAll();
		}
		
		return rtn;
	}
	
	public boolean webServiceConInit(String urlRpc, String serviceName, String encoding)throws Exception {
		boolean rtn = false;
		synchronized(this){
			rtn = sc.initSoapClient(urlRpc,serviceName, encoding);
			notifyAll();
		}
		return rtn;
	}
	
	public boolean resetWebServiceCon()throws Exception {
		boolean rtn = false;
		synchronized(this){
			rtn = sc.resetSoapClient();
			notifyAll();
		}
		return rtn;
	}
	
	public String[] webServiceAccess(String methodName, String[] params)throws Exception {
		String[] rtn = null;
		synchronized(this){
			rtn = sc.soapQuery(methodName, params);
			// Updated only after soapQuery returns, so a failed request does not postpone the
			// heartbeat.
			lastVisitTime = System.currentTimeMillis();
			notifyAll();
		}
		
		return rtn;
	}
	
	public void destroy() {
		synchronized(this){
			if (sc != null) {
				sc.destroy();
				sc = null;
			}
			manager = null;
			notifyAll();//通知所以调用者，服务器已经终止！！
		}
	}
	
	public boolean isInit(){
		if (sc != null){
			return sc.getInitFlag();
		}else{
			return false;
		}
	}
	
	public void setLocalCharSet(String charSet){
		synchronized(this){
			sc.setLocalCharSet(charSet);
			notifyAll();
		}
	}

	private static String connect_type = "axis";

	static {
		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 禁止解析外部实体
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(SoapClientManager.class.getResourceAsStream("config.xml"));
			
			// Only the first text node of the first Connection_Type element is used. If that
			// element is missing, the exception is printed and the "axis" default stays.
			NodeList nodes = doc.getElementsByTagName("Connection_Type");
			Node node = nodes.item(0);
			
			connect_type = node.getFirstChild().getNodeValue().trim();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// An empty value selects SocketClient by its full class name.
		if (connect_type == null || connect_type.trim().equals("")) {
			connect_type = "com.tordevex.serverapi.soapclient.SocketClient";
		}
	}
}
