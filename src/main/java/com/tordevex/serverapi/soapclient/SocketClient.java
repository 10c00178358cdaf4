/*
 * Calls a servlet by POSTing a small XML request over HTTP and reads the XML-shaped reply by
 * string search, not through an XML parser. Initialisation requests a client ID. soapQuery submits
 * a job with "RUNJOB", polls "GETJOBRUNRESULT" until the job is no longer running, takes the
 * session ID from the last reply element, unzips the reply when it is flagged as zipped, and
 * strips the status. Each request opens a new URLConnection, so only the URL and client ID persist
 * between calls. noop does nothing.
 */
package com.tordevex.serverapi.soapclient;

import com.tordevex.serverapi.util.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 调用 servlet程序<br>
 * servlet名称 BiServlet
 */
public class SocketClient extends Client{

	/**
	 * Last settings, kept so resetSoapClient can repeat initialisation.
	 */
	private String urlRpc = null;
	private String encoding = "";
	private String serviceName = null;
	
	private String clientID = null;

	
	private URL url = null;
	
	public SocketClient() {
	}

	public void destroy() {		
		initFlag = false;
		url = null;
		clientID = null;
	}
	
	protected boolean resetSoapClient() throws Exception {
		return initSoapClient(urlRpc, serviceName,encoding);
	}
	
	protected boolean initSoapClient(String axisServer, int port, String serviceName, String encoding) throws Exception {
		return initSoapClient("http://" + axisServer + ":" + port + "/axis/BiServlet",serviceName,encoding);
	}
	
	protected boolean initSoapClient(String urlRpc, String serviceName, String encoding) throws Exception {

		this.urlRpc = urlRpc;
		this.serviceName = serviceName;
		this.encoding = encoding;
		
		url = new URL(urlRpc);
		
		// initFlag becomes true only after the server has returned a client ID. If that request
		// throws, the flag keeps its previous value.
		clientID = getClientCode();
			
		initFlag = true;
		return true;
	}
	
	protected String[] soapQuery(String methodName, String[] params)throws Exception {
	    if (!initFlag) return null;
	    
		// Header slots: client ID, "RUNJOB" and method name, followed by the caller's parameters.
		String[] tmpParams = new String[params.length + 3];
		if ( !LocalCharSet.equalsIgnoreCase("UTF-8") ){
			for (int i = 0; i < params.length; i++) {
				tmpParams[3 + i] = params[i]; //the strings are Unicode already; the request carries them as UTF-8
			}	 
		}else{
			System.arraycopy(params,0,tmpParams,3,params.length);
		}
		
	    tmpParams[0] = clientID;
	    tmpParams[1] = "RUNJOB";
	    tmpParams[2] = methodName;
	    
	    String[] tmp = invokeCall(url,"invokeMethod",tmpParams);
	    if (tmp != null && tmp.length >= 1) {
	    	String jobID = tmp[0];
	    	do {
	    		// Polling sends an empty client field and repeats at once while the status is
	    		// "RUNNING".
	    		tmp = invokeCall(url,"invokeMethod",new String[] { "","GETJOBRUNRESULT", jobID });
	    		if (tmp == null || tmp.length < 1) {
	    	    	throw new Exception("call invokeMethod error");
	    		}
	    	} while (tmp[0].equals("RUNNING"));
	    	// The last element of the final reply holds the session ID, which replaces clientID
	    	// for later requests.
	    	clientID = tmp[tmp.length-1]; //取回该回话的ID
	    	
	    	boolean zipFlag = false; //zip 解压 标志
	    	if (tmp[0].equals("RkZGRg==")) { //base64("FFFF") = RkZGRg== 表示返回结果为zip压缩
    			tmp = Utility.unzip(tmp);
    			
    			zipFlag = true;
	    	} 
	    	
	    	if (tmp[0].trim().equals("0000")) {

	    		String[] rtn = null;
	    		
	    		// A plain reply still ends with the session ID, so two elements are dropped:
	    		// {"0000","a","id"} yields {"a"}. An unzipped reply drops only its first element.
	    		if(zipFlag){
	    			rtn = new String[tmp.length-1];
	    		}else{
	    			rtn = new String[tmp.length-2];
	    		}
	    		
	    		System.arraycopy(tmp, 1, rtn, 0, rtn.length);
	    		
	    		return rtn;
	    	} else {
	    		// Any status other than "0000" throws with element 1 as the message.
	    		throw new Exception(tmp[1]);
	    	}
	    } else {
	    	throw new Exception("call invokeMethod error");
	    }
	}
	
