/*
 * Sends RPC calls to an Apache SOAP rpcrouter through one org.apache.soap Call, with the service
 * URN and encoding style set at initialisation. Any failure in soapMethodCall drops the Call, and
 * the next request rebuilds it from the saved urlRPC through resetSoapClient. soapQuery re-encodes
 * the parameters, routes calls that have parameters through "invokeMethod" and unwraps the "0000"
 * status. A "remove" request ends the server session on destroy and before re-initialising.
 */
package com.tordevex.serverapi.soapclient;

import java.net.URL;
import java.util.Vector;

import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

public class SoapClient extends Client {

	/**
	 * Endpoint passed to every Call.invoke. destroy and initSoapClient send "remove" only when
	 * both url and call are set.
	 */
	private URL url = null;// soap url
	
	String webserviceServer = null;
	String webservicePort = null;
	String webserviceName = "urn:biofficeserver-service";
	String webserviceEncoding = "http://schemas.xmlsoap.org/soap/encoding/";
	
	String urlRPC = null;
	Call call = null;
	
	public SoapClient() {
	}

	public void destroy() {
		try {
			if (url != null && call != null) {
				call.setParams(null);
				// Errors from the remove request are ignored, so local state is cleared
				// regardless.
				soapMethodCall("remove", null);
			}
		} catch (Exception ex) {

		}

		url = null;
		call = null;
	}
    
	protected boolean resetSoapClient() throws Exception {
		return initSoapClient(urlRPC,webserviceName,webserviceEncoding);
	}
	
	protected boolean initSoapClient(String soapServer, int port, String serviceName, String encoding) throws Exception {
		initFlag = false;
		
		// A blank host is rejected, and so is any port below 1000.
		if (soapServer == null || soapServer.trim().equalsIgnoreCase("")
				 || port < 1000) {
			throw new Exception("initSoapClient failure...... soapServer and port must be designated !!!!");
		}

		webserviceServer = soapServer;
		webservicePort = port + "";
		
		// A blank service name or encoding keeps the current value, which starts as the defaults
		// above.
		if (serviceName!=null && !serviceName.equalsIgnoreCase("")) webserviceName = serviceName;
		if (encoding!=null && !encoding.equalsIgnoreCase("")) webserviceEncoding = encoding;
		
		urlRPC = "http://" + webserviceServer + ":"	+ webservicePort + "/soap/servlet/rpcrouter";
				
		try {
			// An open session is ended on the server before the Call is replaced.
			if (url!=null && call!=null){
				soapMethodCall("remove",null);
				url = null;
				call = null;
			}			
			
			url = new URL(urlRPC);
			
				call = new Call();
				call.setTargetObjectURI(webserviceName);
			    call.setEncodingStyleURI(webserviceEncoding);

			    initFlag = true;
				return true;
		} catch (Exception ex) {
			url = null;
			throw new Exception("connect to soap server failure \n"+ex.getMessage());
		}		
	}
	
	protected boolean initSoapClient(String urlRpc, String serviceName, String encoding) throws Exception {
		initFlag = false;
		
		if (urlRpc == null || urlRpc.trim().equalsIgnoreCase("")) {
			throw new Exception("initSoapClient failure...... urlRpc must be designated !!!! ");
		}
		
		urlRPC = urlRpc;
		
		if (serviceName!=null && !serviceName.equalsIgnoreCase("")) webserviceName = serviceName;
		if (encoding!=null && !encoding.equalsIgnoreCase("")) webserviceEncoding = encoding;
		
		try {
			if (url!=null && call!=null){
				soapMethodCall("remove",null);
				url = null;
				call = null;
			}						
			
			url = new URL(urlRpc);
			call = new Call();
			
			call.setTargetObjectURI(webserviceName);
			call.setEncodingStyleURI(webserviceEncoding);
						
			initFlag = true;
			return true;
		} catch (Exception ex) {
			url = null;
			throw new Exception("connect to soap server failure.......\n"+ex.getMessage());
		}
	}

	private String[] soapMethodCall(String methodName, String[] params)throws Exception {
		try {
			// After a failure call is null, so resetSoapClient rebuilds it from the saved urlRPC
			// before the request goes on.
			if (call == null) {
				resetSoapClient();
			}
			
			call.setMethodName(methodName);
			if (params == null || params.length == 0){
				call.setParams(null);
			}else{
				// All parameters travel as one String[] parameter named "_ArrayOfString".
				Vector vector = new Vector();
				vector.addElement(new Parameter("_ArrayOfString",
					String[].class,
					params, null));
				call.setParams(vector);
			}
			
			Response response = call.invoke(url, "");
			if (response.generatedFault()) {
				throw new Exception("Generated fault: \n"+ response.getFault());
			}
			
			Parameter parameter = response.getReturnValue();
		    // Replies to noop and remove are not read. The marker {""} is returned instead, and
		    // soapQuery passes it through without throwing.
		    if (methodName.equalsIgnoreCase("noop")){
		    	return new String[]{""};
		    }
			if (methodName.equalsIgnoreCase("remove")){
				return new String[]{""};
			}
			return (String[]) parameter.getValue();
		} catch (Exception ex) {		    
			// Dropping the Call forces the next request to rebuild the connection.
			call = null;
			throw ex;
		}		
	}
	
	protected String[] soapQuery(String methodName, String[] params) throws Exception {
		if (!initFlag) return null;

		for (int i=0; i<params.length;i++){
			try{
				// Each parameter's bytes in LocalCharSet are re-read as ISO8859-1, one byte per
				// char, so with UTF-8 a two-byte character becomes two chars. A conversion failure
				// leaves that parameter unchanged.
				params[i] = new String(params[i].getBytes(LocalCharSet),"ISO8859-1");
			}catch(Exception e){
				//"error in convert param to charset ISO8859-1"
			}
		}
		
		// With parameters, the method name moves into element 0 and the remote call becomes
		// "invokeMethod": method "m" with {"a"} sends invokeMethod({"m","a"}). Without parameters
		// the method is called by its own name.
		if (params!=null && params.length>0){
			String[] _params = new String[params.length + 1];
			System.arraycopy(params, 0, _params, 1, params.length);
			_params[0] = methodName;
			params = _params;
			
			methodName = "invokeMethod";		
		}
		
		String[] rtn = soapMethodCall(methodName,params);
		
		// Status "0000" is stripped, so {"0000","x"} becomes {"x"}. Otherwise noop and remove
		// return the reply as it is, and any other method throws with element 1 as the message.
		if (rtn!=null && rtn[0].equalsIgnoreCase("0000")){ //返回0000 表示成功
			String[] _rtn = new String[rtn.length - 1];
			System.arraycopy(rtn, 1, _rtn, 0, _rtn.length);
			rtn = _rtn;
		}else{
			if (methodName.equalsIgnoreCase("noop") || methodName.equalsIgnoreCase("remove")){//如果是noop 或者 remove方法不需要抛出异常
				return rtn;
			}else{
				throw new Exception(rtn[1]);
			}			
		}		
		return rtn;
	}
	
	/**
	 * 让soap 服务方心跳一下，使得会话保持
	 */
	protected void noop()throws Exception{
		// An empty array leads soapMethodCall to clear the parameters.
		soapMethodCall("noop",new String[]{});		
	}
	
	/**
	 * 去除 seesion
	 * @throws Exception
	 */
	protected void removeSession()throws Exception{
		try{
			call.setParams(null);
			soapMethodCall("remove",null);		
		}catch(Exception ex){
			throw ex;
		}
	}
}
