package cn.drarara.framework.sso.client;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @desc  客户端模拟登录
 */
public abstract class SimulateLogon {
	
	/**
	 * 最终模拟用户登录处理
	 * @param username   用户名
	 * @param servletrequest    request对象
	 * @param servletresponse   response对象
	 * @throws Exception 处理异常，包含模拟用户登录异常，用户帐号映射异常
	 */
	public final void process(String username, HttpServletRequest servletrequest, HttpServletResponse servletresponse)
        throws Exception
    {
		username = getMapUser(username, servletrequest, servletresponse);
        logon(username, servletrequest, servletresponse);
    }
	
	/**
	 * 具体应用实现模拟用户登录逻辑处理
	 * @param username   用户名
	 * @param servletrequest    request对象
	 * @param servletresponse   response对象
	 * @throws Exception 处理异常，包含模拟用户登录异常
	 */
	public abstract void logon(String username, HttpServletRequest servletrequest, HttpServletResponse servletresponse)
        throws Exception;

	/**
	 * 具体应用实现用户映射逻辑处理
	 * @param username   用户名
	 * @param servletrequest    request对象
	 * @param servletresponse   response对象
	 * @throws Exception 处理异常，包含用户帐号映射异常
	 */
	public String getMapUser(String username, HttpServletRequest servletrequest, HttpServletResponse servletresponse)
        throws Exception
    {
		return username;
    }


}
