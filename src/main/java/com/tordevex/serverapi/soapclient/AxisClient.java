/*
 * Talks to an Axis web service through one shared Call. Initialisation points the Call at urlRpc
 * plus serviceName and fetches a client ID from the server. soapQuery then runs a remote job in
 * two steps: it submits the job, then polls for the result. Every remote request except noop goes
 * through the "invokeMethod" operation. Each request sets the operation name on the shared Call
 * before invoking, so the Call carries state from one request to the next. soapQuery returns null
 * until initSoapClient has succeeded.
 */
package com.tordevex.serverapi.soapclient;

import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

/**
 * 利用 Apache axis 组件 实现的 soap 客户端
 */
public class AxisClient extends Client {

	/**
	 * Last connection settings, kept so resetSoapClient can rebuild the same endpoint.
	 */
	String urlRpc = null;
	String serviceName = null;
	String encoding = "";
	
	//----------------soap Axis 组件------------
	Service service = null;
	Call call = null;	
	/**
	 * Client ID returned by the server at initialisation; it is sent as the first element of every
	 * job request.
	 */
	String clientID = null;
	
	public AxisClient() {
		service = new Service();
	}

	/**
	 * 销毁soap客户端连接
	 */
	public void destroy() {		
		// Only local state is cleared. No request reaches the server, and the Service object is
		// kept for the next createCall.
		initFlag = false;
		call = null;
		clientID = null;
	}
	
	/**
	 * 配置soap客户端连接参数
	 * @param axisServer axis 服务器ip地址
	 * @param port axis 服务器端口
	 * @param serviceName axis 服务名称
	 * @param encoding axis 服务charset
	 * @return
	 */
	protected boolean initSoapClient(String axisServer, int port, String serviceName, String encoding) throws Exception {
		return initSoapClient("http://" + axisServer + ":" + port + "/axis/services/",serviceName,encoding);
	}
	
	/**
	 * 配置soap客户端连接参数
	 * @param urlRpc 访问地址
	 * @param serviceName axis 服务名称
	 * @param encoding axis 服务charset
	 * @return
	 */
	protected boolean initSoapClient(String urlRpc, String serviceName, String encoding) throws Exception {
		
		// Clearing first means a failure below leaves initFlag false instead of leaving the old
		// connection marked usable.
		destroy();
		
	    this.urlRpc = urlRpc;
		this.serviceName = serviceName;
		this.encoding = encoding;
		// url
		String url = urlRpc + serviceName;
		
	    call = (Call) service.createCall();
	    call.setTargetEndpointAddress( new URL(url));
	    
	    // Must follow the Call setup, because invoke returns null while call is null and
	    // getClientCode then throws.
	    clientID = getClientCode();
	    
		initFlag = true;
		
    	return true;
	}
	
	protected boolean resetSoapClient()throws Exception  {
		return initSoapClient(urlRpc,serviceName,encoding);
	}
	
	/**
	 * 远程soap方法调用
	 * @param methodName soap 方法名
	 * @param params 参数值
	 * @return
	 * @throws Exception
	 */
	protected String[] soapQuery(String methodName, String[] params)throws Exception {
	    if (!initFlag) return null;
	    
		// Three header slots come before the caller's parameters: the client ID, the "RUNJOB"
		// command and the method name.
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
	    
	    // The first reply element is taken as the job ID. Polling repeats without delay until the
	    // status is no longer "RUNNING".
	    String[] tmp = invoke(tmpParams);
	    if (tmp != null && tmp.length >= 1) {
	    	String jobID = tmp[0];
	    	do {
	    		tmp = invoke(new String[] { clientID,"GETJOBRUNRESULT", jobID });
	    		if (tmp == null || tmp.length < 1) {
	    	    	throw new Exception("call invokeMethod error");
	    		}
	    	} while (tmp[0].equals("RUNNING"));
	    		    	
	    	// Status "0000" means success and the status is dropped, so {"0000","a"} returns
	    	// {"a"}. Any other status throws with the second element as its message.
	    	if (tmp[0].trim().equals("0000")) {
	    		String[] rtn = null;

	    		rtn = new String[tmp.length-1];
	    		System.arraycopy(tmp, 1, rtn, 0, rtn.length);
	    		
	    		return rtn;
	    	} else {
	    		throw new Exception(tmp[1]);
	    	}
	    } else {
	    	throw new Exception("call invokeMethod error");
	    }	    
	}
	
    private String getClientCode() throws Exception {
    	// An empty parameter array asks the server for a client ID, which comes back as the first
    	// element.
    	String[] tmp = invoke(new String[0]);
    	
    	if (tmp != null && tmp.length > 0) {
    		return tmp[0];
    	} else {
    		throw new Exception("call invokeMethod error");
    	}
    }	
	
	protected void noop() throws Exception{
		if (call == null) return ;
		
        call.setOperationName( new QName("http://manager", "noop") );
		call.invoke(new Object[]{clientID});
	}
	
    private String[] invoke(String[] param) throws Exception {
        if (call == null) return null;
        
        call.setOperationName( new QName("http://manager", "invokeMethod") );
        return (String[])call.invoke(new Object[]{param});
    }
}
