/*
 * Wraps the current account and binds one instance per thread through a static ThreadLocal;
 * registerContext replaces whatever the calling thread held before.
 */
package cn.drarara.framework.core.context;

import cn.drarara.framework.core.model.BaseAccount;

/**
 * 应用上下文,绑定到当前请求线程
 */
public class DrararaContext {
	private static final ThreadLocal<DrararaContext> CONTEXT = new ThreadLocal<DrararaContext>();

	private BaseAccount account;//当前登录用户

	public DrararaContext(BaseAccount account) {
		this.account = account;
	}

	/**
	 * 将上下文绑定到当前线程
	 */
	public static void registerContext(DrararaContext context) {
		CONTEXT.set(context);
	}
}
