/*
 * Fetches menu data from the server's MenuPermissionManager web service through a shared
 * SoapClientManager, checking the connection and then the login before each call. Each public
 * method sends an operation name, plus an optional id list, as a string array and returns the
 * reply.
 */
package com.tordevex.serverapi.manager;

import com.tordevex.serverapi.soapclient.SoapClientManager;

public class MenuManager {
    private SoapClientManager sc = null ;
    private UserManager userManager = null ;
    public MenuManager(SoapClientManager sc ,UserManager userManager) {
        this.sc = sc ;       
        this.userManager = userManager ;
    }
    /**
     * Fails when no client was given or it is not initialised, so no remote call runs on an
     * unready client.
     */
    private void checkConnect() throws Exception{
        if (sc == null || sc.isInit() == false)
            throw new Exception("Did not connect to the server");
    }
    private void checkLogin() throws Exception
    {
        // A missing UserManager counts as not logged in; otherwise its own check decides.
        if (userManager != null)
            userManager.checkLogin() ;
        else
            throw new Exception("Did not login");
    }
   
    public String[] getMenusRyRoleList(String idList) throws Exception{
        checkConnect();
        checkLogin();
        try
        {
            String[] rtn = sc.webServiceAccess("MenuPermissionManager",new String[]{"getMenusByRoleList",idList});
            return rtn ;
        }
        catch(Exception e)
        {
            // Rethrowing keeps only the message, dropping the original exception type and stack
            // trace.
            throw new Exception(e.getMessage());
        }
    }
    
    public String[] getMenusRyRoleList() throws Exception{
        checkConnect();
        checkLogin();
        try
        {
            String[] rtn = sc.webServiceAccess("MenuPermissionManager",new String[]{"getMenusByRoleList"});
            return rtn ;
        }
        catch(Exception e)
        {
            throw new Exception(e.getMessage());
        }
    }
    public String getMenuList() throws Exception{
        checkConnect();
        checkLogin();
        try
        {
            String[] rtn = sc.webServiceAccess("MenuPermissionManager",new String[]{"getAllBaseMenu"});
            // Only the first reply element is returned; an empty reply array throws here and is
            // rethrown as a message-only Exception.
            return rtn[0] ;
        }
        catch(Exception e)
        {
            throw new Exception(e.getMessage());
        }
    }
  
   
}
