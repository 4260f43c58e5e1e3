/*
 * Example SimulateLogon subclass that logs the request in as one fixed account, whatever the
 * mapped username is. It stores a BaseAccount in the session under "user" and then builds a
 * DrararaContext from the request and registers it. getMapUser returns the name it is given.
 */
package cn.drarara.framework.sso.client;

import cn.drarara.framework.core.context.HttpDrararaContextFactory;
import cn.drarara.framework.core.context.DrararaContext;
import cn.drarara.framework.core.model.BaseAccount;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @desc    模拟用户登录实现例子类
 */
public class SimulateLogonImpl extends SimulateLogon {

	/*
	 * (non-Javadoc)
	 * @see cn.drarara.framework.sso.client.SimulateLogon#logon(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void logon(String username,HttpServletRequest servletrequest,
            HttpServletResponse servletresponse)
           throws Exception{
		// The account is built from constants; the username parameter is never read in this
		// method.
		BaseAccount ba = new BaseAccount();
		ba.setName("admin");
		ba.setPassword("admin");
		ba.setOperatorId("4028808241e3cf0e0141e3cf17210034");
        servletrequest.getSession().setAttribute("user",ba); 
        
        // The session attribute is set first, and only then is the context built from this request
        // and registered.
        DrararaContext context = HttpDrararaContextFactory.getContext(servletrequest);
    	DrararaContext.registerContext(context);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see cn.drarara.framework.sso.client.SimulateLogon#getMapUser(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public String getMapUser(String username, HttpServletRequest servletrequest, HttpServletResponse servletresponse)
        throws Exception{
		return username;
	}



}