	/**
	 * SocketClient 固定 不需要做noop 处理
	 */
	protected void noop()throws Exception{

	}
	
    private String getClientCode() throws Exception {
    	// A request with no parameters returns the client ID as its first element.
    	String[] tmp = invokeCall(url,"invokeMethod",new String[0]);

    	if (tmp != null && tmp.length > 0) {
    		return tmp[0];
    	} else {
    		throw new Exception("call invokeMethod error");
    	}
    }

	private static String[] invokeCall(URL url,String methodName,String[] params) throws Exception{
		//创建并配置连接
		 URLConnection connection = url.openConnection();
		 //设置输出参数
		 connection.setDoOutput(true);
		//取得输入、输出流
		 InputStream in = null;
		 OutputStream out = null;
		 String[] rtn = new String[0];
		 try{
			 out = connection.getOutputStream();
			 //将参数输出到连接
			 out.write(encode(methodName,params).getBytes("UTF-8"));
			 //输出完成后刷新输出流
			 out.flush();		 
			 
			 //从连接读取返回内容
			 in = connection.getInputStream();

			 //将返回内容赋值到返回字符串
			 rtn = decode(readFromStream(in));
		 }catch(Exception e){
		 	throw e;
		 }finally{
			  //如果输入、输出流依然打开则关闭流
			  try {
				// Close errors are swallowed so they cannot hide the result or the original
				// exception.
				if (in != null) in.close();
			  } catch (Exception ex11) {
			  }
	
			  try {
				if (out != null) out.close();
			  } catch (Exception ex2) {
			  }
		 }
		return rtn;
	}
	//xml 格式的请求内容
	private static String encode(String methodName,String[] params){
		StringBuffer sb = new StringBuffer();

		// Example: method "m" with {"x"} produces
		// <method><name>m</name><paramcount>1</paramcount><param><![CDATA[x]]></param></method>
		// after the XML declaration.
		sb.append("<?xml version=\"1.0\" ?><method>");
		sb.append("<name>").append(methodName).append("</name>");
		sb.append("<paramcount>").append(params.length).append("</paramcount>");
		
		for (int i = 0; i < params.length; i++) {
			sb.append("<param><![CDATA[");
			sb.append(params[i]);
			sb.append("]]></param>");
		}

		sb.append("</method>");
		
		return sb.toString();
	}
	//xml 格式的返回内容
	private static String[] decode(String str){
		String[] rtn = new String[0];
		//获得返回值的个数
		int pos1 = str.indexOf("<rescount>");
		// Without a <rescount> tag the reply decodes to an empty array, which callers treat as an
		// error.
		if (pos1 == -1) return rtn;
		int pos2 = str.indexOf("</rescount>", pos1);
		int retCount = Integer.parseInt(str.substring(pos1 + "<rescount>".length(), pos2));
		// The array is sized from the count, and if fewer <res> blocks follow, the remaining slots
		// stay null. A non-numeric count throws NumberFormatException.
		rtn = new String[retCount];
		//获得个个返回值
		for (int i = 0; i < retCount; i++) {
			// Each search starts after the previous match, so values are taken in order:
			// "<rescount>2</rescount><res><![CDATA[0000]]></res><res><![CDATA[a]]></res>" gives
			// {"0000","a"}.
			pos1 = str.indexOf("<res><![CDATA[", pos2);
			if (pos1 == -1) break;
			pos2 = str.indexOf("]]></res>", pos1);
			rtn[i] = str.substring(pos1 + "<res><![CDATA[".length(), pos2);
		}
		
		return rtn;
	}
	
	private static String readFromStream(InputStream is) throws Exception{
		try{
			 BufferedInputStream in = new BufferedInputStream(is);
			 ByteArrayOutputStream bo = new ByteArrayOutputStream();
			 BufferedOutputStream bos = new BufferedOutputStream(bo);
			 
			 int readed = 0;
			 byte[] tmpBytes = new byte[5120];
			 
			 // The whole body is buffered in memory, 5120 bytes at a time, until the end of the
			 // stream.
			 while ((readed = in.read(tmpBytes)) != -1) {
				 bos.write(tmpBytes,0,readed);
			 }

			 in.close();
			 // Closing the buffered stream flushes its remaining bytes into bo; without that,
			 // toByteArray could miss the tail.
			 bos.close();

			 byte[] bs = bo.toByteArray();
			 // The reply is decoded as UTF-8, the same encoding used for the request.
			 String s = new String(bs,"UTF-8");
			 return s;			 
		 }catch(IOException ex){
		 	throw ex;
		 }
	}

}
