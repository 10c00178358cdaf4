package com.tordevex.serverapi.soapclient;

/**
 * soap 客户端连接的公用部分
 */
public abstract class Client{

	protected String LocalCharSet = "UTF-8";
	
	/**
	 * 销毁soap客户端连接
	 */	
	public abstract void destroy();
	
	/**
	 * 按上次的参数重新配置soap客户端连接
	 */
	protected abstract boolean resetSoapClient() throws Exception;

	/**
	 * 配置soap客户端连接参数
	 * @param axisServer soap 服务器ip地址
	 * @param port soap 服务器端口
	 * @param serviceName soap 服务名称
	 * @param encoding soap 服务charset
	 * @return
	 */	
	protected abstract boolean initSoapClient(String axisServer, int port, String serviceName, String encoding) throws Exception;
	
	/**
	 * 配置soap客户端连接参数
	 * @param urlRpc 访问地址
	 * @param serviceName soap 服务名称
	 * @param encoding soap 服务charset
	 * @return
	 */
	protected abstract boolean initSoapClient(String urlRpc, String serviceName, String encoding)throws Exception;
	
	/**
	 * 远程soap方法调用
	 * @param methodName soap 方法名
	 * @param params 参数值
	 * @return
	 * @throws Exception
	 */	
	protected abstract String[] soapQuery(String methodName, String[] params) throws Exception;
	
	protected abstract void noop() throws Exception;
		
	
	protected void setLocalCharSet(String charSet){
		LocalCharSet = charSet;
	}
	
	protected boolean initFlag = false;
	
	protected boolean getInitFlag(){
		return initFlag;
	}

}
