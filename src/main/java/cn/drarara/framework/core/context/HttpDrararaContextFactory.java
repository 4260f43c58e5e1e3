/*
 * Builds a DrararaContext from the session attribute "user"; getSession() creates a session when
 * none exists, so a new visitor gets a null account.
 */
package cn.drarara.framework.core.context;

import cn.drarara.framework.core.model.BaseAccount;

import javax.servlet.http.HttpServletRequest;

/**
 * 由HTTP请求构建应用上下文
 */
public class HttpDrararaContextFactory {

	/**
	 * 取Session中的登录用户("user")构建上下文
	 */
	public static DrararaContext getContext(HttpServletRequest request) {
		return new DrararaContext((BaseAccount) request.getSession().getAttribute("user"));
	}
}
